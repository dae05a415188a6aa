/*
 * Fetches the user's activities, stores each one locally, then tells the screens to refresh.
 * doInBackground calls getMyActive with a listener whose onComplete parses the activities array,
 * converts each entry's activity JSON with Gson, tags it with the current user id and type All,
 * and saves it through ActiveDAO. onPostExecute sends a refresh_actions broadcast and calls
 * onResume on the tab activity and discover fragment instances that exist.
 */
package cn.com.ixvivo.campus.http.task;

import android.content.Intent;
import android.os.AsyncTask;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.db.dao.ActiveDAO;
import cn.com.ixvivo.campus.db.entity.Active;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.http.api.ActiveAPI;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.ui.fragment.FragmentForDiscover;

import com.google.gson.Gson;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetActiveTask extends AsyncTask<Void, Void, Void> {

	ActiveAPI api = new ActiveAPI();

	@Override
	protected Void doInBackground(Void... params) {
		if (!isCancelled()) {
			api.getMyActive(new ActiveRequestListener(Active.Type.All));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (!isCancelled()) {
			Intent intent = new Intent("refresh_actions");
			BaseApplication.getInstance().sendBroadcast(intent);
			// 刷新首页动态显示
			if (FragmentTabActivity.mInstance != null) {
				FragmentTabActivity.mInstance.onResume();
			}
			// 刷新发现页
			if (FragmentForDiscover.mInstance != null) {
				FragmentForDiscover.mInstance.onResume();
			}
		}
	}

	class ActiveRequestListener implements RequestListener {

		/**
		 * Copied onto every activity this listener saves.
		 */
		private Active.Type type;

		public ActiveRequestListener(Active.Type type) {
			this.type = type;
		}

		@Override
		public void onComplete(String response) {
			if (!isCancelled()) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					Gson gson = new Gson();
					// A reply without an activities key saves nothing and is not treated as an
					// error.
					if (jsonObj.has("activities")) {
						JSONArray actives = jsonObj.getJSONArray("activities");
						ActiveDAO dao = new ActiveDAO();
						for (int i = 0; i < actives.length(); i++) {
							String activeStr = actives.getJSONObject(i)
									.getString("activity");
							Active active = gson.fromJson(activeStr,
									Active.class);
							// userid must hold a numeric string; otherwise Integer.valueOf throws
							// NumberFormatException, which the JSONException catch does not take.
							active.belong = Integer.valueOf(BaseApplication
									.getInstance().userid);
							active.type = type;
							dao.saveActive(active);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onIOException(IOException e) {
			e.printStackTrace();
		}

		@Override
		public void onError(CampusException e) {
			e.printStackTrace();
		}

	}

}
