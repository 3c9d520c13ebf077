/*
 * Downloads and installs a new app version. It asks the server for version info and resolves the
 * download address to a full URL. It then downloads the APK on a worker thread into the app's
 * download directory while a progress notification is updated. Back on the main thread it either
 * opens the installer or shows a failure toast, and every path ends in stopSelf. The notification
 * manager and builder are set in startDownload before the worker thread starts, and download()
 * uses them from that thread.
 */
package com.lanrenia.yyyt.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.FileUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本安装包：下载地址取自服务器版本信息，进度显示在通知栏，完成后打开安装界面并结束服务
 */
public class UpdateService extends Service {

	/**
	 * One id is used to post, update and cancel the same progress notification.
	 */
	private static final int NOTIFY_ID = 1001;
	/**
	 * On API 26+ the channel is created each time a download starts, and creating an existing
	 * channel with the same values does nothing.
	 */
	private static final String CHANNEL_ID = "update";

	/**
	 * Stays true for the life of this instance. Each outcome calls stopSelf, so a start after the
	 * service is destroyed gets a new instance with the flag false.
	 */
	private boolean mIsDownloading = false;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * The worker thread posts its result here, so the notification cancel, startActivity and toast
	 * run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 下载中重复启动不处理
		if (!mIsDownloading) {
			mIsDownloading = true;
			getDownloadAddress();
		}
		// If the process is killed, the system does not recreate the service, so an interrupted
		// download is not resumed.
		return START_NOT_STICKY;
	}

	private void getDownloadAddress() {
		String tag = "getDownloadAddress";
		// The request sends no parameters. A null bean, an empty address, an error result or a
		// failure all go to downloadFail.
		RequestManager.getDataFromServer(this, RequestHelper.VERSION_INFO, new HashMap<String, String>(), tag, new RequestObjectCallBack<Version>(tag, this, Version.class) {
			@Override
			public void onSuccessResult(Version bean) {
				if (bean != null && !TextUtils.isEmpty(bean.getDown_address())) {
					// A relative address such as "/apk/a.apk" becomes BASE_IP + "/apk/a.apk"; a
					// full http(s) address is kept.
					startDownload(ImageUtils.convertImageUrl(bean.getDown_address()));
				} else {
					downloadFail();
				}
			}

			@Override
			public void onErrorResult(String msg) {
				downloadFail();
			}

			@Override
			public void onFail(Exception e) {
				downloadFail();
			}
		});
	}

	private void startDownload(final String url) {
		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
		}
		// The bar is determinate with max 100 and starts at 0, and it is ongoing so the user
		// cannot swipe it away mid-download.
		mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("正在下载新版本")
				.setOngoing(true)
				.setProgress(100, 0, false);
		mNotifyManager.notify(NOTIFY_ID, mBuilder.build());

		// The file name is fixed, so each download overwrites the previous file because
		// FileOutputStream truncates it.
		final File apkFile = new File(FileUtils.getDownloadPath(this), "update.apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking network I/O runs here and not on the main thread.
				final boolean success = download(url, apkFile);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mNotifyManager.cancel(NOTIFY_ID);
						if (success) {
							installApk(apkFile);
							// The installer runs as its own activity, so the service can stop
							// right after launching it.
							stopSelf();
						} else {
							downloadFail();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 在子线程下载到 apkFile，并更新通知栏进度
	 */
	private boolean download(String url, File apkFile) {
		try {
			// execute() is synchronous and blocks this worker thread until the headers arrive.
			Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
			try {
				if (!response.isSuccessful()) {
					return false;
				}
				// contentLength is -1 when the server sends no length; then progress stays 0 and
				// the bar never moves.
				long total = response.body().contentLength();
				InputStream in = response.body().byteStream();
				FileOutputStream out = new FileOutputStream(apkFile);
				try {
					byte[] buf = new byte[8192];
					long sum = 0;
					int lastProgress = 0;
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						sum += len;
						// The math is done in long to avoid overflow. For example, total 2,000,000
						// and sum 1,000,000 gives 50.
						int progress = total > 0 ? (int) (sum * 100 / total) : 0;
						// The notification is posted only when the whole percent rises, so there
						// are at most 100 updates rather than one per 8 KB chunk.
						if (progress > lastProgress) {
							lastProgress = progress;
							mBuilder.setProgress(100, progress, false).setContentText(progress + "%");
							mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
						}
					}
				} finally {
					out.close();
				}
				// Success means the stream reached its end; the byte count is not compared with
				// total.
				return true;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileUtils.getFileUri(this, apkFile), "application/vnd.android.package-archive");
		// The read grant lets the installer open the content Uri. NEW_TASK is required when
		// starting an activity from a Service context.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void downloadFail() {
		ToastUtils.showToast(this, "下载失败，请稍后重试");
		stopSelf();
	}
}
