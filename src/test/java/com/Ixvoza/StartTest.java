/*
 * Robolectric tests of the first install of the main service's files and of later re-syncs.
 * start() builds a fully set-up AppActivity. On that start each listed asset under Res is copied
 * into the service's CACHE folder (Data files into Data as well), the service record is stored,
 * and a status entry with a hash is kept for each file. The tests then edit that status through
 * loadCacheStatus and saveCacheStatus and start again. They check that changed files are replaced,
 * unlisted ones are pruned, and a copy that throws stops the sync before anything is pruned.
 */
package com.Ixvoza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The files the install must list, relative to Res in the assets and to CACHE on disk; after
	 * every sync the status map holds exactly these keys.
	 */
	static final String[] LISTED = { "Ixvoza.aspx", "custom3.js", "custom.css", "Data/welcome.txt" };

	static AppActivity start(){
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	static byte[] asset(String name) throws Exception {
		// Reads from Glb.theApp, so it uses whichever context Glb.init set last (see WorkerTest).
		return Glb.theApp.getAssets().open(name).readAllBytes();
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void firstStartInstallsTheListedFilesAndShowsTheService() throws Exception {
		AppActivity app = start();
		Service svc = app.viewController.mainSvc;
		// The main service's folder is MainSvc under the app's files folder, and its trailing
		// slash lets file names be appended directly.
		assertEquals(app.getFilesDir() + "/MainSvc/", svc.Path);
		for (String name : LISTED)
			assertArrayEquals(asset("Res/" + name), read(svc.Path + "CACHE/" + name));
		assertArrayEquals(asset("Res/Data/welcome.txt"), read(svc.Path + "Data/welcome.txt"));

		// Building a Service from its folder reads the stored record back, which shows the install
		// saved it to disk.
		Service stored = new Service(svc.Path);
		assertEquals("45E0B132-DAC2-4F7F-9C66-F860BF4518E9", stored.GUID);
		assertEquals("MAIN", stored.Name);
		assertEquals(4, stored.Type);
		assertEquals("http://0.0.0.0/Ixvoza.aspx", stored.URL);
		// The install also stores a device ID in the AppPrefs preferences.
		assertNotNull(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("ID", null));

		HashMap<String, ShellFile> status = new HashMap<String, ShellFile>();
		svc.loadCacheStatus(status);
		assertEquals(LISTED.length, status.size());
		// HASH is a 32-hex-digit string; this is the value the listing gives for Res/custom.css.
		assertEquals("f4f55b513ce49a246169ca5102d3bf4e", status.get("custom.css").HASH);

		// The service's web view is the content's first child and has loaded the service URL.
		assertSame(svc.WebUI, ((ViewGroup)app.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(svc.URL, shadowOf(svc.WebUI).getLastLoadedUrl());
	}

	@Test
	public void aRestartReplacesAChangedFileAndPrunesOneNoLongerListed() throws Exception {
		Service svc = start().viewController.mainSvc;
		HashMap<String, ShellFile> status = new HashMap<String, ShellFile>();
		svc.loadCacheStatus(status);
		// A HASH that matches no listed file marks custom.css as changed, so the next start must
		// copy the asset over the stale text.
		status.get("custom.css").HASH = "0";
		new FileOutputStream(svc.Path + "CACHE/custom.css").write("stale".getBytes());
		// This entry is absent from the listing and its file sits in a subfolder. The next start
		// must delete the file, remove its emptied folder and drop the entry.
		ShellFile gone = new ShellFile();
		gone.Path = "old/gone.js";
		gone.HASH = "1";
		gone.LastWriteTime = new Date();
		status.put(gone.Path, gone);
		new File(svc.Path + "CACHE/old").mkdirs();
		new File(svc.Path + "CACHE/old/gone.js").createNewFile();
		svc.saveCacheStatus(status);

		svc = start().viewController.mainSvc;
		assertArrayEquals(asset("Res/custom.css"), read(svc.Path + "CACHE/custom.css"));
		// The whole old folder goes, not just gone.js.
		assertFalse(new File(svc.Path + "CACHE/old").exists());
		status.clear();
		svc.loadCacheStatus(status);
		assertEquals(LISTED.length, status.size());
		assertEquals("f4f55b513ce49a246169ca5102d3bf4e", status.get("custom.css").HASH);
	}

	@Test
	public void aCopyThatThrowsStopsTheSyncAndPrunesNothing() throws Exception {
		Service svc = start().viewController.mainSvc;
		// custom3.js can't be replaced while a folder stands in its place
		new File(svc.Path + "CACHE/custom3.js").delete();
		new File(svc.Path + "CACHE/custom3.js/x").mkdirs();
		HashMap<String, ShellFile> status = new HashMap<String, ShellFile>();
		svc.loadCacheStatus(status);
		// Both files get a changed hash, so the next sync has to copy both, and the copy onto
		// custom3.js throws.
		for (String name : new String[] { "Ixvoza.aspx", "custom3.js" })
			status.get(name).HASH = "0";
		svc.saveCacheStatus(status);

		svc = start().viewController.mainSvc;
		// custom.css is untouched and every listed entry is still in the status, so the failed
		// sync pruned nothing.
		assertArrayEquals(asset("Res/custom.css"), read(svc.Path + "CACHE/custom.css"));
		status.clear();
		svc.loadCacheStatus(status);
		assertEquals(LISTED.length, status.size());
	}
}
