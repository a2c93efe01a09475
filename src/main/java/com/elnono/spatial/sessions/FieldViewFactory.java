/*
 * Builds the attribute-editing form for a feature table and reads it back into typed values.
 * addFieldViews asks GeoPackageStore for the table's field descriptions and picks a text, date,
 * barcode, dropdown or multi-select widget for each field. It gives each widget a sequential view
 * id and returns a map from field name to that id. collectFieldValues later takes that map, finds
 * each widget by its id and converts its text according to the field's GeoPackage data type, so
 * the formats written when building must match the ones parsed when collecting. Voice input shares
 * one SpeechInput held in MapitApp.accessors between startVoiceInput and stopVoiceInput, and
 * showPositionInfo separately shows a measured point's position and accuracy figures in a dialog.
 */
package com.elnono.spatial.sessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.barcode.BarcodeCaptureActivity;
import com.elnono.spatial.geo.Point;
import com.elnono.spatial.geo.models.AttributeSetField;
import com.elnono.spatial.geo.models.AttributeSetValue;
import com.elnono.spatial.geo.models.FieldInfo;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.IconProvider;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.PreferenceStore;
import com.elnono.spatial.views.MultiSelectionSpinner;
import com.elnono.spatial.widgets.DateWidgets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.db.GeoPackageDataType;
import mil.nga.geopackage.features.user.FeatureRow;

public class FieldViewFactory {

