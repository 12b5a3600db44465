/*
 * Drives the pickers the page opens through the browser's bridge: the date picker and the entity
 * picker, a dialog listing one level of departments and staff at a time. Each test opens a picker
 * with Gson-encoded select, type, target and data settings. It taps rows and boxes, presses ok,
 * then decodes the javascript: call the browser loaded last into id/acct/name. The browser is kept
 * in a field so later opens reuse it, and the selection lives in
 * EntitySelectFragment.selectedStaffs.
 */
package cn.com.pridetro.android;

import static cn.com.pridetro.android.BrowserTest.bridge;
import static cn.com.pridetro.android.BrowserTest.dialog;
import static cn.com.pridetro.android.BrowserTest.lastLoaded;
import static cn.com.pridetro.android.BrowserTest.openBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.pridetro.android.model.Entity;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.EntitySelectFragment;
import cn.com.pridetro.android.widget.EntityListAdapter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the date and entity pickers the page opens; then the entity picker's selection across levels. */
public class PickerTest extends AppTestBase {
	private BrowserActivity browser;

	@Test
	public void pickedDateReachesThePage() throws Exception {
		browser = openBrowser();
		bridge(browser).selectDate("d1", "onDate", 1);
		View picker = dialog(browser, "date");
		((DatePicker) picker.findViewById(R.id.dialog_date_dp)).updateDate(2024, 4, 6);
		TimePicker time = picker.findViewById(R.id.dialog_date_tp);
		time.setCurrentHour(8);
		time.setCurrentMinute(30);
		picker.findViewById(R.id.dialog_date_ok).performClick();
		// The callback gets the field id, then the value as a JSON string inside single quotes.
		assertEquals("javascript:onDate('d1','\"2024-05-06 08:30:00\"')", lastLoaded(browser));
	}

	@Test
	public void pickedStaffOfSeveralDepartmentsReachThePage() throws Exception {
		// select 1 allows several choices, type 0 starts from the base departments, target 0 picks
		// staff.
		View picker = open(1, 0, 0, null);
		assertEquals(List.of("办公室", "技术部"), rows(picker));
		enter(picker, "办公室");
		enter(picker, "张三");
		// Going back a level keeps that level's choices, so both staff are returned.
		back(picker);
		enter(picker, "技术部");
		enter(picker, "李四");
		picker.findViewById(R.id.entityselect_ok).performClick();
		assertEquals(List.of("1/1/张三", "2/1/李四"), picked());
	}

	@Test
	public void initialDataIsTheTreeToPickFrom() throws Exception {
		String data = "<organ><d i=\"50\" n=\"外部组\"/><d i=\"51\" n=\"顾问组\"/><st i=\"7\" ac=\"3\" n=\"外部人\"/>"
				+ "<st i=\"8\" ac=\"3\" n=\"顾问\"/><a d=\"50\" st=\"7\"/><a d=\"51\" st=\"7\"/></organ>";
		// Type 2 builds the tree from data: d elements are departments, st elements are staff and
		// a elements place a staff in a department; 顾问 is in none, so it is listed at the top
		// before the groups.
		View picker = open(1, 2, 0, data);
		assertEquals(List.of("顾问", "外部组", "顾问组"), rows(picker));
		enter(picker, "外部组");
		assertEquals("/外部组", text(picker, R.id.entityselect_info_text));
		enter(picker, "外部人");
		// 外部人 is in both groups
		back(picker);
		enter(picker, "顾问组");
		// 外部人 was picked under 外部组, and the ok result lists it once.
		assertEquals(List.of("外部人"), rows(picker));
		picker.findViewById(R.id.entityselect_ok).performClick();
		assertEquals(List.of("7/3/外部人"), picked());
	}

	@Test
	public void singleSelectKeepsOnlyTheLastStaffAcrossLevels() throws Exception {
		// Single select hides the select-all box.
		View picker = open(0, 0, 0, null);
		assertEquals(View.GONE, picker.findViewById(R.id.entityselect_selectAll).getVisibility());
		enter(picker, "办公室");
		enter(picker, "张三");
		back(picker);
		enter(picker, "技术部");
		enter(picker, "李四");
		// The title counts the selection: 李四 replaced 张三 although they were picked on different
		// levels.
		assertTrue(text(picker, R.id.entityselect_title).endsWith("(1)"));
		picker.findViewById(R.id.entityselect_ok).performClick();
		assertEquals(List.of("2/1/李四"), picked());
	}

