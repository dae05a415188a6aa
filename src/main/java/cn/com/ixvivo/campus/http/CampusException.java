package cn.com.ixvivo.campus.http;

/**
 * A failed request: the HTTP status code when the server answered with one (401 = bad credentials
 * or expired token), else the cause.
 */
public class CampusException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public CampusException(String message, int statusCode)
	{
		super(message);
		this.statusCode = statusCode;
	}

	public CampusException(Exception e)
	{
		super(e);
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
