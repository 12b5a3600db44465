/*
 * Shows a display-only list of staff names, each with the staff icon, reusing the contact picker's
 * row layout with its checkbox hidden. The list starts empty and is replaced through setStaffs.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.model.Staff;

import java.util.ArrayList;
import java.util.List;

public class StaffListAdapter extends BaseAdapter {

	class StaffCellGroup {
		private ImageView face;
		private TextView name;
	}

	private List<Staff> staffs = new ArrayList<Staff>();

	private Context context;

	private LayoutInflater inflater;

	public StaffListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StaffCellGroup cellGroup = new StaffCellGroup();
		convertView = inflater.inflate(R.layout.cell_entitylist, null);
		convertView.setTag(cellGroup);
		cellGroup.face = (ImageView) convertView
				.findViewById(R.id.entitylist_face_iv);
		cellGroup.name = (TextView) convertView
				.findViewById(R.id.entitylist_name_text);
		CheckBox cb = (CheckBox) convertView
				.findViewById(R.id.entitylist_select_check);
		// The shared row layout carries a checkbox; hiding it keeps this list display-only while
		// the row keeps its width.
		cb.setVisibility(View.INVISIBLE);

		cellGroup.name.setText(staffs.get(position).getName());
		cellGroup.face.setImageResource(R.drawable.staff);

		return convertView;
	}

	@Override
	public int getCount() {
		// Null-safe because setStaffs accepts null.
		return staffs != null ? staffs.size() : 0;
	}

	@Override
	public Object getItem(int item) {
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	public List<Staff> getStaffs() {
		return staffs;
	}

	/**
	 * Replaces the list without notifying; call notifyDataSetChanged for a shown list to refresh.
	 */
	public void setStaffs(List<Staff> staffs) {
		this.staffs = staffs;
	}

}
