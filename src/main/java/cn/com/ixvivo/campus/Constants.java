package cn.com.ixvivo.campus;

/**
 * Intent extra and preference keys shared by the older screens.
 */
public class Constants {
	public static final String ALBUM_KEY = "album";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_DEPARTMENT_OF_EDUCATION_NAME_KEY = "department_of_education_name";
}
