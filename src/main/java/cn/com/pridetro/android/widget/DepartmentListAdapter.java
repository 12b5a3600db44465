/*
 * Shows a flattened department tree as one list, where each Entity row holds either a staff member
 * or a department and is indented by its depth. Expanding a department inserts its staff and
 * sub-departments right after its row, and collapsing removes every later row that belongs under
 * it. In select mode, staff rows get a checkbox whose clicks update the shared
 * ContactActivity.selectedStaffs collection and notify registered SelectListeners before
 * redrawing.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.biz.ContactBizImpl;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Entity;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.ui.ContactActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DepartmentListAdapter extends BaseAdapter implements
		View.OnClickListener {
	/**
	 * Flat row list. getView, onClick and the load and unload methods all index into it by
	 * position, so any insert or remove shifts every later position.
	 */
	private List<Entity> entities = new ArrayList<Entity>();
	private LayoutInflater inflater;
	private ContactBizImpl contactBiz;
	private Context context;
	/**
	 * A HashSet, so adding the same listener twice registers it once, and notification order is
	 * not fixed.
	 */
	private Set<SelectListener<Entity>> listeners=new HashSet<SelectListener<Entity>>();

	public DepartmentListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.contactBiz = new ContactBizImpl(context);
	}

	@Override
	public View getView(final int position, View convert, ViewGroup parent) {
		CellGroup cellGroup = new CellGroup();
		convert = inflater.inflate(R.layout.cell_entitylist, null);
		cellGroup.face = (ImageView) convert
				.findViewById(R.id.entitylist_face_iv);
		cellGroup.name = (TextView) convert
				.findViewById(R.id.entitylist_name_text);
		cellGroup.selected = (CheckBox) convert
				.findViewById(R.id.entitylist_select_check);
		cellGroup.selected.setVisibility(View.GONE);
		cellGroup.selected.setOnClickListener(this);
		// The row position is stored as a string tag so onClick can find the entity; it is parsed
		// back there with Integer.parseInt.
		cellGroup.selected.setTag(position + "");
		convert.setTag(cellGroup);
		if (entities.get(position).getStaff() != null) {
			cellGroup.name.setText(entities.get(position).getStaff().getName());
			cellGroup.face.setImageResource(R.drawable.staff);
			int level = contactBiz.getDepartmentlevel(entities.get(position)
					.getStaff().getDepartment());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellGroup.face.getLayoutParams());
			// The indent is 30dp per department level, converted to pixels. At a display density
			// of 2.0, a staff row at level 2 gets 30 × 2.0 × 2 = 120px of left margin.
			lp.setMargins((int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources()
							.getDisplayMetrics())
					* level, 0, 0, 0);
			cellGroup.face.setLayoutParams(lp);
			if (ContactActivity.selectMode) {
				if (entities.get(position).getStaff().getDefaultPhone() != null
						&& entities.get(position).getStaff().getDefaultPhone()
								.length() > 0) {
					cellGroup.name.setText(entities.get(position).getStaff()
							.getName()
		
							+" ("
							+ entities.get(position).getStaff()
									.getDefaultPhone() + ")");
				}else{

					cellGroup.name.setText(entities.get(position).getStaff()
							.getName());
				}
				cellGroup.selected.setVisibility(View.VISIBLE);
				// The checkbox state is rebuilt from selectedStaffs on every draw, so that
				// collection, not the view, holds the selection.
				if (ContactActivity.selectedStaffs.contains(entities.get(
						position).getStaff())) {
					cellGroup.selected.setChecked(true);
				} else {
					cellGroup.selected.setChecked(false);
				}
			}
		} else if (entities.get(position).getDepartment() != null) {
			cellGroup.name.setText(entities.get(position).getDepartment()
					.getName());
			// The unfold image is used only when both subs and staffs are null. A department with
			// either list set, even an empty one, gets the fold image.
			if (entities.get(position).getDepartment().getSubs() == null
					&& entities.get(position).getDepartment().getStaffs() == null) {
				cellGroup.face.setImageResource(R.drawable.unfold);
			} else {
				cellGroup.face.setImageResource(R.drawable.fold);
			}
			// Department rows sit one level further left than staff rows. At level 2 a department
			// gets 30dp, while a staff member at level 2 gets 60dp.
			int level = contactBiz.getDepartmentlevel(entities.get(position)
					.getDepartment()) - 1;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellGroup.face.getLayoutParams());
			lp.setMargins((int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources()
							.getDisplayMetrics())
					* level, 0, 0, 0);
			cellGroup.face.setLayoutParams(lp);
		}

		return convert;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.entitylist_select_check:
			CheckBox selected=(CheckBox) v;
			int position=Integer.parseInt(v.getTag().toString());
			if(entities.get(position)!=null){
				if(selected.isChecked()){

					// The contains check keeps the shared selection from holding the same staff
					// member twice.
					if(!ContactActivity.selectedStaffs.contains(entities.get(position).getStaff())){
						ContactActivity.selectedStaffs.add(
								entities.get(position).getStaff());
					}
					for (SelectListener listener : listeners) {
						listener.onSelect(entities.get(position));
					}
				}else{
					ContactActivity.selectedStaffs.remove(entities.get(position).getStaff());
					for (SelectListener listener : listeners) {
						listener.onDeSelect(entities.get(position));
					}
				}
				// Redraws so every checkbox reflects the updated selection.
				notifyDataSetChanged();
			}
			break;
		}
		
	}
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int item) {
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}

	class CellGroup {
		private TextView name;
		private ImageView face;
		private CheckBox selected;
	}

	/**
	 * 加载者公司员工与部门
	 * 
	 * @param position
	 * @param d
	 */
	public void loadCompanyStaffAndSubdepartment(int position, Department d) {
		// Rows are inserted right after position in reverse order, with staff inserted last, so
		// the result reads staff first and then sub-departments, each in source order. For staffs
		// [s1, s2] and subs [A, B], the list becomes d, s1, s2, A, B.
		entities.get(position).setDepartment(d);
		if (d.getSubs() != null)
			for (int i = (d.getSubs().size() - 1); i >= 0; i--) {
				Entity entity = new Entity();
				entity.setDepartment(d.getSubs().get(i));
				entities.add(position + 1, entity);
			}
		if (d.getStaffs() != null)
			for (int i = (d.getStaffs().size() - 1); i >= 0; i--) {
				Entity entity = new Entity();
				entity.setStaff(d.getStaffs().get(i));
				entities.add(position + 1, entity);
			}
	}

	/**
	 * 卸载者子部门与员工
	 * 
	 * @param position
	 */
	public void unloadCompanyStaffAndSubDepartment(int position) {

		// Scans every row to the end of the list rather than stopping at the first non-descendant.
		// After a removal, i is decremented so the row that slid into slot i is checked too.
		for (int i = position + 1; i < getEntities().size(); i++) {
			if (entities.get(i).getStaff() != null) {
				// A staff row is removed if its department is a sub-department of the collapsed
				// one or has the same id. A department row is removed only if it is a
				// sub-department.
				if (contactBiz.isSubDepartment(getEntities().get(i).getStaff()
						.getDepartment(),
						getEntities().get(position).getDepartment())
						|| (getEntities().get(i).getStaff().getDepartment()
								.getId() == getEntities().get(position)
								.getDepartment().getId())) {
					getEntities().remove(i);
					i--;
				}
			} else {
				if (contactBiz.isSubDepartment(getEntities().get(i)
						.getDepartment(), getEntities().get(position)
						.getDepartment())) {
					getEntities().remove(i);
					i--;
				}
			}
		}
	}

	public void addListener(SelectListener listener){
		if(listener!=null)listeners.add(listener);
	}
	public void removeListener(SelectListener listener){
		if(listener!=null)listeners.remove(listener);
	}
	
	
}
