/*
 * Holds one row of the downloads list: a file name, an optional URL and completion flag, a
 * timestamp kept as whole seconds, and a flag that marks the row as a date separator. Both
 * constructors cut the given Date down to seconds. getDateStr and getTimeStr rebuild a Date from
 * those seconds for display. getDateStr asks whichDay whether to label the day "Today",
 * "Yesterday" or with its weekday name.
 */
package com.selnenia.ddpsl.web.downloads;

import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DownloadsDbItem
{
	/**
	 * Result codes of whichDay; only equality between them matters, not their numeric values.
	 */
	private final int YESTERDAY = 1;
	private final int TODAY = 2;
	private final int FEW_DAYS_BEFORE = 3;
    /**
     * Seconds since the epoch; the constructors drop milliseconds by integer division, e.g. 12,345
     * ms becomes 12.
     */
    private long dDateSec;
    private String dFileName;
    private boolean dfileCompleted;
    private String dFileUrl;
    
	private boolean disSeparator;
    
    public boolean isDfileCompleted() {
		return dfileCompleted;
	}

	public void setDfileCompleted(boolean dfileCompleted) {
		this.dfileCompleted = dfileCompleted;
	}

	public String getdFileUrl() {
		return dFileUrl;
	}

	public void setdFileUrl(String dFileUrl) {
		this.dFileUrl = dFileUrl;
	}

	
    public String getdFileName() {
		return dFileName;
	}

	public void setdFileName(String dFileName) {
		this.dFileName = dFileName;
	}

	
	/**
	 * This form leaves dFileUrl null and dfileCompleted false.
	 */
	public DownloadsDbItem (String fileName, Date dFileDate, boolean dIsSeperator)
    {
    	Calendar cal = new GregorianCalendar();
		cal.setTime(dFileDate);
		dDateSec = cal.getTimeInMillis()/1000;
		dFileName = fileName;
		disSeparator = dIsSeperator;
    }
    
    public DownloadsDbItem (String fileName, Date dFileDate, boolean dIsSeperator,String dUrl,boolean fileCompleted)
    {
    	Calendar cal = new GregorianCalendar();
		cal.setTime(dFileDate);
		dDateSec = cal.getTimeInMillis()/1000;
		dFileName = fileName;
		disSeparator = dIsSeperator;
		dfileCompleted=fileCompleted;
		dFileUrl=dUrl;
    }

	public long getdDateSec() {
		return dDateSec;
	}
	public void setdDateSec(long m) {
		this.dDateSec = m;
	}
	public boolean isDisSeparator() {
		return disSeparator;
	}
	public void setDisSeparator(boolean dIsSeparator) {
		this.disSeparator = dIsSeparator;
	}
	
	public String getDateStr(){
		
		String dateStr = "";
		
		Calendar cal = new GregorianCalendar();
		// Multiplying back by 1000 restores milliseconds, but any fraction of a second dropped in
		// the constructor is gone.
		Date d = new Date(dDateSec*1000);
		
		DateFormatSymbols symbols = new DateFormatSymbols();

		cal.setTime(d);
		
		int day = whichDay(cal);
		
		if(day == YESTERDAY)
		{
			dateStr += "Yesterday";
		}
		else if(day == TODAY)
		{
			dateStr += "Today";
		}
		else
		{
			// getWeekdays is indexed directly by the DAY_OF_WEEK value, which starts at 1 for
			// Sunday, so no offset is applied.
			dateStr += symbols.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
		}
		
		dateStr += ", ";
		
		// MONTH is zero-based, matching the layout of the getMonths array.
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
		cal1.setTime(new Date(dDateSec*1000));
		// "hh" is the 12-hour clock and "a" the AM/PM marker; e.g. 13:05 formats as "01:05 PM" in
		// an English locale.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		Log.i("Browser", "Time is " + sdf.format(cal1.getTime()));
		return sdf.format(cal1.getTime());
	}
	
	/**
	 * Compares calendar days as yyyy-MM-dd strings in the default time zone. Returns TODAY,
	 * YESTERDAY, or FEW_DAYS_BEFORE for any other day.
	 */
	private int whichDay(Calendar cal1)
	{
		int day = FEW_DAYS_BEFORE;
		Calendar cal2 = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    Log.i("Browser", "Today's date is " + sdf.format(cal2.getTime()));
	    String todaysDate = sdf.format(cal2.getTime());
	    // Subtracting one day through Calendar.add rolls across month and year boundaries, so the
	    // first of a month yields the last day of the previous month.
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
