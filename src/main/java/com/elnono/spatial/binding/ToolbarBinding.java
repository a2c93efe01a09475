/*
 * Binds a layout whose root view is itself the Toolbar: bind casts the given view to Toolbar and
 * returns a binding that exposes it through getRoot.
 */
package com.elnono.spatial.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

public final class ToolbarBinding implements ViewBinding {
    @NonNull
    private final Toolbar rootView;

    private ToolbarBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public Toolbar getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarBinding bind(@NonNull View rootView) {
        // A null root is rejected with a message naming the parameter; a root that is not a
        // Toolbar fails at the cast with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        Toolbar toolbar = (Toolbar) rootView;
        return new ToolbarBinding((Toolbar) rootView, toolbar);
    }
}
