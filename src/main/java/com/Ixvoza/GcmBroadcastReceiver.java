/*
 * Receives push broadcasts and turns the custom notification action into either an in-app message
 * or a system notification, holding a partial wake lock for the whole handling. When the
 * AppActivity is in the foreground, the service GUID, title, text and payload go to its
 * handleNotification on the UI thread. Otherwise showNotification builds a notification whose tap
 * relaunches AppActivity with the same action and extras. The optional image and sound are fetched
 * synchronously from an http(s) URL, from a base64 data URI, or from the service's CACHE folder
 * and then its Data folder. isInServiceFolder keeps file lookups inside that service's directory.
 * A loaded sound is written to the cache and referenced through the app's content provider.
 */
package com.Ixvoza;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
  /**
   * Action used both by incoming notification broadcasts and by the intent that a tapped
   * notification sends to AppActivity.
   */
  public static final String RECEIVE_NOTIFICATION = "com.progamma.notification.RECEIVE";

	/**
	 * Extra keys shared by the incoming broadcast and the relaunch intent; image, sound and badge
	 * are only read here and are not copied onto the relaunch intent.
	 */
	public static final String EXTRA_GUID = "guid";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_TEXT = "message";
	public static final String EXTRA_PAYLOAD = "payload";
	public static final String EXTRA_IMAGE = "image";
	public static final String EXTRA_SOUND = "sound";
	public static final String EXTRA_BADGE = "badge";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
    // Held until the end of onReceive so the device stays awake while showNotification downloads
    // images or sounds.
    wl.acquire();

    // When Receiving a Normal or Notification Request
    if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
    {
    	// Plain GCM messages are ignored
    }
    else if (intent.getAction().equals(RECEIVE_NOTIFICATION))
    {
    	// Pull out all the Extras
    	Bundle    ebun = intent.getExtras();              
      String    svcGUID = ebun.getString(EXTRA_GUID);
      String    title = ebun.getString(EXTRA_TITLE);
      String    text = ebun.getString(EXTRA_TEXT);
      String    payload = ebun.getString(EXTRA_PAYLOAD);
    	String		image = ebun.getString(EXTRA_IMAGE);
    	String		sound = ebun.getString(EXTRA_SOUND);
    	String		bstr = ebun.getString(EXTRA_BADGE);
    	// The badge arrives as a string; when absent it stays 0, which showNotification treats as
    	// no count.
    	int				badge = 0;
    	if (bstr != null)
    		badge = Integer.valueOf(bstr);
    	
      // If we are running attached display the message
      if ((Glb.theApp instanceof AppActivity) && (!((AppActivity)Glb.theApp).isInBackground))
      {
      	// Get the Internal Call
      	AppActivity theApp = (AppActivity)Glb.theApp;
      	// Final copies let the anonymous Runnable capture the values; image, sound and badge are
      	// not passed on the foreground path.
      	final String _svcGUID = svcGUID;
      	final String _title = title;
      	final String _text = text;
      	final String _payload = payload;
      	Runnable rb = new Runnable()
				{
					public void run()
					{
						((AppActivity)Glb.theApp).handleNotification(_svcGUID, _title, _text, _payload);
					}
				};
				// runOnUiThread runs the Runnable at once when already on the UI thread and
				// otherwise posts it.
				theApp.runOnUiThread(rb);
      }
      else
      {
	      // Show a Standard Notification
	    	showNotification(context, svcGUID, title, text, payload, image, sound, badge);
    	}
    }

    wl.release();

    setResultCode(Activity.RESULT_OK);
  }  

  private static void showNotification(Context context, String svcGUID, String title, String text, String payload, String image, String sound, int badge)
  {
    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

  	// Get the Intent for launching the Run Activity
    Intent fireIntent = new Intent(context, AppActivity.class);
    // SINGLE_TOP delivers the tap to an AppActivity already on top instead of stacking a new one.
    fireIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    fireIntent.setAction(GcmBroadcastReceiver.RECEIVE_NOTIFICATION);
    fireIntent.putExtra(GcmBroadcastReceiver.EXTRA_GUID, svcGUID);
    fireIntent.putExtra(GcmBroadcastReceiver.EXTRA_TITLE, title);
  	fireIntent.putExtra(GcmBroadcastReceiver.EXTRA_TEXT, text);
    fireIntent.putExtra(GcmBroadcastReceiver.EXTRA_PAYLOAD, payload);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one pending intent
    // whose extras are replaced by the latest. Together with notify id 0, each new notification
    // replaces the previous one.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, fireIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Get the Builder for the Notification
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

    // Set the Basic Values of the Notification
    mBuilder.setAutoCancel(true);
    mBuilder.setWhen(new Date().getTime());
    mBuilder.setSmallIcon(R.drawable.notification_icon);
    if ((title != null) && (title.length() > 0))
			mBuilder.setContentTitle(title);
    mBuilder.setContentText(text);
    // A badge of 0 or less shows no number.
    if (badge > 0)
  	  mBuilder.setNumber(badge);

  	// Add in the Optional Elements of Image and Sound
  	byte[] data;
  	if ((image != null) && (image.length() > 0))
  	{
  		data = null;
	  	try
	  	{
	  		if ((image.toLowerCase().startsWith("http://")) ||
	  			(image.toLowerCase().startsWith("https://")))
	  			data = Glb.readBytesFromUrl(image);
	  		else if (image.toLowerCase().startsWith("data:"))
	  		{
	  			// Skips the media type and the ;base64, marker; for data:image/png;base64,AAAA the
	  			// semicolon is at 14, and 14 + 7 + 1 = 22 is the first payload character, which
	  			// the package's Base64 then decodes.
	  			String tpath = image.substring(image.indexOf(";") + (("base64,").length()) + 1);
					data = Base64.decode(tpath.getBytes());
	  		}
	  		else
	  		{
	  			File   file;

	    		// The image needs to be Transformed to ensure that it matches the Server
	    		image = image.replaceAll("\\\\", "/");
	    		image = image.replace("$SHELL/", "");

	    		// Use the Cache as a first check
	    		String svcPath = Glb.theApp.getFilesDir() + "/Services/" + svcGUID + "/";
	    		// The file is looked up under files/Services/<guid>/CACHE first and then under
	    		// that service's Data folder.
	    		String cachePath = svcPath + "CACHE/" + image;
	  			file = new File(cachePath);
	  			if (!file.exists())
	  			{
		    		// If not stored in the Cache it may be present in the Associated Data
		    		cachePath = svcPath + "Data/" + image;
		  			file = new File(cachePath);
		  		}

		  		// If we found a File then read it in
		  		if (file.exists() && isInServiceFolder(svcPath, file))
		  		{
		  			// Read in the Data from the File
			  		data = new byte[(int)file.length()];
			  		// The whole file is read into a buffer sized from its length, and only files
			  		// that pass isInServiceFolder are read.
			  		FileInputStream fs = new FileInputStream(file);
			  		BufferedInputStream buf = new BufferedInputStream(fs);
			  		buf.read(data, 0, data.length);
			  		buf.close();
				}
	  		}
			} catch (Exception e) { }

  		// If we have data here process it
			if (data != null)
			{
		    // Errors while loading are swallowed above, so data is still null here unless a source
		    // was read, and then no large icon is set.
		    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
	      mBuilder.setLargeIcon(bm);
	    }
  	}

		Uri alertSound = null;
  	if ((sound != null) && (sound.length() > 0))
  	{
  		data = null;
	  	try
	  	{
	  		if ((sound.toLowerCase().startsWith("http://")) ||
	  			(sound.toLowerCase().startsWith("https://")))
	  			data = Glb.readBytesFromUrl(sound);
	  		else if (sound.toLowerCase().startsWith("data:"))
	  		{
	  			// Same data-URI slicing as for the image.
	  			String tpath = sound.substring(sound.indexOf(";") + (("base64,").length()) + 1);
					data = Base64.decode(tpath.getBytes());
	  		}
	  		else
	  		{
	  			File   file;

	    		// The sound needs to be Transformed to ensure that it matches the Server
	    		sound = sound.replaceAll("\\\\", "/");
	    		sound = sound.replace("$SHELL/", "");

	    		// Use the Cache as a first check
	    		String svcPath = Glb.theApp.getFilesDir() + "/Services/" + svcGUID + "/";
	    		String cachePath = svcPath + "CACHE/" + sound;
	  			file = new File(cachePath);
	  			if (!file.exists())
	  			{
		    		// If not stored in the Cache it may be present in the Associated Data
		    		cachePath = svcPath + "Data/" + sound;
		  			file = new File(cachePath);
		  		}

		  		// If we found a File then read it in
		  		if (file.exists() && isInServiceFolder(svcPath, file))
		  		{
		  			// Read in the Data from the File
			  		data = new byte[(int)file.length()];
			  		FileInputStream fs = new FileInputStream(file);
			  		BufferedInputStream buf = new BufferedInputStream(fs);
			  		buf.read(data, 0, data.length);
			  		buf.close();
				}
	  		}
			} catch (Exception e) { }

  		// If we have data here process it
  		if (data != null)
  		{
  			try
  			{
					// Create a Temporary File
	  			String filepath = Glb.theApp.getCacheDir() + "/" + "notificationSound.mp3";
					// Every sound is written to the same cache file, which overwrites the one from
					// the previous notification.
					FileOutputStream fs = new FileOutputStream(filepath);
					fs.write(data);
					fs.close();

		  		// Set the Uri
					alertSound = Uri.parse("content://com.Ixvoza.provider/" + filepath);

					// Add the Sound to the Notification
					mBuilder.setSound(alertSound);
				} catch (Exception e) { }
			}
  	}

    // Set the Defaults
    int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
    // The device's default sound is requested only when no custom sound was set, and that includes
    // the case where writing the file failed.
    if (alertSound == null)
    	defaults |= Notification.DEFAULT_SOUND;
    mBuilder.setDefaults(defaults);

    // Set the Content Intent
    mBuilder.setContentIntent(contentIntent);

    // Post the Notification
    mNotificationManager.notify(0, mBuilder.build());
  }

  /**
   * Canonical paths resolve .. segments and symbolic links before comparing. The service folder
   * must lie under files/Services, and the file must lie under that service folder. Appending the
   * separator keeps Services/abc from accepting Services/abcd. For example, an image of
   * ../../other/x.png resolves to Services/other/x.png and is rejected.
   */
  private static boolean isInServiceFolder(String svcPath, File file) throws IOException
  {
    File servicesDir = new File(Glb.theApp.getFilesDir(), "Services");
    String svcDir = new File(svcPath).getCanonicalPath();
    if (!svcDir.startsWith(servicesDir.getCanonicalPath() + File.separator))
      return false;
    return file.getCanonicalPath().startsWith(svcDir + File.separator);
  }
}
