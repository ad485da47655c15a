package app.viewmodel;

import reflection.TypeRef;

public abstract class ModelNamesKt {
    /**
     * Returns null for a null typeRef instead of throwing.
     */
    public static final String nameOf(TypeRef typeRef) {
        if (typeRef != null) {
            return typeRef.getName();
        }
        return null;
    }
}
