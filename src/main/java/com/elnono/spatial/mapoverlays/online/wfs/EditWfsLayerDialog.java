/*
 * Edits the name, label, size and colors of a stored WFS layer in an alert dialog. newInstance
 * puts the layer in the arguments. onCreateDialog reads it back, records the screen density and
 * calls bindViews, which sets the controls by geometry type: 0 point, 1 line, 2 polygon, the codes
 * WfsGeometryTypeTask produces. Picked colors go into layerInfo at once through onColorSelected.
 * Save copies the text and size fields, updates the store and notifies MapEventHub.
 */
package com.elnono.spatial.mapoverlays.online.wfs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnono.spatial.R;
import com.elnono.spatial.geo.WFS.WFSLayerInfo;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.session.MapEventHub;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.widgets.colorpicker.ColorPickerDialog;
import com.elnono.spatial.widgets.colorpicker.ColorSwatchDrawable;

import java.util.ArrayList;

public class EditWfsLayerDialog extends DialogFragment implements ColorPickerDialog.ColorPickerListener {
	private EditText nameEdit;
	private EditText descEdit;
	private TextView sizeText;
	private SeekBar sizeSeekBar;
	private Spinner markerShapeSpinner;

	private RelativeLayout colorContainer;
	private RelativeLayout colorFillContainer;

	private TextView colorLabel;
	private TextView shapeText;
	private TextView colorFillLabel;

	private ImageView colorPreview;
	private ImageView colorFillPreview;
	private String sizeLabel = "";
	/**
	 * Zero until onCreateDialog sets it. Swatch and border sizes are multiples of it, so it must
	 * be set before bindViews draws the previews.
	 */
	private float density = 0.0F;

	/**
	 * Notified after each color change when it is non-null.
	 */
	private OnLayerChangedListener listener;

	private WFSLayerInfo layerInfo;

	public interface OnLayerChangedListener {
		void onChanged();
	}

	public static EditWfsLayerDialog newInstance(WFSLayerInfo layer) {
		EditWfsLayerDialog frag = new EditWfsLayerDialog();
		Bundle args = new Bundle();
		args.putParcelable("WFS_LAYER_INFO", layer);
		frag.setArguments(args);
		return frag;
	}//end

	private DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			layerInfo.setTypeName(nameEdit.getText().toString());
			layerInfo.setLabel(descEdit.getText().toString());

			// For points the seek bar means icon size and the spinner gives the shape index (0
			// circle, 1 square, as built in bindViews). For lines and polygons the seek bar means
			// stroke width.
			if (layerInfo.getGeometryType() == 0) {
				layerInfo.setIconSize(sizeSeekBar.getProgress());
				layerInfo.setShape(markerShapeSpinner.getSelectedItemPosition());
			} else {
				layerInfo.setStrokeWidth(sizeSeekBar.getProgress());
			}

