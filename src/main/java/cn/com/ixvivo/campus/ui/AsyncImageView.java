/*
 * An ImageView that fetches a picture off the UI thread, rounds its corners and resizes itself to
 * it. startLoad cancels any running AsyncLoad and starts a new one. doInBackground resolves the
 * reference (an http URL, a file URI, or a bare id turned into a fileserver URL), then reads it
 * from disk or downloads it into BaseApplication.imageCache(). onPostExecute shows the bitmap or
 * the default resource. Each setImage override cancels a pending load, so an image set directly is
 * not overwritten later, and the optional ProgressBar is shown while a load runs.
 */
package cn.com.ixvivo.campus.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.util.ImageUtil;
import cn.com.ixvivo.campus.util.MyLog;
import cn.com.ixvivo.campus.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片加载显示类
 * 
 */
public class AsyncImageView extends ImageView {

	private static String Tag = "cn.com.ixvivo.campus.ui.AsyncImageView";
	private AsyncLoad load;
	/**
	 * Set only by the two-argument constructor; when null every spinner step is skipped.
	 */
	private ProgressBar dialog;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, ProgressBar pressDialog) {
		super(context);
		dialog = pressDialog;
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The null check matters because ImageView constructors can set an image from XML before
		// any load exists.
		if (load != null) {
			load.cancel(true);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (load != null) {
			load.cancel(true);
		}
	}

	@Override
	public void setImageLevel(int level) {
		super.setImageLevel(level);
		if (load != null) {
			load.cancel(true);
		}
	}

	@Override
	public void setImageMatrix(Matrix matrix) {
		super.setImageMatrix(matrix);
		if (load != null) {
			load.cancel(true);
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (load != null) {
			load.cancel(true);
		}
	}

	@Override
	public void setImageState(int[] state, boolean merge) {
		super.setImageState(state, merge);
		if (load != null) {
			load.cancel(true);
		}
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (load != null) {
			load.cancel(true);
		}
	}

	public void startLoad(String fileName, final int defaultSize, final int defaultImg, final int desiredWidth, final int desiredHeight, final int pixels) {
		// Cancelling the old task stops its result from landing on this view, since a cancelled
		// AsyncTask gets onCancelled instead of onPostExecute.
		if (load != null) {
			load.cancel(true);
		}
		try {
			load = new AsyncLoad();
			// Positions matter: doInBackground reads args[0] as the reference, args[2] as the
			// fallback resource and args[5] as the corner radius.
			load.execute(fileName, defaultSize, defaultImg, desiredWidth, desiredHeight, pixels);
		} catch (Exception e) {
			MyLog.e(Tag, "网络图片获取失败", e);
		}
	}

	private class AsyncLoad extends AsyncTask<Object, Void, Bitmap> {
		private boolean cancel = false;
		private int defaultImg = 0;

		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				dialog.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(Object... args) {

			Bitmap bitmap = null;

			if (args != null && args[0] != null) {
				String fileName = args[0].toString();
				String img_url;
				// 判断图片url是网络图片还是本地图片
				boolean isLocalFile = false;
				if (fileName.startsWith("http")) {
					img_url = fileName;
					// 若是网络图片，先提取fileName
					fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
					if (fileName.indexOf("=") > 0) {
						fileName = fileName.substring(fileName.indexOf("=") + 1, fileName.length());
					}
				} else if (fileName.startsWith("file")) {
					img_url = fileName;
					isLocalFile = true;
				} else {
					// A bare id keeps itself as the cache name.
					img_url = Campus.API_SERVER_IP + "/fileserver/file/f?fid=" + fileName;
				}

				int File_NAME = Integer.parseInt(args[1].toString());
				defaultImg = Integer.parseInt(args[2].toString());
				Bitmap img = null;
				// An empty name or the text "null" skips loading, leaving img null so the default
				// image is used.
				if (fileName != null && (!fileName.equals("")) && (!fileName.equals("null"))) {

					MyLog.d(Tag, "网络图片的URL地址为：" + img_url);
					File file = null;
					// 判断是本地图片还是网络图片
					if (isLocalFile) {
						file = new File(img_url.replaceFirst("file://", ""));

					} else {
						file = new File(BaseApplication.imageCache(), fileName);
					}

					MyLog.d(Tag, "图片保存的目录为：" + file.getPath());
					if (file.exists()) {
						MyLog.d(Tag, "图片已在SD卡中");
						img = ImageUtil.readBitMap(file.getPath());

					} else {
						try {
							MyLog.d(Tag, "图片不在SD卡中");
							URL url = new URL(img_url);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setConnectTimeout(5000);
							conn.setRequestMethod("GET");
							conn.setDoInput(true);
							// Only a 200 response is saved and decoded; any other status leaves
							// img null.
							if (conn.getResponseCode() == 200) {
								InputStream is = conn.getInputStream();
								FileOutputStream fos = new FileOutputStream(file);
								byte[] buff = new byte[1024];
								int len = 0;
								while ((len = is.read(buff)) != -1) {
									fos.write(buff, 0, len);
								}
								is.close();
								fos.close();
								img = ImageUtil.readBitMap(file.getPath());
							}

						} catch (Exception e) {
							img = null;
							// Deleting the file on failure keeps a partly written download from
							// being taken as cached on the next load.
							file.delete();
							MyLog.e(Tag, "网络图片获取失败", e);
						}
					}
				} else {
					MyLog.d(Tag, "网络图片的URL地址为空");
				}
				int desiredWidth = Integer.parseInt(args[3].toString());
				int desiredHeight = Integer.parseInt(args[4].toString());
				int round = Integer.parseInt(args[5].toString());
				if (img == null) {
					MyLog.e("test", "网络图片获取失败");
				}
				// toRoundCorner passes null through, so a failed load reaches onPostExecute as
				// null.
				bitmap = toRoundCorner(img, round);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (cancel) {
			} else {
				try {
					if (result != null) {
						// The cast assumes a RelativeLayout parent; a ClassCastException lands in
						// the catch below, which logs and hides the spinner.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
						if (layoutParams == null) {
							layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						}
						// The bitmap's pixel sizes are fed to Tools.dp2px and the results become
						// the view's width and height.
						layoutParams.width = Tools.dp2px(getContext(), result.getWidth());
						layoutParams.height = Tools.dp2px(getContext(), result.getHeight());
						setImageBitmap(result);
						setLayoutParams(layoutParams);
					} else {
						setImageResource(defaultImg);
					}
				} catch (Exception e) {
					if (dialog != null) {
						dialog.setVisibility(View.GONE);
					}
					MyLog.e(Tag, "修改图片失败", e);
				}
				if (dialog != null) {
					dialog.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel = true;
			if (dialog != null) {
				dialog.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 将图片转换成圆角
	 * 
	 * @param bitmap
	 *            输入的图片
	 * @param round
	 *            弧度的大小
	 * @return 圆角图片，输入为null时返回null
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int round) {
		if (bitmap == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		// The rounded rectangle is opaque, so SRC_IN below keeps the source pixels inside it and
		// leaves the corners transparent; only its alpha matters, not the grey color. With round 0
		// the result is a plain copy.
		canvas.drawRoundRect(rectF, round, round, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return result;
	}
}
