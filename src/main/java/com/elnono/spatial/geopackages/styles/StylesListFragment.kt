/*
 * Lists saved styles from GeoPackageStore and leads to AddStyleFragment for adding or editing.
 * loadStyles rebuilds the list on each resume and on session close, so a style saved by
 * AddStyleFragment's onPause shows up on return. Tapping a row records selectedStyle and starts an
 * action mode: its Edit item opens AddStyleFragment with that style, and its Delete item removes
 * the style and reloads. The floating add button opens AddStyleFragment with a fresh Style.
 */
package com.elnono.spatial.geopackages.styles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.session.SessionHub
import com.elnono.spatial.session.SessionHub.SessionCloseListener
import com.elnono.spatial.session.SessionHub.SessionListener
import com.getbase.floatingactionbutton.AddFloatingActionButton

class StylesListFragment: Fragment(),SessionListener, SessionCloseListener {
    private var listView: ListView?=null
    private var emptyView: TextView?=null
    private var adapter:StylesAdapter?=null
    /**
     * Set on each row tap and read by the action mode for its title, the edit argument and the
     * delete id.
     */
    private var selectedStyle=Style()
    companion object Factory {
        fun create(): StylesListFragment {
            return StylesListFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Rebuilds the list from GeoPackageStore.getStyles() with a new adapter. It needs the views from
     * onCreateView, since listView and emptyView are read with !!.
     */
    private fun loadStyles(){
        // Clearing the old adapter removes the stale rows even when the reload comes back empty,
        // since the empty branch attaches no new adapter.
        if(adapter!=null) {
            adapter?.clear()
            listView!!.invalidate()
        }
        val stylestemp= GeoPackageStore.getStyles()
        if(stylestemp.size>0){

            emptyView!!.visibility=View.GONE
            adapter= StylesAdapter(requireContext(), R.layout.simple_list_item,stylestemp)
            listView!!.setAdapter(adapter)
            // Reassigned on every load; it reads the adapter field, so it always refers to the
            // adapter set just above.
            listView!!.onItemClickListener=object: AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long){
                    // The adapter is assigned before this listener is set, so it is non-null when
                    // a row is tapped.
                    selectedStyle=adapter!!.getItem(position) as Style
                    val context=activity as AppCompatActivity?
                    context?.startSupportActionMode(actionModeCallback)
                    view.isSelected=true
                }

            }

        }else{
            emptyView!!.text=resources.getString(R.string.addStyleInfo)
            emptyView!!.visibility=View.VISIBLE

        }
    }

    /**
     * Returns early when the fragment has no view, because loadStyles dereferences listView and
     * emptyView with !!.
     */
    override fun onSessionClose() {
        //make sure that when the session is closed the list of styles will refresh.
        if (view == null) return
        loadStyles()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view=inflater.inflate(R.layout.manage_styles_fragment, container, false)
        listView=view.findViewById(R.id.listview)
        listView!!.isClickable = true
        emptyView=view.findViewById(R.id.empty)
        val addStyle=view.findViewById<AddFloatingActionButton>(R.id.addStyle)
        addStyle.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View){
                //go to the add style fragment
                //new style clean
                val addStyleFragment=AddStyleFragment.Factory.create(Style())
                // Replacing the shared container and adding to the back stack means back pops to
                // this list, whose onResume then reloads.
                requireFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out).replace(R.id.fragmentContainer,addStyleFragment).addToBackStack("AddStyle").commit()
            }

        })
        // Each new view registers this instance with the hub as both session and close listener.
        SessionHub.accessor.instance.setSessionListener(this)
        SessionHub.accessor.instance.setCloseListener(this)
        return view
    }
    //action mode
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {


        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.title = selectedStyle.name
            val inflater = mode.getMenuInflater()

            inflater.inflate(R.menu.manage_styles_menu, menu)
            menu.findItem(R.id.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)


            return true
        }

        // Returning false reports that the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.edit -> {

                        //create a new style fragment with the selected style
                        val addStyleFragment = AddStyleFragment.Factory.create(selectedStyle)
                        requireFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.fragmentContainer, addStyleFragment).addToBackStack("AddStyle")
                            .commit()

                    // Finishing the mode here closes the contextual bar once the edit fragment is
                    // committed.
                    mode.finish()
                }
                R.id.delete->{
                    // Deletes by id and reloads at once, so the row disappears before the mode
                    // closes.
                    GeoPackageStore.deleteStyle(activity,selectedStyle.id)
                    loadStyles()
                    mode.finish()
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
        }

    }
    override fun onResume() {
        super.onResume()
        // Restores the subtitle, which AddStyleFragment replaces, and reloads so that saved or
        // deleted styles show.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.subtitle=getString(R.string.manageStyles)
        loadStyles()

    }

}
