/*
 * Full-screen, swipeable viewer for a list of image URLs passed in the Intent extras. It opens at
 * the IMAGE_POSITION extra, or at the page kept in saved state. ImagePagerAdapter builds each page
 * from an inflated layout plus a TouchImageView and loads the URL through Universal Image Loader,
 * with a spinner during loading and a toast on failure. Tapping an image closes the viewer. The
 * adapter also keeps a position-to-view map for GalleryViewPager's CanGetItemView.
 * onActivityResult handles a save-picture result by decoding the returned file and saving it to
 * the album.
 */
package cn.com.ixvivo.campus.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.ui.BaseActivity;
import cn.com.ixvivo.campus.ui.widget.GalleryViewPager;
import cn.com.ixvivo.campus.ui.widget.TouchImageView;
import cn.com.ixvivo.campus.util.ImageUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageViewPager extends BaseActivity {
	/**
	 * Request code that onActivityResult matches before saving the returned picture file.
	 */
	public static final int REQUEST_SAVA_PIC = 13;
	/**
	 * Extra keys the launching Intent must use: an ArrayList<String> of URLs and an int start
	 * index.
	 */
	public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
	public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

	/**
	 * Key under which onSaveInstanceState stores the current page.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";

	DisplayImageOptions options;

	ViewPager pager;
	LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewpager);

		Bundle bundle = getIntent().getExtras();
		// The size of this list becomes the page count in getCount.
		ArrayList<String> imageUrls = bundle.getStringArrayList(IMAGES);
		int pagerPosition = bundle.getInt(IMAGE_POSITION, 0);
		// A saved position wins over the Intent one, so recreating the activity keeps the page the
		// user was on.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// Uses the stub drawable for empty or failed URIs and resets the view before loading so a
		// reused page never shows a stale image. Images are cached on disk, EXIF-rotated and
		// scaled EXACTLY. RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888. The result
		// fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.stub)
				.showImageOnFail(R.drawable.stub).resetViewBeforeLoading()
				.cacheOnDisc().considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		mInflater = getLayoutInflater();

		pager = (ViewPager) findViewById(R.id.image_viewpager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		// Called after setAdapter, because the page index is checked against the adapter's count.
		pager.setCurrentItem(pagerPosition);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class ImagePagerAdapter extends PagerAdapter implements
			GalleryViewPager.CanGetItemView {

		private ArrayList<String> images;

		/**
		 * Filled by instantiateItem, one entry per page position; a position instantiated again
		 * overwrites its entry.
		 */
		HashMap<Integer, TouchImageView> viewHashMap = new HashMap<Integer, TouchImageView>();

		ImagePagerAdapter(ArrayList<String> images) {
			this.images = images;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the FrameLayout that instantiateItem returned for this position.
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
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated with attachToRoot false; the layout is added to the container explicitly at
			// the end of the method.
			FrameLayout imageLayout = (FrameLayout) mInflater.inflate(
					R.layout.item_pager_image, view, false);

			// Created in code and laid over the inflated layout, which supplies the loading
			// spinner.
			TouchImageView photoView = new TouchImageView(view.getContext());
			photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			imageLayout.addView(photoView);
			viewHashMap.put(position, photoView);

			final ProgressBar spinner = (ProgressBar)imageLayout.findViewById(R.id.loading);

			ImageLoader.getInstance().displayImage(images.get(position),
					photoView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							// Failure types not listed here leave message null.
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(ImageViewPager.this, message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});
			// Adds the page view and returns that same view as the page key, which
			// isViewFromObject then compares against.
			view.addView(imageLayout);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No adapter state is kept; the activity saves the current page itself.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}

		@Override
		public TouchImageView getItemView(int index) {
			// Returns null for a position that was never instantiated.
			return viewHashMap.get(index);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	private void onInterceptTouchEv() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on a save request that returned RESULT_OK with a file path extra.
		if (requestCode == REQUEST_SAVA_PIC && resultCode == RESULT_OK) {// 保存图片
			String filePath = data.getStringExtra("key_file_path");
			if (!TextUtils.isEmpty(filePath)) {
				// The bitmap is decoded only for the save, then recycled below to release its
				// memory at once.
				Bitmap pic = BitmapFactory.decodeFile(filePath);
				boolean isSave = ImageUtil.saveBitmapToAlbum(this, pic);
				if (isSave) {
					Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
				}
				if (pic != null) {
					pic.recycle();
				}
			} else {
				Toast.makeText(this, "图片错误", Toast.LENGTH_SHORT).show();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
