/*
 * Static helpers that turn millisecond timestamps into date strings and chat-style relative
 * labels, convert between dp and px, tidy strings and HTML, and check the installed app version
 * against the newVersionName held by BaseApplication. weixinStyleTime, weixinStyleShortTime and
 * notDateTime compare calendar fields of the given instant with the current clock in the default
 * time zone. weixinStyleTime, weixinStyleShortTime and getOnlyTime share the same hour-to-period
 * bands and zero-padded HH:mm, and the first two name weekdays through getWeekName.
 * compareVersionUpdate and isMustUpdate both read the installed name through getAppVersionName.
 */
package cn.com.ixvivo.campus.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.ixvivo.campus.BaseApplication;
import cn.com.ixvivo.campus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

public class Tools {

	/**
	 * Returns an empty string for zero or negative input, so the epoch itself is never formatted;
	 * otherwise gives yyyy-MM-dd in the default time zone and locale.
	 */
	public static String convert2String(long time) {
		String s = "";
		if (time > 0) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date(time);
			s = sf.format(date);
		}
		return s;
	}

	/**
	 * Subtracting one calendar day lets Calendar roll month and year, so on March 1 this gives the
	 * last day of February.
	 */
	public static String yesterday() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return convert2String(cal.getTimeInMillis());
	}

	public static String today() {
		return convert2String(Calendar.getInstance().getTimeInMillis());
	}

	public static String thisYear() {
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * Same zero-or-negative guard as convert2String; for example, 2015-03-07 becomes "150307".
	 */
	public static String convert2ShortDate(long time) {
		String s = "";
		if (time > 0) {
			SimpleDateFormat sf = new SimpleDateFormat("yyMMdd");
			Date date = new Date(time);
			s = sf.format(date);
		}
		return s;
	}
	
	public static String convert2ShortDate2(long time) {
		String s = "";
		if (time > 0) {
			SimpleDateFormat sf = new SimpleDateFormat("MM-dd HH:mm");
			Date date = new Date(time);
			s = sf.format(date);
		}
		return s;
	}

	/**
	 * Unlike the SimpleDateFormat helpers this has no guard for zero or negative input. MONTH is
	 * zero-based, hence the +1, and the day is not zero-padded, so March 7 gives "3月7日".
	 */
	public static String convert2ShortString(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日";
	}

	public static String convert2CNString(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.YEAR) + "年"
				+ (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日";
	}

	/**
	 * Only delegates, so its output follows any change to weixinStyleTime.
	 */
	public static String friendlyTime(long time) {
		return weixinStyleTime(time);
	}

	public static String notDateTime(long time) {
		// 距离现在经过的秒数 /1000是毫秒-＞秒
		long ct = (System.currentTimeMillis() - time) / 1000;
		// 获取日期
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTimeInMillis(time);
		int time_day = time_calendar.get(Calendar.DAY_OF_YEAR);
		long now = System.currentTimeMillis();
		Calendar now_calender = Calendar.getInstance();
		now_calender.setTimeInMillis(now);
		int now_day = now_calender.get(Calendar.DAY_OF_YEAR);

		int currentHour = now_calender.get(Calendar.HOUR_OF_DAY);
		int currentMinute = now_calender.get(Calendar.MINUTE);
		int currentSecond = now_calender.get(Calendar.SECOND);

		// Seconds already elapsed today, used below to measure days from today's midnight rather
		// than from now.
		int minusSencond = currentHour * 60 * 60 + currentMinute * 60
				+ currentSecond;
		String s = "";
		// Day-of-year is compared only together with the year, so December 31 versus January 1
		// falls through to the day-count branch. A future instant today gives a negative ct and so
		// the under-10 label.
		if (now_day - time_day == 0
				&& time_calendar.get(Calendar.YEAR) == now_calender.get(Calendar.YEAR)) {
			if (ct < 10) {
				s = "刚刚";
			} else if (ct < 60) {
				s = ct + "秒前";
			} else if (ct < 3600) {
				s = (ct / 60) + "分钟前";
			} else if (ct >= 3600 && ct < 86400)
				s = (ct / 3600) + "小时前";

		} else if (now_day - time_day == 1
				&& time_calendar.get(Calendar.YEAR) == now_calender.get(Calendar.YEAR)) {
			s = "昨天";
		} else {
			// Example: now 10:00 (36000 s into the day), time three days back at 20:00, ct =
			// 223200; (223200 - 36000) / 86400 = 2, plus 1 gives "3天前". Across a year boundary,
			// time Dec 31 20:00 with now Jan 1 08:00 gives (43200 - 28800) / 86400 = 0, so "1天前".
			long day = (ct - minusSencond) / 86400;
			s = (day + 1) + "天前";
		}
		return s;
	}

	/**
	 * Same branch order as weixinStyleTime, but older labels drop detail: only today keeps HH:mm,
	 * and anything outside the current week loses the period word too.
	 */
	public static String weixinStyleShortTime(long time) {
		StringBuilder rtv = new StringBuilder();
		// 获取日期
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTime(new Date(time));
		long now = System.currentTimeMillis();
		Calendar now_calendar = Calendar.getInstance();
		now_calendar.setTimeInMillis(now);

		int now_day = now_calendar.get(Calendar.DAY_OF_MONTH);
		int now_day_of_week = now_calendar.get(Calendar.DAY_OF_WEEK);
		int now_year = now_calendar.get(Calendar.YEAR);
		int now_month = now_calendar.get(Calendar.MONTH) + 1;

		int time_day = time_calendar.get(Calendar.DAY_OF_MONTH);
		int time_day_of_week = time_calendar.get(Calendar.DAY_OF_WEEK);
		int time_year = time_calendar.get(Calendar.YEAR);
		int time_month = time_calendar.get(Calendar.MONTH) + 1;

		boolean showAmPm = true;
		boolean showHour = true;

		if (now_day - time_day == 0 && now_month == time_month
				&& now_year == time_year) {
			rtv.append(" ");
		} else if (now_day - time_day == 1 && now_month == time_month
				&& now_year == time_year) {
			rtv.append("昨天 ");
			showHour = false;
		} else if (now_day - time_day < now_day_of_week
				&& now_month == time_month && now_year == time_year) {
			// Reached when the day gap is below today's DAY_OF_WEEK (Sunday is 1) in the same
			// month and year. Example: now Wednesday the 17th (4), time the 14th gives 3 < 4, so
			// "周日"; the 13th gives 4 and falls to the month-day form.
			rtv.append(getWeekName(time_day_of_week)).append(" ");
			showHour = false;
		} else if ((now_year - time_year) == 0) {
			rtv.append(time_month).append("月").append(time_day).append("日")
					.append(" ");
			showHour = false;
			showAmPm = false;
		} else {
			rtv.append(time_calendar.get(Calendar.YEAR)).append("年")
					.append(time_month).append("月").append(time_day).append("日")
					.append(" ");
			showHour = false;
			showAmPm = false;
		}

		// Hour bands: below 6, 6 to 8, 9 to 11, 12 to 13, 14 to 17, and everything else, 18 to 23,
		// is the evening label.
		int hour = time_calendar.get(Calendar.HOUR_OF_DAY);
		if (showAmPm) {
			if (hour >= 0 && hour < 6) {
				rtv.append("凌晨").append(" ");
			} else if (hour >= 6 && hour < 9) {
				rtv.append("早上").append(" ");
			} else if (hour >= 9 && hour < 12) {
				rtv.append("上午").append(" ");
			} else if (hour >= 12 && hour < 14) {
				rtv.append("中午").append(" ");
			} else if (hour >= 14 && hour < 18) {
				rtv.append("下午").append(" ");
			} else {
				rtv.append("晚上").append(" ");
			}
		}
		if (showHour) {
			// Example: 9:05 becomes "09:05"; reached only for today, so the result looks like " 上午
			// 09:05".
			String hourStr = hour < 10 ? new StringBuilder("0").append(hour)
					.toString() : String.valueOf(hour);
			int minute = time_calendar.get(Calendar.MINUTE);
			String minuteStr = minute < 10 ? new StringBuilder("0")
					.append(minute).toString() : String.valueOf(minute);
			rtv.append(hourStr).append(":").append(minuteStr);
		}

		return rtv.toString();
	}

	/**
	 * Every branch ends with a space and is followed by a period word and HH:mm, so a time two
	 * years back reads like "2013年5月4日 下午 15:07".
	 */
	public static String weixinStyleTime(long time) {
		StringBuilder rtv = new StringBuilder();
		// 获取日期
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTimeInMillis(time);
		long now = System.currentTimeMillis();
		Calendar now_calendar = Calendar.getInstance();
		now_calendar.setTimeInMillis(now);

		int now_day = now_calendar.get(Calendar.DAY_OF_MONTH);
		int now_day_of_week = now_calendar.get(Calendar.DAY_OF_WEEK);
		int now_year = now_calendar.get(Calendar.YEAR);
		int now_month = now_calendar.get(Calendar.MONTH) + 1;

		int time_day = time_calendar.get(Calendar.DAY_OF_MONTH);
		int time_day_of_week = time_calendar.get(Calendar.DAY_OF_WEEK);
		int time_year = time_calendar.get(Calendar.YEAR);
		int time_month = time_calendar.get(Calendar.MONTH) + 1;

		// The today prefix is a single space rather than a word, so today's output starts with a
		// blank.
		if (now_day - time_day == 0 && now_month == time_month
				&& now_year == time_year) {
			rtv.append(" ");
		} else if (now_day - time_day == 1 && now_month == time_month
				&& now_year == time_year) {
			rtv.append("昨天 ");
		} else if (now_day - time_day < now_day_of_week
				&& now_month == time_month && now_year == time_year) {
			// The weekday test compares day-of-month only within the same month, so days of this
			// week that fall in the previous month use the month-day form instead.
			rtv.append(getWeekName(time_day_of_week)).append(" ");
		} else if ((now_year - time_year) == 0) {
			rtv.append(time_month).append("月").append(time_day).append("日")
					.append(" ");
		} else {
			rtv.append(time_calendar.get(Calendar.YEAR)).append("年")
					.append(time_month).append("月").append(time_day).append("日")
					.append(" ");
		}
		int hour = time_calendar.get(Calendar.HOUR_OF_DAY);
		if (hour >= 0 && hour < 6) {
			rtv.append("凌晨").append(" ");
		} else if (hour >= 6 && hour < 9) {
			rtv.append("早上").append(" ");
		} else if (hour >= 9 && hour < 12) {
			rtv.append("上午").append(" ");
		} else if (hour >= 12 && hour < 14) {
			rtv.append("中午").append(" ");
		} else if (hour >= 14 && hour < 18) {
			rtv.append("下午").append(" ");
		} else {
			rtv.append("晚上").append(" ");
		}
		String hourStr = hour < 10 ? new StringBuilder("0").append(hour)
				.toString() : String.valueOf(hour);
		int minute = time_calendar.get(Calendar.MINUTE);
		String minuteStr = minute < 10 ? new StringBuilder("0").append(minute)
				.toString() : String.valueOf(minute);
		rtv.append(hourStr).append(":").append(minuteStr);
		return rtv.toString();
	}

	/**
	 * Gives only the period word and zero-padded HH:mm, with no date part.
	 */
	public static String getOnlyTime(long time) {
		StringBuilder rtv = new StringBuilder();
		// 获取日期
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTimeInMillis(time);
		int hour = time_calendar.get(Calendar.HOUR_OF_DAY);
		if (hour >= 0 && hour < 6) {
			rtv.append("凌晨").append(" ");
		} else if (hour >= 6 && hour < 9) {
			rtv.append("早上").append(" ");
		} else if (hour >= 9 && hour < 12) {
			rtv.append("上午").append(" ");
		} else if (hour >= 12 && hour < 14) {
			rtv.append("中午").append(" ");
		} else if (hour >= 14 && hour < 18) {
			rtv.append("下午").append(" ");
		} else {
			rtv.append("晚上").append(" ");
		}
		String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
		int minute = time_calendar.get(Calendar.MINUTE);
		String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
		rtv.append(hourStr).append(":").append(minuteStr);
		return rtv.toString();
	}

	/**
	 * Expects Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday; any other value
	 * yields an empty string.
	 */
	public static String getWeekName(int day_of_week) {
		String s = "";
		switch (day_of_week) {
		case 1:
			s = "周日";
			break;
		case 2:
			s = "周一";
			break;
		case 3:
			s = "周二";
			break;
		case 4:
			s = "周三";
			break;
		case 5:
			s = "周四";
			break;
		case 6:
			s = "周五";
			break;
		case 7:
			s = "周六";
			break;
		}
		return s;
	}

	/**
	 * The product is truncated, not rounded: at density 2.75, 10 dp gives 27.5 and returns 27.
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale);
	}

	/**
	 * Also truncates: at density 3, 100 px gives 33.
	 */
	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale);
	}

	/**
	 * Same zero-or-negative guard as the other SimpleDateFormat helpers, with a 24-hour clock.
	 */
	public static String convert2StringYMDHm(long time) {
		String s = "";
		if (time > 0) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = new Date(time);
			s = sf.format(date);
		}
		return s;
	}

	/**
	 * Strips the four hyphens of the random UUID, leaving 32 hexadecimal characters.
	 */
	public static String uid() {
		return UUID.randomUUID().toString().replace("-", "");

	}

	/**
	 * 动态设置listview的高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		// A null adapter or empty list takes the else branch, which sets the height to 0.
		if (listAdapter != null && listAdapter.getCount() != 0) {

			int totalHeight = 0;
			for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
				// listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				if (listItem != null) {
					// measure(0, 0) passes unspecified specs of size 0, so each row reports its
					// natural height regardless of the list width.
					listItem.measure(0, 0); // 计算子项View的宽高
					totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
				}
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			params.height = totalHeight + listView.getDividerHeight()
					* (listAdapter.getCount() - 1);
			// Dividers sit only between rows, hence count - 1: three rows of 40 px with a 2 px
			// divider give 120 + 4 = 124.
			listView.setLayoutParams(params);
		} else {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// Height 0 hides the list entirely while it has no rows.
			params.height = 0;
			listView.setLayoutParams(params);
		}

	}

	/**
	 * A missing package manager, a null or empty versionName, or an exception all yield an empty
	 * string, which the update checks below compare against.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				versionName = pi.versionName;
			}
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	// 获取应用版本号
	public static int getAppVersion(Context context) {
		// Stays 0 when the package manager is missing or the lookup throws.
		int version = 0;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionCode;
			}

		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return version;
	}

	public static String url2fileName(String url) {
		String rtv = url;
		return rtv.replace("http://", "").replaceAll("/", "")
				.replaceAll("!", "");
	}

	/**
	 * Non-greedy matching stops each tag at its first '>', and DOTALL lets a tag span line breaks.
	 */
	public static String replaceHtmlTag(String htmlStr) {
		String tmp;
		Pattern pattern_tag = Pattern.compile("<.+?>",
				Pattern.DOTALL);
		tmp = pattern_tag.matcher(htmlStr).replaceAll("");

		Pattern pattern = Pattern
				.compile("&.+?;", Pattern.DOTALL);
		// Entities such as "&amp;" are removed, not decoded.
		return pattern.matcher(tmp).replaceAll("");
	}

	/**
	 * Null or empty input returns "", and carriage returns are removed first so CRLF pairs count
	 * as single newlines.
	 */
	public static String replaceEnter(String oldStr) {
		if (TextUtils.isEmpty(oldStr)) {
			return "";
		}
		String oldStr1 = oldStr.replaceAll("\r", "");
		// Non-overlapping replacement leaves runs behind: "\n\n\n" becomes "\n\n", so the
		// recursive call repeats until no double newline is left.
		oldStr1 = oldStr1.replaceAll("\\n\\n", "\n");
		if (oldStr1.contains("\n\n")) {
			oldStr1 = replaceEnter(oldStr1);
		}
		return oldStr1;
	}

	/**
	 * Matches only the exact "<br/><br/>" spelling and recurses like replaceEnter until no
	 * adjacent pair remains.
	 */
	public static String replaceBRTag(String oldStr) {
		if (TextUtils.isEmpty(oldStr)) {
			return "";
		}
		String oldStr1 = oldStr.replaceAll("<br/><br/>", "<br/>");
		if (oldStr1.contains("<br/><br/>")) {
			oldStr1 = replaceBRTag(oldStr1);
		}
		return oldStr1;
	}

	/*
	 * 版本检测更新
	 */
	public static boolean compareVersionUpdate(Context context) {
		// Any non-empty newVersionName that differs from the installed name counts, whether it is
		// higher or lower.
		String currentVersion = getAppVersionName(context);
		String newVersion = BaseApplication.getInstance().newVersionName;
		if (!newVersion.equals("") && !currentVersion.equals(newVersion)) {
			return true;
		} else {

			return false;
		}
	}

	/*
	 * 是否强制更新
	 */
	public static boolean isMustUpdate(Context mContext) {
		// Unlike compareVersionUpdate this requires the new version to be higher in its first two
		// parts.
		String currentVersion = getAppVersionName(mContext);
		String newVersion = BaseApplication.getInstance().newVersionName;
		if (!currentVersion.equals(newVersion)) {
			// Compares the first dot-separated numbers, then the second when the first are
			// equal. A lower one forces the update.
			String currentNmu[] = currentVersion.split("\\.");
			String newNum[] = newVersion.split("\\.");
			// Fewer than two parts on either side means no forced update. Example: installed
			// "1.2", new "1.10": first parts equal, 2 < 10, so true; "1.2.1" against "1.2.5" gives
			// false because third parts are ignored. A non-numeric part makes Integer.valueOf
			// throw NumberFormatException.
			if (currentNmu.length < 2 || newNum.length < 2) {

				return false;
			} else if (Integer.valueOf(currentNmu[0]) < Integer
					.valueOf(newNum[0])
					|| (Integer.valueOf(currentNmu[0]).equals(Integer.valueOf(newNum[0]))
							&& Integer.valueOf(currentNmu[1]) < Integer
							.valueOf(newNum[1]))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * The dialog is shown first and its content is then replaced with the custom layout, whose
	 * cancel button is made visible; the caller receives the already shown dialog.
	 */
	public static AlertDialog showDialog(Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		// 设置窗口的内容页面,easemob_alert_dialog.xml文件中定义view内容
		dialog.setContentView(R.layout.easemob_alert_dialog);
		((Button)dialog.getWindow().findViewById(R.id.btn_cancel)).setVisibility(View.VISIBLE);
		return dialog;
			
	}
	

}
