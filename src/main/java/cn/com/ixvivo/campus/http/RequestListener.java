package cn.com.ixvivo.campus.http;

import java.io.IOException;

/**
 * HttpManager.request calls these on the calling thread. Success goes to onComplete and failures
 * to one of the error methods.
 */
public interface RequestListener
{
	/** 
	 * The request is done.
	 *  
	 * @param response response body
	 */
	public abstract void onComplete(String response);

	/** 
	 * The request failed with an error other than an I/O error.
	 *  
	 * @param e the error
	 */
	public abstract void onError(CampusException e);

	/**  
	 * IO error occurs, causing the request fails.  
	 *  
	 * @param e the I/O error
	 */
	public abstract void onIOException(IOException e);
}
