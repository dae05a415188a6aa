/*
 * Works on a copy of the incoming list, which the pager adapter reads live. delete removes the
 * current page's entry and asks the adapter to rebuild. Every finish, whether from the back key or
 * from deleting the last picture, returns the remaining list as the result.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pages through the pictures a sender has picked ("dataList", starting at IMAGE_POSITION); the
 * delete button drops the one shown. The pictures left always go back as "dataList".
 */
public class ImageViewPagerDelete extends BaseActivity {

	private ArrayList<String> dataList;
	private ViewPager pager;
	private PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewpager_delete);
		Bundle bundle = getIntent().getExtras();
		// Copied so that removals never touch the caller's list; the "dataList" extra must be
		// present for the copy to succeed.
		dataList = new ArrayList<String>(bundle.getStringArrayList("dataList"));
		pager = (ViewPager) findViewById(R.id.image_viewpager_delete_pager);
		adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImageViewPagerDelete.this);
				ImageLoader.getInstance().displayImage(dataList.get(position), imageView);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			// POSITION_NONE makes every page be recreated on notifyDataSetChanged, so the pages
			// after a removed one shift to their new images.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		};
		pager.setAdapter(adapter);
		pager.setCurrentItem(bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0));
	}

	public void delete(View view) {
		if (dataList.size() > 0) {
			dataList.remove(pager.getCurrentItem());
			adapter.notifyDataSetChanged();
		}
		// Checked after the removal, so deleting the last picture closes the viewer and returns an
		// empty list.
		if (dataList.size() == 0) {
			finish();
		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("dataList", dataList);
		// RESULT_OK is set even when nothing was deleted.
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
