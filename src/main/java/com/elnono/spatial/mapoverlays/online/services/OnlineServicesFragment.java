/*
 * Shows the stored online services as a list that the user can reorder by dragging, with
 * per-service actions in a contextual action mode. reloadServices rebuilds the adapter from
 * GeoPackageStore on resume, on reset and after each change. Tapping a row records selectedView
 * and selectedLayer and starts the action mode. Its callback toggles visibility, edits
 * transparency or deletes the service. The add button registers this fragment with ResetHub before
 * opening the add dialog, so onReset can reload the list afterwards.
 */
package com.elnono.spatial.mapoverlays.online.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elnono.spatial.R;
import com.elnono.spatial.geopackages.GeoPackageStore;
import com.elnono.spatial.mapoverlays.online.AddServiceDialog;
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity;
import com.elnono.spatial.mapoverlays.online.OnlineServicesListAdapter;
import com.elnono.spatial.session.ResetHub;
import com.elnono.spatial.tiles.ServiceDefinition;
import com.elnono.spatial.utilities.IconProvider;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;

public class OnlineServicesFragment extends Fragment implements ResetHub.ResetListener {
	private ListView listView;
	private OnlineServicesListAdapter adapter;
	private View rootView;
	/**
	 * Backing list for the adapter. It is replaced on every reload and reordered in place while
	 * dragging, so its index order is the order that gets written back to the store.
	 */
	private ArrayList<ServiceDefinition> layers = new ArrayList<>();

	private ActionMode actionMode;
	private View selectedView;
	private ServiceDefinition selectedLayer;

	private AddFloatingActionButton addButton;
	private Context context;

