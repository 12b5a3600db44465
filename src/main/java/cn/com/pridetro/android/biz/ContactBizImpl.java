/*
 * Downloads an organisation directory as XML, parses it into departments, staff, assignments and
 * contact entries, and either stores the result through ContactDAOImpl or hangs it under a given
 * root department in memory. contactUpdate runs the download on a background thread, sends the
 * stored version as the time parameter, and records the returned version through SettingBizImpl so
 * the next request can use it. parseFromInputStream is the parser shared by the network path and
 * setDepartmentDataFromString. The remaining methods walk the upper-department chain or write
 * staff lists to a vCard file.
 */
package cn.com.pridetro.android.biz;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Assign;
import cn.com.pridetro.android.model.Contact;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactBizImpl {

	private Context context = null;
	/**
	 * Holds the version string for each versionKey between calls; putSetting saves it to storage
	 * at once.
	 */
	private SettingBizImpl settingBiz = new SettingBizImpl(
			ServiceParam.APPFOLDER);

	public ContactBizImpl(Context context) {
		this.context = context;
	}

	/**
	 * Returns at once. The outcome reaches the handler as message 1 when data was received, 0 when
	 * the request succeeded but was empty, or 2 when all three attempts failed. The handler may be
	 * null.
	 */
	public void contactUpdate(final String versionKey, final String uri,
			final Handler handler) {
		Log.i("contactUri", uri);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean isSuccess = false;
				int i = 0;
				// Makes up to three attempts: a non-200 status or any exception uses one up and
				// retries, and success breaks out. So i ends as the number of failed attempts; one
				// timeout followed by a success logs end1.
				while (i < 3) {
					HttpClient httpclient = new DefaultHttpClient();
					try {
						// 连接超时
						httpclient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
						// 读取超时
						httpclient.getParams().setParameter(
								CoreConnectionPNames.SO_TIMEOUT, 5000);

						String startUri = uri;
						String updateTime = settingBiz.getSetting(versionKey);
						ContactDAOImpl contactDAOImpl = new ContactDAOImpl(
								context);
						Department rootDepartment = contactDAOImpl
								.getBaseDepartment(XXMLApplication.staffInfo
										.getAcctId());
						// The stored version is sent only when a root department already exists
						// locally for the account; otherwise the time parameter goes out empty, so
						// a stored version is not reused without local data.
						if (updateTime != null && updateTime.length() > 0
								&& rootDepartment != null) {
							Log.i("updateTime", updateTime);
							startUri += "?time="
									+ URLEncoder.encode(updateTime);
						} else {
							startUri += "?time=";
						}
						HttpPost httpPost = new HttpPost(startUri);
						httpPost.addHeader("Authorization",
								"Bearer "
										+ XXMLApplication.token.getAccessToken());
						HttpResponse resp = httpclient.execute(httpPost);
						int resCode = resp.getStatusLine().getStatusCode();
						if (resCode != HttpURLConnection.HTTP_OK) {
							Log.i("code", resCode + "");
							i++;
							continue;
						}
						List<Department> departments = new ArrayList<Department>();
						List<Assign> assigns = new ArrayList<Assign>();
						List<Staff> staffs = new ArrayList<Staff>();

						// Fills the three lists and returns the organ element's version attribute,
						// or null if none appears.
						String version = parseFromInputStream(resp.getEntity()
								.getContent(), departments, staffs, assigns);
						Log.i("contactInfo", departments.size() + "/"
								+ staffs.size() + "/" + assigns.size());
						new ContactDAOImpl(context).contactUpdate(departments,
								staffs, assigns);

						// Writes only when the version changed, so the settings file is not
						// rewritten on every call.
						if (updateTime == null || !updateTime.equals(version)) {
							settingBiz.putSetting(versionKey, version);
						}

						if (handler != null) {
							if (departments.size() > 0 || staffs.size() > 0
									|| assigns.size() > 0) {
								handler.sendEmptyMessage(1);
							} else {
								handler.sendEmptyMessage(0);
							}
						}
						isSuccess = true;
						httpclient.getConnectionManager().shutdown();
						break;
					} catch (Exception e) {
						e.printStackTrace();
						i++;
						continue;
					} finally {
						httpclient.getConnectionManager().shutdown();
					}
				}

				// Message 2 is sent only after the loop, so a failed attempt followed by a success
				// sends just the success message.
				if (handler != null) {
					if (!isSuccess) {// 失败
						handler.sendEmptyMessage(2);
					}
				}
				Log.i("contact", "end" + i);

			}
		});

		thread.start();
	}

	/**
	 * Builds a one-level tree under mRootDepartment from XML text. Every parsed department becomes
	 * a direct child, whatever upper it named, and staff with a matching assignment move into that
	 * department. Parse errors are printed and leave the root with whatever changes were already
	 * made.
	 */
	public void setDepartmentDataFromString(Department mRootDepartment,
			String resultString) {
		List<Department> departments = new ArrayList<Department>();
		List<Assign> assigns = new ArrayList<Assign>();
		List<Staff> staffs = new ArrayList<Staff>();

		try {
			InputStream inputStream = new ByteArrayInputStream(
					resultString.getBytes());
			parseFromInputStream(inputStream, departments, staffs, assigns);

			for (Department dept : departments) {
				dept.setUpper(mRootDepartment);
			}
			// 处理部门人员关系；分到部门的人员在全部关系处理完后才移出根下人员
			List<Staff> assigned = new ArrayList<Staff>();
			// Departments and staff are found by id with a linear scan. An assignment whose
			// department or staff did not appear in this text is skipped.
			for (Assign assign : assigns) {
				Department department = null;
				Staff staff = null;
				for (Department dept : departments) {
					if (dept.getId() == assign.getDepartment().getId()) {
						department = dept;
						break;
					}
				}

				for (Staff sta : staffs) {
					if (sta.getId() == assign.getStaff().getId()) {
						staff = sta;
						break;
					}
				}

				if (department != null && staff != null) {
					assigned.add(staff);

					if (department.getStaffs() == null) {
						department.setStaffs(new ArrayList<Staff>());
					}
					department.getStaffs().add(staff);

				}
			}
			// Removal waits until every assignment has been handled, so a staff member assigned to
			// two departments is still found for the second. For example, staff 7 in departments 3
			// and 4 ends up in both lists and not under the root.
			staffs.removeAll(assigned);

			// Empty lists leave the root's existing subs or staffs untouched.
			if (departments.size() > 0) {
				mRootDepartment.setSubs(departments);
			}
			if (staffs.size() > 0) {
				mRootDepartment.setStaffs(staffs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the pull events once. d, st and a elements are built at their start tag and appended
	 * only at their end tag. c elements attach to the st element that is still open and take its
	 * acct; a c element outside an open st is read and dropped. A numeric attribute that is not an
	 * integer throws NumberFormatException to the caller.
	 */
	private String parseFromInputStream(InputStream inputStream,
			List<Department> departments, List<Staff> staffs, List<Assign> assigns)
			throws Exception {
		String result = null;
		XmlPullParserFactory factoryPull = XmlPullParserFactory.newInstance();
		factoryPull.setNamespaceAware(true);

		XmlPullParser xpp = factoryPull.newPullParser();
		// 设置解析的数据源
		xpp.setInput(inputStream, "utf-8");

		Staff staff = null;
		Department department = null;
		Assign assign = null;

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String startTag = xpp.getName();
				if (startTag.equalsIgnoreCase("organ")) {
					if (xpp.getAttributeValue(null, "version") != null) {
						result = xpp.getAttributeValue(null, "version");
					}
				} else if (startTag.equalsIgnoreCase("d")) {
					department = new Department();

					if (xpp.getAttributeValue(null, "n") != null) {
						department.setName(xpp.getAttributeValue(null, "n"));
					}
					if (xpp.getAttributeValue(null, "c") != null) {
						department.setCode(xpp.getAttributeValue(null, "c"));
					}
					if (xpp.getAttributeValue(null, "u") != null
							&& xpp.getAttributeValue(null, "u").length() > 0) {
						// Only the upper id is known here, so a placeholder Department carries it.
						Department d = new Department();
						d.setId(Integer.parseInt(xpp
								.getAttributeValue(null, "u")));
						department.setUpper(d);
					}
					if (xpp.getAttributeValue(null, "o") != null
							&& xpp.getAttributeValue(null, "o").length() > 0) {
						department.setSort(Integer.parseInt(xpp
								.getAttributeValue(null, "o")));
					}
					if (xpp.getAttributeValue(null, "s") != null
							&& xpp.getAttributeValue(null, "s").length() > 0) {
						department.setStatus(Integer.parseInt(xpp
								.getAttributeValue(null, "s")));
					}
					if (xpp.getAttributeValue(null, "i") != null
							&& xpp.getAttributeValue(null, "i").length() > 0) {
						department.setId(Integer.parseInt(xpp
								.getAttributeValue(null, "i")));
					}
					if (xpp.getAttributeValue(null, "ac") != null
							&& xpp.getAttributeValue(null, "ac").length() > 0) {
						department.setAcct(Integer.parseInt(xpp
								.getAttributeValue(null, "ac")));
					}
					if (xpp.getAttributeValue(null, "ca") != null
							&& xpp.getAttributeValue(null, "ca").length() > 0) {
						department.setType(Integer.parseInt(xpp
								.getAttributeValue(null, "ca")));
					}

					// 类型为2的部门归当前员工所有
					if (department.getType() == 2) {
						Staff owner = new Staff();
						owner.setId(XXMLApplication.staffInfo.getStaffId());
						department.setOwner(owner);
					}
				} else if (startTag.equalsIgnoreCase("st")) {
					staff = new Staff();

					if (xpp.getAttributeValue(null, "n") != null) {
						staff.setName(xpp.getAttributeValue(null, "n"));
					}
					if (xpp.getAttributeValue(null, "u") != null) {
						staff.setUsername(xpp.getAttributeValue(null, "u"));
					}

					if (xpp.getAttributeValue(null, "s") != null
							&& xpp.getAttributeValue(null, "s").length() > 0) {
						staff.setStatus(Integer.parseInt(xpp
								.getAttributeValue(null, "s")));
					}
					if (xpp.getAttributeValue(null, "i") != null
							&& xpp.getAttributeValue(null, "i").length() > 0) {
						staff.setId(Integer.parseInt(xpp.getAttributeValue(
								null, "i")));
					}

					if (xpp.getAttributeValue(null, "ac") != null
							&& xpp.getAttributeValue(null, "ac").length() > 0) {
						staff.setAcct(Integer.parseInt(xpp.getAttributeValue(
								null, "ac")));
					}

					if (xpp.getAttributeValue(null, "sa") != null) {
						staff.setSamp(xpp.getAttributeValue(null, "sa"));
					}
					if (xpp.getAttributeValue(null, "p") != null) {
						staff.setDefaultPhone(xpp.getAttributeValue(null, "p"));
					}
				} else if (startTag.equalsIgnoreCase("a")) {
					assign = new Assign();

					// The assignment's staff and department are placeholders holding only id and
					// acct; setDepartmentDataFromString matches them to full objects by id.
					Staff assignStaff = new Staff();
					Department assignDepartment = new Department();

					if (xpp.getAttributeValue(null, "o") != null
							&& xpp.getAttributeValue(null, "o").length() > 0) {
						assign.setSort(Integer.parseInt(xpp
								.getAttributeValue(null, "o")));
					}
					if (xpp.getAttributeValue(null, "s") != null
							&& xpp.getAttributeValue(null, "s").length() > 0) {
						assign.setStatus(Integer.parseInt(xpp
								.getAttributeValue(null, "s")));
					}
					if (xpp.getAttributeValue(null, "i") != null
							&& xpp.getAttributeValue(null, "i").length() > 0) {
						assign.setId(Integer.parseInt(xpp.getAttributeValue(
								null, "i")));
					}
					if (xpp.getAttributeValue(null, "d") != null
							&& xpp.getAttributeValue(null, "d").length() > 0) {
						assignDepartment.setId(Integer.parseInt(xpp
								.getAttributeValue(null, "d")));
					}
					if (xpp.getAttributeValue(null, "pt") != null
							&& xpp.getAttributeValue(null, "pt").length() > 0) {
						assign.setParttime(Integer.parseInt(xpp
								.getAttributeValue(null, "pt")));
					}
					if (xpp.getAttributeValue(null, "st") != null
							&& xpp.getAttributeValue(null, "st").length() > 0) {
						assignStaff.setId(Integer.parseInt(xpp.getAttributeValue(
								null, "st")));
					}

					if (xpp.getAttributeValue(null, "da") != null
							&& xpp.getAttributeValue(null, "da").length() > 0) {
						assignDepartment.setAcct(Integer.parseInt(xpp
								.getAttributeValue(null, "da")));
					}
					if (xpp.getAttributeValue(null, "sa") != null
							&& xpp.getAttributeValue(null, "sa").length() > 0) {
						assignStaff.setAcct(Integer.parseInt(xpp.getAttributeValue(
								null, "sa")));
					}

					assign.setStaff(assignStaff);
					assign.setDepartment(assignDepartment);
				} else if (startTag.equalsIgnoreCase("c")) {
					Contact contact = new Contact();

					if (xpp.getAttributeValue(null, "i") != null
							&& xpp.getAttributeValue(null, "i").length() > 0) {
						contact.setId(Integer.parseInt(xpp.getAttributeValue(
								null, "i")));
					}
					if (xpp.getAttributeValue(null, "o") != null
							&& xpp.getAttributeValue(null, "o").length() > 0) {
						contact.setOpen(Integer.parseInt(xpp.getAttributeValue(
								null, "o")));
					}
					if (xpp.getAttributeValue(null, "p") != null) {
						contact.setProperty(xpp.getAttributeValue(null, "p"));
					}
					if (xpp.getAttributeValue(null, "vt") != null) {
						contact.setValueType(xpp.getAttributeValue(null, "vt"));
					}
					if (xpp.getAttributeValue(null, "e") != null) {
						contact.setEncoding(xpp.getAttributeValue(null, "e"));
					}
					// nextText moves the parser to the end tag of c, so the END_TAG case never
					// sees c.
					contact.setValue(xpp.nextText());
					if (staff != null) {
						if (staff.getContacts() == null) {
							staff.setContacts(new ArrayList<Contact>());
						}
						contact.setAcct(staff.getAcct());
						staff.getContacts().add(contact);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				String endTag = xpp.getName();
				if (endTag.equalsIgnoreCase("a")) {
					if (assign != null) {
						assigns.add(assign);
						assign = null;
					}

				} else if (endTag.equalsIgnoreCase("d")) {
					if (department != null) {
						departments.add(department);
						department = null;
					}

				} else if (endTag.equalsIgnoreCase("st")) {
					if (staff != null) {
						staffs.add(staff);
						staff = null;
					}
				}
				break;
			}
			eventType = xpp.next();
		}

		return result;
	}

	/**
	 * Counts upper links up to the top. Both null and a department with no upper give 0, and
	 * D→B→A, where A has no upper, gives 2.
	 */
	public int getDepartmentlevel(Department department) {
		if (department == null) {// 根部门
			return 0;
		}

		int level = 0;
		while (department.getUpper() != null) {
			level++;
			department = department.getUpper();
		}
		return level;
	}

	/**
	 * Recurses up the chain from department. The result is true when some ancestor has
	 * department2's id while the department one step below that ancestor has department2's acct.
	 * It is false once a department with no upper is reached.
	 */
	public boolean isSubDepartment(Department department, Department department2) {
		return department.getUpper() != null
				&& ((department.getUpper().getId() == department2.getId() && department.getAcct() == department2
						.getAcct()) || isSubDepartment(department.getUpper(),
						department2));
	}

	/**
	 * Appends vCard 3.0 entries with CRLF line ends to a file named after the current 15-minute
	 * slot, so calls within one slot add to the same file. Returns the file's absolute path, or
	 * null on any exception.
	 */
	public String vcfBuild(List<Staff> staffs) {
		FileWriter writer = null;
		try {
			// For example, 1,800,000 ms gives 1800000/15/60/1000 = 2.
			long time = System.currentTimeMillis() / 15 / 60 / 1000;// 15分钟为单位，当前时间基数

			File dir = new File(ServiceParam.APPFOLDER + "/vcf");
			if (!dir.exists()) {
				dir.mkdir();
			}
			File file = new File(ServiceParam.APPFOLDER + "/vcf/" + time
					+ ".vcf");
			if (!file.exists()) {
				dir.createNewFile();
			}
			writer = new FileWriter(file, true);

			for (Staff staff : staffs) {
				// Staff lacking a name or a default phone are left out entirely.
				if (staff.getName() == null || staff.getDefaultPhone() == null) {
					continue;
				}

				writer.write("BEGIN:VCARD\r\n");
				writer.write("VERSION:3.0\r\n");
				writer.write("N:;" + staff.getName() + ";;;\r\n");
				writer.write("FN:" + staff.getName() + "\r\n");
				writer.write("TEL;TYPE=CELL:" + staff.getDefaultPhone() + "\r\n");
				if (staff.getContacts() != null) {
					for (Contact contact : staff.getContacts()) {
						// Only contacts with open equal to 1 and property TEL, EMAIL or ADR, in
						// any letter case, are written; all others are skipped.
						if (contact.getOpen() != 1) {
							continue;
						}

						if (contact.getProperty().equalsIgnoreCase("TEL")) {
							writer.write("TEL;TYPE=CELL:" + contact.getValue()
									+ "\r\n");
						} else if (contact.getProperty().equalsIgnoreCase(
								"EMAIL")) {
							writer.write("EMAIL;TYPE=INTERNET:" + contact.getValue()
									+ "\r\n");
						} else if (contact.getProperty().equalsIgnoreCase(
								"ADR")) {
							writer.write("ADR;TYPE=WORK:" + contact.getValue()
									+ "\r\n");
						}
					}
				}

				writer.write("END:VCARD\r\n");
			}
			writer.close();

			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
