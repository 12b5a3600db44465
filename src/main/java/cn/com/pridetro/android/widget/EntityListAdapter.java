/*
 * Builds the rows of a contact picker for one department and turns checkbox clicks into select and
 * deselect callbacks. The constructor fills entities, each wrapping either a Staff or a
 * Department, with staff rows ahead of sub-department rows. getView draws each row and reads its
 * checked state from static selection sets in EntitySelectFragment, and onClick tells every
 * registered SelectListener and then redraws. The mode flags that decide what is loaded and shown
 * are also static fields of EntitySelectFragment, so they must be set before the adapter is built
 * and before rows are drawn.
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
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Entity;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.ui.EntitySelectFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntityListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Holds the three views of one row; getView fills it and attaches it as the row's tag.
	 */
	class EntityCellGroup {
		private ImageView face;
		private TextView name;
		private CheckBox selected;
	}

	/**
	 * Rows in display order; a position from getView or a checkbox tag indexes straight into this
	 * list.
	 */
	private List<Entity> entities = new ArrayList<Entity>();

	/**
	 * A set, so registering the same listener twice still delivers one callback per click.
	 */
	private Set<SelectListener<Entity>> listeners = new HashSet<SelectListener<Entity>>();

	private Department currentDepartment;

	private LayoutInflater inflater;

	private Context context;

	public EntityListAdapter(Context context, Department dep) {

		this.context = context;
		inflater = LayoutInflater.from(context);
		currentDepartment = dep;
		// OTHER mode takes the staff and sub-departments already attached to dep instead of
		// querying through the DAO; either list may be null and is then skipped.
		if (EntitySelectFragment.DepartmentType == EntitySelectFragment.OTHER) {
			List<Department> deps = null;
			List<Staff> staffs = null;
			if (dep.getStaffs() != null) {
				staffs = dep.getStaffs();
				for (Staff sf : staffs) {
					Entity entity = new Entity();
					entity.setStaff(sf);
					entities.add(entity);
				}
			}

			if (dep.getSubs() != null) {
				deps = dep.getSubs();
				for (Department department : deps) {
					Entity entity = new Entity();
					entity.setDepartment(department);
					entities.add(entity);
				}
			}
		} else {
			ContactDAOImpl dao = new ContactDAOImpl(context);

			// Staff are loaded only when selecting staff, and never for a workgroup node whose
			// type is 0, so such a node lists only what getSubWorkgroup returns.
			if (EntitySelectFragment.selectType == EntitySelectFragment.STAFFSELECT
					&& !(EntitySelectFragment.DepartmentType == EntitySelectFragment.WORKGROUP && dep.getType() == 0)) {
				List<Staff> staffs = dao.getStaffByDepartment(dep,
						EntitySelectFragment.isMember,
						EntitySelectFragment.isHasPhone);
				if (staffs != null)
					for (Staff sf : staffs) {
						Entity entity = new Entity();
						entity.setStaff(sf);
						entities.add(entity);
					}
			}

			List<Department> departments = null;
			// DEPARTMENT mode lists sub-departments; any other mode lists sub-workgroups.
			if (EntitySelectFragment.DepartmentType == EntitySelectFragment.DEPARTMENT) {
				departments = dao.getSubDepartment(dep);
			} else {
				departments = dao.getSubWorkgroup(dep);
			}

			if (departments != null)
				for (Department department : departments) {
					Entity entity = new Entity();
					entity.setDepartment(department);
					entities.add(entity);
				}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntityCellGroup cellGroup = new EntityCellGroup();
		// Each call inflates a fresh row and fills it from entities at position.
		convertView = inflater.inflate(R.layout.cell_entitylist, null);
		convertView.setTag(cellGroup);
		cellGroup.face = (ImageView) convertView
				.findViewById(R.id.entitylist_face_iv);
		cellGroup.name = (TextView) convertView
				.findViewById(R.id.entitylist_name_text);
		cellGroup.selected = (CheckBox) convertView
				.findViewById(R.id.entitylist_select_check);

		if (entities.get(position).getDepartment() != null) {
			cellGroup.selected.setOnClickListener(this);
			// The position is stored as text on the checkbox so onClick can parse it back to an
			// index.
			cellGroup.selected.setTag(position + "");
			cellGroup.name.setText(entities.get(position).getDepartment()
					.getName());
			cellGroup.face.setImageResource(R.drawable.unfold);
			// In staff-select mode department rows show no checkbox; otherwise the box mirrors
			// whether the department is in selectedDepartments.
			if (EntitySelectFragment.selectType == EntitySelectFragment.STAFFSELECT)
				cellGroup.selected.setVisibility(View.INVISIBLE);
			else if (EntitySelectFragment.selectedDepartments.contains(
					entities.get(position).getDepartment()))
				cellGroup.selected.setChecked(true);
			else
				cellGroup.selected.setChecked(false);
		} else if (entities.get(position).getStaff() != null) {
			cellGroup.selected.setOnClickListener(this);
			cellGroup.selected.setTag(position + "");
			cellGroup.name.setText(entities.get(position).getStaff().getName());
			cellGroup.face.setImageResource(R.drawable.staff);
			// Checked state is recomputed from selectedStaffs on every draw, so it reflects the
			// shared set rather than the box's last click.
			if (EntitySelectFragment.selectedStaffs.contains(
					entities.get(position).getStaff()))
				cellGroup.selected.setChecked(true);
			else
				cellGroup.selected.setChecked(false);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.entitylist_select_check) {
			CheckBox select = (CheckBox) v;
			// Example: a tag of "3" yields index 3, the entity drawn at position 3.
			int index = Integer.parseInt(v.getTag().toString());
			if (entities.get(index) != null) {
				// isChecked already holds the state after the click, so checked means onSelect and
				// unchecked means onDeSelect.
				if (select.isChecked()) {
					for (SelectListener<Entity> sl : listeners) {
						sl.onSelect(entities.get(index));
					}
				} else {
					for (SelectListener<Entity> sl : listeners) {
						sl.onDeSelect(entities.get(index));
					}
				}
				// Redraws all rows so each box is re-read from the fragment's selection sets after
				// the listeners have run.
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		// Null-safe because setEntities may install a null list.
		return entities != null ? entities.size() : 0;
	}

	@Override
	public Object getItem(int item) {
		// Returns the position itself, not the Entity; callers wanting the item use getEntities.
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	/**
	 * Replaces the list without notifying; call notifyDataSetChanged for a shown list to update.
	 */
	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}

	public Department getCurrentDepartment() {
		return currentDepartment;
	}

	public void setCurrentDepartment(Department currentDepartment) {
		this.currentDepartment = currentDepartment;
	}

	public void addListener(SelectListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(SelectListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

}
