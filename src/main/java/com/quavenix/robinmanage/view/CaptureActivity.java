/*
 * Runs a full-screen landscape camera preview and reads QR codes from its frames. The camera is
 * opened in onResume and released in onPause, while the surface callbacks track the preview
 * surface. The preview starts in whichever of onResume and surfaceCreated comes last, since it
 * needs both a camera and a surface. Every frame goes to decode, and the first text read opens
 * ActivityScanResult and finishes this activity.
 */
package com.quavenix.robinmanage.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quavenix.robinmanage.utils.L;

/**
 * Scans a device's QR code with the back camera. Every preview frame (NV21) is decoded with
 * ZXing; the first code read goes to ActivityScanResult as the extra "id" and this screen closes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final int REQUEST_CAMERA = 1;

	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * Remembers that the surface exists, so that onResume can start the preview when the surface
	 * came first.
	 */
	private boolean hasSurface = false;
	private boolean previewing = false;
	/**
	 * Frames keep arriving until the camera is released, so this flag stops a second decode and a
	 * second ActivityScanResult after the first hit.
	 */
	private boolean decoded = false;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The back camera's frames come landscape, so the preview is shown landscape too.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume so that a returning screen scans again.
		decoded = false;
		try {
			// Camera.open returns null when there is no back-facing camera and throws when the
			// camera is busy or not permitted. Opened here on the main thread, the camera delivers
			// its preview callbacks there too, so decode runs on the main thread.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
			// Without the runtime permission the open fails; onResume runs again after the answer.
			if (Build.VERSION.SDK_INT >= 23
					&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
				return;
			}
			L.i("CaptureActivity", "open camera failed: " + e);
		}
		if (camera == null) {
			// no back camera
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Releasing on every pause frees the camera for other apps, and onResume always opens a
		// fresh one.
		releaseCamera();
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		// surfaceCreated and surfaceChanged both call here, so the previewing flag keeps the
		// preview from starting twice.
		if (camera == null || previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewing = true;
		} catch (Exception e) {
			L.i("CaptureActivity", "start preview failed: " + e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is removed first, so no frame reaches onPreviewFrame after release.
			camera.setPreviewCallback(null);
			if (previewing) {
				camera.stopPreview();
			}
			camera.release();
			camera = null;
		}
		previewing = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (camera != null && previewing) {
			camera.stopPreview();
		}
		previewing = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoded || data == null || camera == null) {
			return;
		}
		String text = decode(data, camera);
		if (text == null) {
			return;
		}
		decoded = true;
		L.i("CaptureActivity", "scanned " + text);
		Intent intent = new Intent(CaptureActivity.this, ActivityScanResult.class);
		intent.putExtra("id", text);
		startActivity(intent);
		finish();
	}

	/** The text of a QR code in the frame, or null when none is read. */
	private String decode(byte[] data, Camera camera) {
		try {
			// An NV21 frame starts with a width × height luminance plane, which
			// PlanarYUVLuminanceSource reads; a 640×480 preview gives 307,200 such bytes. The
			// whole frame is scanned, with no crop.
			Camera.Size size = camera.getParameters().getPreviewSize();
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
					size.height, 0, 0, size.width, size.height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result result = reader.decode(bitmap);
			return result.getText();
		} catch (Exception e) {
			// no code in this frame (NotFoundException, ChecksumException, FormatException), or a
			// frame that does not match the preview size: wait for the next one
			return null;
		} finally {
			// Clears the reader's state after every attempt, hit or miss, so the next frame starts
			// clean.
			reader.reset();
		}
	}
}
