/*
 * Owns the main Service. At construction it loads the service from info.xml or creates and saves a
 * new one, then syncs the bundled assets into the service's CACHE folder and shows it. The sync
 * checks each entry of the asset Res/cache.xml against the saved cache status by hash and copies
 * new or changed files. It mirrors files under CACHE/Data/ into Data/. For an existing service
 * with changes, it prunes entries the manifest no longer lists. The remaining methods forward to
 * mainSvc when it is set.
 */
package com.Ixvoza;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewController {

	public Service mainSvc;

	public static final int OR_DENY_NONE      = 0;
	public static final int OR_DENY_LANDSCAPE = 1;
	public static final int OR_DENY_PORTRAIT  = 2;	

	public int denyOrientations;
	
	/**
	 * Construction does the whole load, sync and show at once, touching files and preferences.
	 */
	ViewController(){
		denyOrientations = OR_DENY_NONE; 
		loadAndStartService();
	}

	void release(){
		mainSvc = null;
	}	
 	
	void loadAndStartService(){
		String appPath = Glb.theApp.getFilesDir().getAbsolutePath();
		String svcPath = appPath + "/MainSvc/";
		
		File infoFile = new File(svcPath + "info.xml");
		if (infoFile.exists() == true){
			mainSvc = new Service(svcPath);
		}

		// isNew is true exactly when info.xml was missing, since a constructor call never yields
		// null.
		boolean isNew = (mainSvc == null);
		
		if (isNew == true){
			mainSvc = new Service();
			mainSvc.Path = svcPath;

			// Folder failures are only logged; setup goes on and the service is still saved.
			try {
				Glb.createFolder(mainSvc.Path);
			} catch (Exception e) {
				Glb.DLog("[Main::loadAndStartService] Can't create MainService dir: " + e.getLocalizedMessage());
			}
			try {
				Glb.createFolder(mainSvc.Path + "Data");
			} catch (Exception e) {
				Glb.DLog("[Main::loadAndStartService] Can't create DATA dir: " + e.getLocalizedMessage());
			}
			
			mainSvc.GUID = "45E0B132-DAC2-4F7F-9C66-F860BF4518E9";
			mainSvc.Name = "MAIN";
			mainSvc.Type = 4;
			
			if (mainSvc.Type == 4)
				mainSvc.URL = "http://0.0.0.0/Ixvoza.aspx";
			else
				mainSvc.URL = "";
			
	        mainSvc.Settings = new HashMap<String, String>();
	        
	        // Save a new ID for this phone
	        UUID uuid = UUID.randomUUID();
	        String uuid_str = uuid.toString();
		    // This code writes the ID only when it creates the service, not when it loads one.
		    SharedPreferences.Editor editor = Glb.theApp.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
			editor.putString("ID", uuid_str);
			editor.commit();
	        
			if (mainSvc.writeToXml() == false)
				Glb.DLog("[Main::loadAndStartService] Can't save service " + mainSvc.Name);
		}
		
		String resUrl = appPath + "/Res/";
		Glb.DLog("[Main::loadAndStartService] PATH = " + resUrl);

		// Keyed by the manifest's name attribute, a path relative to CACHE/.
		HashMap<String, ShellFile> cache = new HashMap<String, ShellFile>();
		
		mainSvc.loadCacheStatus(cache);
		
		// Collects the records the manifest still lists; records in cache but not here are pruning
		// candidates.
		ArrayList<ShellFile> cache_handled = new ArrayList<ShellFile>();

		boolean atLeastOneChanged = false;
		
		/* Try to load cache description xml */
		Document xml = null;
		try {
			xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Glb.theApp.getAssets().open("Res/cache.xml"));
			for (int I = 0; I < xml.getDocumentElement().getChildNodes().getLength(); I++){
				Node nel = xml.getDocumentElement().getChildNodes().item(I);
				if (!(nel instanceof Element))
					continue;
				Element el = (Element)nel;

				/* Check if cached files are updated and up to date */
				String fname = el.getAttribute("name");
				
				String fhash = el.getAttribute("hash");
				
				String resfname = "Res/" + fname;
				// Example: name img/a.png reads asset Res/img/a.png and writes
				// <svcPath>CACHE/img/a.png.
				String locfname = mainSvc.Path + "CACHE/" + fname;
				
				// A new service ignores any saved status, so every manifest entry is copied as
				// new.
				ShellFile locfile = (isNew == true) ? null : cache.get(fname);

				boolean changed = false;
				// Hashes are compared ignoring case, so ABC1 and abc1 count as equal.
				if (locfile == null || locfile.HASH.compareToIgnoreCase(fhash) != 0){
					changed = true;
					// For an existing but outdated file: delete it, recopy it from the assets,
					// then update the hash on the record already held in cache.
					if (locfile != null){
						Glb.DLog(String.format("[Main::loadAndStartService] File DIFFERS = %s\n", fname));
						Glb.DLog(String.format("[Main::loadAndStartService]   New HASH %s\n", fhash));
						Glb.DLog(String.format("[Main::loadAndStartService]   Old HASH %s\n", locfile.HASH));
						
						File tmpo = new File(locfname);
						tmpo.delete();
						// A copy failure skips this entry alone; it is not added to cache_handled.
						if (Glb.CopyFile(new FileOutputStream(locfname), Glb.theApp.getAssets().open(resfname)) == false){
							Glb.DLog(String.format("[Main::loadAndStartService] Can't write file: ERR = %s\n", "Unknown error"));
							continue;
						}
						locfile.HASH = fhash;
						atLeastOneChanged = true;
					}
				}
				
				// For a file never seen before: create its parent directory, copy it, and add a
				// record stamped now, with Dynamic false. A failure skips the entry without
				// recording it.
				if (locfile == null) {
					int sep_pos = locfname.lastIndexOf("/");
					String locdir = locfname.substring(0, sep_pos);
					try {
						Glb.createFolder(locdir);
					} catch (Exception e) {
						Glb.DLog("[Main::loadAndStartService] Can't create directory " + locdir);
						continue;
					}
					if (Glb.CopyFile(new FileOutputStream(locfname), Glb.theApp.getAssets().open(resfname)) == false){
						Glb.DLog("[Main::loadAndStartService] Can't write file " + locfname);
						continue;
					}
					
					locfile = new ShellFile();
					cache.put(fname, locfile);
					
					locfile.HASH = fhash;
					locfile.Path = fname;
					locfile.LastWriteTime = new Date();
				}				
				
				/* Copy DATA files if any */
				if (changed == true){
					// Matches paths under <svcPath>CACHE/Data/, ignoring case, and requires at
					// least one character after that prefix.
					if (locfname.length() > mainSvc.Path.length() + "CACHE/Data/".length() && locfname.substring(0, mainSvc.Path.length() + "CACHE/Data/".length()).equalsIgnoreCase( mainSvc.Path + "CACHE/Data/")){
						// Example: <svcPath>CACHE/Data/x/y.txt maps to <svcPath>Data/x/y.txt.
						final String toData = mainSvc.Path + "Data/" + locfname.substring(mainSvc.Path.length() + "CACHE/Data/".length());
						Glb.DLog(String.format("[Service::installUpdate] File %s is inside Sources/Data directory. Copying to Service's DATA directory (%s)\n", locfname, toData));
	
		            	final String toDir = toData.substring(0, toData.lastIndexOf("/"));
		            	if (Glb.createFolder(toDir) == false)
		            		Glb.DLog(String.format("[Service::installUpdate] Can't create directory: ERR = %s\n", "Unknown error"));
		
						// Clears the target before copying. A failed copy is only logged, and the
						// entry still counts as handled.
						Glb.deleteFolder(toData);
						if (Glb.CopyFile(toData, locfname) == false)
							Glb.DLog(String.format("[Service::installUpdate]   Can't copy File %s into %s. Error = %s\n", locfname, toData, "Unknown error"));
					}				
				}
				
				if (locfile != null)
					cache_handled.add(locfile);
			}
		} catch (Exception e1) {
			// Every exception in the sync ends up here and stops it, whatever its cause. The
			// entries not reached are not in cache_handled, so nothing is pruned then.
			Glb.DLog("[Main::loadAndStartService] Can't find " + resUrl + "cache.xml file");
			atLeastOneChanged = false;
		}

		// Only recopying an outdated file sets atLeastOneChanged. A new service, or a start that
		// only adds new files, keeps every saved entry.
		if (isNew == false && atLeastOneChanged == true){
			/* Remove files that are not in the cache */
			ArrayList<String> filesToDelete = new ArrayList<String>();
			// Candidates are collected first, because removing from cache while iterating its
			// keySet would throw ConcurrentModificationException.
			for (String fn : cache.keySet()){
				ShellFile file = cache.get(fn);
				if (cache_handled.contains(file) == false){
					boolean toDelete = false;
					if (file.Dynamic){
						Date current = new Date();
						long diffInMs = current.getTime() - file.LastWriteTime.getTime(); 
						// The L suffix keeps the product in long: 2,592,000,000 ms exceeds the int
						// maximum of 2,147,483,647. Dynamic files survive until then, while
						// unlisted non-dynamic files always go.
						if (diffInMs > 30L * 24 * 60 * 60 * 1000){ // older than 30 days
							toDelete = true;
						}
					} else {
						toDelete = true;
					}

					if (toDelete){
						filesToDelete.add(fn);
					}
				}
			}
			
			if (filesToDelete.size() > 0){
				for (String fn : filesToDelete){
					ShellFile file = cache.get(fn);
					String filepath = mainSvc.Path + "CACHE/" + file.Path;
					Glb.DLog(String.format("[Main::loadAndStartService] Removing file %s", filepath));
					File tmpo = new File(filepath);
					tmpo.delete();
					String filedir = filepath.substring(0, filepath.lastIndexOf("/"));
					String[] entries = (new File(filedir)).list();
					// Walks upward, deleting empty directories, and stops at the CACHE root or at
					// a directory that is not empty or not listable. Example: removing
					// CACHE/a/b/f.js deletes b, then a if it is empty too.
					while (entries != null && entries.length == 0 && filedir.equals(mainSvc.Path + "CACHE") == false){
						Glb.DLog("[Service::installUpdate]   Removing empty directory " + filedir);
						new File(filedir).delete();
						filedir = filepath.substring(0, filedir.lastIndexOf( "/"));
						entries = (new File(filedir)).list();
					}
					cache.remove(fn);
				}
			}
		}
		
		// The status is saved on every start, even after a failed sync, so records added before
		// the failure are kept.
		mainSvc.saveCacheStatus(cache);
		
		mainSvc.show(false);
	}

	/**
	 * Each forwarder does nothing after release() has cleared mainSvc.
	 */
	public void enterBackground(){
		if (mainSvc != null)
			mainSvc.enterBackground();
	}
	
	public void exitBackground(){
		Glb.DLog("[ViewController::exitBackground] Checking for Services updates");
		if (mainSvc != null)
			mainSvc.exitBackground();
	}
	
	public void OnBarcodeScanResult(String text, String error) {
		if (mainSvc != null)
			mainSvc.OnBarcodeScanResult(text, error);
	}	

	public void OnCheckPermissionResult(String permission, String result) {
		if (mainSvc != null)
			mainSvc.OnCheckPermissionResult(permission, result);
	}	
}
