/*
 * Lets the user name a Style and pick its stroke and fill colours, then writes the style to
 * GeoPackageStore when the fragment pauses. The style arrives serialized in the arguments under
 * "currentStyle" and is read in onCreate. onCreateView then fills the name field and draws both
 * swatches from it. Tapping either colour container opens a ColorPickerDialog that reports back
 * through onColorSelected, which updates the style and the matching swatch. The Cancel menu item
 * sets the cancelled flag before popping back, so that onPause skips the save; any other pause,
 * including Up or going to the background, tries to save.
 */
package com.elnono.spatial.geopackages.styles

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.elnono.spatial.R
import com.elnono.spatial.binding.AddStyleFragmentBinding
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.widgets.colorpicker.ColorPickerDialog
import com.elnono.spatial.widgets.colorpicker.ColorPickerDialog.ColorPickerListener
import com.elnono.spatial.widgets.colorpicker.ColorSwatchDrawable

class AddStyleFragment :Fragment(),ColorPickerListener {
    companion object Factory {
        /**
         * Puts the style in a fresh Bundle so it survives fragment recreation; onCreate reads it
         * back under the same key.
         */
        fun create(style: Style): AddStyleFragment {
            return AddStyleFragment().apply {
                arguments= Bundle().apply {
                    this.putSerializable("currentStyle",style)
                }
            }
        }
    }
    private var binding: AddStyleFragmentBinding?=null
    /**
     * Usable only between onCreateView and onDestroyView; outside that window binding is null and
     * the !! throws.
     */
    private fun getBinding() = binding!!
    private var nameField: EditText? = null
    /**
     * Set only by the Cancel menu item; once it is true, onPause never saves again for this
     * fragment instance.
     */
    private var cancelled=false



    /**
     * Id of the Cancel item added in onCreateOptionsMenu and matched in onOptionsItemSelected, so
     * it must not clash with other item ids in the same menu.
     */
    private val cancelItemId=12121974
    /**
     * Replaced in onCreate by the argument copy; the name and colour picks mutate this object, and
     * it is what saveStyle hands to the store.
     */
    private var style: Style = Style()


