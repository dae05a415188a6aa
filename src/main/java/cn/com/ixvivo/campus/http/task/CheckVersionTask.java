/*
 * Checks a server for a newer app version in the background, then on the UI thread offers to
 * download and install it. doInBackground reads the installed version name, queries the version
 * endpoint and stores the reply's version, download URL, file size and change log on the
 * application singleton; a JSON parse failure cancels the task, so onPostExecute does nothing.
 * onPostExecute compares version names and, when they differ, shows a notice dialog whose download
 * button opens a progress dialog and starts a separate thread. That thread streams the file into
 * savePath and, at end of stream, closes the dialog and opens the package installer only if the
 * file's signature matches the installed app's.
 */
package cn.com.ixvivo.campus.http.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<String, String, String> {

	private final FragmentTabActivity mContext;
	/**
	 * Set by the download dialog's cancel button and polled by the download loop, which stops
	 * after writing its current chunk once the flag is true.
	 */
	private boolean interceptFlag = false;
	private Dialog noticeDialog;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	/**
	 * Percent downloaded, computed as count / length * 100; for example 51200 of 204800 bytes
	 * gives 25.
	 */
	private int progress;
	/**
	 * Read once from the application singleton when the class loads; getNewApkName builds the APK
	 * path under it.
	 */
	private static final String savePath = BaseApplication.getInstance().fileRootPath;
	private Thread downLoadThread;

	public CheckVersionTask(FragmentTabActivity context) {
		this.mContext = context;
	}

	@Override
	protected String doInBackground(final String... params) {
		if (!isCancelled()) {
			// Sent to the server if the package lookup below fails.
			String versionName = "0.0.0";
			try {
				PackageInfo info = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0);
				versionName = info.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = Campus.API_SERVER_IP + "/app_versions.json?app_id=2&version="
					+ versionName;
			String response = HttpManager.connServerForResult(url);
			try {
				// A reply that is not a JSON object goes to the catch, which cancels the task so
				// no dialog appears.
				JSONObject versionObject = new JSONObject(response);
				// A missing version field falls back to the installed version, so
				// compareVersionUpdate then finds them equal and shows nothing.
				String newVersionName = versionObject.optString("version",
						Tools.getAppVersionName(mContext));
				// An empty URL, the default here, makes the download thread just close its dialog.
				BaseApplication.getInstance().setAppDownloadUrl(
						versionObject.optString("file_url", ""));
				BaseApplication.getInstance().setAppDownloadFileSize(
						versionObject.optInt("file_size", 0));
				BaseApplication.getInstance().setUpdateInfo(
						versionObject.optString("log", ""));
				BaseApplication.getInstance().setNewVersionName(newVersionName);
			} catch (JSONException e) {
				e.printStackTrace();
				this.cancel(true);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (!isCancelled()) {
			compareVersionUpdate();
			super.onPostExecute(result);
		}
	}

	private void compareVersionUpdate() {
		String currentVersion = Tools.getAppVersionName(mContext);
		String newVersion = BaseApplication.getInstance().newVersionName;
		// Any difference in the name string counts, older or newer; no numeric ordering is applied
		// here.
		if (!currentVersion.equals(newVersion)) {
			// The same rule About uses: for example, 2.3.1 against 2.3.5 or 2.0 against 1.9 gives an
			// optional update, while 2.3 against 2.4 gives a mandatory one.
			checkUpdateInfo(Tools.isMustUpdate(mContext));
		}
	}

	/**
	 * Relies on the version name, URL and change log that doInBackground stored on the application
	 * singleton.
	 */
	public void checkUpdateInfo(boolean isMustUpdate) {
		showNoticeDialog(isMustUpdate);
	}

	private void showNoticeDialog(final boolean isMustUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		// The literal string "null" is treated as having no change log, so no message is set.
		if (!BaseApplication.getInstance().updateInfo.equals("null")
				&& !BaseApplication.getInstance().updateInfo.equals("null")) {
			builder.setMessage(BaseApplication.getInstance().updateInfo);
		}
		// Not cancelable, so the user must press one of the buttons to leave it.
		builder.setCancelable(false);
		builder.setPositiveButton("下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(isMustUpdate);
					}
				});
		// A mandatory update gets no dismiss button, leaving download as the only choice.
		if (!isMustUpdate) {
			builder.setNegativeButton("以后再说",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (isMustUpdate) {
								mContext.finish();
							}
						}
					});
		}
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog(boolean isMustUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// The layout supplies the ProgressBar that the download thread updates.
		View v = inflater.inflate(R.layout.version_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.version_progress_id);
		builder.setView(v);
		// Optional updates can be stopped mid-download through interceptFlag; for mandatory ones
		// the button's handler is empty, so the dialog closes while the thread keeps running.
		if (!isMustUpdate) {
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							interceptFlag = true;
						}
					});
		} else {
			builder.setNegativeButton("后台下载",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}

		downloadDialog = builder.create();
		downloadDialog.setCancelable(false);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		downloadApk();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String url = BaseApplication.getInstance().appDownloadUrl;
				if (!TextUtils.isEmpty(url)) {
					URL url1 = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) url1
							.openConnection();
					conn.connect();
					// Taken from the response header and used as the divisor for the percentage.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdir();
					}
					// The target is savePath/renrentong<newVersionName>.apk; FileOutputStream
					// overwrites any earlier file of that name.
					File ApkFile = new File(getNewApkName());
					FileOutputStream fos = new FileOutputStream(ApkFile);
					int count = 0;
					byte buf[] = new byte[1024];
					// Each pass reads up to 1024 bytes, updates the percentage and writes the
					// chunk; a read of zero or less ends the download by closing the dialog and
					// starting the install.
					do {
						int numread = is.read(buf);
						count += numread;
						progress = (int) (((float) count / length) * 100);
						mProgress.setProgress(progress);
						if (numread <= 0) {
							downloadDialog.dismiss();
							installApk();
							break;
						}
						fos.write(buf, 0, numread);
					} while (!interceptFlag);
					fos.close();
					is.close();
				} else {
					// No download URL was received, so only the progress dialog is closed.
					downloadDialog.dismiss();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * The name depends on newVersionName, so it needs the value stored by doInBackground; for
	 * example version 2.3.5 gives savePath/renrentong2.3.5.apk.
	 */
	public String getNewApkName() {
		String path = new StringBuilder(String.valueOf(savePath))
				.append(File.separator).append("renrentong")
				.append(BaseApplication.getInstance().newVersionName)
				.append(".apk").toString();
		return path;
	}

	private void installApk() {
		File apkfile = new File(getNewApkName());
		// If the file is missing or fails the signature check, nothing is launched.
		if (apkfile.exists() && isSignedAsInstalledApp(apkfile)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}

	/**
	 * True only when the archive parses, has at least one signature, declares this app's package
	 * name, and its signatures equal those of the installed package.
	 */
	private boolean isSignedAsInstalledApp(File apkFile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same number of signatures in the same order, each compared
			// with Signature.equals.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
