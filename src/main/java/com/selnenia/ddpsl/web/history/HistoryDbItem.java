/*
 * Represents one history row or a date separator, holding a URL, a timestamp in whole seconds and
 * a separator flag. getDateStr builds a label of the form "<day word>, <month> <day>, <year>". The
 * day word is the localized today or yesterday string from the app's resources via
 * SecureLifecycleApp.getAppContext(), otherwise the weekday name. getTimeStr gives the 12-hour
 * time of day. HistoryDbHelper creates plain rows from the database, and HistoryActivity creates
 * separators with an empty URL.
 */
package com.selnenia.ddpsl.web.history;

import android.util.Log;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.SecureLifecycleApp;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HistoryDbItem
{
	/**
	 * Result codes of whichDay; only equality between them matters.
	 */
	private final int YESTERDAY = 1;
	private final int TODAY = 2;
	private final int FEW_DAYS_BEFORE = 3;
    private long mDateSec;
    private String mUrl;
    
    private boolean isSeparator;
    
    public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public HistoryDbItem (String url, Date date, boolean isSep)
    {
    	Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// Integer division drops milliseconds, e.g. 12,345 ms is stored as 12 s.
		this.mDateSec = cal.getTimeInMillis()/1000;
		this.mUrl = url;
		this.isSeparator = isSep;
    }
    
	public long getmDateSec() {
		return mDateSec;
	}
	public void setmDateSec(long m) {
		this.mDateSec = m;
	}
	public boolean isSeparator() {
		return isSeparator;
	}
	public void setSeparator(boolean isSeparator) {
		this.isSeparator = isSeparator;
	}
	
	public String getDateStr(){
		
		String dateStr = "";
		
		Calendar cal = new GregorianCalendar();
		Date d = new Date(mDateSec*1000);
		
		DateFormatSymbols symbols = new DateFormatSymbols();

		cal.setTime(d);
		
		int day = whichDay(cal);
		
		if(day == YESTERDAY)
		{
			// Needs the application context to be available; the word comes from string resources,
			// so it follows the device language.
			dateStr += SecureLifecycleApp.getAppContext().getString(R.string.webbrowser_history_yesterday_text);
		}
		else if(day == TODAY)
		{
			dateStr += SecureLifecycleApp.getAppContext().getString(R.string.webbrowser_history_today_text);
		}
		else
		{
			// DAY_OF_WEEK starts at 1 for Sunday, matching the getWeekdays array, so it is used as
			// the index with no offset.
			dateStr += symbols.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
		}
		
		dateStr += ", ";
		
		// MONTH is zero-based, matching the getMonths array.
		dateStr += symbols.getMonths()[cal.get(Calendar.MONTH)];
		
		dateStr +=" ";
		
		dateStr += cal.get(Calendar.DAY_OF_MONTH);
		
		dateStr+=", ";
		
		dateStr+=cal.get(Calendar.YEAR);
		
		return dateStr;
	}
	
	public String getTimeStr()
	{
		Calendar cal1 = new GregorianCalendar();
		cal1.setTime(new Date(mDateSec*1000));
		// "hh a" gives a 12-hour clock with an AM/PM marker, e.g. 13:05 becomes "01:05 PM" in an
		// English locale.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		Log.i("Browser", "Time is " + sdf.format(cal1.getTime()));
		return sdf.format(cal1.getTime());
	}
	
	private int whichDay(Calendar cal1)
	{
		// FEW_DAYS_BEFORE is returned for any day other than today or yesterday, including future
		// days.
		int day = FEW_DAYS_BEFORE;
		Calendar cal2 = Calendar.getInstance();
	    // Comparing formatted yyyy-MM-dd strings in the default time zone ignores time of day, so
	    // any moment on the same calendar day matches.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    Log.i("Browser", "Today's date is " + sdf.format(cal2.getTime()));
	    String todaysDate = sdf.format(cal2.getTime());
	    // Calendar.add rolls over month and year boundaries, so on the first of a month
	    // "yesterday" is the last day of the previous month.
	    cal2.add(Calendar.DAY_OF_MONTH, -1);
	    String yestDate = sdf.format(cal2.getTime());
	    Log.i("Browser", "Yesterday's date was " + sdf.format(cal2.getTime()));
	    String inputDate = sdf.format(cal1.getTime());
	    if(inputDate.equals(todaysDate))
	    {
	    	day = TODAY;
	    }
	    else if(inputDate.equals(yestDate))
	    {
	    	day = YESTERDAY;
	    }
	    return day;
	}
}
