/*
 * Feeds an ExpandableListView with group header rows that show a name string and child rows that
 * show a Dropbox file's name and, when present, its client-modified time. Group i owns the child
 * list at index i, so both lists must stay the same length and order. The adapter keeps the
 * caller's list objects, so clearAll empties the caller's lists too.
 */
package com.elnono.spatial.exportimport.imports.layers;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.elnono.spatial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DropboxFileAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Index-aligned with childFiles: groupNames.get(i) labels childFiles.get(i).
	 */
	private ArrayList<String> groupNames;
	private ArrayList<ArrayList<FileMetadata>> childFiles;

	public DropboxFileAdapter(Context context, ArrayList<String> NamedDescriptions,
							  ArrayList<ArrayList<FileMetadata>> childData, boolean showRemote) {
		this.context = context;
		groupNames = NamedDescriptions;
		childFiles = childData;
	}

	/**
	 * Empties both lists in place and notifies observers, so the view redraws with zero groups.
	 */
	public void clearAll() {
		groupNames.clear();
		childFiles.clear();
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Out-of-range positions throw IndexOutOfBoundsException from ArrayList.get.
		return childFiles.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is only the position within its group, so children of different groups share ids.
		// hasStableIds returns false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {

		FileMetadata remoteFile = (FileMetadata) getChild(groupPosition, childPosition);
		View view = convertView;
		// A new row is inflated only when no recycled row is passed in. A recycled row keeps
		// whatever text it held before.
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.activity_files_child, parent, false);
		}

		TextView tvChild = view.findViewById(R.id.tvChildName);
		tvChild.setText(remoteFile.getName());
		// Passing 0 for all four sides removes any compound drawable from the name view.
		tvChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		try {
			if (remoteFile.getClientModified() != null) {
				TextView dateField = view.findViewById(R.id.dateField);
				if (dateField != null) {
					// Locale.UK fixes the digits, and the pattern renders the time in the device's
					// default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
					dateField.setText(sdf.format(remoteFile.getClientModified()));
					dateField.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			// A formatting failure is only logged, and the row is still returned with its name
			// set.
			ex.printStackTrace();
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childFiles.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		String groupValue = (String) getGroup(groupPosition);

		View view = convertView;
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.activity_files_group, parent, false);
		}

		TextView tvGroup = (TextView) view.findViewById(R.id.tvGroup);
		tvGroup.setText(groupValue);

		// The group layout is shared with other lists. Count, description and cat_id are blanked
		// so only the group name shows.
		TextView tvCount = (TextView) view.findViewById(R.id.tvCount);

		tvCount.setText("");

		TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
		tvDesc.setText("");

		TextView cat_id = (TextView) view.findViewById(R.id.cat_id);
		cat_id.setText("");

		return view;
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
}
