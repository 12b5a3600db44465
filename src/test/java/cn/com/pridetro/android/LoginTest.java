/*
 * Covers the login screen against the configured server. Empty fields are refused on the spot. A
 * good sign-in fills the token, staff info and function list, and syncs contacts into the local
 * database before home opens. A remembered password and auto-login take effect on a later launch,
 * and a refused sign-in shows the server's code and message.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.pridetro.android.biz.SettingBizImpl;
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Department;
import cn.com.pridetro.android.model.WebFunction;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.LoginActivity;
import cn.com.pridetro.android.ui.WebFunctionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the login screen. */
public class LoginTest extends AppTestBase {

	@Test
	public void emptyFieldsAreRefused() throws Exception {
		// An empty password is refused before any request, and the button stays enabled.
		LoginActivity activity = typeLogin(USER, "");
		assertEquals("请输入用户名和密码！", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.login_submit_button).isEnabled());
	}

	@Test
	public void signInFetchesAndSyncsThenOpensHome() throws Exception {
		Intent next = signIn();
		assertEquals(WebFunctionActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(XXMLApplication.token.getAccessToken());
		assertEquals("张三", XXMLApplication.staffInfo.getStaffName());
		List<String> titles = new ArrayList<>();
		for (WebFunction function : XXMLApplication.webFunction) titles.add(function.getTitle());
		// This order gives the grid positions HomeTest clicks: 0 contacts, 1 scanner, 2 notices, 4
		// help, 5 portal.
		assertEquals(Arrays.asList("通讯录", "扫一扫", "通知公告", "文件资料", "使用帮助", "门户"), titles);
		assertEquals("http://config.example/api/contactsync/", ServiceParam.ContactPath);
		ContactDAOImpl dao = new ContactDAOImpl(RuntimeEnvironment.getApplication());
		assertEquals("示例科技有限公司", dao.getBaseDepartment(1).getName());
		assertEquals("李四", dao.search("李四", 1).get(0).getName());
		List<String> groups = new ArrayList<>();
		// Work groups arrive after home opens, so they are polled; the list is filled only on the
		// pass that finds them, which also ends the wait.
		await(() -> {
			List<Department> found = dao.getSubWorkgroup(dao.getAcctDepartment(1));
			if (found != null) for (Department group : found) groups.add(group.getName());
			return found != null;
		});
		assertEquals(Arrays.asList("项目协调组", "张三的常用联系人"), groups);
	}

	@Test
	public void rememberedPasswordFillsTheFormAndAutoLoginSubmitsIt() throws Exception {
		Intent login = startInitial();
		LoginActivity first = launch(LoginActivity.class, login);
		((EditText) first.findViewById(R.id.login_username_edit)).setText(USER);
		((EditText) first.findViewById(R.id.login_password_edit)).setText(PASSWORD);
		((CheckBox) first.findViewById(R.id.login_isrecordpwd_check)).setChecked(true);
		first.findViewById(R.id.login_submit_button).performClick();
		// A started activity shows the submission has finished and the password has been stored.
		await(() -> nextStarted() != null);

		LoginActivity second = launch(LoginActivity.class, login);
		assertEquals(PASSWORD, ((EditText) second.findViewById(R.id.login_password_edit)).getText().toString());
		assertTrue(((CheckBox) second.findViewById(R.id.login_isrecordpwd_check)).isChecked());
		assertTrue(second.findViewById(R.id.login_submit_button).isEnabled());

		new SettingBizImpl(ServiceParam.APPFOLDER).putSetting("autologin", "true");
		// Cleared so the auto-login launch must sign in again for the token check to mean
		// anything.
		XXMLApplication.token = null;
		launch(LoginActivity.class, login);
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda.
		await(() -> (next[0] = nextStarted()) != null);
		assertEquals(WebFunctionActivity.class.getName(), next[0].getComponent().getClassName());
		assertNotNull(XXMLApplication.token);
	}

	@Test
	public void failedLoginShowsTheServerText() throws Exception {
		LoginActivity activity = typeLogin(USER, "wrong");
		TextView info = activity.findViewById(R.id.login_info_text);
		// The server's code is shown in parentheses before its message.
		await(() -> "(1001)用户名或密码错误".equals(info.getText().toString()));
		assertTrue(activity.findViewById(R.id.login_submit_button).isEnabled());
		assertNull(XXMLApplication.token);
		assertNull(nextStarted());
	}
}
