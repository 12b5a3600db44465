/*
 * Drives the page bridge of BrowserActivity through helpers borrowed from BrowserTest. It covers
 * choosing files in the picker dialog, uploading them to the BackendStub server, and previewing
 * pictures in a gallery dialog. Each test checks the javascript callback the browser loads or what
 * the dialog shows.
 */
package cn.com.pridetro.android;

import static cn.com.pridetro.android.BrowserTest.awaitCallback;
import static cn.com.pridetro.android.BrowserTest.bridge;
import static cn.com.pridetro.android.BrowserTest.dialog;
import static cn.com.pridetro.android.BrowserTest.lastLoaded;
import static cn.com.pridetro.android.BrowserTest.openBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.ui.BrowserActivity;
import cn.com.pridetro.android.widget.FileListAdapter;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

/** Jobs 14 and 16: the page picks files, uploads them, and previews pictures. */
public class BridgeFileTest extends AppTestBase {

	@Test
	public void selectedFilesReachThePage() throws Exception {
		File a = write("a.txt", "甲"), c = write("c.txt", "丙");
		// b.txt is written but never picked, so the callback must list only the two chosen files.
		write("b.txt", "乙");
		BrowserActivity browser = openBrowser();
		bridge(browser).selectFile("f1", "onFiles", "");
		View picker = dialog(browser, "fileSelect");
		ListView list = picker.findViewById(R.id.fileselect_list);
		FileListAdapter rows = (FileListAdapter) list.getAdapter();
		for (String name : new String[] { "a.txt", "c.txt" }) {
			// Rows are found by File equality, so the test does not depend on the order in which
			// the adapter lists them.
			int i = Arrays.asList(rows.getFiles()).indexOf(new File(ServiceParam.APPFOLDER, name));
			rows.getView(i, null, list).findViewById(R.id.filelist_select_check).performClick();
		}
		assertTrue(((TextView) picker.findViewById(R.id.fileselect_title)).getText().toString().endsWith("(2)"));
		picker.findViewById(R.id.fileselect_ok).performClick();
		// The callback carries the absolute paths as a JSON array, in the order a, then c.
		String paths = new Gson().toJson(List.of(a.getAbsolutePath(), c.getAbsolutePath()));
		assertEquals("javascript:onFiles('f1','" + paths + "')", lastLoaded(browser));
	}

	@Test
	public void uploadShowsProgressThenTheServerAnswer() throws Exception {
		// 40000 characters of three bytes each in UTF-8 make a 120000-byte file, large enough for
		// the upload to report several progress steps.
		File a = write("a.txt", "甲".repeat(40000)), c = write("c.txt", "丙");
		BrowserActivity browser = openBrowser();
		bridge(browser).uploadFile("u1", "onUpload", new Gson().toJson(List.of(a.getPath(), c.getPath())));
		TextView message = browser.findViewById(R.id.browser_cachetext);
		List<String> shown = new ArrayList<>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// one task at a time, to see each progress step the upload posts
		for (int i = 0; i < 400 && !shadowOf(BrowserTest.web(browser)).getLastLoadedUrl().startsWith("javascript:onUpload"); i++) {
			// The message is sampled after every single task, since draining the looper all at
			// once would show only the last text.
			while (!main.isIdle()) {
				main.runOneTask();
				shown.add(message.getText().toString());
			}
			Thread.sleep(50);
		}
		assertTrue(shown.contains("已上传：100%"));
		String answer = awaitCallback(browser, "javascript:onUpload('u1','");
		List<?> saved = (List<?>) new Gson().fromJson(answer, Map.class).get("data");
		assertEquals(2, saved.size());
		Map<?, ?> first = (Map<?, ?>) saved.get(0), second = (Map<?, ?>) saved.get(1);
		// Gson reads JSON numbers into a Map as Double, so sizes are compared as doubles; f1 and
		// f2 follow the order of the paths sent.
		assertEquals(Arrays.asList("f1", "a.txt", (double) a.length()), Arrays.asList(first.get("field"), first.get("name"), first.get("size")));
		assertEquals(Arrays.asList("f2", "c.txt", (double) c.length()), Arrays.asList(second.get("field"), second.get("name"), second.get("size")));
		// By the time the answer arrives, the progress text has been cleared.
		assertEquals("", message.getText().toString());
	}

	@Test
	public void previewShowsThePictureAtItsUrl() throws Exception {
		BrowserActivity browser = openBrowser();
		// Index 1 asks for the second url to be shown first.
		bridge(browser).previewImage("http://config.example/img/red.png,http://config.example/img/green.png", 1);
		GalleryViewPager pager = dialog(browser, "imgBrowse").findViewById(R.id.imgviewer);
		// The test expects the pager's first child view to hold the picture at that index.
		ImageView shown = (ImageView) pager.getChildAt(0);
		await(() -> shown.getDrawable() != null);
		Bitmap picture = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The decoded image is compared pixel by pixel with the green.png in the BackendStub data
		// folder.
		assertTrue(picture.sameAs(BitmapFactory.decodeFile("stubs/server/data/www/img/green.png")));
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(ServiceParam.APPFOLDER, name);
		Files.writeString(file.toPath(), text);
		return file;
	}
}
