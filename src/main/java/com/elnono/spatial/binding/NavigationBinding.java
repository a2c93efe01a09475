/*
 * Binds a navigation layout whose root is a LinearLayout. bind looks up each required child under
 * the given root in a fixed order and stops at the first one that is absent. It then throws with
 * that child's resource name. When all of them are found, it returns a binding that keeps only the
 * root, and getRoot hands that root back.
 */
package com.elnono.spatial.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.elnono.spatial.R;

public final class NavigationBinding implements ViewBinding {
    /**
     * The layout root that getRoot returns; it is the only state the binding keeps.
     */
    @NonNull
    private final LinearLayout rootView;

    private NavigationBinding(@NonNull LinearLayout rootView,
            @NonNull RelativeLayout arrowsContainer, @NonNull LinearLayout navigatePanel,
            @NonNull TextView navigateToAngleText, @NonNull TextView navigateToText,
            @NonNull TextView navinfo, @NonNull TextView navtitle, @NonNull TextView stopNavigate,
            @NonNull LinearLayout stopNavigateButton) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NavigationBinding bind(@NonNull View rootView) {
        // Looks up every required child view; the id of the first missing one is reported.
        int id;
        // Each failed lookup falls out of this labelled block to the code after it, with id still
        // holding the id last tried; only full success returns from inside.
        missingId: {
            id = R.id.arrowsContainer;
            RelativeLayout arrowsContainer = rootView.findViewById(id);
            if (arrowsContainer != null) {
                // The root itself is cast to LinearLayout here, so a root of any other type throws
                // ClassCastException before the remaining lookups run.
                LinearLayout navigatePanel = (LinearLayout) rootView;

                id = R.id.navigateToAngleText;
                TextView navigateToAngleText = rootView.findViewById(id);
                if (navigateToAngleText != null) {
                    id = R.id.navigateToText;
                    TextView navigateToText = rootView.findViewById(id);
                    if (navigateToText != null) {
                        id = R.id.navinfo;
                        TextView navinfo = rootView.findViewById(id);
                        if (navinfo != null) {
                            id = R.id.navtitle;
                            TextView navtitle = rootView.findViewById(id);
                            if (navtitle != null) {
                                id = R.id.stopNavigate;
                                TextView stopNavigate = rootView.findViewById(id);
                                if (stopNavigate != null) {
                                    id = R.id.stopNavigateButton;
                                    LinearLayout stopNavigateButton = rootView.findViewById(id);
                                    if (stopNavigateButton != null) {
                                        // Reached only when all six child lookups returned
                                        // non-null views.
                                        return new NavigationBinding((LinearLayout) rootView,
                                                arrowsContainer, navigatePanel, navigateToAngleText,
                                                navigateToText, navinfo, navtitle, stopNavigate,
                                                stopNavigateButton);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Turns the failed integer id into its full resource name, in package:type/entry form, so
        // the message names the missing view rather than a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
