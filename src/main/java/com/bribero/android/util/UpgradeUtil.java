/*
 * Singleton that downloads an APK from a URL into a dhc_apk folder on external storage and shows
 * its progress in a notification and a listener. It then launches the package installer on the
 * file. getLatestApk runs downloadFile on a new thread, and downloadFile wipes the folder, streams
 * the file and reports progress. cancel clears a volatile flag that the copy loop checks after
 * each chunk; a cancelled download deletes the folder and removes the notification. On any
 * exception the listener's OnError runs and the streams are closed, and file names always come
 * from the URL's last path segment.
 */
package com.bribero.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.bribero.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpgradeUtil {

	private final static String TAG = UpgradeUtil.class.getSimpleName();

	private static UpgradeUtil mInstance;
	/**
	 * volatile because cancel runs on a different thread from the download loop that reads it.
	 */
	private volatile boolean keepDownloading = true;
	private OnUpgradeChangeListener mOnUpgradeChangeListener;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private static final String FILE_PATH = "/dhc_apk";
	/**
	 * A fixed id makes every progress update replace the same notification and lets a cancel
	 * remove it.
	 */
	private int mNotifyId = 123;
	private Context mContext;
	private String mFileName;

	private UpgradeUtil(Context context) {
		mContext = context;
	}

	/**
	 * Set true at the start of downloadFile and false on both the success and the exception paths.
	 */
	private boolean isDownloading = false;

	public static UpgradeUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UpgradeUtil(context);
		}
		return mInstance;
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setOnUpgradeChangeListener(OnUpgradeChangeListener onUpgradeChangeListener) {
		mOnUpgradeChangeListener = onUpgradeChangeListener;
	}

	/**
	 * Checks only that a file named after the URL's last segment exists; ".../app.apk" looks for
	 * dhc_apk/app.apk.
	 */
	public static boolean isLatestApkExist(String url) {
		String filename = url.substring(url.lastIndexOf("/") + 1);
		File file = new File(getApkStorageDir() + "/" + filename);
		return (file != null && file.exists());
	}

	public void getLatestApk(final String url) {
		new Thread() {
			@Override
			public void run() {
				downloadFile(url);
			}
		}.start();
	}

	private void downloadFile(final String url) {
		isDownloading = true;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			File apkDir = new File(getApkStorageDir());
			// Clearing the folder first keeps at most one APK stored, and the earlier file is gone
			// even if this download fails.
			if (apkDir != null && apkDir.exists()) {
				deleteApkDir();
			}
			File f = new File(getApkStorageDir());
			if (f != null) {
				f.mkdir();
			}
			mFileName = url.substring(url.lastIndexOf("/") + 1);
			URL myFileUrl = new URL(url);
			URLConnection conn = myFileUrl.openConnection();
			long fileSize = -1;
			conn.connect();
			is = conn.getInputStream();
			// A content length of -1 or 0 aborts through the catch below, which reports OnError.
			fileSize = conn.getContentLength();
			if( fileSize <= 0 ) {
				throw new RuntimeException( "unkown file size." );
			}
			if( ( is ) == null ) {
				throw new RuntimeException( "stream is null" );
			}

			fos = new FileOutputStream(getApkStorageDir() + "/" + mFileName);

			byte buf[] = new byte[1024];
			long downLoadFileSize = 0;
			long lastUpdateTime = System.currentTimeMillis();
			
			// show notification
			showNotification(mFileName);
			
			// Reset here so that a cancel from an earlier download does not stop this one.
			keepDownloading = true;
			do {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);

				downLoadFileSize += numread;
				// Percentage from the bytes read so far, computed in long before narrowing; 512000
				// of 2048000 bytes gives 25.
				int progress = (int) (downLoadFileSize * 100 / fileSize);
				if (mOnUpgradeChangeListener != null) {
					mOnUpgradeChangeListener.OnProgressChanged(progress);
				}

				// update notification every 5 secs
				if (System.currentTimeMillis() - lastUpdateTime > 5 * 1000) {
					lastUpdateTime = System.currentTimeMillis();
					mBuilder.setProgress(100, progress, false);
					mNotifyManager.notify(mNotifyId, mBuilder.build());
				}
			} while (keepDownloading);

			// update notification done
			mBuilder.setContentText(mContext.getString(R.string.download_apk_down)).setProgress(0, 0, false);
			mNotifyManager.notify(mNotifyId, mBuilder.build());

			// close stream
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}

			// install
			if (keepDownloading) {
				install(mContext, url);
			} else {
				deleteApkDir();
				if (mNotifyManager != null) {
					mNotifyManager.cancel(mNotifyId);
				}
			}

			isDownloading = false;
		} catch (Exception e) {
			if (mOnUpgradeChangeListener != null) {
				mOnUpgradeChangeListener.OnError();
			}
			Logger.e(TAG, e.getMessage());
			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				Logger.e(TAG, "error: " + ex.getMessage(), ex);
			}

			isDownloading = false;
		}
	}

	public void cancel() {
		keepDownloading = false;
	}

	private static String getApkStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_PATH;
	}

	/**
	 * desc: Delete directory and files
	 */
	public void deleteApkDir() {
		File f = new File(getApkStorageDir());
		recursiveDelete(f);
	}

	/**
	 * desc: Delete directory and files
	 * 
	 * @param fileOrDirectory
	 */
	private void recursiveDelete(File fileOrDirectory) {
		// Children are deleted first, because File.delete does not remove a directory that still
		// has files in it.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				recursiveDelete(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * desc : Install apk file
	 * 
	 * @param context
	 * @param url
	 */
	public static void install(Context context, final String url) {
		String filename = url.substring(url.lastIndexOf("/") + 1);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(getApkStorageDir() + "/" + filename)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * show notification
	 * @param title
	 */
	private void showNotification(String title) {
		// create notification
		mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle(title).setContentText(mContext.getString(R.string.download_apk_progress))
				.setSmallIcon(R.drawable.ic_launcher);

		// add intent if the notification is clicked
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(getApkStorageDir() + "/" + mFileName)),
				"application/vnd.android.package-archive");
		// Tapping the notification opens the installer on the downloaded file, using request code
		// 0 and no flags.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		mBuilder.setContentIntent(pendingIntent);
	}

	/**
	 * Both callbacks are invoked on the download thread, not the main thread.
	 */
	public interface OnUpgradeChangeListener {
		public void OnProgressChanged(int progress);

		public void OnError();
	}
}
