package app.viewmodel;

import checks.NullChecks;

import classes.ClassConversions;

import creation.ModelExtras;

import reflection.TypeRef;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.h0_2;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    /**
     * The single shared instance; the private constructor prevents any others.
     */
    public static final ViewModelFactory instance = new ViewModelFactory();

    private ViewModelFactory() {
    }

    @Override
    public ViewModel create(Class modelClass) {
        return h0_2.b(this, modelClass);
    }

    @Override
    public ViewModel create(Class modelClass, ModelExtras extras) {
        return h0_2.c(this, modelClass, extras);
    }

    @Override
    public ViewModel create(TypeRef modelClass, ModelExtras extras) {
        // Both arguments must be non-null, though extras are otherwise unused. The model is built
        // through its no-argument constructor.
        NullChecks.requireParam(modelClass, "modelClass");
        NullChecks.requireParam(extras, "extras");
        return ReflectiveFactory.instance.createViewModel(ClassConversions.toJavaClass(modelClass));
    }
}
