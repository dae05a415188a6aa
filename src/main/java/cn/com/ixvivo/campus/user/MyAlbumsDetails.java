/*
 * Shows one album entry, loaded from the local database by the "id" extra: its title, HTML
 * message, category and a grid of medium-size photo thumbnails. The photo JSON is unpacked into
 * two parallel URL lists, medium and full. The grid is sized to fit every row of three, and
 * tapping a thumbnail opens a full-size pager at the same index. Thumbnails fetched over http are
 * also written to the image cache directory once they load.
 */
package cn.com.ixvivo.campus.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.classzones.ImageAdapter;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.activity.ImageViewPager;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;
import cn.com.ixvivo.campus.ui.widget.MyTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbumsDetails extends BaseActivity {
	private GridView mContentImgGV;
	private DisplayImageOptions options;
	/**
	 * The same index as in mediumPhotoUrls, so a grid position picks the matching full image.
	 */
	private ArrayList<String> fullPhotoUrls;
	private ArrayList<String> mediumPhotoUrls;
	private ImageLoadingListener listener;
	private MyTextView mContent;
	private TextView mTitle;
	private TextView mCategory;
	private MyAlbum myAlbum;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_album_details);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.my_studio_title);
		mContent = (MyTextView) findViewById(R.id.my_studio_content_text);
		mCategory = (TextView) findViewById(R.id.my_studio_category);
		mContentImgGV = (GridView) findViewById(R.id.my_studio_content_image_gv);
	}

	private void init() {
		id = getIntent().getStringExtra("id");
		myAlbum = BaseApplication.getDbManager().getMyAlbumById(id);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.download_image_icon)
				.showImageForEmptyUri(R.drawable.download_image_icon)
				.showImageOnFail(R.drawable.image_download_fail_icon)
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		listener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String url, View imageView,
					Bitmap loadedImage) {
				if (url.startsWith("http://")) {
					String fileName = Tools.url2fileName(url);
					ImageUtil.saveBitmap(BaseApplication.imageCache()
							.getAbsolutePath(), loadedImage, fileName);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		};

		mTitle.setText(myAlbum.title);
		mContent.setText(Html.fromHtml(myAlbum.message));
		// Double-quote characters are stripped from the stored category before it is shown.
		mCategory.setText(myAlbum.category.replaceAll("\"", ""));
		try {
			// Each array element holds a "photo" field that is itself a JSON string. Parsing it
			// yields "sizes" with a "medium" and a "full" URL, and both are added in the same loop
			// so the two lists stay aligned.
			JSONArray photos = new JSONArray(myAlbum.photos);
			if (photos.length() > 0) {
				mContentImgGV.setVisibility(View.VISIBLE);
				mediumPhotoUrls = new ArrayList<String>();
				fullPhotoUrls = new ArrayList<String>();
				for (int i = 0; i < photos.length(); i++) {
					String str = photos.getJSONObject(i).getString("photo");
					JSONObject jsonObj = new JSONObject(str);
					mediumPhotoUrls.add(jsonObj.getJSONObject("sizes")
							.getString("medium"));
					fullPhotoUrls.add(jsonObj.getJSONObject("sizes").getString(
							"full"));
				}
				mContentImgGV.setAdapter(new ImageAdapter(this, mediumPhotoUrls,
						options, listener));
				ViewGroup.LayoutParams layoutParams = mContentImgGV
						.getLayoutParams();
				if (layoutParams == null)
					layoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				// Ceiling of count / 3 rows at 80dp each plus 4dp. Example: 7 photos give 2 rows
				// plus 1 for the remainder, so 3 rows and dp2px(244).
				int rows = mediumPhotoUrls.size() / 3;
				if (mediumPhotoUrls.size() % 3 != 0)
					rows++;
				layoutParams.height = Tools.dp2px(this, rows * 80 + 4);
				mContentImgGV.setLayoutParams(layoutParams);
			} else {
				// An empty photo array hides the grid completely.
				mContentImgGV.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// On a parse error the rest of the photo setup stops, so the grid keeps the state it
			// had when the error was thrown.
			MyLog.e("CAMPUS", "解析json失败", e);
		}
	}

	private void setListener() {
		mContentImgGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MyAlbumsDetails.this,
						ImageViewPager.class);
				Bundle bundle = new Bundle();
				// The pager receives the full-size list and the tapped position under these two
				// keys.
				bundle.putStringArrayList("com.nostra13.example.universalimageloader.IMAGES",
						fullPhotoUrls);
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
}
