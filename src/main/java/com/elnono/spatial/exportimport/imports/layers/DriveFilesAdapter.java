/*
 * Feeds an ExpandableListView with Drive file records under headings, using a list of group names
 * and a parallel list of record lists in which index i of each belongs together. Both lists are
 * kept by reference, not copied, so clear() empties the caller's lists and then tells the view to
 * refresh. Group rows show only the heading. Child rows show the record's url text and, when it
 * can be parsed, its updated time in a display format. Ids are plain positions and are declared
 * unstable.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elnono.spatial.R;
import com.elnono.spatial.sync.model.SyncRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DriveFilesAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<String> groupNames;
    /**
     * Parallel to groupNames: childFiles.get(i) holds the records under group i, so both lists
     * must keep the same length for every group position to resolve.
     */
    private ArrayList<ArrayList<SyncRecord>> childFiles;


    public DriveFilesAdapter(Context context, ArrayList<String> groupNames, ArrayList<ArrayList<SyncRecord>> childFiles, boolean localData) {
        super();

        this.context = context;
        this.groupNames = groupNames;
        this.childFiles = childFiles;

    }

    /**
     * Empties the two lists in place, so the owner that passed them in sees them empty too;
     * notifyDataSetChanged then makes the attached view redraw with zero groups.
     */
    public void clear(){
        groupNames.clear();
        childFiles.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return this.groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws IndexOutOfBoundsException when childFiles has fewer entries than groupNames.
        return this.childFiles.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childFiles.get(groupPosition).get(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);

        final LayoutInflater infalInflater;
        // A recycled row is reused when the list supplies one; only a missing row is inflated.
        if (convertView == null) {
            infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.activity_files_group, parent, false);
        }
        TextView tvGroup =  convertView.findViewById(R.id.tvGroup);
        TextView tvCount =  convertView.findViewById(R.id.tvCount);
        TextView tvDesc =  convertView.findViewById(R.id.tvDesc);
        TextView tvCat =  convertView.findViewById(R.id.cat_id);
        tvGroup.setText(groupName);
        // The count, description and category fields are blanked so that a recycled row keeps no
        // text from a group it showed before.
        tvCount.setText("");
        tvDesc.setText("");
        tvCat.setText("");


        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final SyncRecord f = (SyncRecord) getChild(groupPosition, childPosition);

        final LayoutInflater infalInflater;
        if (convertView == null) {
            infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.activity_files_child, parent, false);
        }

        TextView tvName =  convertView.findViewById(R.id.tvChildName);

        String fileName =   f.getUrl();


        TextView dateView =  convertView.findViewById(R.id.dateField);
        // Cleared first because the row may be recycled; it stays blank when the record has no
        // updated value or its text fails to parse.
        if(dateView!=null) dateView.setText("");
        if(f.getUpdated()!=null) {
            TextView tvLastModified =  convertView.findViewById(R.id.dateField);
            if(tvLastModified!=null){

                try {
                    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                    // Only the leading "yyyy-MM-dd'T'HH:mm:ss" part is parsed. Any fraction or
                    // zone suffix after the seconds is ignored. Both formats use the same default
                    // zone, so the clock fields are not shifted: only the 'T' becomes a space.
                    // Text that doesn't match throws, is caught, and leaves the date field blank.
                    String date = formatter2.format(formatter1.parse(f.getUpdated().toString()));

                    tvLastModified.setText(date);

                    // Visibility is set only after a successful parse; otherwise it stays as the
                    // layout or an earlier bind left it.
                    tvLastModified.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }


        tvName.setText(fileName);




        // Removes every compound drawable, so child rows show text only.
        tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);


        return convertView;
    }


    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, because the first child of every group gets 0;
        // hasStableIds returning false tells the list not to rely on ids across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
