/*
 * UI tests of the contacts screen: the organisation tree, search, the staff card, the group send
 * modes and the workgroup tab, on the data the sign-in leaves. List positions in click calls refer
 * to rows as currently shown, so each unfold shifts the rows after it. Helpers click rows, read
 * row texts through the adapter, and reach dialog fragments by tag. Each action is followed by an
 * idle of the main looper so posted work finishes first. Intents the screen starts are read back
 * with nextStarted, often through a chooser's EXTRA_INTENT.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.ui.ContactActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-9: organisation contacts, group send, workgroups; the stand-in's data after zhangsan's login. */
public class ContactTest extends AppTestBase {

	@Test
	public void organisationTreeExpandsAndFolds() throws Exception {
		ListView list = openContacts().findViewById(R.id.organ_list);
		assertEquals("[办公室, 技术部]", names(list));
		// Row 1, 技术部, unfolds into its staff and then its sub-department 开发组, which is row 4.
		click(list, 1);
		assertEquals("[办公室, 技术部, 李四, 张三, 开发组]", names(list));
		click(list, 4);
		assertEquals("[办公室, 技术部, 李四, 张三, 开发组, 王芳, 王五]", names(list));
		// Folding 技术部 also hides the rows of the nested 开发组 opened inside it.
		click(list, 1);
		assertEquals("[办公室, 技术部]", names(list));
	}

	@Test
	public void searchListsMatchesOrToasts() throws Exception {
		ContactActivity activity = openContacts();
		ListView list = activity.findViewById(R.id.organ_list);
		EditText query = activity.findViewById(R.id.organ_search_tv);
		// Typing searches by itself, without the button; part of a number finds 王芳.
		query.setText("010-8765");
		assertEquals("[王芳]", names(list));
		query.setText("");
		activity.findViewById(R.id.organ_search_bt).performClick();
		assertEquals("请输入查询内容！", ShadowToast.getTextOfLatestToast());
		// A search with no match toasts and leaves the previous results in the list.
		query.setText("无此人");
		assertEquals("未查询到相关信息！", ShadowToast.getTextOfLatestToast());
		assertEquals("[王芳]", names(list));
	}

