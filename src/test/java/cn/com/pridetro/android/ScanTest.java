/*
 * Covers the scan flow from camera frame to action. A QR code drawn into a generated preview frame
 * is fed to CaptureActivity's camera callback, and the decoded text reaches ScanActivity through
 * the "result" extra. Clicks on the result view then dial, mail, open a link or offer to save a
 * MECARD contact. show() launches ScanActivity with a given text and runs the main looper, so the
 * screen's queued work is done before its views are read.
 */
package cn.com.pridetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.ui.CaptureActivity;
import cn.com.pridetro.android.ui.ScanActivity;
import cn.com.pridetro.android.ui.WebFunctionActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the scanner decodes a camera frame and ScanActivity acts on the text; its MECARD parsing. */
public class ScanTest extends AppTestBase {

	@Test
	public void qrCodeInACameraFrameOpensItsLink() throws Exception {
		signIn();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The camera field is private, so reflection reads it to reach its shadow and the preview
		// size; the frames are built at that size.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A blank frame decodes to nothing, so no activity is started and the capture screen stays
		// open.
		shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
		assertNull(nextStarted());
		shadowOf(camera).invokePreviewCallback(frame("www.example.com/notice?id=7", size.width, size.height));
		assertTrue(capture.isFinishing());
		TextView result = launch(ScanActivity.class, nextStarted()).findViewById(R.id.scan_result);
		assertEquals("www.example.com/notice?id=7", result.getText().toString());
		result.performClick();
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://www.example.com/notice?id=7"), link.getData());
	}

	@Test
	public void resultDialsMailsCopiesAndReturns() {
		// A phone number opens the dialler with a tel: URI (ACTION_DIAL) rather than calling it at
		// once.
		show("010-12345678").findViewById(R.id.scan_result).performClick();
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:010-12345678"), dial.getData());
		ScanActivity scan = show("lisi@example.com");
		scan.findViewById(R.id.scan_result).performClick();
		// An address containing "@" becomes a mailto: link.
		assertEquals(Uri.parse("mailto:lisi@example.com"), nextStarted().getData());
		scan.findViewById(R.id.scan_copy).performClick();
		assertEquals("lisi@example.com", ((ClipboardManager) scan.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("已将内容复制到粘贴板！", ShadowToast.getTextOfLatestToast());
		scan.findViewById(R.id.scan_return).performClick();
		assertEquals(WebFunctionActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void mecardSavesNameLastWithItsPhonesAndMails() {
		// Keys are matched in either case and empty fields such as the first "tel:" are skipped.
		// Of the two N values, the last one is shown and saved, and the non-empty TEL and EMAIL
		// are saved with it.
		ScanActivity scan = show("mecard:tel:;n:王;email:ww@example.com;TEL:13900000021;N:王五;;");
		scan.findViewById(R.id.scan_result).performClick();
		// The confirmation dialog is added through the fragment manager, so it can be found only
		// after the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = scan.getFragmentManager().findFragmentByTag("contactsave");
		assertEquals("　　是否将【王五】保存至手机联系人？", ((TextView) dialog.getView().findViewById(R.id.dialog_info_content)).getText().toString());
		dialog.getView().findViewById(R.id.dialog_info_ok).performClick();
		// savedContacts lists the rows written: the raw contact, then its name, phone and mail
		// data.
		assertEquals("[raw_contacts, name 王五, phone_v2 13900000021, email_v2 ww@example.com]", ContactTest.savedContacts(scan));
		scan = show("MECARD:N:王五;TEL:;;");
		scan.findViewById(R.id.scan_result).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A MECARD with a name but no phone or mail leads to no save dialog.
		assertNull(scan.getFragmentManager().findFragmentByTag("contactsave"));
	}

	private static ScanActivity show(String text) {
		// ScanActivity is launched as if already validated, without the sign-in that the first
		// test performs.
		XXMLApplication.isValidated = true;
		ScanActivity scan = launch(ScanActivity.class, new Intent().putExtra("result", text));
		shadowOf(Looper.getMainLooper()).idle();
		return scan;
	}

	/** A preview frame (NV21) whose luminance shows the text's QR code, or a blank one for null. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code is drawn in the top-left square whose side is the shorter frame edge. The rest
		// of the frame stays white, and a null text gives an all-white square.
		int side = Math.min(width, height);
		BitMatrix code = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds width*height luminance bytes followed by half as many chroma bytes. For
		// example, 640x480 gives 307200 + 153600 = 460800 bytes. The chroma bytes stay zero, since
		// the decoder reads only the luminance part.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules are luminance 0 and light ones 255. The cast stores 255 as the byte
				// -1, which reads back as 255 when taken as unsigned.
				frame[y * width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
