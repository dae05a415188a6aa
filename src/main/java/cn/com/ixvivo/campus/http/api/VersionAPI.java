/*
 * Checks for a newer app build. A worker thread fetches version JSON from the server and records
 * the download URL, file size, log and version name on the shared Campus object from
 * BaseApplication. compareVersionUpdate then reads that stored name back. It calls
 * doVersionUpdate(true) when the major or minor part is newer, and doVersionUpdate(false) when
 * only the patch part is newer.
 */
package cn.com.ixvivo.campus.http.api;

import android.content.Context;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.download.UpdateVersionImp;
import cn.com.ixvivo.campus.http.HttpManager;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionAPI{
	public static int UPDATE_NO = 0;
	public static int UPDATE_OPTIONAL = 1;
	public static int UPDATE_MUST = 2;
	

	
	/**
	 * 检查是否需要更新
	 * @param context
	 * @param updateImp
	 */
	public static void checkVersion(final Context context, final UpdateVersionImp updateImp){
		// The fetch is blocking network I/O, so it runs off the caller's thread; updateImp is
		// therefore called back on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String versionJson = HttpManager.connServerForResult(Campus.API_SERVER_IP + "/app_versions.json?app_id=2&version=1.8.0");
				try {
					JSONObject versionObject = new JSONObject(versionJson);
					// A missing version falls back to the installed version name, which
					// compareVersionUpdate sees as equal, so nothing is reported.
					String newVersionName = versionObject.optString("version", Tools.getAppVersionName(context));	
					BaseApplication.getCampus().setAppDownloadUrl(versionObject.optString("file_url",""));
					BaseApplication.getCampus().setAppDownloadFileSize(versionObject.optInt("file_size",0));
					BaseApplication.getCampus().setUpdateInfo(versionObject.optString("log","")); 
					BaseApplication.getCampus().setNewVersionName(newVersionName);
					compareVersionUpdate(context, updateImp);
				} catch (JSONException e) {
					MyLog.e("CAMPUS", "获取版本信息json解析失败", e);
				}
			}
		}).start();
	}
	
	/** 比较版本
	 * @param context
	 * @param updateImp
	 */
	public static void compareVersionUpdate(Context context, UpdateVersionImp updateImp){
		String currentVersion = Tools.getAppVersionName(context);
		String newVersion = BaseApplication.getCampus().getNewVersionName();

		// Example: 1.2.3 to 1.3.0 gives true, and 1.2.3 to 1.2.5 gives false; 2.0.0 to 1.9.9
		// matches neither branch, so no callback fires.
		if (!currentVersion.equals(newVersion)){
			String [] currentNmu = currentVersion.split("\\.");
			String [] newNum = newVersion.split("\\.");
			if ((Integer.valueOf(currentNmu[0])< Integer.valueOf(newNum[0]) ||
					(Integer.parseInt(currentNmu[0]) == Integer.parseInt(newNum[0]) &&
					Integer.valueOf(currentNmu[1])<Integer.valueOf( newNum[1])))){
				updateImp.doVersionUpdate(true);
			}
			else if (Integer.parseInt(currentNmu[0]) == Integer.parseInt(newNum[0]) &&
					Integer.parseInt(currentNmu[1]) == Integer.parseInt(newNum[1]) &&
					Integer.valueOf(currentNmu[2]) < Integer.valueOf(newNum[2])){
				updateImp.doVersionUpdate(false);
			}
		}
	}

}