	/**
	 * Builds a labelled EditText with a barcode icon at its right edge. The initial text comes
	 * from oldValue first, then from the field's default. The EditText takes uniqueId as its view
	 * id so collectFieldValues can find it later.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static View createBarcodeFieldView(final Context context, FieldInfo fieldInfo, final Integer uniqueId, Object oldValue) {
		View tmpView = View.inflate(context, R.layout.add_edid_field_view, null);
		TextView fieldName = tmpView.findViewById(R.id.fieldNameLabel);
		fieldName.setText(fieldInfo.getFieldName() + ":");
		fieldName.setPadding(0, 0, 0, (int) AppUtils.dpToPx(3.0f, context));

		LinearLayout lL = tmpView.findViewById(R.id.fieldContainer);

		final EditText editText = new EditText(context);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// setCompoundDrawables uses the drawable's bounds as given, so they are set first, here to
		// the drawable's intrinsic size.
		Drawable img = ContextCompat.getDrawable(context, R.drawable.barcode_48_black);
		int h = img.getIntrinsicHeight();
		int w = img.getIntrinsicWidth();
		img.setBounds(0, 0, w, h);
		editText.setCompoundDrawables(null, null, img, null);
		editText.setCompoundDrawablePadding(10);

		editText.setId(uniqueId);
		if (oldValue != null) {
			if (oldValue instanceof String) {
				// A stored value of two single quotes is shown as an empty field rather than as
				// the quotes.
				if (oldValue.equals("''")) {
					editText.setText("");
				} else {
					editText.setText(oldValue.toString());
				}
			} else {
				editText.setText(String.valueOf(oldValue));
			}
		} else if (fieldInfo.getDefaultValue() != null) {
			// Defaults are treated as possibly quoted strings: "''" clears the field, "'abc'"
			// becomes abc, and abc stays as is. A value quoted on one side only, such as "'abc",
			// matches none of the three checks, so the field keeps its empty text.
			if (fieldInfo.getDefaultValue() instanceof String) {
				String value = fieldInfo.getDefaultValue().toString();
				if (fieldInfo.getDefaultValue().equals("''")) {
					editText.setText("");
				}
				if (value.startsWith("'") && value.endsWith("'") && value.length() > 2) {
					editText.setText(value.substring(1, value.length() - 1));
				}
				if (!value.startsWith("'") && !value.endsWith("'") && value.length() > 0) {
					editText.setText(value);
				}
			} else {
				editText.setText(fieldInfo.getDefaultValue().toString());
			}
		} else {
			editText.setText("");
		}

		// Tapping the barcode icon on the right opens the scanner
		editText.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only a release over the icon counts: with a 400 px wide field and a 48 px icon,
				// x must be at least 352. Other touches return false so normal text editing still
				// works.
				if (event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width())) {
					Intent intent = new Intent(context, BarcodeCaptureActivity.class);
					// The scanner is started from the map activity and receives this field's view
					// id as FORM_FIELD_ID, along with BARCODE_ACTION set to 1.
					intent.putExtra("BARCODE_ACTION", 1);
					intent.putExtra("FORM_FIELD_ID", editText.getId());
					MapitApp.accessors.getMapActivity().startActivity(intent);
					return true;
				}
			}
			return false;
		});

		lL.addView(editText);

		return tmpView;
	}

	/**
	 * Builds a labelled, clickable TextView holding a date. DATE fields are formatted as
	 * yyyy-MM-dd and other fields as yyyy-MM-dd HH:mm:ss. These are the same patterns
	 * collectFieldValues parses, so changing one requires changing the other.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public static View createDateFieldView(final AppCompatActivity activity, final FieldInfo fieldInfo, final Integer uniqueId,
                          final Object oldValue) {
		View tmpView = View.inflate(activity, R.layout.add_edid_field_view, null);
		TextView textView = tmpView.findViewById(R.id.fieldNameLabel);
		textView.setText(fieldInfo.getFieldName() + ":");
		textView.setPadding(0, 0, 0, (int) AppUtils.dpToPx(3.0f, activity));

		LinearLayout lL = tmpView.findViewById(R.id.fieldContainer);
		final TextView textView2 = new TextView(activity);
		textView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView2.setTextSize(AppUtils.dpToPx(6.0f, activity));
		textView2.setPadding((int) AppUtils.dpToPx(3.0f, activity), 0, 0, (int) AppUtils.dpToPx(4.0f, activity));

		textView2.setId(uniqueId);

		// Fields whose names match the created and updated string resources get neither the picker
		// icon nor the touch listener, so they are shown read-only.
		if (!fieldInfo.getFieldName().equals(activity.getString(R.string.fieldNameCreated))
				&& !fieldInfo.getFieldName().equals(activity.getString(R.string.fieldNameUpdated))) {
			Drawable img = IconProvider.INSTANCE.getIcon(MapitApp.accessors.getMapActivity());
			int h = img.getIntrinsicHeight();
			int w = img.getIntrinsicWidth();
			img.setBounds(0, 0, w, h);

			textView2.setCompoundDrawables(null, null, img, null);
			textView2.setCompoundDrawablePadding(10);
		}

		textView2.setClickable(true);
		boolean typeDate = fieldInfo.getFieldType() == GeoPackageDataType.DATE;
		if (oldValue != null) {
			// Only a Date old value is displayed. Any other non-null type leaves the view blank,
			// and in that case the default is not used either.
			if (oldValue instanceof Date) {
				Date date = (Date) oldValue;
				String dateString = DateFormat.format("yyyy-MM-dd HH:mm:ss", date).toString();
				if (typeDate) {
					// The hour is zeroed on the passed Date object itself, not on a copy; only the
					// day part is printed.
					date.setHours(0);
					dateString = DateFormat.format("yyyy-MM-dd", date).toString();
				}
				textView2.setText(dateString);
			}
		} else if (fieldInfo.getDefaultValue() != null) {
			// The default is shown as its toString text, without reformatting.
			textView2.setText(fieldInfo.getDefaultValue().toString());
		}

		if (!fieldInfo.getFieldName().equals(activity.getString(R.string.fieldNameCreated))
				&& !fieldInfo.getFieldName().equals(activity.getString(R.string.fieldNameUpdated))) {
			textView2.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The picker opens at the original Date when there is one, otherwise at the
					// current time. Its last argument is false for DATE fields and true for
					// DATETIME fields, and uniqueId is passed along with it.
					Date dateTime = new Date();
					if (oldValue instanceof Date) {
						dateTime = (Date) oldValue;
					}
					if (typeDate) {
						DateWidgets.datePickers.show(activity, dateTime, uniqueId, false);
					} else {
						DateWidgets.datePickers.show(activity, dateTime, uniqueId, true);
					}
					return true;
				}
				return false;
			});
		}
		lL.addView(textView2);

		return tmpView;
	}

	/**
	 * Builds a labelled MultiSelectionSpinner over values. In mode 0, only the attribute set's
	 * default, if non-empty, is preselected. In any other mode, the original value is split on the
	 * pipe character, so "a|b" selects a and b. Non-string original values select nothing, and
	 * exceptions from setSelection are printed and ignored.
	 */
	public static View createMultiSelectFieldView(final Activity activity, final ArrayList<String> values, final FieldInfo fieldInfo,
						 int uniqueId, Object originalAttrValue, String defaultValue, int mode) {
		View tmpView = View.inflate(activity, R.layout.add_edid_field_view, null);
		TextView fieldName = tmpView.findViewById(R.id.fieldNameLabel);
		fieldName.setText(fieldInfo.getFieldName() + ":");

		LinearLayout lL = tmpView.findViewById(R.id.fieldContainer);

		final MultiSelectionSpinner multiSpinner = new MultiSelectionSpinner(activity);
		multiSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		multiSpinner.setId(uniqueId);
		multiSpinner.setItems(values);

		if (mode == 0) {
			if (defaultValue.length() > 0) {
				List<String> pular = new ArrayList<String>();
				pular.add(defaultValue);
				multiSpinner.setSelection(pular);
			}
		} else {
			try {
				if (originalAttrValue instanceof String) {
					String[] splited = ((String) originalAttrValue).split("\\|");
					multiSpinner.setSelection(Arrays.asList(splited));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		lL.addView(multiSpinner);
		return tmpView;
	}

	/**
	 * Builds a labelled Spinner over values and picks its initial item. A Boolean original value
	 * selects the yes or no entry in every mode. Otherwise, mode 0 selects defaultValue, and other
	 * modes match the original value as text or, for numeric types, by parsed number. Every lookup
	 * falls back to position 0 when nothing matches, so an unknown value shows the first entry.
	 */
	public static View createDropdownFieldView(final Activity activity, FieldInfo fieldInfo, ArrayList<String> values, Integer uniqueId,
                          Object originalAttrValue, String defaultValue, int mode) {
		View tmpView = View.inflate(activity, R.layout.add_edid_field_view, null);
		TextView fieldName = tmpView.findViewById(R.id.fieldNameLabel);
		fieldName.setText(fieldInfo.getFieldName() + ":");

		LinearLayout lL = tmpView.findViewById(R.id.fieldContainer);
		Spinner dropdownSpinner = (Spinner) View.inflate(activity, R.layout.spinner, null);
		dropdownSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_dropdown_item,
				values);
		dropdownSpinner.setAdapter(arrayAdapter);
		dropdownSpinner.setId(uniqueId);
		dropdownSpinner.clearFocus();

		if (originalAttrValue instanceof Boolean) {
			boolean tmpSelection = (Boolean) originalAttrValue;
			if (tmpSelection) {
				int selectionId = findItemPosition(dropdownSpinner,
						activity.getResources().getString(R.string.yes));
				dropdownSpinner.setSelection(selectionId);
			} else {
				int selectionId = findItemPosition(dropdownSpinner,
						activity.getResources().getString(R.string.txt_no));
				dropdownSpinner.setSelection(selectionId);
			}
		} else {
			if (mode == 0) {
				if (defaultValue.length() > 0) {
					int index = findItemPosition(dropdownSpinner, defaultValue);
					dropdownSpinner.setSelection(index);
				}
			} else {
				if (originalAttrValue instanceof String) {
					try {
						int index = findItemPosition(dropdownSpinner, originalAttrValue.toString());
						dropdownSpinner.setSelection(index);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						if (originalAttrValue instanceof Integer || originalAttrValue instanceof Double
								|| originalAttrValue instanceof Long || originalAttrValue instanceof Short
								|| originalAttrValue instanceof Byte) {
							// Items are parsed with the original value's own type. An item that
							// cannot be parsed throws; the exception is printed and the spinner
							// keeps its first entry.
							int index = findNumericItemPosition(dropdownSpinner, originalAttrValue);
							dropdownSpinner.setSelection(index);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Styling fields make the layout's stylableField image visible next to the dropdown.
		if (fieldInfo.isStyling()) {
			ImageView stylableField = (ImageView) tmpView.findViewById(R.id.stylableField);
			stylableField.setVisibility(View.VISIBLE);
		}
		lL.addView(dropdownSpinner);
		return tmpView;
	}

	/**
	 * Builds a labelled EditText for plain fields. The view is inflated with the application
	 * context, while the EditText itself uses the map activity. The initial text follows the same
	 * order as the barcode field: old value, then default. On a new entry, a primary key is then
	 * overwritten with the table's next sequence id when that id is positive.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private static View createTextFieldView(final FieldInfo fieldInfo, final Integer uniqueId, Object oldValue) {

		Context context = MapitApp.accessors.getMapActivity().getApplicationContext();

		View tmpView = View.inflate(context, R.layout.add_edid_field_view, null);
		TextView fieldName = tmpView.findViewById(R.id.fieldNameLabel);
		fieldName.setText(fieldInfo.getFieldName() + ":");

		LinearLayout lL = tmpView.findViewById(R.id.fieldContainer);
		final EditText editText = new EditText(MapitApp.accessors.getMapActivity());
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setId(uniqueId);

		// A microphone icon and its tap handler are added only for TEXT fields when the voiceInput
		// preference is on. The tap region is the icon's width at the right edge, as in the
		// barcode field.
		if (fieldInfo.getFieldType() == GeoPackageDataType.TEXT && PreferenceStore.Companion.getBooleanPref(R.string.voiceInput, false)) {
			Drawable voiceInputImg = ContextCompat.getDrawable(MapitApp.accessors.getMapActivity(), R.drawable.microphone_32);
			int voiceH = voiceInputImg.getIntrinsicHeight();
			int voiceW = voiceInputImg.getIntrinsicWidth();
			voiceInputImg.setBounds(0, 0, voiceW, voiceH);
			editText.setCompoundDrawables(null, null, voiceInputImg, null);
			editText.setCompoundDrawablePadding(10);

			// Tapping the microphone icon on the right starts voice input
			editText.setOnTouchListener((v, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width())) {
						startVoiceInput(editText);
						return true;
					}
				}
				return false;
			});
		}
		if (oldValue != null) {
			if (oldValue instanceof String) {
				if (oldValue.equals("''")) {
					editText.setText("");
				} else {
					editText.setText(oldValue.toString());
				}
			} else {
				try {
					editText.setText(String.valueOf(oldValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (fieldInfo.getDefaultValue() != null) {
				if (fieldInfo.getDefaultValue() instanceof String) {
					if (fieldInfo.getDefaultValue().equals("''")) {
						editText.setText("");
					} else if (((String) fieldInfo.getDefaultValue()).startsWith("'")
							&& ((String) fieldInfo.getDefaultValue()).endsWith("'")) {
						String tmp = (String) fieldInfo.getDefaultValue();
						editText.setText(tmp.length() > 1 ? tmp.substring(1, tmp.length() - 1) : "");
					} else {
						editText.setText(fieldInfo.getDefaultValue().toString());
					}
				} else {
					try {
						editText.setText(String.valueOf(fieldInfo.getDefaultValue()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Primary keys get the next id only when there is no old value, so editing an existing
			// row shows its stored key.
			if (fieldInfo.isPrimaryKey()) {
				long next = GeoPackageStore.nextSequenceId(fieldInfo.getTableName());
				if (next > 0) {
					editText.setText(String.valueOf(next));
				}
			}
		}

		// Primary key fields are disabled in every mode, and collectFieldValues leaves them out of
		// its result.
		if (fieldInfo.isPrimaryKey()) {
			editText.setEnabled(false);
		}
		lL.addView(editText);
		return tmpView;
	}

	/**
	 * Adds one field view per field info to lL and returns field names mapped to the view ids
	 * used, in display order. mode is passed to the dropdown and multi-select builders, where 0
	 * selects defaults instead of the feature's values.
	 */
	static LinkedHashMap<String, Integer> addFieldViews(final LinearLayout lL, String selectedTable, FeatureRow feature,
			AppCompatActivity activity, String name, int mode) {
		final ArrayList<FieldInfo> fieldInfos = GeoPackageStore
				.getFieldInfos(MapitApp.accessors.getGeoPackage(), selectedTable);

		List<FieldInfo> toRemove = new ArrayList<>();
		for (FieldInfo fieldInfo : fieldInfos) {
		}
		fieldInfos.removeAll(toRemove);

		LinkedHashMap<String, Integer> resultMap = new LinkedHashMap<>();
		// Ids start at 1505 and go up by one only when a field yields a view. For fields A, B and
		// C where B gets no view, A receives 1505 and C receives 1506.
		int uniqueViewIds = 1505;
		for (FieldInfo fieldInfo : fieldInfos) {
			View view = null;
			Object originalAttrValue = null;
			if (feature != null) {
				originalAttrValue = feature.getValue(fieldInfo.getFieldName());
			}
			// A non-empty name overrides the feature value of any field named NAME or NAZOV. The
			// comparison is done in upper case, so name or Nazov match too.
			if (name != null) {
				if (!name.isEmpty()) {
					if (fieldInfo.getFieldName().toUpperCase().equals("NAME")
							|| fieldInfo.getFieldName().toUpperCase().equals("NAZOV")) {
						originalAttrValue = name;
					}
				}
			}
			// The checks run in order, and a later match replaces an earlier view. Plain text
			// needs both linked ids at -1. A field that is not of date or boolean type, with only
			// one linked id at -1 or with some other negative id, gets no view at all and is
			// missing from the map.
			if (fieldInfo.getLinkedAttributeSetId() == -1 && fieldInfo.getLinkedAttributeFieldId() == -1
					&& fieldInfo.getFieldType() != GeoPackageDataType.DATE
					&& fieldInfo.getFieldType() != GeoPackageDataType.DATETIME
					&& fieldInfo.getFieldType() != GeoPackageDataType.BOOLEAN) {
				view = createTextFieldView(fieldInfo, uniqueViewIds, originalAttrValue);
			}

			if (fieldInfo.getFieldType() == GeoPackageDataType.DATE
					|| fieldInfo.getFieldType() == GeoPackageDataType.DATETIME) {
				view = createDateFieldView(activity, fieldInfo, uniqueViewIds, originalAttrValue);
			}

			// Booleans become a two-item yes/no dropdown with no default, so on a new entry the
			// first item, yes, is selected.
			if (fieldInfo.getFieldType() == GeoPackageDataType.BOOLEAN) {
				ArrayList<String> tmpValues = new ArrayList<String>();
				tmpValues.add(activity.getResources().getString(R.string.yes));
				tmpValues.add(activity.getResources().getString(R.string.txt_no));
				view = createDropdownFieldView(activity, fieldInfo, tmpValues, uniqueViewIds, originalAttrValue, "", mode);
			}

			// Linked fields take their choices from the attribute set values, and the last value
			// marked as default wins. The set field's data type decides the widget; with no
			// values, it falls back to a barcode or text field. A linked DATE field is therefore
			// shown with these widgets rather than with the date picker.
			if (hasLinkedAttributes(fieldInfo)) {
				AttributeSetField attributeSetField = GeoPackageStore
						.getAttributeSetField(fieldInfo.getLinkedAttributeFieldId());
				ArrayList<AttributeSetValue> attributeSetValues = GeoPackageStore
						.getAttributeSetValues(fieldInfo.getLinkedAttributeFieldId());

				ArrayList<String> tmpValues = new ArrayList<String>();
				String defaultValue = "";
				for (AttributeSetValue tmpSetValue : attributeSetValues) {
					tmpValues.add(tmpSetValue.getValue());
					if (tmpSetValue.isDefault()) {
						defaultValue = tmpSetValue.getValue();
					}
				}

				if (tmpValues.size() > 0) {
					if (attributeSetField.getDataType().equals("MULTISELECT")) {
						view = createMultiSelectFieldView(activity, tmpValues, fieldInfo, uniqueViewIds, originalAttrValue, defaultValue, mode);
					} else {
						view = createDropdownFieldView(activity, fieldInfo, tmpValues, uniqueViewIds, originalAttrValue, defaultValue, mode);
					}
				} else {
					if (attributeSetField.getDataType().equals("BARCODE")) {
						view = createBarcodeFieldView(activity, fieldInfo, uniqueViewIds, originalAttrValue);
					} else {
						view = createTextFieldView(fieldInfo, uniqueViewIds, originalAttrValue);
					}
				}
			}

			// Fields that produced no view are added neither to the layout nor to the map, so
			// collectFieldValues never sees them.
			if (view != null) {
				lL.addView(view);
				resultMap.put(fieldInfo.getFieldName(), uniqueViewIds);
				uniqueViewIds = uniqueViewIds + 1;
			}

		}

		return resultMap;
	}

	/**
	 * Reads each widget listed in fields back from lL and returns a map from field name to a value
	 * typed by the field's GeoPackage data type. Widgets are found by the ids addFieldViews
	 * returned, and primary key fields are left out. Text that is empty or cannot be converted is
	 * stored as null under the field name.
	 */
	static HashMap<String, Object> collectFieldValues(final LinearLayout lL, LinkedHashMap<String, Integer> fields, String tableName) {
		HashMap<String, Object> response = new HashMap<String, Object>();
		GeoPackage gpkg = MapitApp.accessors.getGeoPackage();
		Objects.requireNonNull(gpkg);
		ArrayList<FieldInfo> fieldInfos = GeoPackageStore.getFieldInfos(gpkg, tableName);
		// The iteration works on a copy, so removing entries through the iterator leaves the
		// caller's map unchanged.
		LinkedHashMap<String, Integer> tmpFields = new LinkedHashMap<String, Integer>(fields);

		Iterator<Map.Entry<String, Integer>> iterator = tmpFields.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();
			View view = lL.findViewById(entry.getValue());
			String valueString = "";
			Object value = null;

			// An EditText is also a TextView, so it passes both checks and is read twice with the
			// same result; date fields use the plain TextView branch. Empty text leaves value
			// null.
			if (view instanceof EditText) {
				valueString = ((EditText) view).getText().toString();
				if (!valueString.isEmpty()) {
					value = valueString;
				}
			}
			if (view instanceof TextView) {
				valueString = ((TextView) view).getText().toString();
				if (!valueString.isEmpty()) {
					value = valueString;
				}
			}

			// A plain Spinner yields the text of its selected item. MultiSelectionSpinner is
			// excluded here and read below through its one-line form.
			if (view instanceof Spinner) {
				if (!(view instanceof MultiSelectionSpinner)) {
					valueString = ((Spinner) view).getSelectedItem().toString();
					value = valueString;
				}
			}

			if (view instanceof MultiSelectionSpinner) {
				valueString = ((MultiSelectionSpinner) view).getOneLineValues();
				if (!valueString.isEmpty()) {
					value = valueString;
				} else {
					value = null;
				}
			}

			FieldInfo foundField = findFieldInfo(fieldInfos, entry.getKey());
			Object fieldValue = null;

			if (foundField != null) {
				switch (foundField.getFieldType()) {
				// The text is compared with the yes string from the map activity's resources, so
				// the yes entry becomes true and the no entry becomes false.
				case BOOLEAN:
					if (!valueString.isEmpty()) {
						fieldValue = valueString.equals(
								MapitApp.accessors.getMapActivity().getResources().getString(R.string.yes));
					}
					break;
				// Integer types are parsed by size: TINYINT to Byte, SMALLINT to Short, MEDIUMINT
				// to Integer, and INT and INTEGER to Long. Text out of range, such as 300 for
				// TINYINT, throws, is printed, and leaves the value null.
				case TINYINT:
					if (!valueString.isEmpty()) {
						try {
							fieldValue = Byte.valueOf(valueString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case SMALLINT:
					if (!valueString.isEmpty()) {
						try {
							fieldValue = Short.valueOf(valueString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case MEDIUMINT:
					if (!valueString.isEmpty()) {
						try {
							fieldValue = Integer.valueOf(valueString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case INT:

				case INTEGER:
					if (!valueString.isEmpty()) {
						try {
							fieldValue = Long.valueOf(valueString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// FLOAT is stored as a Float, while DOUBLE and REAL are stored as a Double.
				case FLOAT:
					if (!valueString.isEmpty()) {
						try {
							fieldValue = Float.valueOf(valueString);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case DOUBLE:
				case REAL:
					if (!valueString.isEmpty()) {
						try {
							fieldValue = Double.valueOf(valueString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// DATE text is read with the same yyyy-MM-dd pattern the date view prints, in the
				// UK locale. The hour is then set to 1 on the parsed date, so the stored value is
				// that day at 01:00 local time.
				case DATE:
					if (!valueString.isEmpty()) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
							Date date = sdf.parse(valueString);
							date.setHours(1);
							fieldValue = date;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// DATETIME uses the full yyyy-MM-dd HH:mm:ss pattern of the date view. Text in any
				// other form fails to parse and gives null.
				case DATETIME:
					if (!valueString.isEmpty()) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
							fieldValue = sdf.parse(valueString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// Other types, such as TEXT, keep the raw string, which is null for an empty
				// field.
				default:
					fieldValue = value;
					break;
				}
			} else {
				fieldValue = value;
			}

			if (!foundField.isPrimaryKey()) {
				response.put(foundField.getFieldName(), fieldValue);
			}
			iterator.remove();
		}

		return response;
	}

	/**
	 * Returns the current system time as a Date; the catch returns null if creating it throws.
	 */
	public static Date currentTime() {
		try {
			Date date = new Date(System.currentTimeMillis());
			return date;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Linear search by exact, case-sensitive name. Returns the first match, or null when none
	 * matches.
	 */
	public static FieldInfo findFieldInfo(ArrayList<FieldInfo> fieldInfos, String name) {
		for (FieldInfo fieldInfo : fieldInfos) {
			if (fieldInfo.getFieldName().equals(name)) {
				return fieldInfo;
			}
		}
		return null;
	}

	/**
	 * Returns the index of the first item equal to value, or 0 when none matches, so a missing
	 * value selects the first item.
	 */
	public static int findItemPosition(Spinner dropdownSpinner, String value) {
		int result = 0;
		for (int i = 0; i < dropdownSpinner.getCount(); i++) {
			if (dropdownSpinner.getItemAtPosition(i).equals(value)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Parses each item with the original value's own numeric type and compares it to that value,
	 * so an item "2.50" matches the Double 2.5. The loop does not stop at a match, so with
	 * duplicate items the last one wins, and 0 is returned when nothing matches. An item that does
	 * not parse throws to the caller.
	 */
	public static int findNumericItemPosition(Spinner dropdownSpinner, Object originalValue) {
		int result = 0;
		for (int i = 0; i < dropdownSpinner.getCount(); i++) {
			if (originalValue instanceof Integer) {
				if (Integer.parseInt(dropdownSpinner.getItemAtPosition(i).toString()) == ((Integer) originalValue)
						.intValue()) {
					result = i;
				}
			}
			if (originalValue instanceof Double) {
				if (Double.parseDouble(dropdownSpinner.getItemAtPosition(i).toString()) == ((Double) originalValue)
						.doubleValue()) {
					result = i;
				}
			}
			if (originalValue instanceof Long) {
				if (Long.parseLong(dropdownSpinner.getItemAtPosition(i).toString()) == ((Long) originalValue)
						.longValue()) {
					result = i;
				}
			}

			if (originalValue instanceof Short) {
				if (Short.parseShort(dropdownSpinner.getItemAtPosition(i).toString()) == ((Short) originalValue)
						.shortValue()) {
					result = i;
				}
			}

			if (originalValue instanceof Byte) {
				if (Byte.valueOf(dropdownSpinner.getItemAtPosition(i).toString()).byteValue() == ((Byte) originalValue)
						.byteValue()) {
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Both linked ids must be zero or more; if either one is negative, the field is not treated as
	 * linked.
	 */
	private static boolean hasLinkedAttributes(FieldInfo fieldInfo) {
		if (fieldInfo.getLinkedAttributeSetId() >= 0 && fieldInfo.getLinkedAttributeFieldId() >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Shows a non-cancelable dialog, dismissed only by its OK button, listing a point's position
	 * and accuracy figures. Latitude and longitude are rounded to 8 places and geoid height to 2,
	 * while the other figures are printed as stored.
	 */
	public static void showPositionInfo(Activity activity, Point point) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.positionInfo);

		StringBuilder sb = new StringBuilder();
		sb.append(activity.getString(R.string.gps_lat) + ": " + MapUtils.Companion.roundTo(point.getLatitude(), 8) + "\n");
		sb.append(activity.getString(R.string.gps_lon) + ": " + MapUtils.Companion.roundTo(point.getLongitude(), 8) + "\n");

		sb.append(activity.getString(R.string.geoidHeight) + ": " + MapUtils.Companion.roundTo(point.getGeoidHeight(), 2) + "\n");
		sb.append(activity.getString(R.string.geoidHeightInfo) + ": " + point.getGeoidHeight() + "\n");
		sb.append(activity.getString(R.string.antenna_height_title) + ": " + point.getAntennaHeightUsed() + "\n");
		sb.append("\n");
		sb.append(activity.getString(R.string.gps_accuracy) + ": " + point.getAccuracyHorizontal() + "\n");
		sb.append(activity.getString(R.string.fixType) + ": " + point.getFixType() + "\n");
		sb.append(activity.getString(R.string.sattelitesInFix) + ": " + point.getSatellitesUsed() + "\n");
		sb.append(activity.getString(R.string.sattelitesInSky) + ": " + point.getSatellitesInView() + "\n");
		sb.append("\n");

		// Dilution and RMS figures are listed only when positive, so zero or negative values are
		// left out. accessorsVertical is not involved here: getAccuracyVertical is shown under the
		// 3DRMS label.
		if (point.getHdop() > 0) {
			sb.append("HDOP: " + point.getHdop() + "\n");
		}
		if (point.getVdop() > 0) {
			sb.append("VDOP: " + point.getVdop() + "\n");
		}
		if (point.getPdop() > 0) {
			sb.append("PDOP: " + point.getPdop() + "\n");
		}

		if (point.getHrms() > 0) {
			sb.append("HRMS: " + point.getHrms() + "\n");
		}
		if (point.getVrms() > 0) {
			sb.append("VRMS: " + point.getVrms() + "\n");
		}
		if (point.getAccuracyVertical() > 0) {
			sb.append("3DRMS: " + point.getAccuracyVertical() + "\n");
		}

		// The correction block, with age and station id, appears only when the correction age is
		// positive.
		if (point.getCorrectionAge() > 0) {
			sb.append("\n");
			sb.append(activity.getString(R.string.correctionAge) + ": " + point.getCorrectionAge() + "\n");
			sb.append(activity.getString(R.string.stationID) + ": " + point.getCorrectionStationId() + "\n");

		}

		// The averaging count is shown only when more than one point was averaged.
		if (point.getAveragingPoints() > 1) {
			sb.append("\n");
			sb.append(activity.getString(R.string.averagingPointsNo) + ": " + point.getAveragingPoints() + "\n");
		}

		builder.setMessage(sb.toString()).setCancelable(false).setPositiveButton(R.string.txt_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Starts speech recognition bound to editText, using the single SpeechInput held in
	 * MapitApp.accessors and creating it on first use. Any exception is printed and swallowed, and
	 * the active microphone icon is set only after every earlier step returns without throwing.
	 */
	public static void startVoiceInput(EditText editText) {
		try {

			Drawable voiceInputImg = ContextCompat.getDrawable(MapitApp.accessors.getMapActivity(), R.drawable.microphone_on_32);
			int voiceH = voiceInputImg.getIntrinsicHeight();
			int voiceW = voiceInputImg.getIntrinsicWidth();
			voiceInputImg.setBounds(0, 0, voiceW, voiceH);
			if (MapitApp.accessors.getSpeechInput() == null) {
				MapitApp.accessors.setSpeechInput(new SpeechInput());
			}
			// If an instance is already listening, stopVoiceInput restores the idle icon on its
			// field, tears it down and drops it. The second null check then creates a new instance
			// before binding.
			if (MapitApp.accessors.getSpeechInput().isListening()) {
				stopVoiceInput();
				if (MapitApp.accessors.getSpeechInput() == null) {
					MapitApp.accessors.setSpeechInput(new SpeechInput());
				}
			}
			// The order is target, recognizer setup, start, then the listening flag, so the flag
			// is set only when startListening returns without throwing.
			MapitApp.accessors.getSpeechInput().setTargetText(editText);
			MapitApp.accessors.getSpeechInput().setupRecognizer(MapitApp.accessors.getMapActivity().getApplicationContext());
			MapitApp.accessors.getSpeechInput().getRecognizer().startListening(MapitApp.accessors.getSpeechInput().getSpeechIntent());
			MapitApp.accessors.getSpeechInput().setListening(true);
			editText.setCompoundDrawables(null, null, voiceInputImg, null);
			editText.setCompoundDrawablePadding(10);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless a SpeechInput exists and is bound to a field. Otherwise, it puts the
	 * idle microphone icon back on that field, stops and destroys the recognizer, and clears the
	 * shared instance, so the next startVoiceInput builds a fresh one.
	 */
	public static void stopVoiceInput() {
		try {
			if (MapitApp.accessors.getSpeechInput() != null
					&& MapitApp.accessors.getSpeechInput().getTargetText() != null) {
				Drawable voiceInputImg = ContextCompat.getDrawable(MapitApp.accessors.getMapActivity(), R.drawable.microphone_32);
				int voiceH = voiceInputImg.getIntrinsicHeight();
				int voiceW = voiceInputImg.getIntrinsicWidth();
				voiceInputImg.setBounds(0, 0, voiceW, voiceH);
				MapitApp.accessors.getSpeechInput().getTargetText().setCompoundDrawables(null, null, voiceInputImg, null);
				MapitApp.accessors.getSpeechInput().getTargetText().setCompoundDrawablePadding(10);
				// The icon is restored before the recognizer is stopped, so it changes even if one
				// of the later calls throws.
				MapitApp.accessors.getSpeechInput().getRecognizer().stopListening();
				MapitApp.accessors.getSpeechInput().setListening(false);
				MapitApp.accessors.getSpeechInput().setTargetText(null);
				MapitApp.accessors.getSpeechInput().getRecognizer().destroy();
				MapitApp.accessors.setSpeechInput(null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
