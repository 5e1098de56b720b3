/*
 * Downloads an update APK and then starts the system installer on it. setNEWParam must set url,
 * saveDir and saveName before startDownload is called. startDownload shows a progress dialog when
 * the context is an Activity and starts a worker thread; that thread streams the file through
 * download and posts progress, finish or error messages to a main-looper handler. The handler
 * updates or closes the dialog, then either installs the file or shows the net_erro toast.
 */
package com.quavenix.robinmanage.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.quavenix.robinmanage.R;
import com.quavenix.robinmanage.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK of the app and hands it to the package installer. startDownload is called
 * on the UI thread; the download runs on its own thread and its progress, failure and end come
 * back through the handler.
 */
public class AppUpdate {

	/**
	 * what codes of the messages the download thread sends to handler.
	 */
	private static final int DOWN_PROGRESS = 1;
	private static final int DOWN_FINISH = 2;
	private static final int DOWN_ERRO = 3;

	private Context context;
	private String url;
	private String saveDir;
	private String saveName;
	private ProgressDialog progressDialog;

	public AppUpdate(Context context) {
		this.context = context;
	}

	public void setNEWParam(String url, String saveDir, String saveName) {
		this.url = url;
		this.saveDir = saveDir;
		this.saveName = saveName;
	}

	public void startDownload() {
		// A ProgressDialog needs an Activity window, so other contexts download without one, and
		// their progress messages are ignored.
		if (context instanceof Activity) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = new File(saveDir, saveName);
				if (download(file)) {
					handler.sendMessage(handler.obtainMessage(DOWN_FINISH, file));
				} else {
					// A failed or partial download leaves no file behind.
					file.delete();
					handler.sendEmptyMessage(DOWN_ERRO);
				}
			}
		}).start();
	}

	private boolean download(File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				L.i("AppUpdate", "download http " + conn.getResponseCode());
				return false;
			}
			// This is -1 when the server sends no length; then no progress is posted and the bar
			// stays at 0.
			int length = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long count = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				count += n;
				if (length > 0) {
					// count is a long, so count * 100 cannot overflow; 4,500,000 of 9,000,000
					// bytes gives 50. Posting only on a change sends at most 101 progress
					// messages.
					int percent = (int) (count * 100 / length);
					if (percent != lastPercent) {
						lastPercent = percent;
						handler.sendMessage(handler.obtainMessage(DOWN_PROGRESS, percent, 0));
					}
				}
			}
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path: the file is closed before the stream, then the connection is
			// dropped.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// The context need not be an Activity, and from any other context an activity can only be
		// started in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Bound to the main looper, so messages posted by the download thread are handled on the UI
	 * thread, where the dialog and the toast may be touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_PROGRESS:
				if (progressDialog != null) {
					progressDialog.setProgress(msg.arg1);
				}
				break;
			case DOWN_FINISH:
				dismissDialog();
				try {
					install((File) msg.obj);
				} catch (Exception e) {
					// e.g. no installer, or a file: uri refused on API 24+
					L.i("AppUpdate", "install failed: " + e);
				}
				break;
			case DOWN_ERRO:
				dismissDialog();
				Toast.makeText(context, context.getResources().getString(R.string.net_erro),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared so that a progress message still queued after finish or error finds no dialog.
		progressDialog = null;
	}
}