			GeoPackageStore.updateWfsLayer(layerInfo);
			// The map is told to act only after the store update.
			MapEventHub.accessor.getInstance().performAction();
			dismiss();

		}//end saveListener
	};//end saveListener

	/**
	 * Only polygons show the fill row and get a fill preview. Lines and polygons relabel the
	 * stroke color, and the stroke preview is drawn for every type.
	 */
	private void applyLayerType(int layerType) {
		if (layerType == 1) {//if line.
			colorLabel.setText(R.string.color_line);
		}//end if

		if (layerType == 2) {//if poly.
			colorFillContainer.setVisibility(View.VISIBLE);
			colorLabel.setText(R.string.polygonOutlineColor);
			colorFillLabel.setText(R.string.color_poly);

			this.applyColorPreview(colorFillPreview, layerInfo.getFillColor());
		}//end if
		this.applyColorPreview(colorPreview, layerInfo.getStrokeColor());
	}

	private void applyColorPreview(ImageView view, int color) {
		// The background drawable gets 5 * density, for example 10 px at density 2.
		view.setBackgroundDrawable(new ColorSwatchDrawable((int) (5.0F * density)));
		view.setImageBitmap(this.createSwatchBitmap(color));
	}//end

	private View.OnClickListener colorLineListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ColorPickerDialog dlg = new ColorPickerDialog(getActivity(), layerInfo.getStrokeColor(), ColorPickerDialog.STROKE_COLOR_TYPE);

			dlg.setAlphaSliderVisible(true);
			// This dialog receives the picked color together with the type given to the
			// constructor, which lets onColorSelected tell stroke from fill.
			dlg.setColorPickerListener((ColorPickerDialog.ColorPickerListener) EditWfsLayerDialog.this);
			dlg.show();
			// After show, the picker window is fixed at 300 dp converted to pixels, for example
			// 900 px at density 3, with height wrapping its content.
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();

			lp.width = (int) AppUtils.dpToPx(300.0f, getActivity());
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dlg.getWindow().setAttributes(lp);

		}

	};

	private View.OnClickListener colorFillListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ColorPickerDialog dlg = new ColorPickerDialog(getActivity(), layerInfo.getFillColor(), ColorPickerDialog.FILL_COLOR_TYPE);
			dlg.setAlphaSliderVisible(true);
			dlg.setColorPickerListener((ColorPickerDialog.ColorPickerListener) EditWfsLayerDialog.this);
			dlg.show();
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.width = (int) AppUtils.dpToPx(300.0f, getActivity());
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dlg.getWindow().setAttributes(lp);
		}

	};

	public void bindViews(View view) {
		nameEdit = (EditText) view.findViewById(R.id.name);
		descEdit = (EditText) view.findViewById(R.id.desc);
		sizeText = (TextView) view.findViewById(R.id.sizeText);

		TextView label2 = (TextView) view.findViewById(R.id.label2);

		sizeSeekBar = (SeekBar) view.findViewById(R.id.size);
		// With a maximum of 20, both icon size and stroke width can only be saved as 0..20. A
		// stored larger value shows as 20.
		sizeSeekBar.setMax(20);

		shapeText = (TextView) view.findViewById(R.id.shapeText);
		markerShapeSpinner = (Spinner) view.findViewById(R.id.markerShape);

		// sizeLabel is chosen by geometry type and stays "" for any other code.
		if (layerInfo.getGeometryType() == 1) {
			sizeSeekBar.setProgress((int) layerInfo.getStrokeWidth());
			sizeLabel = getString(R.string.layer_line_size);
		}//end if

		if (layerInfo.getGeometryType() == 2) {
			sizeSeekBar.setProgress((int) layerInfo.getStrokeWidth());
			sizeLabel = getString(R.string.layer_polygon_outline);
		}//end if

		if (layerInfo.getGeometryType() == 0) {

			shapeText.setText(R.string.layer_marker_shape);
			sizeSeekBar.setProgress(layerInfo.getIconSize());

			sizeLabel = getString(R.string.layer_marker_size);

			ArrayList<String> shapes = new ArrayList<>();

			shapes.add(getString(R.string.txt_circle));
			shapes.add(getString(R.string.txt_square));

			ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_dropdown_item, shapes);

			markerShapeSpinner.setAdapter(adapter);
			// The stored shape is used as the spinner index, so it must be 0 or 1 to match the
			// list above.
			markerShapeSpinner.setSelection(layerInfo.getShape());

			markerShapeSpinner.setVisibility(View.VISIBLE);
			shapeText.setVisibility(View.VISIBLE);
		}//end if

		// Shows the starting progress before any slider change.
		sizeText.setText(sizeLabel + " [ " + sizeSeekBar.getProgress() + " ]");

		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String progString = String.valueOf(progress);
				sizeText.setText(sizeLabel + " [ " + progString + " ]");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		colorContainer = (RelativeLayout) view.findViewById(R.id.colorContainer);
		colorFillContainer = (RelativeLayout) view.findViewById(R.id.colorFillContainer);

		colorLabel = (TextView) view.findViewById(R.id.color);
		colorFillLabel = (TextView) view.findViewById(R.id.colorFill);

		colorPreview = (ImageView) view.findViewById(R.id.colorPreview);
		colorFillPreview = (ImageView) view.findViewById(R.id.colorPreviewFill);

		colorContainer.setOnClickListener(colorLineListener);
		colorFillContainer.setOnClickListener(colorFillListener);

		nameEdit.setText(layerInfo.getTypeName());
		descEdit.setText(layerInfo.getLabel());

		// Runs last because it needs the color views bound above.
		this.applyLayerType(layerInfo.getGeometryType());
	}//end

	@Override
	public AlertDialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		// layerInfo must be set before bindViews, which reads it throughout.
		layerInfo = (WFSLayerInfo) args.getParcelable("WFS_LAYER_INFO");
		this.density = this.getResources().getDisplayMetrics().density;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The throwaway LinearLayout lets the layout's own parameters resolve without attaching
		// the view to it.
		View view = inflater.inflate(R.layout.edit_wfs_layer, new LinearLayout(getActivity()), false);

		bindViews(view);

		builder.setView(view);
		builder.setTitle(R.string.wfs_edit_selected);
		builder.setPositiveButton(getResources().getString(R.string.txt_save), saveListener);
		builder.setNegativeButton(getResources().getString(R.string.txt_cancel), cancelListener);

		return builder.create();
	}//end onCreateDialog

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
		}
	};

	private Bitmap createSwatchBitmap(int color) {
		// Draws a square swatch, 31 dp a side, with a 2-pixel border in a fixed color around the
		// given color. At density 2 it is 62 px, and pixels with x or y in 0, 1, 60 or 61 form the
		// border.
		int horzDimension = (int) (31.0F * this.density);
		int vertDimension = horzDimension;

		Bitmap bitmap = Bitmap.createBitmap(horzDimension, vertDimension, Bitmap.Config.ARGB_8888);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		for (int x = 0; x < width; ++x) {
			// y starts at x and each pixel is mirrored to (y, x), so the triangular loop still
			// covers the whole square.
			for (int y = x; y < height; ++y) {
				int pixelColor;
				if (x > 1 && y > 1 && x < width - 2 && y < height - 2) {
					pixelColor = color;
				} else {
					pixelColor = -7829368;
				}

				bitmap.setPixel(x, y, pixelColor);
				if (x != y) {
					bitmap.setPixel(y, x, pixelColor);
				}
			}
		}//end for-x;

		return bitmap;
	}//end createSwatchBitmap

	@Override
	public void onColorSelected(int i, int type) {
		// The type decides whether the stroke or the fill color is updated, both in layerInfo and
		// in its preview.
		if (type == ColorPickerDialog.STROKE_COLOR_TYPE) {
			layerInfo.setStrokeColor(i);
			this.applyColorPreview(colorPreview, i);
		}

		if (type == ColorPickerDialog.FILL_COLOR_TYPE) {
			layerInfo.setFillColor(i);
			this.applyColorPreview(colorFillPreview, i);
		}

		if (this.listener != null) {
			this.listener.onChanged();
		}

	}//end onColorSelected
}//end
