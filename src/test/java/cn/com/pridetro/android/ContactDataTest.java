/*
 * Tests the contact data layers without any screen. ContactBizImpl's sync, XML parse and vCard
 * writer are covered, along with ContactDAOImpl's update and queries against the app database.
 * Models are built by small factories (dept, staff, contact, assign) whose positional arguments
 * feed the setters in order. signInAs sets only XXMLApplication.staffInfo, on which the DAO's
 * results depend, as the tests show. sync() runs the background contact sync and waits for the
 * message its Handler receives on the main looper.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.pridetro.android.biz.ContactBizImpl;
import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.dao.BaseDAO;
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Assign;
import cn.com.pridetro.android.model.Contact;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.model.StaffInfo;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules under jobs 7-9: ContactBizImpl's sync version, XML parse and vCard; ContactDAOImpl's update and queries. */
public class ContactDataTest extends AppTestBase {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own DAO over the application
	 * context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContactDAOImpl dao = new ContactDAOImpl(context);

	@Test
	public void syncKeepsVersionAndAsksOnlyForLaterChangesWhileARootIsStored() throws Exception {
		signIn();
		// Sign-in already ran a sync, so the setting already holds the server's contact version.
		assertEquals("2024-03-01 08:30:00", new SettingBizImpl(ServiceParam.APPFOLDER).getSetting("contactupdate1"));
		// the workgroup sync that login leaves running writes the same tables: let it end first
		await(() -> dao.getSubWorkgroup(dao.getAcctDepartment(1)) != null);
		// With the version stored and a root department in the database, the sync reports 0,
		// meaning nothing new.
		assertEquals(0, sync());
		// Once the database is gone there is no root, so the sync asks for everything again,
		// reports 1 and rebuilds the root department.
		context.deleteDatabase(BaseDAO.DATABASE_NAME);
		assertEquals(1, sync());
		assertEquals("示例科技有限公司", dao.getBaseDepartment(1).getName());
	}

	@Test
	public void parseSortsStaffIntoTheirDepartmentsAndAbortsOnBadNumbers() {
		signInAs(8);
		Department root = new Department();
		// 甲 goes into 组甲 through the assignment and keeps its nested contact. 乙 has no assignment
		// and lands on the root. The contact written outside any staff is attached to nobody.
		new ContactBizImpl(context).setDepartmentDataFromString(root, "<organ version=\"v2\">"
				+ "<d i=\"7\" ac=\"1\" ca=\"2\" u=\"0\" o=\"1\" s=\"1\" c=\"G7\" n=\"组甲\"/>"
				+ "<st i=\"5\" ac=\"1\" n=\"甲\" sa=\"j\" p=\"135\" s=\"1\"><c i=\"1\" o=\"1\" p=\"TEL\" vt=\"cell\">136</c></st>"
				+ "<st i=\"6\" ac=\"1\" n=\"乙\" s=\"1\"/><c i=\"2\" o=\"1\" p=\"EMAIL\" vt=\"internet\">x@example.com</c>"
				+ "<a i=\"1\" d=\"7\" da=\"1\" st=\"5\" sa=\"1\" pt=\"0\" o=\"1\" s=\"1\"/></organ>");
		Department group = root.getSubs().get(0);
		assertEquals("组甲", group.getName());
		assertEquals(root, group.getUpper());
		assertEquals("甲", group.getStaffs().get(0).getName());
		assertEquals("136", group.getStaffs().get(0).getContacts().get(0).getValue());
		assertEquals("乙", root.getStaffs().get(0).getName());
		assertNull(root.getStaffs().get(0).getContacts());
		// The second XML has a non-numeric id. The whole parse is dropped, so even the valid
		// department 8 is not added.
		new ContactBizImpl(context).setDepartmentDataFromString(root, "<organ><d i=\"8\" n=\"丙\"/><d i=\"x\" n=\"丁\"/></organ>");
		assertEquals(Arrays.asList(group), root.getSubs());
	}

	@Test
	public void vcardHoldsStaffWithPhoneAndTheirOpenContacts() throws Exception {
		// Of 李四's three contacts the TEL one is marked closed. 李四's default phone 138 still goes
		// in, as a CELL number.
		Staff lisi = staff(1, 2, 1, "李四", "ls", "138", contact(4, "TEL", "010-1"), contact(5, "EMAIL", "ls@example.com"), contact(6, "ADR", "路1号"));
		lisi.getContacts().get(0).setOpen(0);
		// 赵六 has neither a default phone nor contacts, so the vCard holds only 李四, and the closed
		// 010-1 is left out.
		String path = new ContactBizImpl(context).vcfBuild(Arrays.asList(staff(1, 4, 1, "赵六", "zl", null), lisi));
		assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;李四;;;\r\nFN:李四\r\nTEL;TYPE=CELL:138\r\n"
				+ "EMAIL;TYPE=INTERNET:ls@example.com\r\nADR;TYPE=WORK:路1号\r\nEND:VCARD\r\n",
				new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
	}