	/**
	 * Working value for the transparency dialog, on the 0–255 scale the layer stores, where 255
	 * shows as 0% on the slider. It is set when the dialog opens, changed by the slider and saved
	 * only on OK.
	 */
	private int transparency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Kept for the delete confirmation builder in the action callback.
		context = getActivity();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false leaves the item for the activity or other fragments to handle.
		item.getItemId();
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dslv_layout, container, false);
		listView = (ListView) view.findViewById(R.id.item_list);

		addButton = (AddFloatingActionButton) view.findViewById(R.id.add);
		addButton.setOnClickListener(this::showAddEsriDialog);

		// rootView doubles as the sign that the views exist; onResume and onReset reload only once
		// it is set, because reloadServices needs listView.
		rootView = view;

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rootView != null) {
			reloadServices();
		}
	}

	///////////////////////// Helper methods ///////////////////////////////////

	@SuppressLint("ClickableViewAccessibility")
	private void reloadServices() {
		if (adapter != null)
			adapter.clear();

		// The same value 101 is passed to AddServiceDialog.newInstance in showAddEsriDialog.
		layers = GeoPackageStore.getOnlineServices(101, false);

		// A fresh adapter is built on every reload. The listeners below read it through the field,
		// so they always see the current one.
		adapter = new OnlineServicesListAdapter(getActivity(), R.layout.dslv_items, layers);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				view.setSelected(true);
				selectedView = view;
				// selectedLayer is the service that the action mode's toggle, transparency and
				// delete items act on.
				selectedLayer = adapter.getItem(position);
				((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
				view.setSelected(true);

			}
		});

		// Touches are taken over for drag reordering only while the adapter reports a selection.
		// Otherwise onReorderTouch returns false, so normal clicks and scrolling go on.
		listView.setOnTouchListener((view, motionEvent) -> onReorderTouch(view, motionEvent));
	}//end

	/**
	 * Handles one touch event of a drag. Move events shift the dragged item through layers row by
	 * row. Release or cancel events persist the resulting order and rebuild the list.
	 */
	private boolean onReorderTouch(View view, MotionEvent motionEvent) {

		if (!this.adapter.isSelected()) {
			return false;
		} else {

			switch (motionEvent.getAction()) {
				// Codes 1, 3 and 4 are MotionEvent ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE, so
				// the drag has ended. Each service then gets its list index as its order and is
				// saved one by one. Example: dragging D from index 3 to 1 turns [A,B,C,D] into
				// [A,D,B,C], and orders 0..3 are written in that sequence.
				case 1:
				case 3:
				case 4:
					try {
						layers.get(adapter.getSelectedPosition()).setOrder(adapter.getSelectedPosition());

						//pass new order and save to the database
						for (int i = 0; i < layers.size(); i++) {
							layers.get(i).setOrder(i);
							GeoPackageStore.updateOnlineService(layers.get(i));
						}

					} catch (Exception ex) {
						// A failed save is only printed. The selection is still cleared and the
						// list reloaded from the store, so the rows show the order that was
						// actually stored.
						ex.printStackTrace();
					}
					this.adapter.clearSelection();
					reloadServices();
					return true;
				// Code 2 is ACTION_MOVE. The row under the finger becomes the selected position,
				// and the dragged item is removed and re-inserted there, so the list follows the
				// finger.
				case 2:
					// pointToPosition gives a negative value when the point is over no row; the
					// event is then not consumed.
					int position = this.listView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
					if (position >= 0) {
						if (position != this.adapter.getSelectedPosition()) {
							adapter.setSelectedPosition(position);

							//Causing the item to be removed from the old location
							layers.remove(adapter.getSelectedItem());

							layers.add(adapter.getSelectedPosition(), adapter.getSelectedItem());
							adapter.notifyDataSetChanged();
							if (this.actionMode != null) {
								this.actionMode.finish();
							}
						}

						return true;
					} else {
						return false;
					}
				default:
					return false;
			}
		}

	}//end

	/**
	 * Drives the contextual menu opened by a row tap. Each item works on selectedLayer, and
	 * changes are persisted through GeoPackageStore.
	 */
	private ActionMode.Callback actionCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.services_menu, menu);

			MenuItem menuItem = menu.findItem(R.id.toggleVisible);
			Drawable item = IconProvider.INSTANCE.getVisibilityIcon(getContext());
			menuItem.setIcon(item);

			// Kept so that a drag can finish the mode once rows move.
			actionMode = mode;
			return true;
		}//end

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Shares the current mode with ManageOnlineServicesActivity. Returning false reports
			// that the menu was not changed.
			ManageOnlineServicesActivity.Companion.setActionMode(mode);
			return false;
		}//end

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			int i = item.getItemId();
			ManageOnlineServicesActivity.Companion.setActionMode(mode);
			// The visibility change is saved and the list reloaded at once. The mode stays open.
			if (i == R.id.toggleVisible) {
				selectedLayer.setVisible(!selectedLayer.isVisible());
				GeoPackageStore.updateOnlineService(selectedLayer);
				reloadServices();
				return false;
			} else if (i == R.id.serviceTransparency) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				final View dialogView = inflater.inflate(R.layout.seek_bar, null);

				final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();

				dialog.setTitle(R.string.overlay_transparency);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.dismiss();
					}
				});

				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// OK stores the working transparency, which holds the value from the
						// slider's last change or the opening value.
						selectedLayer.setTransparency(transparency);
						GeoPackageStore.updateOnlineService(selectedLayer);
						dialog.dismiss();
					}
				});

				dialog.show();

				final SeekBar seekbar = dialogView.findViewById(R.id.seekBar1);
				// The layer's value is read here so that the slider starts from it. Anything
				// outside 0..255 is treated as 0.
				transparency = selectedLayer.getTransparency();

				if (transparency < 0 || transparency > 255)
					transparency = 0;

				// Example: transparency 255 gives 0%, 0 gives 100%, and 128 gives round(12800 /
				// 255.0) = 50, so 100 - 50 = 50%.
				int percentageTransparency = 100 - (int) Math.round(transparency * 100 / 255.0);
				seekbar.setProgress(percentageTransparency);

				final String prefix = (String) getResources().getString(R.string.overlay_transparency) + ": ";
				final TextView polygonSizeTextView = (TextView) dialogView.findViewById(R.id.transparency_value);
				polygonSizeTextView.setText(prefix + String.valueOf(percentageTransparency) + "%");

				seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// change back to actual level from percentage
						double level = progress * 255 / 100;
						// progress * 255 / 100 is integer division before the widening to double,
						// so 50 gives 12750 / 100 = 127 and then 255 - 127 = 128. 0% maps back to
						// 255 and 100% maps back to 0.
						transparency = (int) Math.round(level);
						transparency = 255 - transparency;
						polygonSizeTextView.setText(prefix + String.valueOf(progress) + "%");
					}
				});

			} else if (i == R.id.delete) {

				// Asks for confirmation. Only Yes deletes the service by id, reloads the list and
				// closes the action mode.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				IconProvider iconProvider = IconProvider.INSTANCE;
				Drawable draw = iconProvider.getWarningIcon(context);
				builder.setIcon(draw);
				builder.setTitle(getString(R.string.warning));
				builder.setMessage(getString(R.string.deleteAreYouSure));
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GeoPackageStore.deleteOnlineService(selectedLayer.getId());
						reloadServices();
						mode.finish();
					}
				}).setNegativeButton(getString(R.string.txt_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}

			// Every item path returns false.
			return false;
		}//end onActionItemClicked

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Removes the highlight that onItemClick set on the tapped row.
			if (selectedView != null) {
				selectedView.setSelected(false);
			}
		}//end

	};//end actionCallback action.


	@Override
	public void onReset() {
		// Called through ResetHub after this fragment registers in showAddEsriDialog. The check
		// skips the reload before the views exist.
		if (rootView != null)
			reloadServices();
	}

	/**
	 * Registers this fragment as the reset listener and shows AddServiceDialog with the
	 * add-service strings and the same 101 value used by reloadServices.
	 */
	private void showAddEsriDialog(View view) {
		// AddServiceDialog resets the list of the page that opened it
		ResetHub.accessor.getInstance().setResetListener(this);
		DialogFragment serviceDialog = AddServiceDialog.newInstance(R.string.add_ags, R.string.add_ags_info, 101);
		serviceDialog.show(getFragmentManager(), "ADD_ESRI");
	}

}// end class
