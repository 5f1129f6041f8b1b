/*
 * Wraps a parsed instant as both a Date and a GregorianCalendar, built either from a calendar or
 * from a string read with one of four shared SimpleDateFormat patterns from Helper. Each string
 * constructor clones a shared format before setting its time zone, so the static formats are never
 * reconfigured. The calendar is derived from the date after parsing. Later helpers truncate it to
 * midnight or format the date through Helper.
 */
package com.ixvero.android.managers.core;

import android.support.annotation.Nullable;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class wraps a standard IxveRo Date object.
 *
 */
public class HmDate implements Serializable {

	static final long serialVersionUID = 8619963358999893384L;

	static final String TAG = HmDate.class.getSimpleName();

	public boolean mEmpty;

	public static SimpleDateFormat noTzSimpleDateFormat = new SimpleDateFormat(Helper.noTzPattern);

	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Helper.pattern);

	public static SimpleDateFormat longDateFormat = new SimpleDateFormat(Helper.longPattern);

	public static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat(Helper.dateOnlyPattern);

	private Date date;

	private GregorianCalendar calendar;

	/**
	 * The passed calendar is only read: setCalendarInternal then replaces it with a new
	 * default-zone calendar at the same instant, so neither the caller's object nor its time zone
	 * is kept.
	 */
	public HmDate(GregorianCalendar date) {
		calendar = date;
		this.date = date.getTime();
		setCalendarInternal();
	}

	public HmDate(boolean mEmpty) {
		this.mEmpty = true;
	}

	/**
	 * A trailing Z selects the no-zone pattern and anything else selects the standard one, both
	 * parsed as UTC. On a parse failure, date stays null, calendar is left unset and no exception
	 * is thrown.
	 */
	public HmDate(String date) {
		try {
			SimpleDateFormat sdf;
			if (date.endsWith("Z")) {
				sdf = (SimpleDateFormat) noTzSimpleDateFormat.clone();
			} else {
				sdf = (SimpleDateFormat) simpleDateFormat.clone();
			}
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.date = sdf.parse(date);
			setCalendarInternal();
		} catch (ParseException e) {
			this.date = null;
			e.printStackTrace();
		}
	}

	private void setCalendarInternal() {
		setCalendarInternal(null);
	}

	private void setCalendarInternal(TimeZone timeZone) {
		Calendar calendarTemp = Calendar.getInstance();

		if (timeZone != null) {
			calendarTemp.setTimeZone(timeZone);
		}

		calendarTemp.setTime(date);
		calendar = (GregorianCalendar) calendarTemp;
	}

	/**
	 * Mode 1 uses the long pattern, mode 2 the date-only pattern and any other value the standard
	 * one, each set to timeZone when it is not null. Unlike the single-string constructor, a parse
	 * failure is rethrown as IllegalArgumentException.
	 */
	public HmDate(String date, int constructorMode, TimeZone timeZone) {
		try {
			switch (constructorMode) {
			case 1:
				HmLog.d(TAG, "Constructor", "y4321 - type 1 - entered");
				SimpleDateFormat longDateFormatTemp = ((SimpleDateFormat)longDateFormat.clone());
				if (timeZone != null) {
					HmLog.d(TAG, "Constructor", "y4321 - adding timezone");
					longDateFormatTemp.setTimeZone(timeZone);
				}
				HmLog.d(TAG, "Constructor", "y4321 - trying parse");
				this.date = longDateFormatTemp.parse(date);
				HmLog.d(TAG, "Constructor", "y4321 - parse succeeded");
				break;
			case 2:
				SimpleDateFormat dateOnlyFormatTemp = ((SimpleDateFormat)dateOnlyFormat.clone());
				if (timeZone != null) {
					dateOnlyFormatTemp.setTimeZone(timeZone);
				}
				this.date = dateOnlyFormatTemp.parse(date);
				break;
			default:
				SimpleDateFormat simpleDateFormatTemp = ((SimpleDateFormat)simpleDateFormat.clone());
				if (timeZone != null) {
					simpleDateFormatTemp.setTimeZone(timeZone);
				}
				this.date = simpleDateFormatTemp.parse(date);
				break;
			}

			setCalendarInternal(timeZone);
		} catch (ParseException e) {
			HmLog.d(TAG, "Constructor", "y4321 - parse exception");
			this.date = null;
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	public HmDate(String date, int constructorMode) {
		this(date, constructorMode, TimeZone.getDefault());
	}

	public static HmDate parseFromString(String dateString) throws ParseException {
		HmDate result = new HmDate(dateString);
		result.setDate(HmDate.simpleDateFormat.parse(dateString));
		return result;
	}

	public void makeDateOnly() {
		calendar = getDateOnly();
		date = calendar == null ? null : calendar.getTime();
	}

	@Nullable
	public GregorianCalendar getDateOnly() {
		GregorianCalendar gc;

		if (calendar == null)
			gc = null;
		else {
			gc = (GregorianCalendar) Calendar.getInstance();
			gc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			gc.set(Calendar.MILLISECOND, 0);
		}

		return gc;
	}

	public static GregorianCalendar getTodayWithNoTime() {
		return getDateWithNoTime((GregorianCalendar) Calendar.getInstance());
	}

	/**
	 * Truncates the argument itself to midnight and returns that same object, so the caller's
	 * calendar is changed.
	 */
	public static GregorianCalendar getDateWithNoTime(GregorianCalendar testCalendar) {
		GregorianCalendar gc;

		if (testCalendar == null)
			gc = null;
		else {
			testCalendar.set(testCalendar.get(Calendar.YEAR), testCalendar.get(Calendar.MONTH), testCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			testCalendar.set(Calendar.MILLISECOND, 0);
			gc = testCalendar;
		}

		return gc;
	}

	public String getStandardDateString() {
		return Helper.formatStandardDate(date);
	}

	public String getStandardDateString(TimeZone timeZone) {
		return Helper.formatStandardDate(date, timeZone);
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Only date changes; calendar keeps its earlier value, so getCalendar, getDateOnly and
	 * makeDateOnly still use the previous instant.
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public GregorianCalendar getCalendar () {
		return calendar;
	}

	public HmDate clone() {
		HmDate cloneDate = new HmDate(this.getCalendar());
		return cloneDate;
	}
}
