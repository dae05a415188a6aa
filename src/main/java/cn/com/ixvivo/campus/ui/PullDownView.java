/*
 * Wraps a caller-supplied ListView with a header row and pull-to-refresh. mListView must be set
 * before init. init inflates the header, attaches it as an unselectable list header, and applies
 * any wallpaper, avatar, name or visibility set earlier. A touch listener on the list tracks a
 * drag from the top: it records where the pull began and flips the hint once the drag passes 60
 * dp. On release it fires the listener and stays in the refreshing state until onRefreshComplete
 * clears it.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.Tools;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds a list (set into mListView before init) and gives it a header row: a wallpaper with an
 * avatar and a name, shown or hidden by isShowHeader, above a pull-down hint. Pulling the list
 * down from its top past the hint and letting go calls the refresh listener once, until
 * onRefreshComplete.
 */
public class PullDownView extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Public and not set by the constructors; it must be assigned before init and setAdapter.
	 */
	public ListView mListView;

	private OnRefreshListener mRefreshListener;
	private View mHeader;
	private ImageView mWallpaper;
	private ImageView mAvatar;
	private TextView mName;
	private TextView mHint;
	private boolean showHeader = true;
	private String wallpaperUrl, avatarUrl, name;
	/**
	 * Blocks new refreshes between the listener firing and onRefreshComplete.
	 */
	private boolean refreshing;
	/**
	 * Y of the touch where the pull started, or -1 while the list is not at its top.
	 */
	private float downY = -1;
	private boolean pulled;

	public PullDownView(Context context) {
		super(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_down_header, null);
		mWallpaper = (ImageView) mHeader.findViewById(R.id.pull_down_header_wallpaper);
		mAvatar = (ImageView) mHeader.findViewById(R.id.pull_down_header_avatar);
		mName = (TextView) mHeader.findViewById(R.id.pull_down_header_name);
		mHint = (TextView) mHeader.findViewById(R.id.pull_down_header_hint);
		mListView.addHeaderView(mHeader, null, false);
		// Values set before init were only stored in fields; these calls apply them now that the
		// views exist.
		isShowHeader(showHeader);
		setWallpaper(wallpaperUrl);
		setAvatarUrl(avatarUrl);
		setName(name);

		final int distance = Tools.dp2px(context, 60);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press counts as a pull start only when the first row, the header, is
					// visible.
					downY = mListView.getFirstVisiblePosition() == 0 ? event.getY() : -1;
					pulled = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag that began lower in the list starts counting once the list scrolls
					// back to its top.
					if (downY < 0 && mListView.getFirstVisiblePosition() == 0) {
						downY = event.getY();
					}
					if (downY >= 0 && !refreshing) {
						pulled = event.getY() - downY > distance;
						mHint.setText(pulled ? "松开刷新" : "下拉刷新");
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (pulled && !refreshing) {
						refreshing = true;
						mHint.setText("正在刷新...");
						if (mRefreshListener != null) {
							mRefreshListener.onRefresh();
						}
					}
					// Reset on every release or cancel so the next gesture starts fresh.
					downY = -1;
					pulled = false;
					break;
				}
				// Returning false leaves the event to the ListView, so normal scrolling keeps
				// working.
				return false;
			}
		});
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		if (mHint != null) {
			mHint.setText("下拉刷新");
		}
	}

	public void isShowHeader(boolean show) {
		showHeader = show;
		if (mHeader != null) {
			int visibility = show ? View.VISIBLE : View.GONE;
			mWallpaper.setVisibility(visibility);
			mAvatar.setVisibility(visibility);
			mName.setVisibility(visibility);
		}
	}

	public void setWallpaper(String url) {
		wallpaperUrl = url;
		if (mWallpaper != null && !TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, mWallpaper);
		}
	}

	public void setAvatarUrl(String url) {
		avatarUrl = url;
		if (mAvatar != null && !TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, mAvatar, BaseApplication.avatarOptions);
		}
	}

	public void setName(String name) {
		this.name = name;
		if (mName != null) {
			mName.setText(name);
		}
	}
}
