/*
 * Feeds an ExpandableListView with group header rows and NamedDescription child rows, using the
 * same index pairing as the Dropbox adapter. A child row shows the item's name, and tries to read
 * its description as a date and show it as "yyyy-MM-dd HH:mm:ss". The lists passed in are held
 * directly and not copied, so the caller can refill them and clearAll empties them for everyone.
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
import com.elnono.spatial.model.NamedDescription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LocalFileAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> groupNames;
	/**
	 * childItems.get(i) holds the rows under groupNames.get(i). The two lists must be appended in
	 * pairs.
	 */
	private ArrayList<ArrayList<NamedDescription>> childItems;
	private Context context;

	public LocalFileAdapter(Context context, ArrayList<String> points, ArrayList<ArrayList<NamedDescription>> children,
			boolean isRemote) {
		this.context = context;
		groupNames = points;
		childItems = children;
	}

	/**
	 * Clears both shared lists and notifies observers. The caller's lists are emptied as well.
	 */
	public void clearAll() {
		groupNames.clear();
		childItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childItems.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Position-based ids, so they change whenever the lists are rebuilt.
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		NamedDescription namedDescription = (NamedDescription) getChild(groupPosition, childPosition);
		View view = convertView;
		// Inflates only when there is no recycled row to reuse.
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.activity_files_child, parent, false);
		}

		TextView tvChild = view.findViewById(R.id.tvChildName);
		tvChild.setText(namedDescription.getName());
		// Removes any compound drawable on the name view.
		tvChild.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		try {
			TextView dateField = (TextView) view.findViewById(R.id.dateField);
			if (dateField != null) {
				// The description must match a Date.toString()-style text with English day and
				// month names. Any other text makes parse throw, and the catch below leaves the
				// date field empty.
				dateField.setText("");
				// The zzz field parses a zone name or offset, so the parsed instant is absolute.
				// sdf1 then renders it in the device's default zone, so the shown clock time can
				// differ from the text.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.UK);
				Date date = sdf.parse(namedDescription.getDescription());
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
				dateField.setText(sdf1.format(date));
				// Visibility is changed only after a successful parse and format. On failure it
				// stays as the layout or the previous bind left it.
				dateField.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			// Parse failures are logged only and do not stop the row from being returned.
			ex.printStackTrace();
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws if groupPosition is outside the child list range.
		return childItems.get(groupPosition).size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Group entries are plain strings taken from groupNames.
		String groupValue = (String) getGroup(groupPosition);

		View view = convertView;
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.activity_files_group, parent, false);
		}

		TextView tvGroup = (TextView) view.findViewById(R.id.tvGroup);
		tvGroup.setText(groupValue);

		TextView tvCount = (TextView) view.findViewById(R.id.tvCount);

		// Only the group name is shown. The other fields of the shared group layout are blanked on
		// every bind, including recycled rows.
		tvCount.setText("");

		TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
		tvDesc.setText("");

		TextView cat_id = (TextView) view.findViewById(R.id.cat_id);
		cat_id.setText("");

		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
}
