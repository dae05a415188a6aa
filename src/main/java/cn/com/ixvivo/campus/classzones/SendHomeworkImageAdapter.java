/*
 * Keeps an ordered list of image URL strings for a homework post and shows each one as a grid cell
 * with the image and a delete icon. Clicking the icon opens a confirmation dialog, and its OK
 * button removes that URL and calls notifyDataSetChanged. The add, remove and setData methods
 * change the list without notifying, so callers who use them must refresh the grid themselves.
 */
package cn.com.ixvivo.campus.classzones;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ixvivo.campus.R;
import cn.com.ixvivo.campus.util.ImageManager2;

import java.util.ArrayList;
import java.util.List;

public class SendHomeworkImageAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Grid position n shows element n of this list, and getImageUrls returns this same list, so
	 * edits made through it change what the adapter shows.
	 */
	private ArrayList<String> imageUrls;

	public SendHomeworkImageAdapter(Context context) {
		mContext = context;
		imageUrls = new ArrayList<String>();
	}

	public void add(int idx, String url) {
		imageUrls.add(idx, url);
	}

	public void add(String url) {
		imageUrls.add(url);
	}

	public void addAll(ArrayList<String> url) {
		imageUrls.addAll(url);
	}

	public void addAll(int idx, ArrayList<String> url) {
		imageUrls.addAll(idx, url);
	}

	public void remove(String url) {
		imageUrls.remove(url);
	}

	/**
	 * Keeps the caller's list itself instead of copying it, so later add and remove calls change
	 * that list too.
	 */
	public void setData(ArrayList<String> list) {
		this.imageUrls = list;
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public String getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		// A recycled cell carries its ViewHolder as its tag, so findViewById runs only when a new
		// layout is inflated.
		ViewHolder vh = null;
		if (view == null) {
			vh = new ViewHolder();
			RelativeLayout layout = (RelativeLayout) LayoutInflater
					.from(mContext).inflate(
							R.layout.item_grid_image_send_homework, parent,
							false);
			vh.image = (ImageView) layout.findViewById(R.id.image);
			vh.delete = (ImageView) layout
					.findViewById(R.id.grid_image_delete);
			layout.setTag(vh);
			view = layout;
		} else {
			vh = (ViewHolder) view.getTag();
		}

		String fileUrl = imageUrls.get(position);

		if (fileUrl.contains("file://")) { // 是本地照片，需要将前缀去掉显示
			fileUrl = fileUrl.replaceFirst("file://", "");
		}
		vh.delete.setVisibility(View.VISIBLE);
		vh.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteDialog(getItem(position));
			}
		});
		ImageManager2.from(mContext).displayImage(vh.image, fileUrl,
				R.drawable.friends_sends_pictures_no);
		return view;
	}

	public List<String> getImageUrls() {
		return imageUrls;
	}

	public void showDeleteDialog(final String url) {
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.setContentView(R.layout.easemob_alert_dialog);
		Window window = dialog.getWindow();

		Button cancle = (Button) window.findViewById(R.id.btn_cancel);
		cancle.setVisibility(View.VISIBLE);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		TextView message = (TextView) window.findViewById(R.id.alert_message);
		message.setText("确定删除吗？");
		((TextView) window.findViewById(R.id.title)).setVisibility(View.GONE);

		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ArrayList.remove(Object) drops only the first equal string, so if a URL was
				// added twice, one copy stays in the grid.
				imageUrls.remove(url);
				notifyDataSetChanged();
				dialog.cancel();
			}
		});
	}

	class ViewHolder {
		ImageView image;
		ImageView delete;
	}
}
