/*
 * Buffers timestamped positions and writes them as text lines of clock time and Mercator pixel x
 * and y at zoom 22. Either the newest line is appended to a file, or a header plus all lines
 * replace the file.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class LocatingDataStream
{
	
	class LocatingData
	{
		final double longitude, latitude;
		/**
		 * Captured when the entry is created, so the logged time is when add was called.
		 */
		final long timeMillis = System.currentTimeMillis();
		LocatingData(double longitude, double latitude)
		{
			// NaN coordinates are logged as 0, so each line still holds numbers.
			if (Double.isNaN(longitude))
				longitude = 0;
			if (Double.isNaN(latitude))
				latitude = 0;
			this.longitude = longitude;
			this.latitude = latitude;
		}
		StringBuilder formatLine(String format)
		{
			// hh in the default format is a 12-hour clock with no AM/PM marker.
			DateFormat simpleFormat = new SimpleDateFormat(format);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeMillis);
			String line = simpleFormat.format(calendar.getTime()) + "," + Double.toString(MercatorProjection.longitudeToPixelX(longitude, (byte) 22)) + "," +
								Double.toString(MercatorProjection.latitudeToPixelY(latitude, (byte) 22)) + "\r\n";
			return new StringBuilder(line);
		}
	}
	String timeFormat = "hh:mm:ss.SSS";
	private List<LocatingData> entries = new ArrayList<LocatingDataStream.LocatingData>();
	
	void clear()
	{
		entries.clear();
	}
	
	void add(double longitude, double latitude)
	{
		entries.add(new LocatingData(longitude, latitude));
	}
	void appendLastEntry(File file)
	{
		StringBuilder sb = new StringBuilder();
		// With no entries an empty string is written, which still opens the file in append mode.
		if (entries.size() > 0)
			sb.append(entries.get(entries.size() - 1).formatLine(timeFormat));
		
		try
		{
			FileOutputStream fileOutStream = new FileOutputStream(file, true);
			try
			{
				fileOutStream.write(sb.toString().getBytes());
			}
			finally
			{
				fileOutStream.close();
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
	}
	void writeEntriesToFile(File file, String firstLine)
	{
		StringBuilder sb = new StringBuilder(firstLine + "\r\n");
		for (LocatingData entry: entries)
			sb.append(entry.formatLine(timeFormat));
		
		try
		{
			// Deleting first and then appending replaces the file; open and write failures are
			// caught and the method returns with no error.
			file.delete();
			FileOutputStream fileOutStream = new FileOutputStream(file, true);
			try
			{
				fileOutStream.write(sb.toString().getBytes());
			}
			finally
			{
				fileOutStream.close();
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
	}
	
}
