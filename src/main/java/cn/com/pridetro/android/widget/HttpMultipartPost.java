/*
 * Uploads a list of local files as one multipart POST in the background, trying up to three times,
 * and reports percent progress and the server's reply to an optional FileUploadListener. Each
 * attempt builds a fresh client, a Bearer header and a multipart body. The body's length is stored
 * in totalSize before sending so the progress callback can scale transferred bytes to a
 * percentage. doInBackground returns the response body of the first 200 reply, or null if no
 * attempt gets one, and onPostExecute passes it on.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.util.SystemUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	private Context context;

	private List<String> filesPath;

	/**
	 * Length of the current attempt's body; written before execute so the progress callback
	 * divides by it.
	 */
	private long totalSize;

	private FileUploadListener listener;

	public HttpMultipartPost(Context context, List<String> filesPath) {
		this.context = context;
		this.filesPath = filesPath;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		String serverResponse = null;
		for (int i = 0; i < 3; i++) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(
					ServiceParam.FileUploadPath);
			httpPost.addHeader("Authorization", "Bearer "
					+ (XXMLApplication.token == null ? "" : XXMLApplication.token.getAccessToken()));
			httpPost.addHeader("charset", "UTF-8");

			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset
								.forName("UTF-8"),
						new CustomMultipartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// Example: 512 of 2048 gives (512/2048)*100 = 25; the float cast
								// keeps the division from truncating to 0.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				// Parts are named f1, f2, ... by list position; null paths and missing files are
				// skipped but keep their number, so [a, null, c] sends f1 and f3.
				for (int j = 1; j <= filesPath.size(); j++) {
					if (filesPath.get(j - 1) != null) {
						File file = new File(filesPath.get(j - 1));
						if (file.exists()) {
							multipartContent.addPart("f" + j, new FileBody(
									file));
						}
					}
				}
				totalSize = multipartContent.getContentLength();

				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(
						httpPost, httpContext);

				int code = response.getStatusLine().getStatusCode();
				Log.i("uploadfileCode", code+"");
				if (code == 200) {
					serverResponse = EntityUtils.toString(response.getEntity());
					break;
				} else if (code == 401) {
					SystemUtil.refreshToken();
				} else {
					Log.i("uploaderror", EntityUtils.toString(response
							.getEntity()));
				}
			} catch (Exception e) {
				// The stack trace is printed and the loop moves on to the next attempt.
				e.printStackTrace();
			} finally {
				// Each attempt's client is shut down whether it succeeded, failed or threw.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return serverResponse;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (listener != null) {
			listener.onProgressChanged(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			listener.onUploadComplete(result);
		}
	}

	@Override
	protected void onCancelled() {
		System.out.println("cancle");
	}

	public FileUploadListener getListener() {
		return listener;
	}

	/**
	 * Set before execute; with no listener, progress and the result are dropped.
	 */
	public void setListener(FileUploadListener listener) {
		this.listener = listener;
	}
}
