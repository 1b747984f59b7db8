/*
 * Reports the device position to a remote HTTP endpoint. The constructor derives a user id from
 * the Wi-Fi MAC address and sets the connection parameters; each postLocation call builds a
 * form-encoded POST with id, coordinates, floor and send time and runs it on a new thread, so the
 * caller never waits for the network.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

class LocationMonitor
{
	private Context context;
	final String deviceMac;
	
	static String RECEIVE_URL = "https://location-monitor.example:8080/sails/gps/receive";
	final BasicHttpParams httpParams;
	
	LocationMonitor(Context context)
	{
		this.context = context;
		WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		String macAddr = wm.getConnectionInfo().getMacAddress();
		// Colons are removed, so the id is the MAC address as bare hex digits.
		this.deviceMac = macAddr.replace(":", "");
		
		// Shared by every post: 10 s to connect, 20 s waiting for data, and redirects not
		// followed.
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpClientParams.setRedirecting(httpParams, false);
	}
	
	/**
	 * Each call starts its own thread and returns at once; no result reaches the caller, and
	 * failures are only printed.
	 */
	void postLocation(final String floorId, final String xCoordinate, final String yCoordinate)
	{
		Runnable httpPostRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				HttpPost httpPost = new HttpPost(RECEIVE_URL);
				httpPost.setParams(httpParams);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userId", deviceMac)); // Device MAC
				nameValuePairs.add(new BasicNameValuePair("x", xCoordinate));
				nameValuePairs.add(new BasicNameValuePair("y", yCoordinate));
				nameValuePairs.add(new BasicNameValuePair("floorId", floorId));
				// The timestamp is taken on the worker thread when the request is built, not when
				// postLocation was called.
				nameValuePairs.add(new BasicNameValuePair("timestamp", Long.toString(System.currentTimeMillis())));
				
				try
				{
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					// A new client for each post, with its connection manager shut down after the
					// request returns.
					HttpClient client = new DefaultHttpClient();
					client.execute(httpPost);
					client.getConnectionManager().shutdown();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};
		
		Thread httpPostThread = new Thread(httpPostRunnable);
		httpPostThread.start();
	}
}
