/*
 * Keeps the process's Context in a static field that init sets and everything here relies on, and
 * maps it back to that process's ViewController. The rest are static helpers shared by the
 * services: folder creation and recursive deletion, stream copying that always closes both ends,
 * and date text in one fixed format. There are also a URL download and mime types by file name for
 * web responses and the cache provider.
 */
package com.Ixvoza;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Globals of the process: the running context (AppActivity on the main side, WorkerService in a
 * worker) and the file helpers that the services share.
 */
public class Glb {
	public static Context theApp;
	/**
	 * Turns DLog's output on or off.
	 */
	public static boolean debug = true;

	/**
	 * Times carry milliseconds and a numeric zone offset such as +0100.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	static void init(Context app){
		theApp = app;
	}

	static void DLog(String msg){
		if (debug)
			Log.d("Ixvoza", msg);
	}

	/**
	 * The ViewController of this process: the activity's on the main side, the worker's own in a
	 * WorkerService.
	 */
	static ViewController getViewController(){
		if (theApp instanceof AppActivity)
			return ((AppActivity)theApp).viewController;
		if (theApp instanceof WorkerService)
			return ((WorkerService)theApp).viewController;
		// Returns null when init has not run or the context is of another kind.
		return null;
	}

	static boolean createFolder(String path){
		File dir = new File(path);
		// True if the folder already existed or was created along with any missing parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	static boolean deleteFolder(String path){
		File f = new File(path);
		// listFiles gives null for a plain file or an unreadable folder, so the recursion stops
		// there. The result reports only whether path itself was deleted.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteFolder(child.getPath());
		return f.delete();
	}

	/**
	 * Copies the stream to the other and closes both; false when either fails.
	 */
	static boolean CopyFile(OutputStream to, InputStream from){
		try {
			byte[] buf = new byte[8192];
			int n;
			// Copies until read returns no bytes; any exception turns the result into false.
			while ((n = from.read(buf)) > 0)
				to.write(buf, 0, n);
			return true;
		} catch (Exception e) {
			DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
			return false;
		} finally {
			try { from.close(); } catch (Exception e) { }
			try { to.close(); } catch (Exception e) { }
		}
	}

	static boolean CopyFile(String to, String from){
		try {
			// If either file fails to open, this returns false before anything is copied. Once
			// both are open, the stream version closes them.
			return CopyFile(new FileOutputStream(to), new FileInputStream(from));
		} catch (Exception e) {
			DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
			return false;
		}
	}

	static Date StringToDate(String s){
		try {
			// A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
			// being shared. Text that can't be parsed gives null.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static String DateToString(Date d){
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
	}

	static byte[] readBytesFromUrl(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CopyFile(out, new URL(url).openStream());
		return out.toByteArray();
	}

	/**
	 * The mime type of a file name by its extension; the service's .aspx pages are HTML.
	 */
	static String getMimeType(String name){
		// Example: "page.ASPX" is text/html, "a.png" is guessed as image/png, and a name with no
		// known extension falls back to application/octet-stream.
		if (name.toLowerCase(Locale.US).endsWith(".aspx"))
			return "text/html";
		String mime = URLConnection.guessContentTypeFromName(name);
		return (mime != null) ? mime : "application/octet-stream";
	}

	static WebResourceResponse getWebResourceResponseFromAsset(String name) throws Exception {
		// The response reads straight from the opened asset stream and declares UTF-8.
		return new WebResourceResponse(getMimeType(name), "UTF-8", theApp.getAssets().open(name));
	}
}
