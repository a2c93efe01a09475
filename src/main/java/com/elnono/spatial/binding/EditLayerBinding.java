/*
 * Binds the edit-layer layout's views into one object after checking that nineteen required view
 * ids are present under the root. inflate builds the tree and hands it to bind. bind searches the
 * ids in a fixed order and stops at the first one that is missing, reporting it by resource name.
 * Once bind succeeds, the public fields give direct access to the colour pickers, label and
 * numbering controls and feature info views, and getRoot returns the LinearLayout that contains
 * them.
 */
package com.elnono.spatial.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;

import com.elnono.spatial.R;

public final class EditLayerBinding implements ViewBinding {
  /**
   * The root LinearLayout handed to bind; getRoot returns it so the caller can install it as its
   * content view.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public views are assigned only in the private constructor, which bind calls after every lookup
   * has succeeded, so each field is non-null on a returned binding.
   */
  @NonNull
  public final Button addField;

  @NonNull
  public final TextView color;

  @NonNull
  public final RelativeLayout colorContainer;

  @NonNull
  public final TextView colorFill;

  @NonNull
  public final RelativeLayout colorFillContainer;

  @NonNull
  public final ImageView colorPreview;

  @NonNull
  public final ImageView colorPreviewFill;

  @NonNull
  public final TextView geometryType;

  @NonNull
  public final CheckBox isSelectable;

  @NonNull
  public final AppCompatSpinner labelFieldSpinner;

  @NonNull
  public final TextView numberOfFeatures;

  @NonNull
  public final ImageButton numberingInfo;

  @NonNull
  public final CheckBox showLabels;

  @NonNull
  public final EditText startFromNumber;

  /**
   * Receives the root and every looked-up view in the order bind searched for them; bind is its
   * only caller.
   */
  private EditLayerBinding(@NonNull LinearLayout rootView, @NonNull Button addField,
      @NonNull TextView color, @NonNull RelativeLayout colorContainer, @NonNull TextView colorFill,
      @NonNull RelativeLayout colorFillContainer, @NonNull ImageView colorPreview,
      @NonNull ImageView colorPreviewFill, @NonNull CheckBox enableMapitFields,
      @NonNull ListView fieldsContainerList, @NonNull TextView fieldsLabel,
      @NonNull TextView geometryType, @NonNull CheckBox isSelectable,
      @NonNull AppCompatSpinner labelFieldSpinner, @NonNull TextView layerNumberingFrom,
      @NonNull LinearLayout layerNumberingFromLayout, @NonNull TextView numberOfFeatures,
      @NonNull ImageButton numberingInfo, @NonNull CheckBox showLabels,
      @NonNull EditText startFromNumber) {
    this.rootView = rootView;
    this.addField = addField;
    this.color = color;
    this.colorContainer = colorContainer;
    this.colorFill = colorFill;
    this.colorFillContainer = colorFillContainer;
    this.colorPreview = colorPreview;
    this.colorPreviewFill = colorPreviewFill;
    this.geometryType = geometryType;
    this.isSelectable = isSelectable;
    this.labelFieldSpinner = labelFieldSpinner;
    this.numberOfFeatures = numberOfFeatures;
    this.numberingInfo = numberingInfo;
    this.showLabels = showLabels;
    this.startFromNumber = startFromNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditLayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so it gets layout parameters from parent, then added by hand
    // when requested; attachToParent set to true with a null parent makes addView throw a
    // NullPointerException.
    View root = inflater.inflate(R.layout.edit_layer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditLayerBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so its last value survives the break and reaches
    // the error message.
    int id;
    // For example, if labelFieldSpinner is absent, the twelve lookups before it succeed, the break
    // leaves id at R.id.labelFieldSpinner, and later ids such as showLabels are never searched.
    missingId: {
      id = R.id.addField;
      Button addField = rootView.findViewById(id);
      if (addField == null) {
        break missingId;
      }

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

      id = R.id.enableMapitFields;
      CheckBox enableMapitFields = rootView.findViewById(id);
      if (enableMapitFields == null) {
        break missingId;
      }

      id = R.id.fieldsContainerList;
      ListView fieldsContainerList = rootView.findViewById(id);
      if (fieldsContainerList == null) {
        break missingId;
      }

      id = R.id.fieldsLabel;
      TextView fieldsLabel = rootView.findViewById(id);
      if (fieldsLabel == null) {
        break missingId;
      }

      id = R.id.geometryType;
      TextView geometryType = rootView.findViewById(id);
      if (geometryType == null) {
        break missingId;
      }

      id = R.id.isSelectable;
      CheckBox isSelectable = rootView.findViewById(id);
      if (isSelectable == null) {
        break missingId;
      }

      id = R.id.labelFieldSpinner;
      AppCompatSpinner labelFieldSpinner = rootView.findViewById(id);
      if (labelFieldSpinner == null) {
        break missingId;
      }

      id = R.id.layerNumberingFrom;
      TextView layerNumberingFrom = rootView.findViewById(id);
      if (layerNumberingFrom == null) {
        break missingId;
      }

      id = R.id.layerNumberingFromLayout;
      LinearLayout layerNumberingFromLayout = rootView.findViewById(id);
      if (layerNumberingFromLayout == null) {
        break missingId;
      }

      id = R.id.numberOfFeatures;
      TextView numberOfFeatures = rootView.findViewById(id);
      if (numberOfFeatures == null) {
        break missingId;
      }

      id = R.id.numberingInfo;
      ImageButton numberingInfo = rootView.findViewById(id);
      if (numberingInfo == null) {
        break missingId;
      }

      id = R.id.showLabels;
      CheckBox showLabels = rootView.findViewById(id);
      if (showLabels == null) {
        break missingId;
      }

      id = R.id.startFromNumber;
      EditText startFromNumber = rootView.findViewById(id);
      if (startFromNumber == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all lookups have succeeded, so a missing
      // id is reported before a wrong root type could raise ClassCastException.
      return new EditLayerBinding((LinearLayout) rootView, addField, color, colorContainer,
          colorFill, colorFillContainer, colorPreview, colorPreviewFill, enableMapitFields,
          fieldsContainerList, fieldsLabel, geometryType, isSelectable, labelFieldSpinner,
          layerNumberingFrom, layerNumberingFromLayout, numberOfFeatures, numberingInfo, showLabels,
          startFromNumber);
    }
    // This point is reached only through a break. getResourceName throws
    // Resources.NotFoundException if the id is not known to the resources; otherwise the
    // NullPointerException carries the view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
