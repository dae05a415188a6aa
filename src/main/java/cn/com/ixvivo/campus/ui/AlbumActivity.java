/*
 * Lets the user tick images from one album passed in the intent, up to picCount, which is 9 unless
 * the caller sends another. selectedDataList holds the selection: adapter checkbox callbacks add
 * or remove paths, and refreshCount mirrors its size into the badge and buttons. The
 * ImageViewPagerWeixin preview hands its list back through onActivityResult. Send returns the list
 * under "selectedPic" with RESULT_OK, the back key or back view returns 1, and cancel returns 0.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.Constants;
import cn.com.ixvivo.campus.R;

import java.util.ArrayList;
import java.util.Iterator;

public class AlbumActivity extends BaseActivity {

	private Intent mIntent;

	private Album album;
	private ProgressBar progressBar;
	private GridView gridView;
	private Button okButton;
	private Button preview;
	private ImageView mCountImage;
	private TextView mCount;

	private AlbumGridViewAdapter gridImageAdapter;
	private ArrayList<String> selectedDataList = new ArrayList<String>();
	private static final int REQUEST_PREVIEW = 200;
	private int picCount;

	private int sendBtnRes;
	
	private TextView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		progressBar = (ProgressBar) findViewById(R.id.activity_album_progressbar);
		gridView = (GridView) findViewById(R.id.media_in_folder_gv);
		okButton = (Button) findViewById(R.id.media_send);
		mCountImage = (ImageView) findViewById(R.id.media_selected_count_bg);
		mCount = (TextView) findViewById(R.id.media_selected_count);
		preview = (Button) findViewById(R.id.media_preview);
		mTitle = (TextView) findViewById(R.id.activity_album_title);
	}

	private void init() {
		mIntent = getIntent();
		album = (Album) mIntent.getSerializableExtra(Constants.ALBUM_KEY); 

		mTitle.setText(album.getName());
		
		sendBtnRes = getIntent().getIntExtra("sendBtnRes", R.string.gallery_pic_selecting_send);
		okButton.setText(sendBtnRes);
		picCount = getIntent().getIntExtra("picCount", 9);
		
		progressBar.setVisibility(View.GONE);
		
		gridImageAdapter = new AlbumGridViewAdapter(this, album.getImagePathList(), selectedDataList);

		gridView.setAdapter(gridImageAdapter);
		gridImageAdapter.notifyDataSetChanged();
	}

	private void setListener() {

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlbumActivity.this, ImageViewPagerWeixin.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("selectedDataList", selectedDataList);
				bundle.putStringArrayList("allDataList", album.getImagePathList());
				bundle.putInt("picCount", picCount);
				// The tapped grid index travels under this key next to the full album list, while
				// the preview button below sends no index.
				bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
				bundle.putInt("sendBtnRes", sendBtnRes);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_PREVIEW);
			}
		});

		gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(CheckBox view, int position, String path, boolean isChecked) {
				// Only a new tick is blocked at the limit; unticking always goes through. With
				// picCount 9 and 9 paths chosen, a tenth tick shows a toast and the box is
				// unchecked again, leaving the list unchanged.
				if (selectedDataList.size() >= picCount && isChecked) {
					Toast.makeText(AlbumActivity.this, "你最多可以选择" + picCount + "张图片", Toast.LENGTH_SHORT).show();
					view.setChecked(false);
				} else {
					if (isChecked) {
						selectedDataList.add(path);
					} else {
						// The iterator removes every copy of the path without a
						// ConcurrentModificationException.
						Iterator<String> iter = selectedDataList.iterator();
						while (iter.hasNext()) {
							String tmpPath = iter.next() ;
							if(tmpPath.equals(path)){
								iter.remove();
							}
						}
					}
					refreshCount();
				}
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult();
				finish();
			}
		});

		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AlbumActivity.this, ImageViewPagerWeixin.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("selectedDataList", selectedDataList);
				// The selection is sent as both the selected and the full list, unlike the grid
				// tap, which sends the whole album.
				bundle.putStringArrayList("allDataList", selectedDataList);
				bundle.putInt("picCount", picCount);
				bundle.putInt("sendBtnRes", sendBtnRes);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_PREVIEW);
			}
		});

	}
	
	private void setResult(){
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("selectedPic", selectedDataList);
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PREVIEW) {
			// The list is taken before the result code is checked, so both branches below use what
			// the preview returned; the field now holds a new list, which is why the adapter is
			// given it again through setData.
			selectedDataList = data.getExtras().getStringArrayList("selectedDataList");
			// 0 is RESULT_CANCELED: the preview closed without confirming, so the grid and badge
			// are redrawn from the returned list.
			if (resultCode == 0) {
				refreshCount();
				gridImageAdapter.setData(selectedDataList);
				gridImageAdapter.notifyDataSetChanged();
			}
			if (resultCode == RESULT_OK) { // 点击确定按钮
				setResult();
				finish();
			}
		}
	}

	private void refreshCount() {
		// Preview and send are enabled only while at least one path is chosen, so the send button
		// cannot return an empty list.
		if (selectedDataList.size() > 0) {
			mCountImage.setVisibility(View.VISIBLE);
			mCount.setVisibility(View.VISIBLE);
			mCount.setText(String.valueOf(selectedDataList.size()));
			preview.setEnabled(true);
			okButton.setEnabled(true);
		} else {
			mCountImage.setVisibility(View.GONE);
			mCount.setVisibility(View.GONE);
			preview.setEnabled(false);
			okButton.setEnabled(false);
		}
	}

	@Override
	public void back(View view) {
		toAlbum();
	}

	private void toAlbum() {
		// 1 equals RESULT_FIRST_USER, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the
		// caller can tell a back step from a cancel.
		setResult(1, mIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// No result is set here, so the caller gets RESULT_CANCELED unless one was set earlier.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void cancel(View view) {
		setResult(0, mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key is consumed and reported as result 1.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toAlbum();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
