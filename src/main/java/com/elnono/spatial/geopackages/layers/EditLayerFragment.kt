/*
 * Shows and edits one GeoPackage feature layer: its stroke and fill colours, label column,
 * selectability, feature numbering start and attribute fields. The layer arrives as a serialized
 * argument in onCreate, the view is filled from it in onViewCreated, and the edited LayerInfo is
 * written back through GeoPackageStore each time the fragment pauses. Tapping a field row stores
 * it in selectedField and starts a contextual action mode whose callback reads that field to
 * decide which actions to offer, then drops, links or restyles it. Field changes and refresh
 * events from MapEventHub, plus the fragment's own edits, all rebuild the list through
 * refreshFieldList.
 */
package com.elnono.spatial.geopackages.layers

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.binding.EditLayerBinding
import com.elnono.spatial.config.Config
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.layers.fields.AddFieldDialog
import com.elnono.spatial.geopackages.layers.fields.FieldListAdapter
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.widgets.colorpicker.ColorPickerDialog
import com.elnono.spatial.widgets.colorpicker.ColorSwatchDrawable
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.user.FeatureDao

class EditLayerFragment : Fragment(),
    ColorPickerDialog.ColorPickerListener, MapEventHub.FieldInfoListener,
    MapEventHub.RefreshListener {

    /**
     * Non-null only between onCreateView and onDestroyView; read through getBinding.
     */
    private var _binding: EditLayerBinding? = null

    /**
     * Placeholder until onCreate replaces it with the layer passed in the arguments; colour, label
     * and numbering edits are made on this object and saved in onPause.
     */
    private var layer: LayerInfo = LayerInfo()
    /**
     * Set in onViewCreated before the first refreshFieldList, which needs it to list the label
     * columns.
     */
    private var featureDao: FeatureDao? = null
    private var listView: ListView? = null
    private var fieldAdapter: FieldListAdapter? = null

    /**
     * Set by a tap on a field row just before the action mode starts; FieldActionModeCallback
     * dereferences it with !!, so the mode must only start after a tap.
     */
    private var selectedField: FieldInfo? = null
    private var enableMapitFieldsBox: CheckBox? = null
    /**
     * The attribute-set field linked to selectedField, or null when the field's link id is 0 or
     * less; it decides whether the style action is shown.
     */
    private var selectedAttributeField: AttributeSetField? = null

    /**
     * Opens the picker on the current stroke colour; the STROKE type comes back in onColorSelected
     * so the result goes to layer.color.
     */
    private val strokeColorClickListener = View.OnClickListener {
        ColorPickerDialog(
            activity,
            layer.color,
            ColorPickerDialog.STROKE_COLOR_TYPE
        ).apply {
            setAlphaSliderVisible(true)
            setColorPickerListener(this@EditLayerFragment)
            show()

            // Once shown, the dialog window is sized to 300 dp wide and only as tall as its
            // content.
            val attributes = window?.attributes
            attributes?.apply {
                width = MapUtils.dpToPx(
                    300f,
                    requireActivity().applicationContext
                ).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window?.attributes = attributes as WindowManager.LayoutParams
        }
    }

    /**
     * Same as the stroke picker, but tagged FILL so onColorSelected writes layer.fillColor.
     */
    private val fillColorClickListener = View.OnClickListener {
        ColorPickerDialog(
            activity,
            layer.fillColor,
            ColorPickerDialog.FILL_COLOR_TYPE
        ).apply {
            setAlphaSliderVisible(true)
            setColorPickerListener(this@EditLayerFragment)
            show()

            val attributes = window?.attributes
            attributes?.apply {
                width = MapUtils.dpToPx(
                    300f,
                    requireActivity().applicationContext
                ).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window?.attributes = attributes as WindowManager.LayoutParams
        }
    }

    private val actionModeCallback = FieldActionModeCallback(this)

    /**
     * A nested class, not inner, so it holds the fragment explicitly and reaches its private
     * members through that reference.
     */
    class FieldActionModeCallback(private var fragment: EditLayerFragment) :
        ActionMode.Callback {

        // Builds the menu for the tapped field. The link action is hidden for DATETIME, DATE and
        // BOOLEAN fields and for the primary key. Delete is hidden for the primary key. The style
        // action appears only when a linked attribute field exists whose dataType is neither
        // BARCODE nor MULTISELECT.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            mode.title = fragment.selectedField!!.fieldName

            mode.menuInflater.inflate(R.menu.db_fields_menu, menu)

            val linkButton = menu.findItem(R.id.linkButton)
            linkButton?.apply {
                isVisible =
                    when (fragment.selectedField?.fieldType) {
                        GeoPackageDataType.DATETIME,
                        GeoPackageDataType.DATE,
                        GeoPackageDataType.BOOLEAN -> false
                        else -> true
                    }
            }
            if (fragment.selectedField?.isPrimaryKey!!) linkButton?.isVisible = false

            menu.findItem(R.id.delete).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                isVisible = !fragment.selectedField?.isPrimaryKey!!
            }

            val resetStyle = menu.findItem(R.id.setStyledField).apply {
                isVisible = false
            }

            if (fragment.selectedAttributeField != null &&
                fragment.selectedAttributeField!!.dataType != "BARCODE" &&
                fragment.selectedAttributeField!!.dataType != "MULTISELECT"
            ) {
                resetStyle.isVisible = true
            }

            return true
        }

        // Returning false tells the action mode the menu did not change, so the items set in
        // onCreateActionMode stay as they are.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.linkButton -> {
                    // Linking is offered only when Config.enabled is set; otherwise the
                    // subscription dialog is shown instead.
                    if (Config.enabled) {
                        LinkFieldHelper.showLinkFieldDialog(
                            fragment.activity as AppCompatActivity,
                            fragment.selectedField!!
                        )
                    } else {
                        MapUtils.showSubscriptionDialog(fragment.activity!!.supportFragmentManager)
                    }
                }

                R.id.delete -> {
                    AlertDialog.Builder(fragment.activity as AppCompatActivity)
                        .setTitle(R.string.deleteField)
                        .setMessage(R.string.selectedAttFieldDelete)
                        .setIcon(IconProvider.deleteDialogIcon(fragment.activity as AppCompatActivity))
                        .setPositiveButton(R.string.yes) { di, _ ->
                            mode.finish()
                            GeoPackageStore.dropField(fragment.selectedField)
                            di.dismiss()
                            fragment.refreshFieldList()
                        }
                        .setNegativeButton(
                            R.string.txt_no
                        ) { di, _ -> di.dismiss() }.show()
                }

                R.id.setStyledField -> {
                    // Toggles isStyling. Both branches store the new link state, close the mode
                    // and rebuild the list so the row shows the change.
                    if (fragment.selectedField!!.isStyling) {
                        fragment.selectedField!!.isStyling = false
                        GeoPackageStore.updateFieldLinks(fragment.selectedField)
                        mode.finish()
                        fragment.refreshFieldList()
                    } else {
                        fragment.selectedField!!.isStyling = true
                        GeoPackageStore.updateFieldLinks(fragment.selectedField)
                        mode.finish()
                        fragment.refreshFieldList()
                    }
                }

                else -> return false
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            //no needed
        }
    }

    /**
     * The FieldInfo passed in is not used; any field event simply reloads the whole list.
     */
    override fun onFieldInfo(fieldInfo: FieldInfo) {
        refreshFieldList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment needs a LayerInfo under the key "selectedLayer" in its arguments; without
        // it the !! or the cast throws.
        layer = arguments!!.getSerializable("selectedLayer") as LayerInfo

        (activity as AppCompatActivity).supportActionBar?.let { actionBar ->
            actionBar.subtitle = getString(R.string.editLayer) + ": " + layer.tableName
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        // Registers this fragment for field and refresh events, which both end in
        // refreshFieldList.
        MapEventHub.accessor.instance.let {
            it.setFieldInfoListener(this)
            it.setRefreshListener(this)
        }
    }

    /**
     * Draws a square swatch 31 dp on a side with a 2-pixel gray border around the chosen colour.
     * The loop walks only the upper triangle (x >= y) and mirrors each pixel to (y, x); because
     * the square and its border are symmetric, every pixel is covered. For example, at density 2
     * the size is 62, so rows and columns 0–1 and 60–61 are gray.
     */
    private fun createColorSwatch(color: Int): Bitmap {
        val size = (31 * resources.displayMetrics.density).toInt()
        val w = size
        val h = size
        val bmp = createBitmap(w, h)
        for (y in 0 until h) {
            for (x in y until w) {
                val c = if (y > 1 && x > 1 && y < h - 2 && x < w - 2)
                    color
                else
                    Color.GRAY
                bmp[x, y] = c
                if (x != y) bmp[y, x] = c
            }
        }
        return bmp
    }

    /**
     * Copies the checkbox states into the layer and saves it. The start number is applied only
     * while its field is enabled, which happens only when the table has no features.
     */
    private fun saveLayerSettings() {
        layer.showLabel = getBinding().showLabels.isChecked
        layer.isSelectable = getBinding().isSelectable.isChecked

        if (getBinding().startFromNumber.isEnabled) {
            val sSeed = getBinding().startFromNumber.text.toString()
            if (sSeed.isNotEmpty()) {
                val seed = sSeed.toLongOrNull()
                // Values of 1 or less, and text that is not a number, are ignored. The sequence is
                // seeded one below the entered number, so entering 100 stores 99 for the table.
                if (seed != null && seed > 1) {
                    layer.numberingStart = seed
                    GeoPackageStore.setSequenceSeed(seed - 1, layer.tableName)
                }
            }
        }
        GeoPackageStore.saveLayerInfo(MapitApp.accessors.geoPackage, layer)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = EditLayerBinding.inflate(inflater, container, false)

        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Every pause writes the layer back, so colour, label and checkbox edits persist without
        // an explicit save action.
        saveLayerSettings()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looked up in the activity's view hierarchy rather than through the binding.
        enableMapitFieldsBox =
            activity?.findViewById(R.id.enableMapitFields)
        enableMapitFieldsBox?.isChecked =
            layer.enableMapitFields

        // Once enabled, the extra fields cannot be switched off: the box is disabled here and also
        // right after the user confirms. Confirming creates the two audit fields; declining
        // unchecks the box again.
        if (!layer.enableMapitFields) {
            enableMapitFieldsBox?.setOnClickListener {
                AlertDialog.Builder(activity as AppCompatActivity)
                    .setTitle(R.string.generic_confirm_title)
                    .setMessage(R.string.enableMapitFieldsSum)
                    .setIcon(IconProvider.confirmDialogIcon(activity as AppCompatActivity))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        enableMapitFieldsBox?.isChecked = true
                        layer.enableMapitFields = true
                        enableMapitFieldsBox?.isEnabled = false
                        createAuditFields()
                    }
                    .setNegativeButton(
                    R.string.txt_no
                ) { _, _ ->
                    enableMapitFieldsBox?.isChecked = false
                    layer.enableMapitFields = false
                }.show()
            }
        } else {
            enableMapitFieldsBox?.isEnabled = false
        }

        // Maps the layer's numeric geometry code 0–5 to a type name; any other code shows an empty
        // name.
        val geometryType = layer.geometryType
        val sType =
            when (geometryType) {
                0 -> "POINT"
                1 -> "LINESTRING"
                2 -> "POLYGON"
                3 -> "MULTIPOINT"
                4 -> "MULTILINESTRING"
                5 -> "MULTIPOLYGON"
                else -> ""
            }
        getBinding().geometryType.text = getString(R.string.geoType) + ": " + sType

        getBinding().colorContainer.setOnClickListener(strokeColorClickListener)
        getBinding().colorFillContainer.setOnClickListener(fillColorClickListener)

        updateColorPreviews(layer.geometryType)

        featureDao = MapitApp.accessors.geoPackage?.getFeatureDao(layer.tableName)
        val featureCursor = featureDao?.queryForAll()
        getBinding().startFromNumber.isSelected = false

        // The count is shown only when the table already has features, and in that case the start
        // number is locked so existing numbering cannot be reseeded.
        if (featureCursor != null && featureCursor.count > 0) {
            val tmp = getString(R.string.featuresCount) + ": " + featureCursor.count
            getBinding().numberOfFeatures.text = tmp
            getBinding().startFromNumber.setText(layer.numberingStart.toString())
            getBinding().startFromNumber.isEnabled = false
        } else {
            getBinding().startFromNumber.setText(layer.numberingStart.toString())
            getBinding().startFromNumber.isEnabled = true
        }
        // The cursor is only used for its count and is closed right away.
        featureCursor?.close()

        getBinding().numberingInfo.background = IconProvider.numberingInfoBackground(requireContext())

        getBinding().numberingInfo.setOnClickListener {
            MapUtils.showMessageDialog(
                requireActivity(),
                getString(R.string.startLayerNumberingFromInfo)
            )
        }

        listView = view.findViewById(R.id.fieldsContainerList)
        listView?.isClickable = true

        // Needs listView to be set first, because refreshFieldList dereferences it with !!.
        refreshFieldList()

        // The new FieldInfo carries only the table name; the dialog fills in the rest, and the
        // list refresh comes later through the MapEventHub listeners.
        getBinding().addField.setOnClickListener {
            val fieldInfo = FieldInfo()
            fieldInfo.tableName = layer.tableName
            val editFieldDialog = AddFieldDialog.newInstance(fieldInfo)
            editFieldDialog.show(requireActivity().supportFragmentManager, "AddField")
        }

        // For Dutch and German locales the Add button is made 60 dp wide; other locales keep the
        // layout width.
        val locales = ConfigurationCompat.getLocales(resources.configuration)
        val currentLocale = locales[0]!!.toLanguageTag()
        if (currentLocale.startsWith("nl") || currentLocale.startsWith("de")) {
            val params = getBinding().addField.layoutParams
            params.width =
                MapUtils.dpToPx(
                    60f,
                    requireActivity().applicationContext
                ).toInt()
            getBinding().addField.layoutParams = params
        }

        getBinding().isSelectable.isChecked = layer.isSelectable
    }

    /**
     * Rebuilds the label spinner and the field list from the table's current fields. The created
     * and updated audit fields are left out by matching their names against the same string
     * resources used when they are created.
     */
    private fun refreshFieldList() {
        fieldAdapter?.clear()
        populateLabelSpinner()
        val fieldInfos = GeoPackageStore.getFieldInfos(
            MapitApp.accessors.geoPackage!!,
            layer.tableName)

        val unwanted = ArrayList<FieldInfo>()

        for (fieldInfo: FieldInfo in fieldInfos) {
            if (fieldInfo.fieldName == getString(R.string.fieldNameCreated) ||
                fieldInfo.fieldName == getString(R.string.fieldNameUpdated)) {
                unwanted.add(fieldInfo)
            }
        }
        // Removal uses FieldInfo equality against the collected entries, so it depends on the list
        // returned by getFieldInfos being mutable.
        fieldInfos.removeAll(unwanted.toSet())

        fieldAdapter = FieldListAdapter(activity as AppCompatActivity,
            fieldInfos, R.layout.field_button
        )

        listView?.adapter = fieldAdapter
        // Each tap resolves the linked attribute field before starting the action mode, because
        // onCreateActionMode reads both selectedField and selectedAttributeField.
        listView!!.setOnItemClickListener { _, view, i, _ ->
            selectedField = fieldAdapter!!.getItem(i)

            selectedAttributeField = if (selectedField!!.linkedAttributeFieldId > 0) {
                GeoPackageStore.getAttributeSetField(selectedField!!.linkedAttributeFieldId.toLong())
            } else {
                null
            }

            (activity as AppCompatActivity?)?.startSupportActionMode(actionModeCallback)
            view.isSelected = true
        }
    }

    override fun onRefresh() {
        refreshFieldList()
    }

    /**
     * Only the property matching the colour type changes. The preview updates right away; the
     * value is saved on the next pause.
     */
    override fun onColorSelected(color: Int, colorType: Int) {
        if (colorType == ColorPickerDialog.STROKE_COLOR_TYPE) {
            layer.color = color
            setColorPreview(getBinding().colorPreview, color)
        }
        if (colorType == ColorPickerDialog.FILL_COLOR_TYPE) {
            layer.fillColor = color
            setColorPreview(getBinding().colorPreviewFill, color)
        }
    }

    private fun setColorPreview(iView: ImageView, color: Int){
        // The rounded background's corner radius is 5 dp in pixels, so density 3 gives 15.
        val radius = (5 * resources.displayMetrics.density).toInt()
        iView.background = ColorSwatchDrawable(radius)
        iView.setImageBitmap(createColorSwatch(color))
    }

    /**
     * Adds two DATETIME columns to the layer's table, named by the created and updated string
     * resources, then refreshes so refreshFieldList can filter them out of the visible list.
     */
    private fun createAuditFields() {
        val fieldInfo = FieldInfo()

        fieldInfo.apply {
            fieldName = getString(R.string.fieldNameCreated)
            fieldType = GeoPackageDataType.DATETIME
            tableName = layer.tableName
        }
        GeoPackageStore.addField(fieldInfo)

        // The same field info is reused for the second audit field
        fieldInfo.fieldName = getString(R.string.fieldNameUpdated)
        GeoPackageStore.addField(fieldInfo)

        refreshFieldList()
    }

    /**
     * The stroke preview is always drawn. Codes 1 and 4 (line types) relabel it as a line colour.
     * Codes 2 and 5 (polygon types) also reveal the fill row and draw its preview.
     */
    private fun updateColorPreviews(geometryType: Int){
        setColorPreview(getBinding().colorPreview, layer.color)

        // Line geometries
        if (geometryType == 1 || geometryType == 4) {
            getBinding().color.text = getString(R.string.color_line)
        }
        // Polygon geometries
        if (geometryType == 2 || geometryType == 5) {
            getBinding().colorFillContainer.visibility = View.VISIBLE
            getBinding().color.text = getString(R.string.polygonOutlineColor)
            getBinding().colorFill.text = getString(R.string.color_poly)
            setColorPreview(getBinding().colorPreviewFill, layer.fillColor)
        }
    }

    /**
     * Offers every table column except the geometry column as the label field. If featureDao or
     * its columns are missing, the spinner is hidden and the show-labels box is left untouched.
     */
    private fun populateLabelSpinner() {
        val columns = featureDao?.table?.columnNames

        if (columns != null && columns.isNotEmpty()) {
            val mapHelpers = MapUtils
            val colList = ArrayList<String>()

            for (col in columns) {
                if (col != featureDao?.geometryColumnName) colList.add(col)
            }

            getBinding().labelFieldSpinner.visibility = View.VISIBLE
            getBinding().labelFieldSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?, v: View?, pos: Int,
                        id: Long
                    ) {
                        // Each selection writes the chosen column name straight into the layer, to
                        // be saved on the next pause.
                        layer.labelField = parent?.getItemAtPosition(pos).toString()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            val dataAdapter = ArrayAdapter(
                requireContext(),
                R.layout.simple_spinner_item, colList
            )
            dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
            getBinding().labelFieldSpinner.adapter = dataAdapter
            val lbl = layer.labelField
            // An empty label field sets no selection here.
            if (lbl.isNotEmpty()) {
                val pos = mapHelpers.findSpinnerPosition(getBinding().labelFieldSpinner, lbl)
                getBinding().labelFieldSpinner.setSelection(pos)
            }
            getBinding().showLabels.isChecked = layer.showLabel
        } else {
            getBinding().labelFieldSpinner.visibility = View.GONE
        }
    }

    /**
     * Throws if called outside the view's lifetime, that is, before onCreateView or after
     * onDestroyView.
     */
    private fun getBinding(): EditLayerBinding {
        return _binding!!
    }
}
