/*
 * Shows the albums returned by getPicAlbum in a grid. Tapping one starts the picker class imported
 * from the activity package with request code 11, passing the album, the limit and the send-button
 * label. The picker's result is relayed to this screen's caller through the launching intent. The
 * back key and cancel both return 0.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.ixvivo.campus.Constants;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.activity.AlbumActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class AlbumFolderActivity extends BaseActivity {

	private Intent mIntent;
	
	private GridView gridView;

	private AlbumFolderGridViewAdapter gridImageFolderAdapter;
	private ArrayList<Album> dataList = new ArrayList<Album>();
	
	private int sendBtnRes;
	
	private int picCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_folder);
		findViewById();
		init();
		setListener();
	}

	private void findViewById() {
		gridView = (GridView) findViewById(R.id.activity_album_folder_media_gv);
	}

	private void init() {
		mIntent = getIntent();
		// Limit and label default to 9 and the stock send label, then are forwarded unchanged to
		// each album screen.
		picCount = getIntent().getIntExtra("picCount", 9);
		sendBtnRes = getIntent().getIntExtra("sendBtnRes",  R.string.gallery_pic_selecting_send);
		dataList = getPicAlbum();
		gridImageFolderAdapter = new AlbumFolderGridViewAdapter(this,
				dataList);
		gridView.setAdapter(gridImageFolderAdapter);
	}

	private void setListener() {

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(AlbumFolderActivity.this, AlbumActivity.class);
				// The cast picks the Serializable overload of putExtra, so the album travels as a
				// Serializable extra.
				intent.putExtra(Constants.ALBUM_KEY, (Serializable) dataList.get(position));
				intent.putExtra("picCount", picCount);
				// The same limit goes under both the plain key and the child's MAX_NUM key, so
				// either name reads the same value.
				intent.putExtra(AlbumActivity.MAX_NUM, picCount);
				intent.putExtra("sendBtnRes", sendBtnRes);
				startActivityForResult(intent, 11);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On OK the child's extras are copied onto the launching intent, its picture list
		// (SELECTED_PIC) under "selectedPic".
		// Code 0 closes this screen too, and any other code, such as 1 from the child's back
		// button, keeps it open.
		if (requestCode == 11) {
			if (resultCode == RESULT_OK) { // 点击确定按钮
				mIntent.putExtras(data.getExtras());
				mIntent.putStringArrayListExtra("selectedPic", data.getStringArrayListExtra(AlbumActivity.SELECTED_PIC));
				setResult(RESULT_OK, mIntent);
				finish();
			} else if (resultCode == 0) {
				// RESULT_CANCELED is 0, so a child cancel is passed up as the same code.
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		}
	}

	public void cancel(View view) {
		setResult(0, mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is consumed and reported as 0, just like cancel.
			setResult(0, mIntent);
			this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// Finishes without setting a result.
		this.finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