    private fun createSwatchBitmap(color: Int): Bitmap {
        //swatches are 31dp square, scaled by the screen density
        val px = (31 * resources.displayMetrics.density).toInt()
        // Worked example: at density 2, px is 62, so pixels with x or y in 0..1 or 60..61 are grey
        // and the 58x58 interior gets the colour.
        val bm = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val width = bm.width
        val height = bm.height
        //paint a grey outline around the colour
        val outlineColor = Color.GRAY
        for (x in 0 until width) {
            // Starting y at x visits only the diagonal and the triangle below it; the mirrored
            // setPixel(y, x) fills the other half, which works only because width equals height.
            for (y in x until height) {
                // Indices 0 and 1 and the last two in each direction fail this test, giving a
                // 2-pixel border.
                if (x > 1 && y > 1 && x < width - 2 && y < height - 2)
                    bm.setPixel(x, y, color)
                else
                    bm.setPixel(x, y, outlineColor)
                if (x != y) {
                    //repeat drawing color for opposite side
                    if (x > 1 && y > 1 && x < width - 2 && y < height - 2)
                        bm.setPixel(y, x, color)
                    else
                        bm.setPixel(y, x, outlineColor)
                }
            }
        }
        return bm
    }
    //save the style
    private fun saveStyle(): Boolean{
        //a style can't be saved without a name
        style.name=nameField?.text.toString()
        // Returns true after handing the style to the store; an empty name shows an error dialog
        // and returns false instead. onPause ignores the result, so an unnamed style is simply not
        // saved.
        return if(style.name.isNotEmpty()){
            GeoPackageStore.saveStyle(style)
            return true
        }else{
            MapUtils.showMessageDialog(activity as Activity, getString(R.string.pm_Name_Error))
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


                    // The fragment must be built through create, because the arguments and this
                    // key are required here.
                    style = arguments!!.getSerializable("currentStyle") as Style
                    val actionBar = (activity as AppCompatActivity).supportActionBar
                    // A negative id is shown as a new style; any other id shows the editing
                    // subtitle with the current name.
                    if (style.id < 0) actionBar?.subtitle = getString(R.string.addStyle) else actionBar?.subtitle =
                        getString(R.string.editingStyle) + " - " + style.name
                    actionBar?.setDisplayHomeAsUpEnabled(true);
                    actionBar?.setDisplayShowHomeEnabled(true);

        // Without this, onCreateOptionsMenu is not called and the Cancel item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val cancelItem = menu.add(0, cancelItemId, 0, getString(R.string.cancel))
        cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {


        binding = AddStyleFragmentBinding.inflate(inflater, container, false)
        val rootView = getBinding().root
        val colourContainer = rootView.findViewById<View>(R.id.colorContainer)
        val fillColourContainer = rootView.findViewById<View>(R.id.colorFillContainer)

        nameField = rootView.findViewById(R.id.editStyleName)
        // The name is only prefilled for a positive id with a non-empty name.
        if (style.id > 0 && style.name.isNotEmpty()) {
            nameField?.setText(style.name)
        }
        val colourSwatch = rootView.findViewById<ImageView>(R.id.colorPreview)
        val fillColourSwatch = rootView.findViewById<ImageView>(R.id.colorPreviewFill)
        // Colours are stored as Long and narrowed with toInt, keeping the low 32 bits as the ARGB
        // int the bitmap uses.
        showSwatch(colourSwatch, style.colour.toInt())
        showSwatch(fillColourSwatch, style.fillColour.toInt())

        // Both listeners are property initializers, so they are already set when onCreateView
        // runs.
        colourContainer.setOnClickListener(colourClickListener)
        fillColourContainer.setOnClickListener(fillColourClickListener)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so it does not outlive the view; getBinding must not be called
        // after this.
        binding=null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.i("ADD STYLE", "Back Button Pressed" + item.itemId)
        val id = item.itemId
        // Up leaves without setting cancelled, so the onPause that follows still saves.
        if (id == android.R.id.home) {
            Log.i("ADD STYLE", "home on back pressed")
            //pass onto android
            requireActivity().onBackPressed()
            return true
        }
        if (id == cancelItemId) {
            // Must be set before onBackPressed, because popping this fragment triggers onPause,
            // which checks the flag.
            cancelled = true
            requireActivity().onBackPressed()

            return true
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onPause(){
        super.onPause()
        if(!cancelled) saveStyle()
    }
    /**
     * The type given to the dialog when it was opened comes back here and selects the field. For
     * example, a pick of 0x80FF0000 is a negative Int; it stays negative as a Long, and toInt
     * later returns the same colour.
     */
    override fun onColorSelected(color: Int, colourType: Int) {
        //store the picked colour and refresh its preview
        if (colourType == ColorPickerDialog.STROKE_COLOR_TYPE) {
            style.colour = color.toLong()
            showSwatch(getBinding().colorPreview, color)
        }
        if (colourType == ColorPickerDialog.FILL_COLOR_TYPE) {
            style.fillColour = color.toLong()
            showSwatch(getBinding().colorPreviewFill, color)
        }
    }
    private fun showSwatch(swatch: ImageView, colour: Int) {
        // A 5dp value converted to pixels is given to ColorSwatchDrawable as the background, and
        // the bordered bitmap is set on top of it.
        val r = (5 * resources.displayMetrics.density).toInt()
        swatch.background = ColorSwatchDrawable(r)
        val colourSwatch: Bitmap = createSwatchBitmap(colour)
        swatch.setImageBitmap(colourSwatch)
    }
    /**
     * Opens the picker on the current stroke colour with the alpha slider shown. After show(), the
     * window is resized to 300dp wide with wrapped height by writing the attributes back.
     */
    private val colourClickListener = View.OnClickListener { v ->
        val colourPicker = ColorPickerDialog(
            activity,
            style.colour.toInt(),
            ColorPickerDialog.STROKE_COLOR_TYPE
        )
        colourPicker.setAlphaSliderVisible(true)
        colourPicker.setColorPickerListener(this)
        colourPicker.show()
        val window = colourPicker.window
        val layoutParams = window?.attributes
        layoutParams?.width = MapUtils.dpToPx(300f, requireActivity().applicationContext)
            .toInt()
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        colourPicker.window?.attributes = layoutParams as WindowManager.LayoutParams
    }
    /**
     * Same flow as the stroke listener, but seeded with fillColour; FILL_COLOR_TYPE makes
     * onColorSelected update the fill.
     */
    private val fillColourClickListener = View.OnClickListener { v ->
        val colorPicker = ColorPickerDialog(
            activity,
            style.fillColour.toInt(),
            ColorPickerDialog.FILL_COLOR_TYPE
        )
        colorPicker.setAlphaSliderVisible(true)
        colorPicker.setColorPickerListener(this)
        colorPicker.show()
        val window = colorPicker.window
        val layoutParams = window?.attributes
        layoutParams?.width = MapUtils.dpToPx(300f, requireActivity().applicationContext)
            .toInt()
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        colorPicker.window?.attributes = layoutParams as WindowManager.LayoutParams
    }

}
