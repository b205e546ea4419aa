/*
 * Formats and parses numbers, prices, dates and times for the device locale, and also converts
 * time units and builds compact numeric date keys. initLocales must run first, because it fills
 * the static formatters that the other formatting methods read, and those stay null until then. A
 * time of day is carried as an HHMM long, such as 1430 for 14:30, which time24hToCal,
 * formatTimeHHMM, to24hr and calto24hTime convert. The toMonthYear, toWeekInYear and toJulian
 * methods share the single Calendar s_localCal and reset its time on each call.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ConversionUtils {


	// ***************************************************
	// Formatting
	private static NumberFormat s_decimalFormat;
	private static DateFormat s_mediumDateFormat;
	private static DateFormat s_timeFormat;
	private static NumberFormat s_currencyFormat;
	
	// ***************************************************
	// Number of seconds in different time units
    public static long SECONDS_IN_DAY 			= 1 * 60 * 60 * 24;
    public static long SECONDS_IN_HOUR 			= 1 * 60 * 60;
    public static long SECONDS_IN_MINUTE 		= 60;
    
    // ***************************************************
    // Number of Millisconds in different time units
    public static long MS_IN_MINUTE		= 60 * 1000;

    public static long MS_IN_HOUR		= 60 * MS_IN_MINUTE;
    /**
     * 86,400,000 milliseconds in a day, the divisor used by millisecondsToDays.
     */
    public static long MS_IN_DAY		= 24 * MS_IN_HOUR;
    
    private static Calendar s_localCal;
    
    private static NumberFormat s_currencyFormatNoSymbol;
	/**
	 * Initialise the locale dependent number, currency,
	 * date and time formats.
	 */
	public static void initLocales(Context context)
	{
		// Decimal
		s_decimalFormat = DecimalFormat.getInstance();
		
		// Dates
		@SuppressWarnings("deprecation")
		DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		s_mediumDateFormat = dateFormat;
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		// formatDateTime reads this short date format.
		s_smallDateFormat = dateFormat;
		
		// Currency
		s_currencyFormat = NumberFormat.getCurrencyInstance();

		s_localCal = Calendar.getInstance();
		
		// A second currency format with its currency symbol blanked, so formatPriceNoSymbol keeps
		// the locale's currency decimals and grouping but shows no symbol.
		s_currencyFormatNoSymbol = NumberFormat.getCurrencyInstance ();
		DecimalFormatSymbols symbols = ((DecimalFormat)s_currencyFormatNoSymbol).getDecimalFormatSymbols ();
		symbols.setCurrencySymbol ("");
		((DecimalFormat)s_currencyFormatNoSymbol).setDecimalFormatSymbols (symbols);

		s_mediumDateFormatWithDOW = DateUtils.createDateFormat(DateFormatType.DAY_OF_WEEK_MONTH_DATE_YEAR, context);
		
		// Date Time
		try
		{
			Format timeFormat = android.text.format.DateFormat.getTimeFormat(context);
			
			// The cast is inside the try, so a time format that is not a DateFormat is logged
			// instead of thrown; s_timeFormat then keeps its earlier value, which is null on a
			// first call.
			s_timeFormat = (DateFormat)timeFormat;
		}
		catch(Exception e)
		{
			Logger.logError("ConversionUtils.initLocales() error instantiating timeformat", e);
		}
		
	}
	
	public static NumberFormat getDecimalFormat()
	{
		return s_decimalFormat;
	}
	
	/**
	 * Safe local parse double, returns 0 when the
	 * string is null or cannot be parsed.
	 */
	public static double localParseDouble(String priceString)
	{
		double price = 0d;
		
		if (priceString != null)
		{
			// First try just a general parse
			if (!priceString.contains(","))
				try
				{
					price = Double.parseDouble(priceString);
					return price;
				}
				catch(NumberFormatException e)
				{
					// ignore
				}
			
			try
			{
				Number number = s_decimalFormat.parse(priceString);
				price = number.doubleValue();
			}
			catch (ParseException e)
			{
				// Don't care (ignore)
			}
		}
		
		return price;
	}

	public static DateFormat getMediumDateFormat()
	{
		return s_mediumDateFormat;
	}

	public static DateFormat getTimeFormat()
	{
		return s_timeFormat;
	}

	public static NumberFormat getCurrencyFormat()
	{
		return s_currencyFormat;
	}

	public static String formatDate(Date date)
	{
		return s_mediumDateFormat.format(date);
	}
	
	public static String formatDate(long date)
	{
		return s_mediumDateFormat.format(new Date(date));
	}
	
	private static DateFormat s_mediumDateFormatWithDOW;
	private static DateFormat s_smallDateFormat;
	
	public static String formatMediumDateWithDOW(long date)
	{
		return s_mediumDateFormatWithDOW.format(new Date(date));
	}
	
	/**
	 * The short date, a space, then the time, both taken from the same instant.
	 */
	public static String formatDateTime(long dateTime) {
		String format = s_smallDateFormat.format(new Date(dateTime));
		
		format += " " + s_timeFormat.format(new Date(dateTime));
		
		return format;
	}
	
	public static String formatTime(Date time)
	{
		return s_timeFormat.format(time);
	}

	public static String formatTime(long timeMs)
	{
		return s_timeFormat.format(new Date(timeMs));
	}


	public static String formatTimeHHMM(long timeHHMM)
	{
		Calendar cal = Calendar.getInstance();

		// Splits HHMM by division, so 1430 gives 14 hours and 30 minutes; the date stays today's
		// date.
		int nextHours = (int)(timeHHMM / 100L);
		int nextMinutes = (int)(timeHHMM % 100L);

		cal.set(Calendar.HOUR_OF_DAY, nextHours);
		cal.set(Calendar.MINUTE, nextMinutes);
		cal.set(Calendar.SECOND, 0);
		return s_timeFormat.format(cal.getTime());
	}
	

	/**
	 * Helper function to convert units
	 */
	public static double secondsToDays(double seconds)
	{
		double time = 0;
		
		time = seconds / SECONDS_IN_DAY;
		
		return time;
	}
	

	/**
	 * Helper function to convert units
	 */
	public static double secondsToHours(double seconds)
	{
		double time = 0;
		
		time = seconds / SECONDS_IN_HOUR;
		
		return time;
	}
	

	/**
	 * Helper function to convert units
	 */
	public static double secondsToMinutes(double seconds)
	{
		double time = 0;
		
		time = seconds / SECONDS_IN_MINUTE;
		
		return time;
	}
	
	/**
	 * Rounds to two decimals with Math.round on value * 100: 1.234 becomes 123.4, rounds to 123,
	 * then divides back to 1.23.
	 */
	public static double round2(double value)
	{
		value = value * (double) 100;
		
		long roundedUpValue = Math.round(value);	
		return (double)roundedUpValue / (double)100;
	}
	
	/**
	 * Integer division drops any part day, so 36 hours in milliseconds gives 1.
	 */
	public static int millisecondsToDays(long timeMs)
	{
		int time = 0;
		
		time = (int)(timeMs / MS_IN_DAY);
		
		return time;
	}
	
	public static String formatPrice(double price)
	{
		return s_currencyFormat.format(price);
	}
	
	public static String formatPriceNoSymbol(double price) {
		
		return s_currencyFormatNoSymbol.format(price);
	}

	@SuppressLint("UseSparseArrays")
	private static final Map<Integer, String> MONTHS_DISPLAY_NAME;
	static {
		// The keys match Calendar.MONTH, which counts from 0, so 0 is January; the names are fixed
		// English text, not taken from the locale.
		MONTHS_DISPLAY_NAME = new HashMap<Integer, String>();
		
		MONTHS_DISPLAY_NAME.put(0, "Jan");
		MONTHS_DISPLAY_NAME.put(1, "Feb");
		MONTHS_DISPLAY_NAME.put(2, "Mar");
		MONTHS_DISPLAY_NAME.put(3, "Apr");
		
		MONTHS_DISPLAY_NAME.put(4, "May");
		MONTHS_DISPLAY_NAME.put(5, "Jun");
		MONTHS_DISPLAY_NAME.put(6, "Jul");
		MONTHS_DISPLAY_NAME.put(7, "Aug");
		
		MONTHS_DISPLAY_NAME.put(8, "Sep");
		MONTHS_DISPLAY_NAME.put(9, "Oct");
		MONTHS_DISPLAY_NAME.put(10, "Nov");
		MONTHS_DISPLAY_NAME.put(11, "Dec");
	}
	
	public static String toMonthYear(Date date) {
		return toMonthYear(date.getTime());
	}
	
	/**
	 * Left-pads to four digits, so 905 gives "0905" and 5 gives "0005"; values of 1000 and above
	 * come back as plain digits.
	 */
	public static String to24hr(long time) {
		String timeS = "";
		
		if (time < 10)
			timeS = "000" + time;

		else if (time < 100)
			timeS = "00" + time;
		
		else if (time < 1000)
			timeS = "0" + time;
		
		else
			timeS = "" + time;
		
		return timeS;
	}



	public static String format24hToLocalTime(long time) {
		
		Calendar cal = time24hToCal(time);

		return formatTime(cal.getTime());
	}


	public static Calendar time24hToCal(long time) {

		Calendar cal = Calendar.getInstance();
		return time24hToCal(cal, time);
	}

	/**
	 * Sets only the hour, minute and second on the given calendar, which is changed and returned;
	 * its date and milliseconds stay as they were, so time24hToCal(long) gives that time today.
	 */
	public static Calendar time24hToCal(Calendar cal, long time) {

		int hours = (int)(time / 100L);
		int minutes = (int)(time % 100L);

		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		return cal;
	}

	/**
	 * The inverse of time24hToCal: 14:30 gives 14 * 100 + 30 = 1430.
	 */
	public static long calto24hTime(Calendar cal) {

		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);

		long time24h = hours * 100 + minutes;
		return time24h;
	}
	
	/**
	 * Month index 2 gives "Mar", then a space and the year.
	 */
	public static String toMonthYear(long date) {
		
		s_localCal.setTimeInMillis(date);
		int month = s_localCal.get(Calendar.MONTH);
		String monthS = MONTHS_DISPLAY_NAME.get(month);
		int year = s_localCal.get(Calendar.YEAR);
		
		String dateS = monthS + " " + year;
		
		return dateS;
	}
	
	public static String toFullDate(Date date) {
		
		String dateS = s_mediumDateFormat.format(date);
		
		return dateS;
	}

	public static String toFullDateTime(long timeMs) {

		Date date = new Date(timeMs);
		String dateS = s_mediumDateFormat.format(date) +
						" " + s_timeFormat.format(date);

		return dateS;

	}

	public static String toFullDate(long date) {
		return toFullDate(new Date(date));
	}
	
	/**
	 * Gives the week number, a slash and Calendar.YEAR unadjusted, so a week 1 that starts in late
	 * December is shown with its calendar year.
	 */
	public static String toWeekInYear(long date) {
		
		s_localCal.setTimeInMillis(date);
		int week = s_localCal.get(Calendar.WEEK_OF_YEAR);
		int year = s_localCal.get(Calendar.YEAR);
		
		String dateS = week + "/" + year;
		
		return dateS;
	}
	
	public static String toWeekInYear(Date date) {
		return toWeekInYear(date.getTime());
	}
	
	/**
	 * Packs the date into one sortable number, year * 10000 + month * 100 + day, with the month
	 * made 1-based, so the 7th of the third month gives year * 10000 + 307.
	 */
	public static long toJulianFullDate(long date) {

		s_localCal.setTimeInMillis(date);
		int dom = s_localCal.get(Calendar.DAY_OF_MONTH);
		int mon = s_localCal.get(Calendar.MONTH) + 1;
		int year = s_localCal.get(Calendar.YEAR);
		
		long ds = dom + (mon * (long)100) + (year * (long)10000);
		
		return ds;
	}
	
	/**
	 * Gives year * 100 plus the 1-based month, so the sixth month gives year * 100 + 6.
	 */
	public static long toJulianMonthYear(long date) {

		s_localCal.setTimeInMillis(date);
		int mon = s_localCal.get(Calendar.MONTH) + 1;
		int year = s_localCal.get(Calendar.YEAR);
		
		long dateS = mon + (year * (long)100);
		
		return dateS;
	}

	/**
	 * Uses weekYear, so a week 1 in late December is keyed as next year * 100 + 1 and sorts after
	 * week 52 of its own calendar year.
	 */
	public static long toJulianWeekYear(long date) {

		s_localCal.setTimeInMillis(date);
		int week = s_localCal.get(Calendar.WEEK_OF_YEAR);
		int year = weekYear(s_localCal);
		
		long dateS = week + (year * (long)100);
		
		return dateS;
	}

	/**
	 * The year that cal's WEEK_OF_YEAR belongs to: the calendar year, except that a week 1 that
	 * falls in late December belongs to the following year.
	 */
	public static int weekYear(Calendar cal) {
		int year = cal.get(Calendar.YEAR);
		if (cal.get(Calendar.WEEK_OF_YEAR) == 1 && cal.get(Calendar.MONTH) == Calendar.DECEMBER)
			year++;
		return year;
	}
}
