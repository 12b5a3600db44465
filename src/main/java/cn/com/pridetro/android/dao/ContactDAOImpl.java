/*
 * Keeps a local SQLite copy of an organization directory and reads it back: departments and work
 * groups, staff, the assignments that tie staff to departments, and each person's contact entries.
 * It also copies one person into the phone's address book. contactUpdate applies a batch of
 * changes to all four tables inside one transaction and rethrows any failure. The query methods
 * each open a database through the base class, run one query, map the rows into model objects and
 * close the database before returning. They return null rather than an empty list when nothing
 * matches, and they print and swallow exceptions. Several methods read the signed-in staff's ids
 * from the static XXMLApplication.staffInfo, so it must be set before they run.
 */
package cn.com.pridetro.android.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import cn.com.pridetro.android.model.Assign;
import cn.com.pridetro.android.model.Contact;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.XXMLApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the directory tables; SQLite access comes from the base class, and the Context
 * is used only for content-provider writes.
 */
public class ContactDAOImpl extends BaseDAOImpl{

    /**
     * Kept alongside the base class's copy so that saveStaffToPhone can reach the content
     * resolver.
     */
    private Context context;
    
	public ContactDAOImpl(Context context) {
		super(context);
		this.context = context;
	}
	
	 /**
     * 保存联系人信息
     */
	public void contactUpdate(List<Department> departments,List<Staff> staffs,List<Assign> assigns){
		// This one handle carries every write below and is closed in the finally block whether the
		// update succeeds or fails.
		SQLiteDatabase db = getReadableDatabase();
		try {
			String delete_department_sql = "delete from department where department_id=? and department_acct=? and department_type=?";//状态等于0时，删除部门
			// Argument rows are gathered into lists before any SQL runs. A NullPointerException
			// from a missing upper department, department or staff object therefore aborts the
			// update before the transaction opens, and nothing is written.
			List<String[]> delete_department_sql_args = new ArrayList<String[]>();
			// In SQLite, "replace into" deletes any row that conflicts on a unique or primary key
			// and then inserts, so an incoming department overwrites the stored one instead of
			// failing.
			String replace_department_sql = "replace into department (department_id,department_acct,department_type,department_staff_id,department_status ,department_upper ,department_sort ,department_name,department_code)values(?,?,?,?,?,?,?,?,?)";
			List<String[]> replace_department_sql_args = new ArrayList<String[]>();
			String delete_staff_sql = "delete from staff where staff_id=? and staff_acct=?";//状态等于0时，删除人员
			List<String[]> delete_staff_sql_args = new ArrayList<String[]>();
			String replace_staff_sql = "replace into staff (staff_id ,staff_acct ,staff_status ,staff_name ,staff_samp ,staff_default_phone ,staff_username )values(?,?,?,?,?,?,?)";
			List<String[]> replace_staff_sql_args = new ArrayList<String[]>();
			String delete_assign_sql = "delete from assign where assign_id=? and assign_department_acct=? ";//状态等于0时，删除人员对应部门关系
			List<String[]> delete_assign_sql_args = new ArrayList<String[]>();
			String replace_assign_sql = "replace into assign (assign_id ,assign_department_acct ,assign_department_id ,assign_staff_acct,assign_staff_id ,assign_status ,assign_parttime ,assign_sort  )values(?,?,?,?,?,?,?,?)";
			List<String[]> replace_assign_sql_args = new ArrayList<String[]>();
			String delete_contact_sql = "delete from contact where contact_staff_id=? and contact_acct=?";
			List<String[]> delete_contact_sql_args = new ArrayList<String[]>();
			String replace_contact_sql = "replace into contact (contact_id ,contact_acct ,contact_staff_id ,contact_property ,contact_valuetype ,contact_encoding ,contact_open,contact_value  )values(?,?,?,?,?,?,?,?)";
			List<String[]> replace_contact_sql_args = new ArrayList<String[]>();
			// A status of 0 marks a department for deletion by id, account and type; any other
			// status stores or overwrites the full row, status included.
			if(departments!=null&&departments.size()>0){
				for(Department d : departments){
					if(d.getStatus()==0){
						String[] args = {
								Integer.toString(d.getId()),
								Integer.toString(d.getAcct()),
								Integer.toString(d.getType())};
						delete_department_sql_args.add(args);
					}else{
						String[] args = {
								Integer.toString(d.getId()),
								Integer.toString(d.getAcct()), 
								Integer.toString(d.getType()),
								d.getType()==2?Integer.toString(XXMLApplication.staffInfo.getStaffId()):"0",
								Integer.toString(d.getStatus()), 
								Integer.toString(d.getUpper().getId()),
								Integer.toString(d.getSort()), 
								d.getName(),
								d.getCode()};
						replace_department_sql_args.add(args);
					}
				}
			}
			if(staffs!=null&&staffs.size()>0){
				for(Staff s : staffs){
			        // Every incoming staff, whatever its status, queues a delete of all its
			        // contact rows. Because contact deletes run before contact replaces, the
			        // contact list is fully swapped: a status 1 staff sent with two contacts ends
			        // with exactly those two rows, and a status 0 staff ends with none.
			        String[] contactargs = {Integer.toString(s.getId()),Integer.toString(s.getAcct())};
			        delete_contact_sql_args.add(contactargs);
					// Status 0 removes the staff row by id and account; any other status stores
					// the row, and only then are its contacts queued.
					if(s.getStatus()==0){
						String[] args = {
								Integer.toString(s.getId()),
								Integer.toString(s.getAcct())};
						delete_staff_sql_args.add(args);
					}else{
						String[] args = {
								Integer.toString(s.getId()),
								Integer.toString(s.getAcct()),
								Integer.toString(s.getStatus()),
								s.getName(),
								s.getSamp(),
								s.getDefaultPhone(),
								s.getUsername()};
						replace_staff_sql_args.add(args);
						if(s.getContacts()!=null&&s.getContacts().size()>0){
							for(Contact c : s.getContacts()){
								   // The owning staff's id fills contact_staff_id, so each contact
								   // row is linked to the staff it came with, not to any staff id
								   // held inside the contact.
								   String[] contactRow = {
										   Integer.toString(c.getId()),
										   Integer.toString(c.getAcct()),
										   Integer.toString(s.getId()),
										   c.getProperty(),
										   c.getValueType(),
										   c.getEncoding(),
										   Integer.toString(c.getOpen()),
										   c.getValue()};
								   replace_contact_sql_args.add(contactRow);
							}
						}
					}
				}
			}
			if(assigns!=null&&assigns.size()>0){
				for(Assign a : assigns){
					// Assignments follow the same status rule. The key for the delete is the
					// assignment id together with the department's account, so getDepartment()
					// must be non-null for both branches.
					if(a.getStatus()==0){
						String[] args = {
								Integer.toString(a.getId()),
								Integer.toString(a.getDepartment().getAcct())};
						delete_assign_sql_args.add(args);
					}else{
						String[] args = {Integer.toString(a.getId()), 
								Integer.toString(a.getDepartment().getAcct()),
								Integer.toString(a.getDepartment().getId()), 
								Integer.toString(a.getStaff().getAcct()),
								Integer.toString(a.getStaff().getId()), 
								Integer.toString(a.getStatus()),
								Integer.toString(a.getParttime()),
								Integer.toString(a.getSort())};
						replace_assign_sql_args.add(args);
					}
				}
			}
			// The transaction opens only after all rows are built. Within it, each table's deletes
			// run before its replaces, in the order department, staff, assign, contact. That order
			// is what makes the contact delete-then-reinsert above come out right.
			db.beginTransaction();
			for (String[] args : delete_department_sql_args) {
				db.execSQL(delete_department_sql, args);
			}
			for (String[] args : replace_department_sql_args) {
				db.execSQL(replace_department_sql, args);
			}
			for (String[] args : delete_staff_sql_args) {
				db.execSQL(delete_staff_sql, args);
			}
			for (String[] args : replace_staff_sql_args) {
				db.execSQL(replace_staff_sql, args);
			}
			for (String[] args : delete_assign_sql_args) {
				db.execSQL(delete_assign_sql, args);
			}
			for (String[] args : replace_assign_sql_args) {
				db.execSQL(replace_assign_sql, args);
			}
			for (String[] args : delete_contact_sql_args) {
				db.execSQL(delete_contact_sql, args);
			}
			for (String[] args : replace_contact_sql_args) {
				db.execSQL(replace_contact_sql, args);
			}
			// Marking success before endTransaction commits every statement together. If any
			// execSQL throws, this line is skipped and the batch is rolled back in the finally
			// block.
			db.setTransactionSuccessful();
			db.endTransaction();	
		} catch (Exception e) {
			// Passed on, so the caller keeps its stored version and asks again.
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			// The database is still in a transaction only when a statement failed after
			// beginTransaction. Ending it here without the success mark rolls all of the batch's
			// writes back.
			if(db!=null&&db.isOpen()&&db.inTransaction()){
				db.endTransaction();
			}
			if(db!=null&&db.isOpen()){
				db.close();
			}
		}
		// Logged only when the update succeeded.
		Log.i("contactupdate", "done");
	}
	
	
	/**
	 * 获取当前企业
	 */
	public Department getAcctDepartment(int acct){
	    // Built from XXMLApplication.staffInfo without touching the database: id 0, plus the
	    // signed-in account's id and name. No upper department, type or code is set.
	    Department department = new Department();
	    department.setId(0);
	    department.setAcct(XXMLApplication.staffInfo.getAcctId());
	    department.setName(XXMLApplication.staffInfo.getAcctName());
	    return department;
	}
	   /**
     * 获取最顶层的部门
     */
    public Department getBaseDepartment(int acct) {
        Department department = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // A department counts as top level when its upper id matches no department_id in the
            // whole table, from any account. For example, with rows (id 1, upper 0) and (id 2,
            // upper 1), only id 1 qualifies, because 0 is not an existing id.
            String sql = "select * from department where department_acct=? and department_upper not in (select department_id from department) order by department_sort";
            String[] args = { Integer.toString(acct) };
            Cursor cursor = db.rawQuery(sql, args);
            // Only the first row by department_sort is used. The method returns null when the
            // account has no such department or the query fails, and upper, status and sort stay
            // unset on the result.
            if (cursor.moveToNext()) {
                department = new Department();
                department.setId(cursor.getInt(cursor
                        .getColumnIndex("department_id")));
                department.setName(cursor.getString(cursor
                        .getColumnIndex("department_name")));
                department.setCode(cursor.getString(cursor
                        .getColumnIndex("department_code")));
                department.setAcct(cursor.getInt(cursor
                        .getColumnIndex("department_acct")));
                department.setType(cursor.getInt(cursor
                        .getColumnIndex("department_type")));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        return department;
    }

    /**
     * 获取职员所在部门
     */
    public Department getDepartmentByStaff(Staff staff) {
        Department department = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The first choice is a main (assign_parttime 0) assignment to a type 0 department in
            // the staff's own account. Only the first row is read.
            String sql = "select distinct department.* from department,assign "
                    + "where department.department_id=assign.assign_department_id and department.department_acct=assign.assign_department_acct and assign.assign_parttime=0 and department.department_type=0  and  "
                    + " department.department_acct=? and assign.assign_staff_id=? ";
            // The fallback takes a main assignment to a type 1 or type 2 group, with no account
            // filter. For example, a staff who is part-time in a type 0 department but has a main
            // place in a type 1 group gets the group.
            String sqlall = "select distinct department.* from department,assign "
                    + "where department.department_id=assign.assign_department_id and department.department_acct=assign.assign_department_acct and assign.assign_parttime=0 and "
                    + " (department.department_type=1 or department.department_type=2) "
                    + " and assign.assign_staff_id=? ";
            String[] args = { Integer.toString(staff.getAcct()),
                    Integer.toString(staff.getId()) };
            String[] argsall = { Integer.toString(staff.getId()) };
            Cursor cursor = db.rawQuery(sql, args);
            if (cursor.moveToNext()) {
                department = new Department();
                department.setId(cursor.getInt(cursor
                        .getColumnIndex("department_id")));
                department.setName(cursor.getString(cursor
                        .getColumnIndex("department_name")));
                department.setCode(cursor.getString(cursor
                        .getColumnIndex("department_code")));
                department.setAcct(cursor.getInt(cursor
                        .getColumnIndex("department_acct")));
                department.setType(cursor.getInt(cursor
                        .getColumnIndex("department_type")));
            }
            // 无普通部门时，改查工作组
            if(department==null){
                // The first cursor is closed before the variable is reused for the second query,
                // so it is not left open.
                cursor.close();
                cursor = db.rawQuery(sqlall, argsall);
                if (cursor.moveToNext()) {
                    department = new Department();
                    department.setId(cursor.getInt(cursor
                            .getColumnIndex("department_id")));
                    department.setName(cursor.getString(cursor
                            .getColumnIndex("department_name")));
                    department.setCode(cursor.getString(cursor
                            .getColumnIndex("department_code")));
                    department.setAcct(cursor.getInt(cursor
                            .getColumnIndex("department_acct")));
                    department.setType(cursor.getInt(cursor
                            .getColumnIndex("department_type")));
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // The result is written back onto the passed staff as a side effect, but only when
        // something was found; otherwise staff keeps whatever department it had.
        if(department!=null){
            staff.setDepartment(department);
        }
        return department;
    }
    
    /**
     * 获取子部门
     * 
     * @return  子部门
     */
    public List<Department> getSubDepartment(Department department) {
        List<Department> departments = null;
        Department dep = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Only type 0 children of the given department in the same account are listed. Work
            // groups are returned separately by getSubWorkgroup.
            String sql = "select * from department where "
                    + " department_upper=? and department_acct=? and department_type=0 order by department_sort";
            String[] args = { Integer.toString(department.getId()),
                    Integer.toString(department.getAcct()) };
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                dep = new Department();
                dep.setId(cursor.getInt(cursor
                        .getColumnIndex("department_id")));
                dep.setName(cursor.getString(cursor
                        .getColumnIndex("department_name")));
                dep.setCode(cursor.getString(cursor
                        .getColumnIndex("department_code")));
                dep.setAcct(cursor.getInt(cursor
                        .getColumnIndex("department_acct")));
                dep.setType(cursor.getInt(cursor
                        .getColumnIndex("department_type")));
                
                // Each child's upper is the very object passed in, so every child shares one
                // parent reference.
                dep.setUpper(department);
                // The list is created on the first row, so a department with no children yields
                // null, and callers must null-check.
                if (departments == null) {
                    departments = new ArrayList<Department>();
                }
                departments.add(dep);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return departments;
    }

    /**
     * 获取子工作组
     */
    public List<Department> getSubWorkgroup(Department department) {
        List<Department> departments = null;
        Department dep = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql = "select * from department where "
                    + " department_upper=? and department_acct=? and (department_type=1 or (department_type=2 and department_staff_id=?)) order by department_sort";
            String[] args = { Integer.toString(department.getId()),
                              Integer.toString(department.getAcct()),
                              Integer.toString(XXMLApplication.staffInfo.getStaffId())};
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                dep = new Department();
                dep.setId(cursor.getInt(cursor
                        .getColumnIndex("department_id")));
                dep.setName(cursor.getString(cursor
                        .getColumnIndex("department_name")));
                dep.setCode(cursor.getString(cursor
                        .getColumnIndex("department_code")));
                dep.setAcct(cursor.getInt(cursor
                        .getColumnIndex("department_acct")));
                dep.setType(cursor.getInt(cursor
                        .getColumnIndex("department_type")));
                dep.setUpper(department);
                if (departments == null) {
                    departments = new ArrayList<Department>();
                }
                departments.add(dep);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return departments;
    }

    /**
     * 获取该部门的下级人员
     */
    public List<Staff> getStaffByDepartment(Department department,
            boolean isMember, boolean isHasPhone) {
        List<Staff> staffs = null;
        Staff staff = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The flags add fixed SQL fragments, never user text. In SQL, NULL <> '' is not true,
            // so each filter drops rows whose column is NULL as well as rows where it is empty.
            // With both flags false, only a blank space is added.
            String con=" ";
            if (isMember)
                con = con + " and staff.staff_username <> '' ";
            if (isHasPhone)
                con = con + " and staff.staff_default_phone <> '' ";
            String sql = "select  distinct staff.* from staff,assign where "
                    + "staff.staff_id=assign.assign_staff_id  and assign.assign_staff_acct=staff.staff_acct  and "
                    + "assign.assign_department_id=? and assign.assign_department_acct=? "
                    + con + " order by assign.assign_sort";
            String[] args = { Integer.toString(department.getId()),
                    Integer.toString(department.getAcct()) };
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                staff = new Staff();
                staff.setId(cursor.getInt(cursor
                        .getColumnIndex("staff_id")));
                staff.setAcct(cursor.getInt(cursor
                        .getColumnIndex("staff_acct")));
                staff.setName(cursor.getString(cursor
                        .getColumnIndex("staff_name")));
                staff.setSamp(cursor.getString(cursor
                        .getColumnIndex("staff_samp")));
                staff.setDefaultPhone(cursor.getString(cursor
                        .getColumnIndex("staff_default_phone")));
                
                // Each returned staff is tagged with the queried department, which can differ from
                // the one getDepartmentByStaff would choose; status and username are not read
                // here.
                staff.setDepartment(department);
                
                if (staffs == null) {
                    staffs = new ArrayList<Staff>();
                }
                staffs.add(staff);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return staffs;
    }
    
    /**
     * 获取该人员对应联系方式
     */
    public List<Contact> getContactsByStaff(Staff staff) {
        List<Contact> contacts = null;
        Contact contact = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Contacts are matched by both staff id and account, which are the same pair
            // contactUpdate uses when it deletes a staff's contacts.
            String sql = "select * from contact where contact_staff_id=? and contact_acct=?";
            String[] args = { Integer.toString(staff.getId()),
                    Integer.toString(staff.getAcct()) };
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                contact = new Contact();
                contact.setId(cursor.getInt(cursor
                        .getColumnIndex("contact_id")));
                contact.setAcct(cursor.getInt(cursor
                        .getColumnIndex("contact_acct")));
                contact.setProperty(cursor.getString(cursor
                        .getColumnIndex("contact_property")));
                contact.setValueType(cursor.getString(cursor
                        .getColumnIndex("contact_valuetype")));
                contact.setValue(cursor.getString(cursor
                        .getColumnIndex("contact_value")));
                contact.setEncoding(cursor.getString(cursor
                        .getColumnIndex("contact_encoding")));
                contact.setOpen(cursor.getInt(cursor
                        .getColumnIndex("contact_open")));
                if (contacts == null) {
                    contacts = new ArrayList<Contact>();
                }
                contacts.add(contact);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // This is set even when nothing matched, so the staff's contacts become null.
        // saveStaffToPhone's null check then skips the entry loop.
        staff.setContacts(contacts);
        return contacts;
    }
    
    /**
     * 搜索
     */
    public List<Staff> search(String searchString,int acct) {
        List<Staff> staffs = null;
        Staff staff = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // A staff matches when it belongs to the account or is assigned to any department of
            // that account, and its name, samp or any one of its contact values contains the text.
            String sql = "select  distinct staff.* from staff where"
                    + " (staff.staff_acct=? or staff.staff_id in (select distinct assign.assign_staff_id from assign where assign.assign_department_acct=?)) and (staff.staff_name like ?"
                    + " or staff.staff_samp like ? or ( staff.staff_id in ( select distinct contact.contact_staff_id from contact where contact.contact_value like ?))) ";
            // The text is wrapped as "%text%", so searching "13" matches any value containing
            // "13". A % or _ inside the text also acts as a LIKE wildcard, and SQLite's LIKE
            // ignores case only for ASCII letters.
            String[] args = { Integer.toString(acct),
                    Integer.toString(acct),
                    "%"+searchString+"%",
                    "%"+searchString+"%",
                    "%"+searchString+"%"};
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                staff = new Staff();
                staff.setId(cursor.getInt(cursor
                        .getColumnIndex("staff_id")));
                staff.setAcct(cursor.getInt(cursor
                        .getColumnIndex("staff_acct")));
                staff.setName(cursor.getString(cursor
                        .getColumnIndex("staff_name")));
                staff.setSamp(cursor.getString(cursor
                        .getColumnIndex("staff_samp")));
                staff.setDefaultPhone(cursor.getString(cursor
                        .getColumnIndex("staff_default_phone")));
                if (staffs == null) {
                    staffs = new ArrayList<Staff>();
                }
                staffs.add(staff);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        
        return staffs;
    }
    
    
    
    /**
     * 将该联系人保存到手机联系人
     */
    public void saveStaffToPhone(Staff staff) {
        ContentValues values = new ContentValues();

        // An empty insert into RawContacts creates the raw contact, and the id parsed from the
        // returned URI links every Data row that follows.
        Uri rawContactUri = context.getContentResolver().insert(
                RawContacts.CONTENT_URI, values);

        long rawContactId = ContentUris.parseId(rawContactUri);
        // The same ContentValues object is reused for each row, so it is cleared first; otherwise
        // keys such as Email.TYPE from an earlier row would be carried into the next insert.
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);

        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

        // The whole staff name goes into the given-name field only; no family name is split out.
        values.put(StructuredName.GIVEN_NAME, staff.getName());

        context.getContentResolver().insert(Data.CONTENT_URI, values);
        // Without contacts, only the name row is written.
        if (staff.getContacts() != null) {
            for (Contact contact : staff.getContacts()) {
                // Clearing and setting RAW_CONTACT_ID comes before the branch, so a skipped entry
                // leaves nothing behind that could reach the next insert.
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                // An EMAIL entry becomes an email and only a TEL entry becomes a phone, so an
                // address is never saved as a number. For a TEL the checks run in this order and the
                // first match wins: "cell,pref" becomes a mobile number through the pref branch, and
                // "work,fax" becomes a work fax because fax is tested before work. A TEL whose value
                // type holds none of these words, and any other entry, is skipped.
                if (contact.getProperty().equalsIgnoreCase("EMAIL")) {

                    values.put(Data.MIMETYPE,
                            Email.CONTENT_ITEM_TYPE);

                    values.put(Email.DATA, contact.getValue());

                    values.put(Email.TYPE, Email.TYPE_WORK);

                } else if (!contact.getProperty().equalsIgnoreCase("TEL")) {
                    continue;
                } else if (contact.getValueType().contains("pref")) {

                    values.put(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);

                    values.put(Phone.NUMBER, contact.getValue());

                    values.put(Phone.TYPE, Phone.TYPE_MOBILE);

                } else if (contact.getValueType().contains("cell")) {

                    values.put(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);

                    values.put(Phone.NUMBER, contact.getValue());

                    values.put(Phone.TYPE, Phone.TYPE_MOBILE);

                } else if (contact.getValueType().contains("home")) {

                    values.put(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);

                    values.put(Phone.NUMBER, contact.getValue());

                    values.put(Phone.TYPE, Phone.TYPE_HOME);

                } else if (contact.getValueType().contains("fax")) {

                    values.put(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);

                    values.put(Phone.NUMBER, contact.getValue());

                    values.put(Phone.TYPE, Phone.TYPE_FAX_WORK);

                } else if (contact.getValueType().contains("work")) {

                    values.put(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE);

                    values.put(Phone.NUMBER, contact.getValue());

                    values.put(Phone.TYPE, Phone.TYPE_WORK);

                }else{
                    continue;
                }
                // Each kept entry is inserted as its own Data row, one call at a time. If one
                // insert fails, the rows already inserted for this person stay saved.
                context.getContentResolver()
                .insert(Data.CONTENT_URI, values);
            }
        }
    }
    
}
