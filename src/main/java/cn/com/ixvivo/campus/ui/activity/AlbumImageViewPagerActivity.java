/*
 * Shows a list of image paths full screen, one per page, starting at the INDICATOR index, with a
 * checkbox that adds or removes the current image from a selection. The selection comes in as
 * SELECTED_IMAGES and is capped at MAXNUM. currentPage, updated by onPageSelected, decides which
 * file the checkbox, the indicator and the selection calls act on. Every exit goes through
 * selectFinish, which sends the selection back under AlbumActivity.SELECTED_PIC, with RESULT_OK
 * only from the finish button and selectFinish(View).
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.widget.GalleryViewPager;
import cn.com.ixvivo.campus.ui.widget.TouchImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 进入相册查看图片
 */
public class AlbumImageViewPagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
	public final static String IMAGES = "page_images";
	public final static String INDICATOR = "page_indicator";
	public final static String SELECTED_IMAGES = "selected_images";
	public final static String MAXNUM = "MAXNUM";

	private GalleryViewPager mViewPager;
	private CheckBox mCheckBox;
	private Button mFinishBtn;
	private ImageButton mBackImgBtn;
	private TextView mIndicatorInfo;
	/**
	 * Selection limit from MAXNUM, 9 when the extra is absent.
	 */
	private int maxnum;
	private int currentPage;

	private ArrayList<String> files = new ArrayList<String>();
	private ArrayList<String> selectedFiles = new ArrayList<String>();
	private int selectedNum;
	DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_imageview_pager);
		findViewById();
		setListener();
		init();
	}

	private void findViewById() {
		mViewPager = (GalleryViewPager) findViewById(R.id.vPager_album_image);
		mCheckBox = (CheckBox) findViewById(R.id.chk_album_preview_photos_select);
		mFinishBtn = (Button) findViewById(R.id.btn_media_preview_finish);
		mBackImgBtn = (ImageButton) findViewById(R.id.imgBtn_back);
		mIndicatorInfo = (TextView) findViewById(R.id.tv_indicator_info);
	}

	private void setListener() {
		mFinishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFinish(RESULT_OK);
			}
		});

		mBackImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFinish(RESULT_CANCELED);
			}
		});
	}

	private void init() {
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.download_image_icon)
		.showImageOnFail(R.drawable.image_download_fail_icon)
		.cacheOnDisc()
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		currentPage = getIntent().getIntExtra(INDICATOR, 0);
		files = getIntent().getStringArrayListExtra(IMAGES);
		selectedFiles = getIntent().getStringArrayListExtra(SELECTED_IMAGES);
		// May be null when the caller passed no selection; later methods check for that.
		selectedNum = selectedFiles == null ? 0 : selectedFiles.size();
		maxnum = getIntent().getIntExtra(MAXNUM, 9);
		mViewPager.setAdapter(new ImagePagerAdapter(files));
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(currentPage);
		// The checkbox is set here for the starting page, before any page change happens.
		if (selectedFiles != null
				&& selectedFiles.contains(files.get(currentPage))) {
			mCheckBox.setChecked(true);
		} else {
			mCheckBox.setChecked(false);
		}
		setIndicator();
		setSelectedCount();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		String file = files.get(position);
		if (selectedFiles != null && selectedFiles.contains(file)) {
			mCheckBox.setChecked(true);
		} else {
			mCheckBox.setChecked(false);
		}
		currentPage = position;
		setIndicator();
	}

	private void setIndicator() {
		// Shown 1-based: page index 2 of 10 images reads "3/10".
		mIndicatorInfo.setText(String.format("%1$d/%2$d", currentPage + 1,
				files.size()));
	}
	
	private void setSelectedCount() {
		// The finish button is disabled while nothing is selected.
		if (selectedFiles != null && selectedFiles.size() > 0) {
			mFinishBtn.setText(String.format("确定(%1$d/%2$d)",
					selectedFiles.size(),maxnum));
			mFinishBtn.setEnabled(true);
		} else {
			mFinishBtn.setText("确定");
			mFinishBtn.setEnabled(false);
		}
	}
	
	/**
	 * The checkbox has already toggled when this runs, so isChecked gives the new state. If the
	 * limit is already reached, the tick is undone: with maxnum 9 and 9 selected, checking a tenth
	 * shows the toast and clears the box.
	 */
	public void checkboxClick(View view) {
		if (selectedFiles == null) {
			selectedFiles = new ArrayList<String>();
		}
		if (mCheckBox.isChecked()) {
			if (selectedFiles.size() >= maxnum) {
				Toast.makeText(AlbumImageViewPagerActivity.this, "你最多只能选择" + maxnum + "张图片", 1000).show();
				mCheckBox.setChecked(false);
				return;
			}
			selectedFiles.add(files.get(currentPage));
		} else {
			selectedFiles.remove(files.get(currentPage));
		}
		setSelectedCount();
	}
	
	/**
	 * Handles clicks on the area around the checkbox, so the state is read before toggling and the
	 * box is set by hand only after the limit check passes.
	 */
	public void checkboxWrapClick(View view) {
		if (selectedFiles == null) {
			selectedFiles = new ArrayList<String>();
		}
		if (!mCheckBox.isChecked()) {
			if (selectedFiles.size() >= maxnum) {
				Toast.makeText(AlbumImageViewPagerActivity.this, "你最多只能选择" + maxnum + "张图片", 1000).show();
				return;
			}
			mCheckBox.setChecked(true);
			selectedFiles.add(files.get(currentPage));
		} else {
			mCheckBox.setChecked(false);
			selectedFiles.remove(files.get(currentPage));
		}
		setSelectedCount();
	}
	
	public void selectFinish(View view) {
		selectFinish(RESULT_OK);
	}
	
	@Override
	public void back(View view) {
		selectFinish(RESULT_CANCELED);
	}

	/**
	 * The extras are added to the launching intent, so the original extras go back to the caller
	 * along with the selection.
	 */
	private void selectFinish(int resultCode) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(AlbumActivity.SELECTED_PIC,
				selectedFiles);
		Intent intent = getIntent();
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set first; super then handles the back key as usual.
			selectFinish(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 由于是viewpager所以添加一个Adapter
	 */
	public class ImagePagerAdapter extends PagerAdapter implements GalleryViewPager.CanGetItemView {
		/**
		 * Page views by position, used by getItemView for GalleryViewPager.
		 */
		HashMap<Integer, TouchImageView> viewHashMap = new HashMap<Integer, TouchImageView>();
		private ArrayList<String> images;

		ImagePagerAdapter(ArrayList<String> images) {
			this.images = images;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The layout is inflated without attaching it; the TouchImageView is added to it and
			// the local path is wrapped as a file URI for the loader.
			FrameLayout imageLayout = (FrameLayout) LayoutInflater.from(AlbumImageViewPagerActivity.this).inflate(R.layout.item_pager_image, container, false);
			TouchImageView photoView = new TouchImageView(container.getContext());
			imageLayout.addView(photoView);
			viewHashMap.put(position, photoView);
			@SuppressWarnings("unused")
			ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(images.get(position)), photoView, options);
			container.addView(imageLayout);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as the key object, so identity
			// comparison matches the view.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public TouchImageView getItemView(int key) {
			return viewHashMap.get(key);
		}
	}// end ImagePagerAdapter
}// end AlbumImageViewPagerActivity
