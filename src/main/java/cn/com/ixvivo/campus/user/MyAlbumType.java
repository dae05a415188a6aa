/*
 * Shows a list of album categories fetched from the server and returns the one the user taps to
 * the calling screen. The launching intent supplies the currently selected category id and a
 * toChild flag. GetDataTask loads categories for either the parent guid or the user's own guid and
 * refills the list the adapter already holds. A tap reads the id and name that MyAlbumTypeAdapter
 * stored as row tags, and determine puts them into the original intent as the result before
 * finishing.
 */
package cn.com.ixvivo.campus.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.http.CampusException;
import cn.com.ixvivo.campus.http.api.PersonalAPI;
import cn.com.ixvivo.campus.http.RequestListener;
import cn.com.ixvivo.campus.ui.BaseActivity;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的相册分类
 */
public class MyAlbumType extends BaseActivity {
	
	/**
	 * Shared with the adapter by reference and refreshed in place, so the adapter sees the new
	 * items.
	 */
	private LinkedList<MyAlbumTypeModel> mListItems;
	private ListView mListView;
	private MyAlbumTypeAdapter mAdapter;
	/**
	 * Starts as the category passed in by the caller (0 when absent) and is overwritten by the
	 * tapped row's id.
	 */
	private int mCategory;
	private String mCategoryName;
	/**
	 * 是否是到小孩的分类列表
	 */
	private boolean isToChild;
	private Intent mIntent;
	private ProgressBar progressBar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album_type);
		
		// Views are looked up before init, because init attaches the adapter to mListView.
		findViewById();
		init();
		setListener();
	}
	
	private void findViewById() {
		mListView = (ListView)findViewById(R.id.my_album_type_listview);
		progressBar = (ProgressBar)findViewById(R.id.album_type_progressBar);
	}
	
	private void init() {
		mIntent = getIntent();
		mCategory = mIntent.getIntExtra("category", 0);
		isToChild = mIntent.getBooleanExtra("toChild", false);
		
		mListItems = new LinkedList<MyAlbumTypeModel>();
		
		mAdapter = new MyAlbumTypeAdapter(this, mListItems, mCategory);
		mListView.setAdapter(mAdapter);
		
		new GetDataTask().execute();
	}
	
	private void setListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Relies on the tags MyAlbumTypeAdapter sets on each row under these two ids.
				mCategory = (Integer)view.getTag(R.id.my_album_type_btn);
				mCategoryName = (String)view.getTag(R.id.my_album_type_name);
				determine();
			}
		});
	}
	
	public void determine() {
		Bundle bundle = new Bundle();
		bundle.putInt("category", mCategory);
		bundle.putString("categoryName", mCategoryName);
		// Reuses the launching intent as the result, so its original extras travel back along with
		// category and categoryName.
		mIntent.putExtras(bundle);
		setResult(RESULT_OK,mIntent);
		finish();
	}
	
	
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<MyAlbumTypeModel>>{

		@Override
		protected LinkedList<MyAlbumTypeModel> doInBackground(Void... params) {
			final LinkedList<MyAlbumTypeModel> mList = new LinkedList<MyAlbumTypeModel>();
			
			PersonalAPI personalAPI = new PersonalAPI(BaseApplication.getCampus().getAccessToken());
			personalAPI.getCategories(new RequestListener() {
				
				@Override
				public void onIOException(IOException e) {
					
				}
				
				@Override
				public void onError(CampusException e) {
					
				}
				
				@Override
				public void onComplete(String response) {
					try {
						JSONObject mJsonObject = new JSONObject(response);
						JSONArray mArray = mJsonObject.getJSONArray("tag_categories");
						for (int i = 0; i < mArray.length(); i++) {
							// Each array element wraps its fields in a tag_category object that
							// carries id, name and system.
							JSONObject mObject = mArray.getJSONObject(i).getJSONObject("tag_category");
							MyAlbumTypeModel item = new MyAlbumTypeModel();
							item.id = mObject.getInt("id");
							item.name = mObject.getString("name");
							item.system = mObject.getBoolean("system");
							mList.add(item);
						}
					} catch (JSONException e) {
						
					}
				}
			}, (isToChild == true?BaseApplication.getCampus().getParentGuid():BaseApplication.getCampus().getGuid()));
			
			return mList;
		}
		
		@Override
		protected void onPostExecute(LinkedList<MyAlbumTypeModel> result) {
			progressBar.setVisibility(View.GONE);
			// The list is cleared and refilled rather than replaced, because the adapter keeps a
			// reference to mListItems.
			mListItems.clear();
			mListItems.addAll(result);
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
}
