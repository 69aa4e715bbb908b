package kr.co.brabevex.chat.common.billing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the server's "yyyy-MM-dd HH:mm:ss" times. A time that does not parse
 * ("0000-00-00 00:00:00" for a pending row, "") formats as "" and counts as 0 ms.
 */
public class TimeFormatter {
	private Date date;

	public TimeFormatter() {
	}

	public TimeFormatter(String time) {
		setTime(time);
	}

	public void setTime(String time) {
		date = parse(time);
	}

	private static Date parse(String time) {
		try {
			// A new formatter for each call. Non-lenient, so month 00 or day 00 fails instead of
			// rolling over.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREAN);
			format.setLenient(false);
			// parse(String) reads from the start and ignores trailing text after a full match.
			return format.parse(time);
		} catch (Exception e) {
			return null;
		}
	}

	public static long parseMillis(String time) {
		Date d = parse(time);
		return d == null ? 0 : d.getTime();
	}

	/** e.g. "2026년 12월 12일 토요일" (the date rows of a conversation). */
	public String formatDate() {
		return format("yyyy년 M월 d일 EEEE");
	}

	/** e.g. "오후 5:18" (the time beside a message). */
	public String formatClock() {
		return format("a h:mm");
	}

	/** "방금 전", "N분 전", "N시간 전" or "N일 전" (the message list). */
	public String formatElapsed() {
		if (date == null) return "";
		// For example, 90 minutes gives "1시간 전" and 1500 gives "1일 전". A time in the future is
		// negative and gives "방금 전".
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) return "방금 전";
		if (minutes < 60) return minutes + "분 전";
		if (minutes < 60 * 24) return (minutes / 60) + "시간 전";
		return (minutes / (60 * 24)) + "일 전";
	}

	private String format(String pattern) {
		// An unparsed time gives "".
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.KOREAN).format(date);
	}
}
