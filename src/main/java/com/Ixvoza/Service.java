/*
 * Loads a service from its info.xml, writes it back, and keeps its cache status in
 * CacheStatus.xml, building every path by appending to Path. show creates the WebUI and loads URL.
 * handleCommand answers "_CMD" queries, and getDataForURL serves files, looking in CACHE before
 * Data. SVCCMD dispatches the commands: in a worker process it only forwards them to the main
 * side, while on the main side it drives the activity, the worker manager, the scanner, sound and
 * mail. Callbacks to JS go through WebUI, so show must run before any of them.
 */
package com.Ixvoza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.chilkatsoft.CkEmail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A web app installed in Path (info.xml, the cache status, CACHE/ and Data/), shown in its WebUI
 * and served from its files.
 */
public class Service {
	public String Path;
	public String GUID;
	public String Name;
	public int Type;
	public String URL;
	public HashMap<String, String> Settings;
	public IDWebView WebUI;
	MyMediaPlayer Player;

	Service(){}

	/**
	 * Loads the service described by path + "info.xml".
	 */
	Service(String path){
		// Path is used as a prefix, so it must end with a separator.
		Path = path;
		Settings = new HashMap<String, String>();
		try {
			Element root = readXml(new File(path + "info.xml")).getDocumentElement();
			GUID = root.getAttribute("GUID");
			Name = root.getAttribute("Name");
			Type = Integer.parseInt(root.getAttribute("Type"));
			URL = root.getAttribute("URL");
			NodeList settings = root.getElementsByTagName("Setting");
			for (int I = 0; I < settings.getLength(); I++){
				Element el = (Element)settings.item(I);
				Settings.put(el.getAttribute("Name"), el.getAttribute("Value"));
			}
		} catch (Exception e) {
			Glb.DLog("[Service::Service] Can't read " + path + "info.xml: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Writes every field and setting back, replacing info.xml; returns false if building or
	 * writing fails.
	 */
	boolean writeToXml(){
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Service");
			root.setAttribute("GUID", GUID);
			root.setAttribute("Name", Name);
			root.setAttribute("Type", String.valueOf(Type));
			root.setAttribute("URL", URL);
			for (Map.Entry<String, String> setting : Settings.entrySet()){
				Element el = doc.createElement("Setting");
				el.setAttribute("Name", setting.getKey());
				el.setAttribute("Value", setting.getValue());
				root.appendChild(el);
			}
			doc.appendChild(root);
			writeXml(doc, Path + "info.xml");
			return true;
		} catch (Exception e) {
			Glb.DLog("[Service::writeToXml] " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Reads the cache status (one File element a ShellFile) into cache, keyed by path.
	 */
	void loadCacheStatus(HashMap<String, ShellFile> cache){
		File status = new File(Path + "CacheStatus.xml");
		// Without a status file, cache is left unchanged.
		if (!status.exists())
			return;
		try {
			NodeList files = readXml(status).getDocumentElement().getElementsByTagName("File");
			for (int I = 0; I < files.getLength(); I++){
				ShellFile file = new ShellFile((Element)files.item(I));
				// Entries with the same path overwrite earlier ones, so the last one wins.
				cache.put(file.Path, file);
			}
		} catch (Exception e) {
			Glb.DLog("[Service::loadCacheStatus] " + e.getLocalizedMessage());
		}
	}

	/**
	 * Rewrites the whole status file from cache; errors are only logged.
	 */
	void saveCacheStatus(HashMap<String, ShellFile> cache){
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("Cache");
			for (ShellFile file : cache.values()){
				Element el = doc.createElement("File");
				file.saveToXml(el);
				root.appendChild(el);
			}
			doc.appendChild(root);
			writeXml(doc, Path + "CacheStatus.xml");
		} catch (Exception e) {
			Glb.DLog("[Service::saveCacheStatus] " + e.getLocalizedMessage());
		}
	}

	private static Document readXml(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static void writeXml(Document doc, String path) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	/**
	 * Builds the WebUI and loads the service's URL in it; in the activity it is the content. No
	 * transition is drawn, animated or not.
	 */
	void show(boolean animated){
		WebUI = new IDWebView(Glb.theApp);
		// Only an activity shows the view as its content. In a worker service, the view is created
		// and loaded but not shown.
		if (Glb.theApp instanceof Activity)
			((Activity)Glb.theApp).setContentView(WebUI);
		WebUI.loadUrl(URL);
	}

	void enterBackground(){
		// WebUI exists only after show, and both background calls need it.
		WebUI.onPause();
	}

	void exitBackground(){
		WebUI.onResume();
	}

	/**
	 * A JS string literal of s, or null.
	 */
	static String jsString(String s){
		// Example: a"b becomes "a\"b" with its surrounding quotes, and null becomes the bare word
		// null.
		return (s == null) ? "null" : JSONObject.quote(s);
	}

	void OnBarcodeScanResult(String text, String error){
		WebUI.ExecuteJS("OnBarcodeScanResult(" + jsString(text) + ", " + jsString(error) + ");");
	}

	void OnCheckPermissionResult(String permission, String result){
		WebUI.ExecuteJS("OnCheckPermissionResult(" + jsString(permission) + ", " + jsString(result) + ");");
	}

	/**
	 * Runs the shell command params.get("CMD") with its named values and answers a text. In a
	 * worker the commands go to the main side.
	 */
	String SVCCMD(HashMap<String, String> params){
		String cmd = params.get("CMD");
		try {
			// In a worker, every command is forwarded and answered with "", since the main side
			// runs it.
			if (Glb.theApp instanceof WorkerService){
				WorkerService worker = (WorkerService)Glb.theApp;
				if (cmd.equals("POSTMESSAGE"))
					worker.SendJSMessageToMain("onworkermessage(" + params.get("JSON") + ");");
				else {
					HashMap<String, String> args = new HashMap<String, String>(params);
					args.remove("CMD");
					worker.SendShellMessageToMain(cmd, args);
				}
				return "";
			}

			// From here on, the context must be the AppActivity.
			final AppActivity app = (AppActivity)Glb.theApp;
			if (cmd.equals("OAUTH")){
				final String url = params.get("URL") + "?" + params.get("PARAMS");
				app.runOnUiThread(new Runnable() {
					public void run(){
						// Views may be added only on the UI thread, so this step is posted there.
						app.addContentView(new MyWebView(url), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
				});
			} else if (cmd.equals("SCANBARCODE")){
				Intent intent = new Intent(app, BarCodeScanner.class);
				// A missing or non-numeric FORMATS throws and yields "Error: ...", and SHUTTER is
				// on only for "1". The scan result comes later through OnBarcodeScanResult, so
				// this command answers "".
				intent.putExtra("FORMATS", Integer.parseInt(params.get("FORMATS")));
				intent.putExtra("SHUTTER", "1".equals(params.get("SHUTTER")));
				app.startActivity(intent);
			} else if (cmd.equals("STARTWORKER")){
				IDWebWorker worker = app.workerManager.StartWorker(params.get("URL"));
				// Answers the worker's ID as text, or "" when no worker was started.
				return (worker != null) ? String.valueOf(worker.WorkerID) : "";
			} else if (cmd.equals("POSTMESSAGE")){
				app.workerManager.SendMessageToWorker(Integer.parseInt(params.get("ID")), params.get("JSON"));
			} else if (cmd.equals("STOPWORKER")){
				return String.valueOf(app.workerManager.StopWorker(Integer.parseInt(params.get("ID"))));
			} else if (cmd.equals("CHECKPERMISSION")){
				String permission = params.get("PERMISSION");
				// A granted permission is answered at once through the JS callback. Otherwise the
				// system asks the user, and AppActivity.onRequestPermissionsResult delivers the
				// answer.
				if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
					app.viewController.OnCheckPermissionResult(permission, "granted");
				else
					app.requestPermissions(new String[] { permission }, 0);
			} else if (cmd.equals("PLAYSOUND")){
				// FILE is looked up in CACHE, then Data, and read whole through its file: URL.
				byte[] data = Glb.readBytesFromUrl(findFile(params.get("FILE")).toURI().toString());
				Player = new MyMediaPlayer();
				Player.setDataSource(data, app.getCacheDir().getPath());
				Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp){
						// The player releases itself when playback ends.
						mp.release();
					}
				});
				Player.prepare();
				Player.start();
			} else if (cmd.equals("SENDMAIL")){
				MyCkMailMan mailman = new MyCkMailMan();
				mailman.put_SmtpHost(params.get("HOST"));
				CkEmail email = new CkEmail();
				email.put_From(params.get("FROM"));
				email.AddTo("", params.get("TO"));
				email.put_Subject(params.get("SUBJECT"));
				email.put_Body(params.get("BODY"));
				// Answers "OK" on success, or else the mail object's last error text.
				return mailman.SendEmail(email) ? "OK" : mailman.lastErrorText();
			} else
				return "Unknown command " + cmd;
		} catch (Exception e) {
			Glb.DLog("[Service::SVCCMD] " + cmd + ": " + e);
			return "Error: " + e;
		}
		return "";
	}

	/**
	 * Answers a "?_CMD=NAME&K=V..." request with the text of SVCCMD; the values are URL-decoded.
	 */
	WebResourceResponse handleCommand(URL url) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String pair : url.getQuery().split("&")){
			// Example: "_CMD=STOPWORKER&ID=3" gives CMD=STOPWORKER and ID=3. A pair without "="
			// maps its key to "". Keys are not decoded but values are, so "+" and "%20" become
			// spaces, and a repeated key keeps its last value. The URL must have a query.
			int eq = pair.indexOf('=');
			String key = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.put(key.equals("_CMD") ? "CMD" : key, value);
		}
		return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(SVCCMD(params).getBytes("UTF-8")));
	}

	/**
	 * A file of the service: the one in CACHE, else the one in Data.
	 */
	File findFile(String name){
		File file = new File(Path + "CACHE/" + name);
		// The Data file is returned even when it does not exist; getDataForURL checks this with
		// isFile.
		return file.exists() ? file : new File(Path + "Data/" + name);
	}

	/**
	 * The file that a request names (its path, or FN= of a "WCI=RD3&WCE=GZ&FN=" query), or null.
	 */
	WebResourceResponse getDataForURL(URL url) throws Exception {
		String name = url.getPath();
		String qry = url.getQuery();
		// 18 is the prefix's length, and the match ignores case. Example:
		// "wci=rd3&wce=gz&FN=img%2Fa.png&x=1" takes "img%2Fa.png", which is decoded below to
		// img/a.png.
		if (qry != null && qry.regionMatches(true, 0, "WCI=RD3&WCE=GZ&FN=", 0, 18))
			name = qry.substring(18).split("&")[0];
		// Decoding after the split keeps an encoded & inside the name.
		name = URLDecoder.decode(name, "UTF-8");
		if (name.startsWith("/"))
			name = name.substring(1);
		File file = findFile(name);
		// Returns null when neither CACHE nor Data holds a regular file of that name.
		if (!file.isFile())
			return null;
		return new WebResourceResponse(Glb.getMimeType(name), "UTF-8", new FileInputStream(file));
	}

	boolean isSameDomain(URL url){
		return isSameDomain(url.toString());
	}

	boolean isSameDomain(String url){
		try {
			// Only host names are compared, ignoring case, so scheme and port don't matter. A
			// malformed URL on either side gives false.
			return new URL(url).getHost().equalsIgnoreCase(new URL(URL).getHost());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * One @font-face rule for each font file in CACHE, named after the file.
	 */
	String defineFonts(){
		StringBuilder css = new StringBuilder();
		for (String mask : new String[] { "*.ttf", "*.otf", "*.woff" }){
			// list gives null when CACHE is missing, and that mask is then skipped.
			String[] fonts = new File(Path + "CACHE").list(new WildcardFilter(mask, 0));
			if (fonts == null)
				continue;
			for (String font : fonts)
				css.append("@font-face { font-family: '" + font.substring(0, font.lastIndexOf('.')) + "'; src: url('" + font + "'); }\n");
		}
		return css.toString();
	}
}
