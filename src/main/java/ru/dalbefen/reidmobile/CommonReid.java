/*
 * Shared helpers: a single instance created on demand, two byte checksums, and date and time
 * records that go to and from JSON and can be filled from the current clock. FTime, FDate and
 * FDateTime are inner classes, so they are created through an instance, for example
 * getInstance().createFDateTime(). FDateTime nests its time and date objects under "create_time"
 * and "create_date", and keeps the year as an offset from 2000 in a byte.
 */
package ru.dalbefen.reidmobile;

import java.io.IOException;
import java.util.Calendar;

public class CommonReid implements java.io.Serializable{
	
	private static CommonReid instance = null;
	
	private CommonReid(){}
	
	/**
	 * Created on the first call, then the same object is returned each time.
	 */
	public static CommonReid getInstance(){
		if (instance == null)
			instance = new CommonReid();
		return instance;
	}

	public CommonReid.FDateTime createFDateTime(){
		return new CommonReid.FDateTime();
	}

	// Calculate CS from x[] with length size (at least one byte is always summed)
	public static byte CalcParamCS(byte start, byte[] x, int size){
		byte CS=start;
		int i = 0;
	    // The do-while sums x[0] even when size is 0 or less; the byte sum wraps, e.g. start 0, x
	    // {1,2}, size 2 gives 3 and a result of (byte)252, which is -4.
	    do {
	        CS += x[i++];
	    } while (--size > 0);
	    return (byte)(0xFF - CS);
	}
	
	/**
	 * Plain 8-bit wrapping sum of every byte with no complement; an empty array gives 0.
	 */
	public static byte CalcParamCSShift(byte[] b){
		byte CS=0;
		for (byte byt : b){
			CS=(byte)(CS+byt);
		}
		return CS;
	}

	public class FTime implements java.io.Serializable{
		public byte Sec, Min, Hour;
		private static final String JSON_TAG_SEC = "sec", JSON_TAG_MIN = "min", JSON_TAG_HOUR = "hour";
	
		/**
		 * Writes one object with keys sec, min and hour; parseJson reads the same keys back.
		 */
		public void serialize(JSONWriter w) throws IOException {
			w.object();
			w.key(JSON_TAG_SEC)
				.value(Sec);
			w.key(JSON_TAG_MIN)
				.value(Min);
			w.key(JSON_TAG_HOUR)
				.value(Hour);
			w.endObject();	
		}


		public void parseJson(JSONObject jo) throws IOException {
			// getInt fails on a missing key; the cast keeps only the low 8 bits of each value.
			Sec =  (byte) jo.getInt(JSON_TAG_SEC);
			Min =  (byte) jo.getInt(JSON_TAG_MIN);
			Hour = (byte) jo.getInt(JSON_TAG_HOUR);
		}
		
	}
	
	public class FDate implements java.io.Serializable{
		private static final String JSON_TAG_DAY = "day", JSON_TAG_MONTH = "month", JSON_TAG_YEAR = "year";
		public byte Day,Month, Year; // No 1900, only 2000+

		public void serialize(JSONWriter w) throws IOException{
			w.object();
			w.key(JSON_TAG_DAY)
				.value(Day);
			w.key(JSON_TAG_MONTH)
				.value(Month);
			w.key(JSON_TAG_YEAR)
				.value(Year);
			w.endObject();
			
		}

		public void parseJson(JSONObject jo) throws IOException {
			Day =  (byte) jo.getInt(JSON_TAG_DAY);
			Month =  (byte) jo.getInt(JSON_TAG_MONTH);
			// Year is read back as the stored offset, not a full year.
			Year =  (byte) jo.getInt(JSON_TAG_YEAR);
		}
		
	}
	
	public class FDateTime implements java.io.Serializable{
		public FTime time = new FTime();
		public FDate date = new FDate();
		public static final String JSON_TAG_CREATE_DATE = "create_date", JSON_TAG_CREATE_TIME = "create_time";
		/**
		 * The writer must be at a place where a value may go, since this opens a new object.
		 */
		public void serialize(JSONWriter w) throws IOException{
			w.object();
			w.key(JSON_TAG_CREATE_TIME);
			time.serialize(w);
			w.key(JSON_TAG_CREATE_DATE);
			date.serialize(w);
			w.endObject();
		}

		public void parseJson(JSONObject jo) throws IOException {
			time.parseJson(jo.getJSONObject
							(JSON_TAG_CREATE_TIME));
			date.parseJson(jo.getJSONObject
							(JSON_TAG_CREATE_DATE));
		}
		
		public void initInCurTime(){
			Calendar c = Calendar.getInstance();
			date.Day = (byte)c.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is 0-based; files and devices hold months 1..12.
			date.Month = (byte)(c.get(Calendar.MONTH) + 1);
			// The stored year is the calendar year minus 2000, so it fits a signed byte only up to
			// 127 years past 2000.
			date.Year = (byte)(c.get(Calendar.YEAR)-CommonReid.getInstance().YEAR_OFFSET);
			time.Hour = (byte)c.get(Calendar.HOUR_OF_DAY);
			time.Min = (byte)c.get(Calendar.MINUTE);
			time.Sec = (byte)c.get(Calendar.SECOND);
		}
		
		/**
		 * Copies each field into a new FDateTime, so changing the copy leaves this one as it was.
		 */
		public CommonReid.FDateTime clone(){
			CommonReid.FDateTime dt = new FDateTime();
			dt.time.Hour = time.Hour;
			dt.time.Min = time.Min;
			dt.time.Sec = time.Sec;
			dt.date.Day = date.Day;
			dt.date.Month = date.Month;
			dt.date.Year = date.Year ;
			return dt;
		}
		
	}
	
	/**
	 * Instance field, so initInCurTime reaches it through getInstance().
	 */
	private final int YEAR_OFFSET = 2000; 
}
