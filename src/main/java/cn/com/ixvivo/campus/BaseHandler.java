package cn.com.ixvivo.campus;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler of the thread that creates it, holding its activity only weakly.
 */
public class BaseHandler<T> extends Handler {

	private WeakReference<T> mOuter;

	public BaseHandler(T t) {
		mOuter = new WeakReference<T>(t);
	}

	public T getOuter() {
		return mOuter.get();
	}
}
