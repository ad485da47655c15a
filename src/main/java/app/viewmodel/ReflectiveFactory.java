/*
 * Builds a ViewModel through its class's no-argument constructor, reached through one shared
 * instance. Each failure path throws a RuntimeException whose message names the class; when a
 * reflection step failed, that exception is kept as the cause.
 */
package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.ViewModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public final class ReflectiveFactory {

    public static final ReflectiveFactory instance = new ReflectiveFactory();

    private ReflectiveFactory() {
    }

    public final ViewModel createViewModel(Class cls) {
        Constructor<?> declaredConstructor;
        Intrinsics.checkNotNullParameter(cls, "modelClass");
        try {
            // Only a no-argument constructor is looked up; a class whose only constructor takes a
            // parameter ends up in this catch.
            declaredConstructor = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Cannot create an instance of " + cls, e);
        }
        // A no-argument constructor that is not public is never invoked; control falls to the last
        // throw, which has no cause.
        if (Modifier.isPublic(declaredConstructor.getModifiers())) {
            try {
                Object newInstance = declaredConstructor.newInstance();
                Intrinsics.checkNotNull(newInstance);
                // A class that is not a ViewModel fails here with a ClassCastException, which is
                // not wrapped like the other failures.
                return (ViewModel) newInstance;
            } catch (InstantiationException e) {
                throw new RuntimeException("Cannot create an instance of " + cls, e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot create an instance of " + cls, e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Cannot create an instance of " + cls, e);
            }
        }
        throw new RuntimeException("Cannot create an instance of " + cls);
    }
}
