/*
 * QR scanner screen: the camera is opened in onResume and released in onPause. Preview starts only
 * once both the camera and the surface exist, whichever of the two comes second. Each preview
 * frame is decoded with zxing; the first hit stops the camera and hands the text to ScanActivity
 * as the "result" extra, then this screen finishes.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.com.pridetro.android.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫一扫：显示相机预览，逐帧识别二维码，识别成功后交给ScanActivity显示
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_main);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// Covers the order where the surface already exists before the camera opens;
		// surfaceCreated covers the opposite order.
		if (hasSurface) startPreview();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CaptureActivity", "预览失败", e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before release so no frame reaches onPreviewFrame after the
			// camera is gone. Setting camera to null makes a second call do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		// Only the luminance plane is read, over the whole frame with no crop and no mirroring;
		// this relies on the frame starting with a width*height luminance plane, as the default
		// NV21 preview format does.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			releaseCamera();
			Intent intent = new Intent(this, ScanActivity.class);
			intent.putExtra("result", result.getText());
			startActivity(intent);
			finish();
		} catch (ReaderException e) {
			// 该帧中没有二维码，等待下一帧
		} finally {
			// Clears the reader's state between frames, after a hit and after a miss alike.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