	@Test
	public void updateDeletesStatusZeroAndReplacesAStaffsContactsAsAWhole() {
		signInAs(1);
		Department office = dept(1, 2, 0, 1, 1, 1, "办公室");
		// The three lists are departments, staff and assignments.
		dao.contactUpdate(list(dept(1, 1, 0, 0, 0, 1, "总部"), office),
				list(staff(1, 1, 1, "张三", "zs", "138", contact(1, "TEL", "138"), contact(2, "EMAIL", "zs@example.com"))),
				list(assign(1, office, 1, 1)));
		assertEquals("张三", dao.getStaffByDepartment(office, false, false).get(0).getName());
		// A null list is skipped. A staff's contacts are replaced as a whole, so the 138 contact
		// is gone and only 139 remains.
		dao.contactUpdate(null, list(staff(1, 1, 1, "张三", "zs", "138", contact(3, "TEL", "139"))), null);
		assertEquals("[139]", values(dao.getContactsByStaff(staff(1, 1, 1, null, null, null))));
		// Status 0 on the department, the staff and the assignment deletes them. Afterwards the
		// queries return null rather than empty lists.
		office.setStatus(0);
		dao.contactUpdate(list(office), list(staff(1, 1, 0, "张三", "zs", "138")), list(assign(1, office, 1, 1)));
		assertNull(dao.getSubDepartment(dao.getBaseDepartment(1)));
		assertNull(dao.getStaffByDepartment(office, false, false));
		assertNull(dao.getContactsByStaff(staff(1, 1, 1, null, null, null)));
		assertNull(dao.search("zs", 1));
	}

	@Test
	public void queriesFindRootSubDepartmentsOwnWorkgroupsAndMatches() {
		signInAs(2);
		// Stored while staff 2 is signed in, this type-2 group must stay out of staff 1's
		// workgroups below.
		dao.contactUpdate(list(dept(1, 903, 2, 0, 12, 1, "李四的小组")), null, null);
		signInAs(1);
		Department tech = dept(1, 3, 0, 1, 2, 1, "技术部");
		dao.contactUpdate(list(dept(1, 1, 0, 0, 0, 1, "总部"), tech, dept(1, 2, 0, 1, 1, 1, "办公室"),
				dept(1, 901, 1, 0, 10, 1, "项目协调组"), dept(1, 902, 2, 0, 11, 1, "我的小组"), dept(2, 11, 0, 0, 0, 1, "协作单位")),
				list(staff(1, 1, 1, "张三", "zs", "138"), staff(2, 21, 1, "王五", "ww", "139", contact(7, "TEL", "13900000021"))),
				list(assign(7, tech, 2, 21)));
		assertEquals("总部", dao.getBaseDepartment(1).getName());
		assertEquals("协作单位", dao.getBaseDepartment(2).getName());
		// Sub-departments come in sort order: 办公室 (1) before 技术部 (2), although 技术部 was passed
		// first.
		assertEquals("[办公室, 技术部]", names(dao.getSubDepartment(dao.getBaseDepartment(1))));
		assertEquals("[总部]", names(dao.getSubDepartment(dao.getAcctDepartment(1))));
		// Type-1 groups are listed along with only the type-2 group stored while staff 1 was
		// signed in.
		assertEquals("[项目协调组, 我的小组]", names(dao.getSubWorkgroup(dao.getAcctDepartment(1))));
		// "0002" occurs inside 王五's contact number 13900000021. He belongs to account 2, but his
		// assignment to 技术部 makes him found in account 1.
		assertEquals("王五", dao.search("0002", 1).get(0).getName());
		assertEquals("张三", dao.search("zs", 1).get(0).getName());
		assertNull(dao.search("zs", 2));
	}

	/** Runs the contact sync as the login does; returns the handler's message. */
	private int sync() throws InterruptedException {
		// Stays -1 until the handler runs, so the wait can tell "no message yet" from a real 0.
		int[] what = { -1 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				what[0] = msg.what;
			}
		};
		new ContactBizImpl(context).contactUpdate("contactupdate1", ServiceParam.ContactPath, handler);
		await(() -> what[0] >= 0);
		return what[0];
	}

	private static void signInAs(int staffId) {
		// Gson fills StaffInfo from the JSON keys StaffId and AcctId. The account is always 1.
		XXMLApplication.staffInfo = new Gson().fromJson("{\"StaffId\":" + staffId + ",\"AcctId\":1}", StaffInfo.class);
	}

	private static Department dept(int acct, int id, int type, int upper, int sort, int status, String name) {
		Department d = new Department();
		d.setAcct(acct);
		d.setId(id);
		d.setType(type);
		// The upper department is a bare object carrying only its id; 0 marks a root in these
		// tests.
		d.setUpper(new Department());
		d.getUpper().setId(upper);
		d.setSort(sort);
		d.setStatus(status);
		d.setName(name);
		return d;
	}

	private static Staff staff(int acct, int id, int status, String name, String samp, String phone, Contact... contacts) {
		Staff s = new Staff();
		s.setAcct(acct);
		s.setId(id);
		s.setStatus(status);
		s.setName(name);
		s.setSamp(samp);
		s.setDefaultPhone(phone);
		// Contacts take the staff's account, so a staff and its contacts always agree.
		for (Contact c : contacts) c.setAcct(acct);
		s.setContacts(list(contacts));
		return s;
	}

	private static Contact contact(int id, String property, String value) {
		Contact c = new Contact();
		c.setId(id);
		c.setProperty(property);
		c.setValueType("work");
		c.setValue(value);
		c.setOpen(1);
		return c;
	}

	private static Assign assign(int id, Department department, int staffAcct, int staffId) {
		Assign a = new Assign();
		a.setId(id);
		a.setDepartment(department);
		a.setStaff(staff(staffAcct, staffId, 1, null, null, null));
		// The assignment copies the department's status, so an update with a status-0 department
		// also deletes its assignments.
		a.setStatus(department.getStatus());
		return a;
	}

	@SafeVarargs
	private static <T> List<T> list(T... items) {
		// Copied into an ArrayList so callers may change the list. Called with no items it gives
		// an empty list, not null.
		return new ArrayList<T>(Arrays.asList(items));
	}

	private static String names(List<Department> departments) {
		List<String> names = new ArrayList<String>();
		for (Department d : departments) names.add(d.getName());
		return names.toString();
	}

	private static String values(List<Contact> contacts) {
		List<String> values = new ArrayList<String>();
		for (Contact c : contacts) values.add(c.getValue());
		return values.toString();
	}
}
