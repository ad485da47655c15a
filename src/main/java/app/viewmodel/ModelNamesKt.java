/*
 * Gives a Kotlin class reference's qualified name; a null reference gives null.
 */
package app.viewmodel;

import kotlin.reflect.KClass;

public abstract class ModelNamesKt {
    public static final String nameOf(KClass typeRef) {
        if (typeRef != null) {
            return typeRef.getQualifiedName();
        }
        return null;
    }
}
