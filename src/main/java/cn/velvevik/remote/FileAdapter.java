/*
 * Backs a ListView that shows one folder. The caller clears, adds and sorts ListItems and sets the
 * path, and getView binds each row through a ViewHolder kept in the row's tag. A check box click
 * reads the row's position from the box's tag and calls setChecked, which keeps a single selection
 * and shows or hides the bound toolbar. getSelectedName and getSelectedPath then give what the
 * toolbar buttons act on.
 */
package cn.velvevik.remote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * OpenFileActivity's rows: ".." (type 0), folders (type 1) and audio files (type 2). Only audio
 * files have a check box; at most one file is checked, and the bound bar with the add, insert,
 * time and upload-only buttons shows while one is.
 */
public class FileAdapter extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private final List<ListItem> items = new ArrayList<ListItem>();
	private LinearLayout toolbarLayout;
	/**
	 * Kept as given, with or without a trailing "/"; getSelectedPath adds the slash when needed.
	 */
	private String currentPath = "/";
	
	public FileAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void bindToolbar(LinearLayout layout) {
		toolbarLayout = layout;
	}
	
	public void setCurrentPath(String path) {
		currentPath = path;
	}
	
	public String getTitle() {
		return currentPath;
	}
	
	public void clear() {
		items.clear();
	}
	
	public void addItems(List<ListItem> list) {
		items.addAll(list);
	}
	
	/**
	 * ".." first, then folders, then files, each group by name ignoring case.
	 */
	public void sortItems() {
		Collections.sort(items, new Comparator<ListItem>() {
			@Override
			public int compare(ListItem a, ListItem b) {
				// Type order puts 0 before 1 before 2, and the small type values keep the
				// subtraction exact.
				if (a.type != b.type)
					return a.type - b.type;
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}
	
	public int getType(int position) {
		return items.get(position).type;
	}
	
	public ListItem getListItem(int position) {
		return items.get(position);
	}
	
	/**
	 * The checked file's name, or null when none is checked.
	 */
	public String getSelectedName() {
		for (ListItem item : items) {
			if (item.checked)
				return item.name;
		}
		return null;
	}
	
	/**
	 * The folder in the form that MainActivity's upload joins with the name: ending in "/".
	 */
	public String getSelectedPath() {
		// For example "/music" becomes "/music/", and "/" stays "/".
		return currentPath.endsWith("/") ? currentPath : currentPath + "/";
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is cleared or sorted again.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row inflates its views and wires the check box; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_file_list, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.file_name);
			holder.detail = (TextView)convertView.findViewById(R.id.file_detail);
			holder.check = (CheckBox)convertView.findViewById(R.id.file_check);
			// A focusable check box would keep the row's own clicks from the ListView.
			holder.check.setFocusable(false);
			holder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is read at click time, so the one listener per view follows
					// whichever row the view shows now.
					setChecked((Integer)v.getTag(), ((CheckBox)v).isChecked());
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		ListItem item = items.get(position);
		holder.name.setText(item.name);
		holder.detail.setText(item.detail);
		// Set on every bind, because a recycled view may have shown another position or type.
		holder.check.setTag(position);
		holder.check.setChecked(item.checked);
		// Folders and the ".." row hide the box, so only files can be checked.
		holder.check.setVisibility(item.type == 2 ? View.VISIBLE : View.GONE);
		return convertView;
	}
	
	/**
	 * Checking a file unchecks any other; the bar shows while a file is checked.
	 */
	private void setChecked(int position, boolean checked) {
		// Clearing all items first keeps at most one checked; unchecking a box leaves none
		// checked.
		for (ListItem item : items)
			item.checked = false;
		items.get(position).checked = checked;
		// bindToolbar must have been called before any box is clicked.
		toolbarLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
		// Redraws the list so a previously checked row now shows unchecked.
		notifyDataSetChanged();
	}
	
	private static final class ViewHolder {
		TextView name;
		TextView detail;
		CheckBox check;
	}
}
