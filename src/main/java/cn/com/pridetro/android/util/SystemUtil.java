/*
 * Network and utility helpers. Each request method starts a new thread running a task object,
 * which sends its result back through the given Handler. HeaderRequestTask reuses
 * PostFormRequestTask and overrides only the timeout and how the request is built. refreshToken
 * instead runs on the calling thread and updates the shared XXMLApplication.token. The remaining
 * methods convert streams, read the app version and draw QR codes.
 */
package cn.com.pridetro.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import cn.com.pridetro.android.model.XXMLToken;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.service.XXMLApplication;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

/**
 * 系统工具类：请求线程、token刷新、二维码、版本号
 */
public class SystemUtil {

	/**
	 * get请求，结果在"resultString"中返回
	 */
	public static void getInfoFromURI(String url, Handler handler) {
		// A fresh thread per call: the caller returns at once, and the result comes back only
		// through handler.
		new Thread(new GetRequestTask(url, handler)).start();
	}

	/**
	 * post请求 json结构数据，params可为null
	 */
	public static void getInfoFromURI(String url, Map params, Handler handler) {
		new Thread(new PostJsonRequestTask(url, params, handler)).start();
	}

	/**
	 * post请求，表单提交，结果在"key"、"code"、"result"中返回
	 */
	public static void postParam(String key, String url, String params, Map headers, Handler handler) {
		new Thread(new PostFormRequestTask(url, headers, params, handler, key)).start();
	}

	/**
	 * get请求，带请求头
	 */
	public static void get(String key, String url, Map headers, Handler handler) {
		// Null params makes HeaderRequestTask build a GET; post below passes a body, so the same
		// task builds a POST.
		new Thread(new HeaderRequestTask(url, headers, null, handler, key)).start();
	}

	/**
	 * post请求，params作为json内容
	 */
	public static void post(String key, String url, String params, Map headers, Handler handler) {
		new Thread(new HeaderRequestTask(url, headers, params, handler, key)).start();
	}

	/**
	 * 同步刷新token，成功时保存新token
	 */
	public static synchronized boolean refreshToken() {
		XXMLToken token = XXMLApplication.token;
		// With no token or no refresh token there is nothing to send, so it fails without making a
		// request.
		if (token == null || token.getRefreshToken() == null) return false;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// The same ServiceParam.TimeOut bounds both connecting and each socket read.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ServiceParam.TimeOut);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, ServiceParam.TimeOut);
			HttpPost httppost = new HttpPost(ServiceParam.RefreshTokenPath);
			httppost.addHeader("User-Agent", "xxmlmobile/" + XXMLApplication.version);
			JSONObject obj = new JSONObject();
			obj.put("refresh_token", token.getRefreshToken());
			StringEntity se = new StringEntity(obj.toString(), "UTF-8");
			se.setContentType("application/json");
			httppost.setEntity(se);
			HttpResponse httpResponse = httpclient.execute(httppost);
			Log.i("refreshToken", httpResponse.getStatusLine().getStatusCode() + "");
			// Any status other than 200, or an empty body, counts as failure and leaves the old
			// token in place.
			if (httpResponse.getStatusLine().getStatusCode() != 200 || httpResponse.getEntity() == null) return false;
			XXMLToken newToken = new Gson().fromJson(inputStreamTOString(httpResponse.getEntity().getContent()), XXMLToken.class);
			// The token is replaced only by a parsed object, though that object's fields may still
			// be null if the JSON lacked them.
			if (newToken == null) return false;
			XXMLApplication.token = newToken;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, including the early returns, so each refresh shuts down its own
			// client.
			httpclient.getConnectionManager().shutdown();//关闭连接
		}
	}

	/**
	 * 将流转化为UTF-8字符串
	 */
	public static String inputStreamTOString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read returns -1 only at end of stream, and a short read just appends fewer bytes.
		// Decoding happens once at the end, so multi-byte characters split across two buffers stay
		// intact.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * 本机版本号
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields an empty string rather than null.
			return "";
		}
	}

	/**
	 * 生成二维码图片，失败时返回null
	 */
	public static Bitmap toCodeImg(String content, int width, int height) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// Row-major layout: pixel (x, y) sits at y*width + x; e.g. with width 200, the pixel
			// at x 3, y 2 is index 403.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 带请求头的get或post(json)请求。与表单提交相同：只计一次尝试，任何状态都返回内容
	 */
	private static class HeaderRequestTask extends PostFormRequestTask {
		HeaderRequestTask(String targetUrl, Map headers, String params, Handler handler, String resultKey) {
			super(targetUrl, headers, params, handler, resultKey);
		}

		@Override
		int timeout() {
			return ServiceParam.TimeOut;
		}

		@Override
		HttpRequestBase buildRequest() throws Exception {
			// Null params selects GET; any string, even an empty one, selects POST with that
			// string as a UTF-8 JSON body.
			if (params == null) {
				return new HttpGet(targetUrl);
			}
			HttpPost httppost = new HttpPost(targetUrl);
			StringEntity se = new StringEntity(params, "UTF-8");
			se.setContentType("application/json");
			httppost.setEntity(se);
			return httppost;
		}
	}
}
