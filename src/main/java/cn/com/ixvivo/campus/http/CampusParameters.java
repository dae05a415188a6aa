package cn.com.ixvivo.campus.http;

import java.util.ArrayList;

/**
 * Request parameters in the order added; a key may repeat (e.g. photos[]).
 */
public class CampusParameters
{
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	public void add(String key, String value)
	{
		mKeys.add(key);
		mValues.add(value);
	}

	public void add(String key, int value)
	{
		add(key, String.valueOf(value));
	}

	public void add(String key, long value)
	{
		add(key, String.valueOf(value));
	}

	/**
	 * The first value added under key, or null.
	 */
	public String getValue(String key)
	{
		int i = mKeys.indexOf(key);
		return i < 0 ? null : mValues.get(i);
	}

	public String getKey(int location)
	{
		return mKeys.get(location);
	}

	public String getValue(int location)
	{
		return mValues.get(location);
	}

	public int size()
	{
		return mKeys.size();
	}
}
