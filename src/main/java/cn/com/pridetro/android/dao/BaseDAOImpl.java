/*
 * Opens the app's SQLite database and builds its schema: department, staff, contact and assign
 * tables plus an index on contact. SQLiteOpenHelper compares the stored schema version with
 * DATABASE_VERSION on first access. It runs onCreate for a new database and onUpgrade when the
 * number has risen. Upgrading throws all data away and rebuilds the schema, so every table here is
 * treated as disposable cache.
 */
package cn.com.pridetro.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 基类
 */
public class BaseDAOImpl extends SQLiteOpenHelper implements BaseDAO {

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public BaseDAOImpl(Context context) {
		// No CursorFactory is passed, so cursors are the default type; the name and version come
		// from the BaseDAO constants.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 创建组织表，员工表，联系方式表，人员关系表的create语句
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("db", "start create!");
		// The key spans id, acct and type, so one department_id may repeat under a different
		// account or type. A row with the same triple is rejected.
		db.execSQL("CREATE TABLE department (department_id INTEGER "
				+ ",department_acct INTEGER" + ",department_type integer "
				+ ",department_staff_id integer"
				+ ",department_status INTEGER" + ",department_upper INTEGER"
				+ ",department_sort INTEGER" + ",department_name Text "
				+ ",department_code Text"
				+ ",PRIMARY KEY (department_id,department_acct,department_type)"
				+ ");");
		// staff rows are unique per (staff_id, staff_acct); the same id can exist under several
		// accounts.
		db.execSQL("create table staff(staff_id integer"
				+ ",staff_acct integer" + ",staff_status integer"
				+ ",staff_name text" + ",staff_samp text"
				+ ",staff_default_phone text" + ",staff_username text"
				+ ",primary key(staff_id,staff_acct))");
		db.execSQL("create table contact(contact_id integer"
				+ ",contact_acct integer" + ",contact_staff_id integer"
				+ ",contact_property text" + ",contact_valuetype text"
				+ ",contact_encoding text" + ",contact_open integer"
				+ ",contact_value text"
				+ ",primary key(contact_id,contact_acct))");
		// Indexes contact by account then staff id, so lookups of one staff member's contacts
		// within an account need not scan the table.
		db.execSQL("create index if not exists index_contact on  contact (contact_acct,contact_staff_id)");
		// The assign key is (assign_id, assign_department_acct), so assign_id only has to be
		// unique within a department account.
		db.execSQL("create table assign(assign_id integer"
				+ ",assign_department_acct integer"
				+ ",assign_department_id integer" + ",assign_staff_acct"
				+ ",assign_staff_id integer" + ",assign_status integer"
				+ ",assign_parttime integer" + ",assign_sort integer"
				+ ",primary key(assign_id,assign_department_acct)" + ")");
		Log.i("db", "end create!");
	}

	/**
	 * 当组织表，员工表，联系方式表，人员关系表结构变更时，先删除，再进行创建
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs for any oldVersion → newVersion step without checking either value, so no data
		// survives an upgrade. "IF EXISTS" keeps it from failing when a table or index is already
		// gone.
		db.execSQL("DROP INDEX IF EXISTS index_contact");
		db.execSQL("DROP TABLE IF EXISTS department");
		db.execSQL("DROP TABLE IF EXISTS staff");
		db.execSQL("DROP TABLE IF EXISTS contact");
		db.execSQL("DROP TABLE IF EXISTS assign");
		// Recreates the schema on the same db handle inside the helper's upgrade transaction, so
		// tables are never left missing once the upgrade completes.
		onCreate(db);
	}

}
