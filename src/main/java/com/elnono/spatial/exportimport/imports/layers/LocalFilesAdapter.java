/*
 * Shows local files in an ExpandableListView under headings, using a list of group names and a
 * parallel list of File lists with matching indexes. Both lists are kept by reference, so clear()
 * empties the caller's lists before telling the view to refresh. Group rows show only the heading,
 * and child rows show the file name and its last-modified time. Ids are positions and are declared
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class LocalFilesAdapter  extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<String> groupNames;
    /**
     * Parallel to groupNames: childFiles.get(i) holds the files under group i, so the two lists
     * must keep the same length.
     */
    private ArrayList<ArrayList<File>> childFiles;


    public LocalFilesAdapter(Context context, ArrayList<String> groupNames, ArrayList<ArrayList<File>> childFiles, boolean localData) {
        super();

        this.context = context;
        this.groupNames = groupNames;
        this.childFiles = childFiles;

    }
    /**
     * Empties the caller's own lists in place, then makes the attached view redraw with zero
     * groups.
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
        // Blanked so that a recycled row keeps no text from a group it showed before.
        tvCount.setText("");
        tvDesc.setText("");
        tvCat.setText("");


        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final File f = (File) getChild(groupPosition, childPosition);

        final LayoutInflater infalInflater;
        if (convertView == null) {
            infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.activity_files_child, parent, false);
        }

        TextView tvName =  convertView.findViewById(R.id.tvChildName);
        tvName.setText(""+f.getName());




        // Removes every compound drawable, so child rows show text only.
        tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        try {
            TextView tvLastModified =  convertView.findViewById(R.id.dateField);
            if (tvLastModified != null) {
                // Cleared first because the row may be recycled and show a date from another file.
                tvLastModified.setText("");
            }
            // File.lastModified returns 0 when the file is missing or its time can't be read, so
            // such a file shows no date.
            if (f.lastModified() > 0) {
                if(tvLastModified!=null) {
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                    // The millisecond count is formatted as a Number in the default time zone.
                    tvLastModified.setText(formatter2.format(f.lastModified()));
                    tvLastModified.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }


    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, because each group's first child gets 0; the unstable-id
        // flag below keeps the list from relying on them.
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
