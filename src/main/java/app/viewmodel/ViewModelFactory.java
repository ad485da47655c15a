/*
 * Acts as a shared ViewModelProvider factory. Calls that pass a Java Class go to the interface's
 * own default behavior, while the Kotlin-class overload is routed to ReflectiveFactory.
 */
package app.viewmodel;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    public static final ViewModelFactory instance = new ViewModelFactory();

    private ViewModelFactory() {
    }

    @Override
    public ViewModel create(Class modelClass) {
        return ViewModelProvider.Factory.super.create(modelClass);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }

    /**
     * The extras are checked for null but never used; the KClass becomes its Java class, and
     * construction fails unless it has a public no-argument constructor.
     */
    @Override
    public ViewModel create(KClass modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        return ReflectiveFactory.instance.createViewModel(JvmClassMappingKt.getJavaClass(modelClass));
    }
}