	@Test
	public void multipleSelectKeepsEachLevelsChoices() throws Exception {
		View picker = open(1, 0, 0, null);
		CheckBox all = picker.findViewById(R.id.entityselect_selectAll);
		enter(picker, "办公室");
		enter(picker, "张三");
		enter(picker, "赵六");
		// A second tap deselects 赵六, so not every row is selected and the box stays clear.
		enter(picker, "赵六");
		assertEquals(false, all.isChecked());
		back(picker);
		enter(picker, "技术部");
		all.performClick();
		// 张三 works in both departments and is listed once
		assertTrue(text(picker, R.id.entityselect_title).endsWith("(2)"));
		back(picker);
		enter(picker, "办公室");
		assertEquals(false, all.isChecked());
		enter(picker, "赵六");
		// The box shows whether every row on the current level is selected.
		assertEquals(true, all.isChecked());
		back(picker);
		// Reset so that only the toast from pressing back at the top level is checked.
		ShadowToast.reset();
		back(picker);
		assertEquals("已达最顶级部门。", ShadowToast.getTextOfLatestToast());
		picker.findViewById(R.id.entityselect_ok).performClick();
		assertEquals(List.of("1/1/张三", "2/1/李四", "4/1/赵六"), picked());
	}

	@Test
	public void departmentsArePickedByTheirBoxes() throws Exception {
		// target 1 picks departments by ticking their boxes, while tapping a row still opens it;
		// 办公室 has no sub-departments, hence the 无内容 toast.
		View picker = open(1, 0, 1, null);
		check(picker, "办公室");
		enter(picker, "办公室");
		assertEquals(" 无内容！", ShadowToast.getTextOfLatestToast());
		enter(picker, "技术部");
		assertEquals(List.of("开发组"), rows(picker));
		check(picker, "开发组");
		picker.findViewById(R.id.entityselect_ok).performClick();
		assertEquals(List.of("2/1/办公室", "4/1/开发组"), picked());

		picker = open(0, 0, 1, null);
		check(picker, "办公室");
		enter(picker, "技术部");
		check(picker, "开发组");
		picker.findViewById(R.id.entityselect_ok).performClick();
		// With select 0 only the last ticked department is kept.
		assertEquals(List.of("4/1/开发组"), picked());
	}

	@Test
	public void cancelTellsThePageNothing() throws Exception {
		View picker = open(1, 0, 0, null);
		enter(picker, "办公室");
		enter(picker, "张三");
		picker.findViewById(R.id.entityselect_cancle).performClick();
		// Cancel loads no callback, so the last loaded address is still the page, and the
		// selection is emptied.
		assertEquals(BrowserTest.PAGE, lastLoaded(browser));
		assertEquals(0, EntitySelectFragment.selectedStaffs.size());
	}

	/** Opens the browser once, then the entity picker the page asks for with these settings. */
	private View open(int select, int type, int target, String data) throws Exception {
		if (browser == null) browser = openBrowser();
		// Map.of refuses null values, so absent data is sent as an empty string.
		String settings = new Gson().toJson(Map.of("select", select, "type", type, "target", target, "data", data == null ? "" : data));
		bridge(browser).selectEntity("e1", "onPick", settings);
		return dialog(browser, "entitySelect");
	}

	private static EntityListAdapter adapter(View picker) {
		return (EntityListAdapter) ((ListView) picker.findViewById(R.id.entityselect_list)).getAdapter();
	}

	/** The names the current level lists. */
	private static List<String> rows(View picker) {
		List<String> names = new ArrayList<>();
		// A row is a staff when it has one, otherwise a department.
		for (Entity e : adapter(picker).getEntities()) names.add(e.getStaff() != null ? e.getStaff().getName() : e.getDepartment().getName());
		return names;
	}

	/** Taps a row: a department opens, a staff toggles. */
	private static void enter(View picker, String name) {
		ListView list = picker.findViewById(R.id.entityselect_list);
		// Position in the current level's rows, passed as both position and id.
		int i = rows(picker).indexOf(name);
		list.performItemClick(null, i, i);
	}

	/** Ticks a row's box. */
	private static void check(View picker, String name) {
		ListView list = picker.findViewById(R.id.entityselect_list);
		// The row view is built from the adapter so that its box click runs the adapter's own
		// listener.
		adapter(picker).getView(rows(picker).indexOf(name), null, list).findViewById(R.id.entitylist_select_check).performClick();
	}

	private static void back(View picker) {
		picker.findViewById(R.id.entityselect_return).performClick();
	}

	private static String text(View picker, int id) {
		return ((TextView) picker.findViewById(id)).getText().toString();
	}

	/** id/acct/name of each entity the page's callback got. */
	private List<String> picked() {
		String js = lastLoaded(browser);
		assertTrue(js, js.startsWith("javascript:onPick('e1','"));
		List<String> out = new ArrayList<>();
		// For javascript:onPick('e1','{"data":[...]}'), the first ",'" follows 'e1', so the
		// substring from two past it up to the closing "')" is the JSON object.
		for (Object o : (List<?>) new Gson().fromJson(js.substring(js.indexOf(",'") + 2, js.length() - 2), Map.class).get("data")) {
			Map<?, ?> m = (Map<?, ?>) o;
			out.add(m.get("id") + "/" + m.get("acct") + "/" + m.get("name"));
		}
		return out;
	}
}
