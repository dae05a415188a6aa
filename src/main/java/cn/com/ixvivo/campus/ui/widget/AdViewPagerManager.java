/*
 * Turns a list of image URLs into an auto-advancing, looping ViewPager banner with a row of
 * position dots on every page. The constructor builds one page view per URL, or four when there
 * are exactly two URLs, installs MyViewPagerAdapter, and starts the auto-advance. That
 * auto-advance is a single self-rescheduling handler message with what == 1. The touch listener
 * pauses it on press and restarts it on release or cancel. A release that barely moved is reported
 * to onItemClickListener as the index of the current image.
 */
package cn.com.ixvivo.campus.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.ixvivo.campus.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AdViewPagerManager {

    /**
     * Holds the caller's list itself, so getUrlList exposes that same list. Click positions are
     * taken modulo its size.
     */
    private ArrayList<String> urlList = new ArrayList<String>();

    private Context mContext;

    int count = 0;
    float touchdown_x = 0;
    float touchdown_y = 0;

    /**
     * Delay in milliseconds between automatic page turns. It is read each time a message is
     * scheduled, so setDuration takes effect from the next scheduled turn.
     */
    int duration = 4000;
    /**
     * Dot width and height in dp. It is read only by the constructor's loops.
     */
    int dot_size = 10;

    /**
     * Largest movement in pixels, per axis, that still counts as a tap.
     */
    int touch_range = 0;

    onItemClickListener mItemClickListener = null;

    private ViewPager mViewPager;

    public AdViewPagerManager(ArrayList<String> dataList, final ViewPager mViewPager,
            Context mContext) {
        this.urlList = dataList;
        this.mContext = mContext;
        this.mViewPager = mViewPager;
        // Two dp converted to pixels; for example, density 3.0 gives 6 px.
        touch_range = (int) (2 * mContext.getResources().getDisplayMetrics().density);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final List<View> viewList = new ArrayList<View>();

        // Each page gets its own image and its own dot row. In that row, dot i is green on page i
        // and every other dot is grey.
        for (int i = 0; i < urlList.size(); i++) {
            View view = inflater.inflate(R.layout.ad_item_pager, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);

            // Images are cached in memory and decoded as RGB_565, with default_active shown while
            // loading, on failure, and for an empty URI.
            DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showStubImage(R.drawable.default_active)
                    .showImageOnFail(R.drawable.default_active)
                    .showImageForEmptyUri(R.drawable.default_active).build();
            ImageLoader.getInstance().displayImage(urlList.get(i), imageView,
                    defaultDisplayImageOptions);
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ScaleType.FIT_XY);
            LinearLayout dot_layout = (LinearLayout) view.findViewById(R.id.dot_layout);

            for (int j = 0; j < urlList.size(); j++) {
                ImageView dotView = new ImageView(mContext);
                if (j == i) {
                    dotView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.choose_green));
                } else {
                    dotView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.choose_hui));
                }
                // Dot size and left margin scale with density; at 2.0, each dot is 20×20 px with
                // an 8 px margin.
                float density = mContext.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(
                        (int) (dot_size * density), (int) (dot_size * density));
                lpLayoutParams.setMargins((int) (4 * density), 0, 0, 0);
                lpLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                dotView.setLayoutParams(lpLayoutParams);
                dot_layout.addView(dotView);
            }
            viewList.add(view);
        }
        // With two URLs, two more pages are built that repeat image 0 and image 1 with the same
        // dots, giving four views. Page position % 4 then cycles 0,1,0,1 through the images.
        if (urlList.size() == 2) {
            for (int i = 0; i < 4 - urlList.size(); i++) {
                View view = inflater.inflate(R.layout.ad_item_pager, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);

                DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .showStubImage(R.drawable.default_active)
                        .showImageOnFail(R.drawable.default_active)
                        .showImageForEmptyUri(R.drawable.default_active).build();
                ImageLoader.getInstance().displayImage(urlList.get(i), imageView,
                        defaultDisplayImageOptions);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ScaleType.FIT_XY);
                LinearLayout dot_layout = (LinearLayout) view.findViewById(R.id.dot_layout);

                for (int j = 0; j < urlList.size(); j++) {
                    ImageView dotView = new ImageView(mContext);
                    if (j == i) {
                        dotView.setImageBitmap(BitmapFactory.decodeResource(
                                mContext.getResources(), R.drawable.choose_green));
                    } else {
                        dotView.setImageBitmap(BitmapFactory.decodeResource(
                                mContext.getResources(), R.drawable.choose_hui));
                    }
                    float density = mContext.getResources().getDisplayMetrics().density;
                    LinearLayout.LayoutParams lpLayoutParams = new LinearLayout.LayoutParams(
                            (int) (dot_size * density), (int) (dot_size * density));
                    lpLayoutParams.setMargins((int) (4 * density), 0, 0, 0);
                    lpLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    dotView.setLayoutParams(lpLayoutParams);
                    dot_layout.addView(dotView);
                }
                viewList.add(view);
            }
        }

        MyViewPagerAdapter madAdapter = new MyViewPagerAdapter(viewList);
        mViewPager.setAdapter(madAdapter);
        mViewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                v.getWidth();
                v.getHeight();

                // The ViewPager claims the gesture from its parent on every event. ACTION_MOVE
                // hands it back when the motion is mostly vertical.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Pressing stops the auto-advance so the page does not turn under the finger.
                    handler.removeMessages(1);
                    touchdown_x = event.getRawX();
                    touchdown_y = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessageDelayed(1, duration);
                    }
                    // a touch that barely moved counts as a click on the current item
                    if (event.getRawX() - touchdown_x <= touch_range
                            && event.getRawX() - touchdown_x >= -touch_range
                            && event.getRawY() - touchdown_y <= touch_range
                            && event.getRawY() - touchdown_y >= -touch_range) {
                        // The current page is mapped back to an image index; for example, with two
                        // URLs, page 3 gives 3 % 2 = 1.
                        if (mItemClickListener != null) {
                            mItemClickListener
                                    .onItemclick(mViewPager.getCurrentItem() % urlList.size());
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // The gesture was taken by the parent, so auto-advance resumes without a click.
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessageDelayed(1, duration);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The comparison is measured from the press point. If vertical travel exceeds
                    // horizontal, the parent may intercept, for example to scroll.
                    if (Math.abs(event.getRawX() - touchdown_x) < Math.abs(event.getRawY()
                            - touchdown_y)) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    break;
                }
                }
                // Returning false lets the ViewPager still handle the event for swiping.
                return false;
            }
        });

        // Starts the single auto-advance chain. Later restarts check hasMessages(1) first so that
        // only one chain runs.
        Message msg = handler.obtainMessage(1, "");
        handler.sendMessageDelayed(msg, duration);

    }

    public ArrayList<String> getUrlList() {
        return urlList;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDot_size() {
        return dot_size;
    }

    public void setDot_size(int dot_size) {
        this.dot_size = dot_size;
    }

    public void resumePicPlay() {
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, duration);
        }
    }

    public void stopPicPlay() {
        handler.removeMessages(1);
    }

    /**
     * Clears the handler field once pending turns are removed.
     */
    public void destroy() {
        stopPicPlay();
        handler = null;
    }

    /**
     * Bound to the main looper so that page changes run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // Advances one page and schedules the next turn, so the chain keeps itself going
                // until removeMessages(1) is called.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                handler.sendEmptyMessageDelayed(1, duration);

                break;

            default:
                break;
            }
        }
    };

    /**
     * Maps a very large virtual page range onto a small list of reused views by taking position %
     * count.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private List<View> mListViews;
        private int count = 0;
        /**
         * Stays -1 until an addView call fails in instantiateItem, and then holds that view's
         * index.
         */
        private int p = -1;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
            count = mListViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Because position % count is never negative, the second test is always true. Views
            // are removed only while p is still -1.
            if (p == -1 && position % count != p) {
                container.removeView(mListViews.get(position % count));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mListViews.get(position % count).getParent();
            try {
                // addView throws if the view already has a parent. The failure is recorded in p
                // and the same view is still returned.
                container.addView(mListViews.get(position % count));
            } catch (Exception e) {
                p = position % count;
            }

            return mListViews.get(position % count);
        }

        @Override
        public int getCount() {
            // With two or more views, 300000 virtual pages let the banner keep scrolling forward.
            // With zero or one view, the real count is used and there is no looping.
            return count <= 1 ? count : 300000;

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    /**
     * Receives the image index of a tap, in the range from 0 to urlList.size() - 1.
     */
    public interface onItemClickListener {

        void onItemclick(int position);

    }

    public onItemClickListener getmItemClickListener() {
        return mItemClickListener;
    }

    public void setmItemClickListener(onItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