	@Test
	public void staffCardShowsDetailsAndQrCode() throws Exception {
		View card = openCard(openContacts()).getView();
		assertEquals("张三", text(card, R.id.dialog_staff_title));
		assertEquals("技术部", text(card, R.id.dialog_staff_department));
		assertEquals("zhangsan@example.com", text(card, R.id.dialog_staff_email));
		// The card's QR code is read back from its bitmap pixels with ZXing, so the check covers
		// the encoded text rather than the image.
		Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.dialog_staff_code)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		assertEquals("MECARD:N:张三;TEL:13800000001;EMAIL:zhangsan@example.com;ADR:示例路1号;", decoded);
	}

	@Test
	public void staffCardCallsTextsSharesAndSaves() throws Exception {
		ContactActivity activity = openContacts();
		View card = openCard(activity).getView();
		card.findViewById(R.id.dialog_staff_sendsms).performClick();
		assertEquals(Uri.parse("smsto:13800000001"), nextStarted().getData());
		card.findViewById(R.id.dialog_staff_copyinfo).performClick();
		// Sharing goes through a chooser; the text is in the intent it wraps.
		assertTrue(nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).startsWith("MECARD:N:张三;TEL:13800000001;"));
		card.findViewById(R.id.dialog_staff_save).performClick();
		idle();
		// Saving first asks for confirmation in the contactsave dialog, and only the OK inserts
		// the rows.
		confirm(activity.getFragmentManager().findFragmentByTag("contactsave"));
		assertEquals("联系人添加成功！", ShadowToast.getTextOfLatestToast());
		String saved = savedContacts(activity);
		assertEquals("[raw_contacts, name 张三, phone_v2 13800000001, email_v2 zhangsan@example.com]", saved);
		RadioGroup phones = card.findViewById(R.id.dialog_staff_telList);
		((RadioButton) phones.getChildAt(0)).setChecked(true);
		card.findViewById(R.id.dialog_staff_ok).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:13800000001"), call.getData());
	}

	/** 李四's email is not open: masked on the card and left out of the card it shares; a recreated screen closes the card. */
	@Test
	public void closedEmailStaysOffTheSharedCard() throws Exception {
		ActivityController<ContactActivity> controller = startContacts();
		ListView list = controller.get().findViewById(R.id.organ_list);
		click(list, 1);
		// After unfolding 技术部, row 2 is 李四, whose card opens under the tag staff.
		click(list, 2);
		View card = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("staff")).getView();
		// A contact that is not open shows as asterisks, and is left out of the shared MECARD.
		assertEquals("**********", text(card, R.id.dialog_staff_email));
		card.findViewById(R.id.dialog_staff_copyinfo).performClick();
		assertEquals("MECARD:N:李四;TEL:010-12345678;", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		controller.recreate();
		idle();
		assertEquals(null, controller.get().getFragmentManager().findFragmentByTag("staff"));
	}

	@Test
	public void groupSmsGoesToTheSelectedPhones() throws Exception {
		ContactActivity activity = openContacts();
		ListView list = chooseSendMode(activity, R.id.stafffunction_sms);
		// Rows 2 and 3 are 李四 and 张三. Their numbers are joined with ';' in the order they were
		// picked.
		click(list, 2);
		click(list, 3);
		activity.findViewById(R.id.organ_add).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:13800000002;13800000001"), sms.getData());
		// selectedStaffs is static and is cleared once the message is sent.
		assertEquals(0, ContactActivity.selectedStaffs.size());
	}

	@Test
	public void groupCardExportsVcardFile() throws Exception {
		ContactActivity activity = openContacts();
		ListView list = chooseSendMode(activity, R.id.stafffunction_card);
		click(list, 2);
		activity.findViewById(R.id.organ_add).performClick();
		// The vCard file travels as a stream in the chooser's wrapped intent; its path is read
		// straight from disk.
		Uri stream = nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		String vcard = new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8");
		assertTrue(vcard, vcard.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\nN:;李四;;;\r\nFN:李四\r\nTEL;TYPE=CELL:13800000002\r\n"));
	}

	@Test
	public void groupMailHandsStaffToThePage() throws Exception {
		ContactActivity activity = openContacts();
		ListView list = chooseSendMode(activity, R.id.stafffunction_mail);
		click(list, 2);
		activity.findViewById(R.id.organ_add).performClick();
		Intent browser = nextStarted();
		assertEquals("file:///android_asset/web/index.html?f=mail", browser.getStringExtra("targetUrl"));
		assertTrue(activity.isFinishing());
		WebView page = launch(BrowserActivity.class, browser).findViewById(R.id.browser_webview);
		// Finishing the page load by hand makes the browser call onStaffs with a numeric key and a
		// JsonResult listing the chosen staff.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		String call = shadowOf(page).getLastLoadedUrl();
		assertTrue(call, call.matches("javascript:onStaffs\\('\\d+','\\{\"success\":true,\"data\":\\[\\{.*\"name\":\"李四\".*\\}\\]\\}'\\)"));
	}

	@Test
	public void groupSendWithoutUsableStaffOnlyToasts() throws Exception {
		ContactActivity activity = openContacts();
		ListView list = chooseSendMode(activity, R.id.stafffunction_sms);
		// Sending with nothing chosen only toasts.
		activity.findViewById(R.id.organ_add).performClick();
		assertEquals("请选择手机短信群发接收人", ShadowToast.getTextOfLatestToast());
		// These two rows give no usable number. Nothing starts, and the screen stays in select
		// mode.
		click(list, 0);
		click(list, 2);
		activity.findViewById(R.id.organ_add).performClick();
		assertEquals("无法获取选定人员号码！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted());
		assertTrue(ContactActivity.selectMode);
	}

	@Test
	public void workgroupsTabListsAndSendsToTheBrowser() throws Exception {
		ContactActivity activity = openContacts();
		ContactDAOImpl dao = new ContactDAOImpl(activity);
		// Waits for the workgroup sync that sign-in leaves running, so the tab has groups to list.
		await(() -> dao.getSubWorkgroup(dao.getAcctDepartment(1)) != null);
		activity.findViewById(R.id.contact_group_bt).performClick();
		idle();
		ListView list = activity.findViewById(R.id.workgroup_list);
		assertEquals("[项目协调组, 张三的常用联系人]", names(list));
		click(list, 1);
		assertEquals("[项目协调组, 张三的常用联系人, 李四, 赵六]", names(list));
		activity.findViewById(R.id.workgroup_add).performClick();
		idle();
		// Voice mode hands the staff to the browser through the static XXMLApplication fields, not
		// through the intent.
		pick(activity, R.id.stafffunction_voice);
		click(list, 2);
		activity.findViewById(R.id.workgroup_add).performClick();
		assertEquals("file:///android_asset/web/index.html?f=voice", nextStarted().getStringExtra("targetUrl"));
		assertEquals("onStaffs", XXMLApplication.eventFunction);
		assertEquals("李四", XXMLApplication.selectedStaffs.get(0).getName());
		// Clicking the open group again folds it.
		click(list, 1);
		assertEquals("[项目协调组, 张三的常用联系人]", names(list));
	}

	/** What the program inserted into the phone's contacts: the raw contact, then each data row's kind and value. */
	static String savedContacts(Context context) {
		List<String> saved = new ArrayList<String>();
		// The shadow resolver records every insert the program made, in order.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements()) {
			ContentValues values = insert.getContentValues();
			String type = values.getAsString(Data.MIMETYPE);
			// The raw contact insert carries no MIME type and is named by its URI's last segment.
			// Data rows are named by the part of their MIME type after '/', and the name row
			// reports GIVEN_NAME instead of DATA1.
			saved.add(type == null ? insert.getUri().getLastPathSegment() : type.substring(type.indexOf('/') + 1) + " "
					+ values.getAsString(type.equals(StructuredName.CONTENT_ITEM_TYPE) ? StructuredName.GIVEN_NAME : Data.DATA1));
		}
		return saved.toString();
	}

	/** Logs in and opens the contacts screen, organisation tab. */
	private ContactActivity openContacts() throws InterruptedException {
		return startContacts().get();
	}

	/** As openContacts; returns the screen's controller. */
	private ActivityController<ContactActivity> startContacts() throws InterruptedException {
		signIn();
		// Sign-in must come before setup, because the screen reads the stored organisation when it
		// is created.
		return Robolectric.buildActivity(ContactActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)).setup();
	}

	/** Unfolds 技术部 and opens 张三's card. */
	private static DialogFragment openCard(ContactActivity activity) {
		ListView list = activity.findViewById(R.id.organ_list);
		click(list, 1);
		// After 技术部 unfolds, row 3 is 张三.
		click(list, 3);
		idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("staff");
	}

	/** Opens the send menu, picks a mode and unfolds 技术部; returns the list. */
	private static ListView chooseSendMode(ContactActivity activity, int button) {
		activity.findViewById(R.id.organ_add).performClick();
		idle();
		pick(activity, button);
		ListView list = activity.findViewById(R.id.organ_list);
		click(list, 1);
		return list;
	}

	private static void pick(ContactActivity activity, int button) {
		// The send menu is the dialog shown under actionFragment; each mode is one of its buttons.
		activity.getFragmentManager().findFragmentByTag("actionFragment").getView().findViewById(button).performClick();
		idle();
	}

	private static void confirm(Fragment dialog) {
		dialog.getView().findViewById(R.id.dialog_info_ok).performClick();
		idle();
	}

	private static void click(ListView list, int position) {
		list.performItemClick(null, position, position);
		idle();
	}

	/** The rows' texts as the list shows them. */
	private static String names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds each row afresh, so a row's text can be read even if the list never
			// laid it out.
			names.add(text(list.getAdapter().getView(i, null, list), R.id.entitylist_name_text));
		}
		return names.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
