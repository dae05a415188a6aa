/*
 * Sets up process-wide state when the app starts: a storage directory, the database, push
 * messaging, the image loader, and the signed-in user's profile and settings read back from
 * SharedPreferences into public fields. Each setter assigns a field and then writes the same value
 * through SharedPreferencesUtil, so initUserInfo can restore it on the next launch. School, son
 * and classzones are kept as raw JSON strings in preferences and parsed into entity objects by
 * parseSchool, parseSon and parseClasszonesJson. onCreate depends on its order: fileRootPath must
 * exist before initImageLoader, and SharedPreferencesUtil.init must run before initUserInfo and
 * the AccessToken read.
 */
package cn.com.ixvivo.campus;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import cn.com.ixvivo.campus.config.Campus;
import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.db.entity.AccessToken;
import cn.com.ixvivo.campus.db.entity.Classzone;
import cn.com.ixvivo.campus.db.entity.School;
import cn.com.ixvivo.campus.db.entity.Son;
import cn.com.ixvivo.campus.util.SharedPreferencesUtil;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application
{
	/**
	 * Set at the start of onCreate, so getInstance returns null before the Application has been
	 * created.
	 */
	private static BaseApplication instance;

	public static String LOG_TAG = "LOG_TAG";
	public static Campus campus = new Campus();
	/**
	 * Built from the stored token JSON in onCreate and replaced by setAccessTokenFromJson.
	 */
	private AccessToken mAccessToken = null;
	/**
	 * Both option sets are built in onCreate. avatarOptions shows the default avatar for an empty
	 * or failed URI, while displayImageOptions shows the stub image in every case.
	 */
	public static DisplayImageOptions avatarOptions;
	public static DisplayImageOptions displayImageOptions;
	/**
	 * Created or recreated by initDB and shared statically, so callers of getDbManager see null
	 * until onCreate has run.
	 */
	public static DbManager dbManager;

	public static Campus getCampus()
	{
		return campus;
	}

	public static DbManager getDbManager()
	{
		return dbManager;
	}

	public void setmAccessToken(AccessToken mAccessToken)
	{
		this.mAccessToken = mAccessToken;
	}

	public AccessToken getmAccessToken()
	{
		return mAccessToken;
	}

	/**
	 * Set by initDownloadFilePath and stays null until then. initImageLoader and imageCache both
	 * build their paths from it.
	 */
	public static String fileRootPath;
	// 用户唯一id
	public String userid = "";
	// 用户登录名
	public String username = "";
	// 用户姓名
	public String name = "";
	// 邮箱
	public String email = "";
	// 手机号
	public String guid = "";
	// 头像
	public String avatar = "";
	// 学校对象
	public School school = new School();
	// 是否已经开通校园宝
	public boolean viper = false;
	// 角色
	public String role = "";
	// orgID
	public int orgID = -1;
	// orgName
	public String orgName = "";
	// 新版本版本名
	public String newVersionName = "";
	// 新app下载地址
	public String appDownloadUrl = "";
	// 新版本文件大小
	public long appDownloadFileSize = 0;
	// 新版本更新信息
	public String updateInfo = "";

	// 关联孩子
	public Son son = new Son();

	// 是否要语音信息
	public boolean isVoice;
	// 是否要震动
	public boolean isVibrate;
	// 极光推送别名和标签是否设置成功
	public boolean JPushTagAliasSetSuccess;

	// 当前登录用户所关联教班
	public ArrayList<Classzone> classzones;

	/**
	 * Cache filled by getClasszonesHashMap only when classzones is non-empty, and reset to null by
	 * clearClasszoneHashMap.
	 */
	HashMap<String, String> classHashMap = null;

	// 是否是某个班的管理员（班级圈用）
	public boolean is_classzone_gm = false;

	/**
	 * Stays null if the package lookup in onCreate throws.
	 */
	public static String versionName;

	// 拍照或选取的图片路径及来源（0 拍照，1 相册）
	public static String mImagePath;
	public static int mImageType;

	// 环信聊天账号及昵称
	public static String currentEasemobUserNick = "";
	private String easemobUserName;
	private String easemobPassword;

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;

		// Loads and initializes the AsyncTask class now, on the thread running onCreate. A failure
		// is only printed and startup continues.
		try
		{
			Class.forName("android.os.AsyncTask");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// 关闭极光调试模式
		JPushInterface.setDebugMode(false);
		// 初始化极光推送
		JPushInterface.init(this);

		// Must come before initImageLoader, because the disk cache directory is fileRootPath +
		// "/imageloader".
		initDownloadFilePath();

		// 初始化数据库
		initDB();

		// 初始化SharedPreferences
		SharedPreferencesUtil.init(this);

		// 初始化用户信息
		initUserInfo();

		// AccessToken
		mAccessToken = new AccessToken(SharedPreferencesUtil.getAccessToken());

		// 初始化图片缓存
		initImageLoader(getApplicationContext());

		// 获取当前版本名
		PackageManager packageManager = getPackageManager();
		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		//universal_image 显示过程中空图设置
		avatarOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.stub)
				.showImageForEmptyUri(R.drawable.easemob_default_avatar)
				.showImageOnFail(R.drawable.easemob_default_avatar).cacheInMemory().cacheOnDisc()
				.considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		displayImageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.stub)
				.showImageForEmptyUri(R.drawable.stub).showImageOnFail(R.drawable.stub).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 初始化数据库
	 */
	public void initDB()
	{
		// A new DbManager is made when the static one is missing or DbManager reports no open
		// database. Otherwise the existing one is reused, so repeated calls are cheap.
		if (dbManager == null || DbManager.getSQLiteDatabase() == null)
		{
			dbManager = new DbManager(this);
		}
	}

	/**
	 * 初始化下载文件地址
	 */
	private void initDownloadFilePath()
	{
		// Both branches end the same way: the RenRenTong folder is created if it does not exist.
		// Only the parent location changes, depending on whether external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// sd卡存在时存放路径
			fileRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenRenTong";
			// 创建存放目录
			File dirFile = new File(fileRootPath);
			if (!dirFile.exists())
			{
				dirFile.mkdir();
			}
		}
		else
		{
			// sd卡不存在时存放路径
			fileRootPath = "/data/data/cn.com.ixvivo.campus/cache" + "/RenRenTong";
			// 创建存放目录
			File dirFile = new File(fileRootPath);
			if (!dirFile.exists())
			{
				dirFile.mkdir();
			}
		}
	}

	/**
	 * 初始化用户信息
	 */
	public void initUserInfo()
	{
		// Every value comes from SharedPreferencesUtil, so init must already have been called on
		// it.
		userid = SharedPreferencesUtil.getUserid();
		username = SharedPreferencesUtil.getUsername();
		name = SharedPreferencesUtil.getName();
		email = SharedPreferencesUtil.getEmail();
		guid = SharedPreferencesUtil.getGuid();
		avatar = SharedPreferencesUtil.getAvatar();
		school = parseSchool(SharedPreferencesUtil.getSchool());
		viper = SharedPreferencesUtil.getviper();
		role = SharedPreferencesUtil.getRole();
		orgID = SharedPreferencesUtil.getOrgID();
		orgName = SharedPreferencesUtil.getOrgName();
		// parseClasszonesJson never returns null, so classzones is non-null after this line, which
		// getClasszonesHashMap relies on.
		classzones = parseClasszonesJson(SharedPreferencesUtil.getClasszones());

		newVersionName = SharedPreferencesUtil.getNewVersionName();
		appDownloadFileSize = SharedPreferencesUtil.getAppDownloadFileSize();
		appDownloadUrl = SharedPreferencesUtil.getAppDownloadUrl();
		updateInfo = SharedPreferencesUtil.getUpdateInfo();
		JPushTagAliasSetSuccess = SharedPreferencesUtil.getJPushTagAliasSetSuccess();
		// parseSon updates the existing son object in place instead of returning a new one.
		parseSon(SharedPreferencesUtil.getSon());

		isVoice = SharedPreferencesUtil.getVoice();
		isVibrate = SharedPreferencesUtil.getVibrate();

		is_classzone_gm = SharedPreferencesUtil.getIs_classzone_gm();
	}

	public void parseSon(String info)
	{
		// With non-empty JSON, only keys that are present overwrite fields, so absent keys keep
		// earlier values. An empty or null string replaces son with a fresh Son. "avatar" must be
		// an object. For {"id":"7","avatar":"x"}, id becomes "7", then getJSONObject throws, and
		// guid is left unchanged.
		if (!TextUtils.isEmpty(info))
		{
			try
			{
				JSONObject jsonObject = new JSONObject(info);
				if (jsonObject.has("id"))
				{
					son.id = jsonObject.optString("id");
				}

				if (jsonObject.has("name"))
				{
					son.name = jsonObject.optString("name");
				}

				if (jsonObject.has("avatar"))
				{
					son.avatar = jsonObject.getJSONObject("avatar").optString("large", "");
				}

				if (jsonObject.has("guid"))
				{
					son.guid = jsonObject.optString("guid");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			son = new Son();
		}
	}

	/**
	 * 解析学校
	 * 
	 * @param school
	 * @return
	 */
	public School parseSchool(String school)
	{
		School result;

		// Both branches start from a new School. On malformed JSON, the defaults of that object
		// are returned. For {"id":5}, the result is schId 5, schName "", state 1 and formal_time
		// 0.
		if (TextUtils.isEmpty(school))
		{
			result = new School();
		}
		else
		{
			result = new School();

			try
			{
				JSONObject jsonObj = new JSONObject(school);
				result.schId = jsonObj.optInt("id", 0);
				result.schName = jsonObj.optString("name", "");
				result.state = jsonObj.optInt("state", 1);
				// 得到时间的毫秒数
				result.formal_time = jsonObj.optLong("formal_time", 0);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 解析classzones
	 * 
	 * @param json
	 * @return
	 */
	public ArrayList<Classzone> parseClasszonesJson(String json)
	{
		ArrayList<Classzone> results;

		if (TextUtils.isEmpty(json))
		{
			results = new ArrayList<Classzone>();
		}
		else
		{
			results = new ArrayList<Classzone>();

			try
			{
				JSONArray jsonArray = new JSONArray(json);

				// Each array element must be an object whose "classzone" key holds an object. The
				// element is serialized and parsed again. A missing "classzone" gives "", the
				// JSONObject constructor throws, and the loop stops, keeping the entries already
				// added. For [{"classzone":{"id":"3","name":"A"}}], the result is one Classzone
				// with id "3", slug "" and name "A".
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObj = new JSONObject(new JSONObject(jsonArray.get(i).toString())
							.optString("classzone"));

					Classzone classzone = new Classzone();
					classzone.id = jsonObj.optString("id");
					classzone.slug = jsonObj.optString("slug");
					classzone.name = jsonObj.optString("name");
					results.add(classzone);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return results;
	}

	/**
	 * 设置用户信息
	 * 
	 * @param userid
	 * @param username
	 * @param name
	 * @param email
	 * @param guid
	 * @param avatar
	 * @param isVip
	 * @param school
	 * @param isclassGM
	 */
	public void setUserInfo(String userid, String username, String name, String email, String guid,
			String avatar, boolean isVip, String school, boolean isclassGM)
	{
		// Each value goes to the field first and then to preferences. For school, the raw JSON
		// string is stored, while the field holds its parsed form.
		this.userid = userid;
		SharedPreferencesUtil.putUserid(userid);

		this.username = username;
		SharedPreferencesUtil.putUsername(username);

		this.name = name;
		SharedPreferencesUtil.putName(name);

		this.email = email;
		SharedPreferencesUtil.putEmail(email);

		this.guid = guid;
		SharedPreferencesUtil.putGuid(guid);

		this.avatar = avatar;
		SharedPreferencesUtil.putAvatar(avatar);

		this.viper = isVip;
		SharedPreferencesUtil.putviper(isVip);

		this.school = parseSchool(school);
		SharedPreferencesUtil.putSchool(school);

		is_classzone_gm = isclassGM;
		SharedPreferencesUtil.putIs_classzone_gm(isclassGM);
	}

	/**
	 * 设置关联孩子
	 * 
	 * @param json
	 */
	public void setSon(String json)
	{
		// Parses first so the in-memory son matches the string that is then persisted.
		parseSon(json);
		SharedPreferencesUtil.putSon(json);
	}

	/**
	 * 设置极光推送 有没有设置初始别名和标签 成功 为true 失败为false
	 * 
	 * @param jPushTagAliasSetSuccess
	 */
	public void setJPushTagAliasSetSuccess(boolean jPushTagAliasSetSuccess)
	{
		this.JPushTagAliasSetSuccess = jPushTagAliasSetSuccess;
		SharedPreferencesUtil.putJPushTagAliasSetSuccess(jPushTagAliasSetSuccess);
	}

	/**
	 * 设置角色
	 * 
	 * @param roleString
	 */
	public void setRole(String roleString)
	{
		this.role = roleString;
		SharedPreferencesUtil.putRole(roleString);
	}

	/**
	 * 设置orgID
	 * 
	 * @param id
	 */
	public void setOrgID(int id)
	{
		this.orgID = id;
		SharedPreferencesUtil.putOrgID(id);
	}

	/**
	 * 设置orgName
	 * 
	 * @param name
	 */
	public void setOrgName(String name)
	{
		this.orgName = name;
		SharedPreferencesUtil.putOrgName(name);
	}

	/**
	 * 设置是否开通校园宝
	 * 
	 * @param viper
	 */
	public void setViper(boolean viper)
	{
		this.viper = viper;
		SharedPreferencesUtil.putviper(viper);
	}

	/**
	 * 设置classzones
	 * 
	 * @param classjson
	 */
	public void setClasszones(String classjson)
	{
		// The raw JSON is persisted, and initUserInfo parses it again at the next start.
		this.classzones = parseClasszonesJson(classjson);
		SharedPreferencesUtil.putClasszones(classjson);
	}

	/**
	 * 设置学校信息
	 * 
	 * @param schooljson
	 */
	public void setSchool(String schooljson)
	{
		this.school = parseSchool(schooljson);
		SharedPreferencesUtil.putSchool(schooljson);
	}

	/**
	 * 设置新版本版本名
	 */
	public void setNewVersionName(String newVersionName)
	{
		this.newVersionName = newVersionName;
		SharedPreferencesUtil.putNewVersionName(newVersionName);
	}

	/**
	 * 设置新app下载地址
	 */
	public void setAppDownloadUrl(String appDownloadUrl)
	{
		this.appDownloadUrl = appDownloadUrl;
		SharedPreferencesUtil.putAppDownloadUrl(appDownloadUrl);
	}

	/**
	 * 设置新app文件大小
	 */
	public void setAppDownloadFileSize(long appDownloadFileSize)
	{
		this.appDownloadFileSize = appDownloadFileSize;
		SharedPreferencesUtil.putAppDownloadFileSize(appDownloadFileSize);
	}

	/**
	 * 设置新app更新内容
	 */
	public void setUpdateInfo(String updateInfo)
	{
		this.updateInfo = updateInfo;
		SharedPreferencesUtil.putUpdateInfo(updateInfo);
	}

	/**
	 * 设置头像
	 * @param avatar
	 */
	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
		SharedPreferencesUtil.putAvatar(avatar);
	}

	/**
	 * 设置是否要声音
	 * 
	 * @param isVoice
	 */
	public void setVoice(boolean isVoice)
	{
		this.isVoice = isVoice;
		SharedPreferencesUtil.putVoice(isVoice);
	}

	/**
	 * 设置是否要震动
	 * 
	 * @param isVibrate
	 */
	public void setVibrate(boolean isVibrate)
	{
		this.isVibrate = isVibrate;
		SharedPreferencesUtil.putVibrate(isVibrate);
	}


	/**
	 * 初始化图片缓存
	 * 
	 * @param context
	 */
	public void initImageLoader(Context context)
	{
		// Uses 4 loader threads with LIFO order, so the newest requests load first. Decoded images
		// are capped at 480x800 for the memory cache. Disk size is 50 * 1024 * 1024 = 52428800
		// bytes, with a limit of 100 files. Connect and read timeouts are 5000 and 30000 ms.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(4)
				.threadPriority(Thread.NORM_PRIORITY - 2).tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory().memoryCacheExtraOptions(480, 800)
						.diskCache(new UnlimitedDiskCache(new File(fileRootPath + "/imageloader")))
						.memoryCache(new WeakMemoryCache()).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100) // 缓存的文件数量
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s),
																						// readTimeout (30 s)超时时间
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	public void setAccessTokenFromJson(String jsontoken)
	{
		// Sets the token on the singleton returned by getInstance and stores the raw JSON, which
		// onCreate turns back into an AccessToken.
		AccessToken accessToken = new AccessToken(jsontoken);
		getInstance().setmAccessToken(accessToken);
		SharedPreferencesUtil.putAccessToken(jsontoken);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	/**
	 * 图片缓存目录
	 */
	public static File imageCache()
	{
		// Unlike initDownloadFilePath, this uses mkdirs, so missing parent folders are created
		// too. It depends on fileRootPath having been set.
		File cacheDir = new File(fileRootPath, "imagecache");
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	public void setEasemobUserName(String easemobUserName)
	{
		this.easemobUserName = easemobUserName;
	}

	public void setEasemobPassword(String easemobPassword)
	{
		this.easemobPassword = easemobPassword;
	}

	public static BaseApplication getInstance()
	{

		return instance;
	}



	/**
	 * 得到classzones对应的hashmap
	 * 
	 * @return
	 */
	public HashMap<String, String> getClasszonesHashMap()
	{
		// Keys are classzone ids and values are names, so a repeated id keeps the last name. An
		// empty list returns a new empty map and leaves classHashMap unchanged.
		if (classzones.size() != 0)
		{
			classHashMap = new HashMap<String, String>();
			for (int i = 0; i < classzones.size(); i++)
			{
				Classzone classzone = classzones.get(i);
				classHashMap.put(classzone.id, classzone.name);
			}
			return classHashMap;
		}
		else
			return new HashMap<String, String>();
	}

	/**
	 * 清除ClasszonHashMap对象
	 */
	public void clearClasszoneHashMap()
	{
		// The next getClasszonesHashMap call with a non-empty list rebuilds the map.
		classHashMap = null;
	}
}
