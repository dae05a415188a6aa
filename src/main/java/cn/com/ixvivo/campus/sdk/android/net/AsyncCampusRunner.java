package cn.com.ixvivo.campus.sdk.android.net;

import android.util.Log;

import cn.com.ixvivo.campus.sdk.android.CampusException;
import cn.com.ixvivo.campus.sdk.android.CampusParameters;

import java.io.IOException;

public class AsyncCampusRunner
{
	private static String TAG = "AsyncCampusRunner";

	/** 
	 * Execute a request and report the result to the listener.
	 *  
	 * @param url Request URL.
	 * @param params Request parameters.
	 * @param httpMethod HTTP request method, such as GET, POST, DELETE.
	 * @param listener Callback interface for successful or error notification of request.
	 */
	public static void request(String url, CampusParameters params, String httpMethod, RequestListener listener)
	{
		// Runs on the calling thread and blocks until the request ends. IOExceptions go to
		// onIOException; any other exception is wrapped in a CampusException and passed to
		// onError.
		try
		{
			String resp = HttpManager.openUrl(url, httpMethod, params, params.getValue("pic"));
			listener.onComplete(resp);
		}catch (CampusException e)
		{
			listener.onError(e);
			Log.e(TAG, "", e);
		}catch (IOException e0)
		{
			Log.e(TAG, "", e0);
			listener.onIOException(e0);
		}catch (Exception e1)
		{
			Log.e(TAG, "", e1);
			listener.onError(new CampusException(e1));
		}
	}
}
