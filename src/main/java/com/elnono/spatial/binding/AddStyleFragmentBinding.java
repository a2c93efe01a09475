/*
 * Binds the add-style layout's inflated views into one object, first checking that every required
 * view id exists under a LinearLayout root. inflate builds the view tree and passes it to bind.
 * bind looks up each id in a fixed order and either builds the binding or throws an error naming
 * the first id it could not find. Callers reach the tree through getRoot and the two preview image
 * fields.
 */
package com.elnono.spatial.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elnono.spatial.R;

public final class AddStyleFragmentBinding implements ViewBinding {
  /**
   * The same LinearLayout that was passed to bind; getRoot returns it so the caller can install it
   * as the fragment's content.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView colorPreview;

  @NonNull
  public final ImageView colorPreviewFill;

  private AddStyleFragmentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rootLayout,
      @NonNull TextView color,
      @NonNull RelativeLayout colorContainer, @NonNull TextView colorFill,
      @NonNull RelativeLayout colorFillContainer, @NonNull ImageView colorPreview,
      @NonNull ImageView colorPreviewFill, @NonNull EditText editStyleName,
      @NonNull TextView pressBack, @NonNull TextView styleColour, @NonNull TextView styleFillColour,
      @NonNull TextView styleName) {
    this.rootView = rootView;
    this.colorPreview = colorPreview;
    this.colorPreviewFill = colorPreviewFill;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddStyleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent set to false so the root takes layout parameters from parent,
    // then adds it by hand; if attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.add_style_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddStyleFragmentBinding bind(@NonNull View rootView) {
    // The cast comes before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException even when every id is present.
    LinearLayout rootLayout = (LinearLayout) rootView;
    int id;
    // Each step sets id before searching, so a null result breaks out with id still holding that
    // view's id; for example, if editStyleName is absent, the six checks from color through
    // colorPreviewFill pass and the error names editStyleName.
    missingId: {
      id = R.id.color;
      TextView color = rootView.findViewById(id);
      if (color == null) {
        break missingId;
      }

      id = R.id.colorContainer;
      RelativeLayout colorContainer = rootView.findViewById(id);
      if (colorContainer == null) {
        break missingId;
      }

      id = R.id.colorFill;
      TextView colorFill = rootView.findViewById(id);
      if (colorFill == null) {
        break missingId;
      }

      id = R.id.colorFillContainer;
      RelativeLayout colorFillContainer = rootView.findViewById(id);
      if (colorFillContainer == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      ImageView colorPreview = rootView.findViewById(id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.colorPreviewFill;
      ImageView colorPreviewFill = rootView.findViewById(id);
      if (colorPreviewFill == null) {
        break missingId;
      }

      id = R.id.editStyleName;
      EditText editStyleName = rootView.findViewById(id);
      if (editStyleName == null) {
        break missingId;
      }

      id = R.id.pressBack;
      TextView pressBack = rootView.findViewById(id);
      if (pressBack == null) {
        break missingId;
      }

      id = R.id.styleColour;
      TextView styleColour = rootView.findViewById(id);
      if (styleColour == null) {
        break missingId;
      }

      id = R.id.styleFillColour;
      TextView styleFillColour = rootView.findViewById(id);
      if (styleFillColour == null) {
        break missingId;
      }

      id = R.id.styleName;
      TextView styleName = rootView.findViewById(id);
      if (styleName == null) {
        break missingId;
      }

      return new AddStyleFragmentBinding(rootLayout, rootLayout, color, colorContainer, colorFill,
          colorFillContainer, colorPreview, colorPreviewFill, editStyleName, pressBack, styleColour,
          styleFillColour, styleName);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
