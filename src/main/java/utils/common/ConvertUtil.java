/*
 * Converts between a weekday bitmask and a comma-joined string of localized day names, and formats
 * epoch times into fixed patterns through static SimpleDateFormat instances shared by every call.
 * Bit 1 is Monday up to bit 64 for Sunday, and num2day and day2num are inverses under that
 * mapping. Methods taking seconds multiply by 1000 before formatting; those taking mills use the
 * value as milliseconds. All formatters use the device's default time zone.
 */
package utils.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.example.kidproject.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @ClassName: ConvertUtil 
 */
@SuppressLint("SimpleDateFormat")
public class ConvertUtil {

	private static SimpleDateFormat tFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

	private static SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH : mm");

	private static SimpleDateFormat historyfomat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	private static SimpleDateFormat serverDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	private static SimpleDateFormat serverTimeFormat = new SimpleDateFormat(
			"HH:mm:ss");

	private static SimpleDateFormat interactiveFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	/**
	 * @Title: num2day
	 * @Description: 数字转中文星期(根据当前语言环境)
	 * @param day
	 * @return: String
	 */
	public static String num2day(Context context, int day) {
		LogUtils.e("当前数字", day + "");
		int[] daysvalue = {1, 2, 4, 8, 16, 32, 64};
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < daysvalue.length; i++) {
			// A bit matches when masking keeps it whole; e.g. day = 5 (binary 101) matches 1 and
			// 4, giving Monday then Wednesday, always in Monday-to-Sunday order.
			if ((daysvalue[i] & day) == daysvalue[i]) {
				Resources resources = context.getResources();

				switch (daysvalue[i]) {
					case 1://星期一
						sb.append(resources.getString(R.string.monday)).append(",");
						break;
					case 2://星期二
						sb.append(resources.getString(R.string.tuesday)).append(",");
						break;
					case 4://星期三
						sb.append(resources.getString(R.string.wednesday)).append(",");
						break;
					case 8://星期四
						sb.append(resources.getString(R.string.thursday)).append(",");
						break;
					case 16://星期五
						sb.append(resources.getString(R.string.friday)).append(",");
						break;
					case 32://星期六
						sb.append(resources.getString(R.string.saturday)).append(",");
						break;
					case 64://星期日
						sb.append(resources.getString(R.string.sunday)).append(",");
						break;

					default:
						break;
				}
			}
		}
		// Drops the trailing comma left after the last day; when none of the low seven bits is set
		// (such as day = 0) the string stays empty and is returned as is.
		String resultString = sb.toString();
		int length = resultString.length();
		if (length != 0) {
			resultString = resultString.substring(0, length - 1);
		}
		return resultString;
	}

	/**
	 * @Title: day2num
	 * @Description: 中文星期转数字(根据当前语言环境)
	 * @return: int
	 */
	public static int day2num(Context context, String str) {
		LogUtils.e("当前日期", str + "");
		StringBuffer sb = new StringBuffer();
		// Index 0 is the most significant binary digit, so Sunday sits at index 0 and Monday at
		// index 6, making Monday worth 1 and Sunday 64 as in num2day.
		int[] daysvalue = new int[7];

		for (int i = 0; i < daysvalue.length; i++) {
			daysvalue[i] = 0;
		}

		Resources resources = context.getResources();
		// Matching uses contains on the whole input, so separators and order do not matter; a null
		// str throws here.
		if (str.contains(resources.getString(R.string.monday))) {
			daysvalue[6] = 1;
		}
		if (str.contains(resources.getString(R.string.tuesday))) {
			daysvalue[5] = 1;
		}
		if (str.contains(resources.getString(R.string.wednesday))) {
			daysvalue[4] = 1;
		}
		if (str.contains(resources.getString(R.string.thursday))) {
			daysvalue[3] = 1;
		}
		if (str.contains(resources.getString(R.string.friday))) {
			daysvalue[2] = 1;
		}
		if (str.contains(resources.getString(R.string.saturday))) {
			daysvalue[1] = 1;
		}
		if (str.contains(resources.getString(R.string.sunday))) {
			daysvalue[0] = 1;
		}
		for (int i = 0; i < daysvalue.length; i++) {
			sb.append(daysvalue[i]);
		}
		LogUtils.e("当前二进制", sb.toString() + "");
		// Example: Monday and Wednesday give "0000101", which parses as 5; no match gives
		// "0000000", i.e. 0.
		return Integer.parseInt(sb.toString(), 2);
	}

	/**
	 * @Title: convertToDate
	 * @Description: 秒到日期格式
	 */
	public static String convertToDate(long seconds) {
		// Input is in seconds, so it is scaled to milliseconds; the output has month and day only,
		// no year.
		return dateFormat.format(new Date(seconds * 1000));
	}

	/**
	 * @Title: convertToTime
	 * @Description: 秒到时间格式
	 */
	public static String convertToTime(long seconds) {
		return timeFormat.format(new Date(seconds * 1000));
	}

	/**
	 * @param total
	 * @return
	 * @Title: convertToT
	 */
	public static String convertToT(long total) {
		// The boxed long is accepted by DateFormat.format(Object) as a Number of milliseconds, so
		// no Date is built here.
		return tFormat.format(total * 1000);
	}

	/**
	 * @Title: convertInfoDate
	 * @Description: 将日期转换
	 */
	public static String convertInfoDate(long date) {
		return dateFormat.format(date * 1000);

	}

	/**
	 * @Title: convertToTimelineDate
	 * @return: String
	 */
	public static String convertToTimelineDate(long date) {
		return interactiveFormat.format(date * 1000);

	}

	/***
	 * 
	 * @Title: convertToServerT
	 * @Description: 毫秒转年月日T 时分秒
	 * @param mills
	 * @return String
	 */
	public static String convertToServerT(long mills) {
		// Both halves come from the same Date, so the joined text has the same shape as the output
		// of convertToSvsHistory.
		Date date = new Date(mills);
		String dateString = serverDateFormat.format(date);
		String timeString = serverTimeFormat.format(date);
		return dateString + "T" + timeString;
	}

	/**
	 * 历史记录年月日
	 *
	 */
	public static String convertToHistory(long mills) {
		return serverDateFormat.format(new Date(mills));
	}
	/** <p>Title: newHistoryDate</p>
	 * <p>return: String</p>
	 * @param mills
	 * @return
	 */
	public static String newHistoryDate(long mills) {
		// Same output as convertToHistory; the long is passed as a Number of milliseconds instead
		// of a Date.
		return serverDateFormat.format(mills);
	}
	
	/** <p>Title: newTomorrow</p>
	 * <p>Description: 明天的日期</p>
	 * <p>return: String</p>
	 * @param date
	 * @return
	 */
	public static String newTomorrow(Date date) {
		// Formats the given date unchanged; no day is added here, so the caller must pass
		// tomorrow's date itself.
		return serverDateFormat.format(date);
	}

	/**
	 * @Title: convertToSvsHistory
	 * @Description: 完整时间
	 */
	public static String convertToSvsHistory(long mills) {
		return historyfomat.format(new Date(mills));
	}
	
	/**
	 * <p>Title: getPhoneToday</p>
	 * <p>Description: 得到手机当前日期</p>
	 * <p>return: int[]</p>
	 * @return
	 */
	public static int[] getPhoneToday() {
		Date date = new Date();
		String time = serverDateFormat.format(date);
		// The yyyy-MM-dd text splits into three parts, so the result is {year, month, day} with a
		// 1-based month.
		String[] split = time.split("-");
		int[] c = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			c[i] = Integer.parseInt(split[i]);
		}
		return c;
	}

}
