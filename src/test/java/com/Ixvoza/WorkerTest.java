/*
 * Robolectric tests of web workers run for the main page. STARTWORKER binds a free one of two
 * worker services, WorkerService and WorkerService1, and has its page import the given script.
 * POSTMESSAGE carries JSON both ways, and a worker's own commands are answered on the main side.
 * Before each test both services are created and registered as the binders that bindService hands
 * back, and then the activity is set up. Main-page commands run on a separate thread while the
 * test keeps idling the main looper.
 */
package com.Ixvoza;

import static com.Ixvoza.ServingTest.lastJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.net.URL;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
	private WorkerService worker0;
	private WorkerService worker1;
	private ActivityController<AppActivity> controller;
	private AppActivity app;

	/**
	 * The host's part: each worker service runs in a process of its own and answers bindService
	 * with its binder. Here they share this one, so each Glb.init replaces Glb.theApp.
	 */
	private WorkerService runService(Class<? extends WorkerService> serviceClass){
		// Creating the service gives it the viewController whose mainSvc the tests read.
		WorkerService service = Robolectric.buildService(serviceClass).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
		// Binding an intent for this class then hands back this service's binder, and no service
		// is started.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	@Before
	public void start(){
		worker0 = runService(WorkerService.class);
		worker1 = runService(WorkerService1.class);
		// setup() runs through resume, so the main page is live when commands arrive.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		app = controller.get();
	}

	/** A command of the main page, asked on a thread of the web view as the page's requests are. */
	private String command(final String query) throws Exception {
		// The command runs on its own thread while this thread idles the main looper until the
		// command is done, because main-page commands are asked as the web view asks them, off the
		// main thread.
		FutureTask<String> request = new FutureTask<String>(() -> ServingTest.command(app.viewController.mainSvc, query));
		new Thread(request).start();
		while (!request.isDone())
			shadowOf(Looper.getMainLooper()).idle();
		// One more idle runs anything the command posted just before it finished.
		shadowOf(Looper.getMainLooper()).idle();
		return request.get();
	}

	/** A command of the worker's page, asked in the worker's process. */
	private void workerCommand(String query) throws Exception {
		// Glb.theApp is pointed at the worker for the call and back at the app afterwards; the
		// idle then delivers what the worker sent to the main side.
		Glb.init(worker0);
		worker0.viewController.mainSvc.handleCommand(new URL("http://0.0.0.0/Ixvoza.aspx?" + query));
		Glb.init(app);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aStartedWorkerRunsTheScriptAndGetsMessages() throws Exception {
		// The answer is a worker id; an empty answer means no worker was free.
		String id = command("_CMD=STARTWORKER&URL=work.js");
		assertNotEquals("", id);
		// The first free worker, worker0, is told to import the script by its URL.
		assertEquals("importScripts('work.js');", lastJs(worker0.viewController.mainSvc));
		// The JSON is sent URL-encoded and reaches the worker's page decoded, wrapped in
		// notifyonmessage.
		command("_CMD=POSTMESSAGE&ID=" + id + "&JSON=%7B%22n%22%3A1%7D");
		assertEquals("notifyonmessage({\"n\":1});", lastJs(worker0.viewController.mainSvc));
	}

	@Test
	public void theWorkersMessagesAndCommandsReachTheMainSide() throws Exception {
		command("_CMD=STARTWORKER&URL=work.js");
		// Without an ID, a POSTMESSAGE from the worker goes to the main page as onworkermessage.
		workerCommand("_CMD=POSTMESSAGE&JSON=%7B%22n%22%3A2%7D");
		assertEquals("onworkermessage({\"n\":2});", lastJs(app.viewController.mainSvc));

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A permission check asked from the worker is answered in the main page, not in the
		// worker's page.
		workerCommand("_CMD=CHECKPERMISSION&PERMISSION=android.permission.CAMERA");
		assertEquals("OnCheckPermissionResult(\"android.permission.CAMERA\", \"granted\");", lastJs(app.viewController.mainSvc));
	}

	@Test
	public void twoWorkersRunAtOnceAndAStopFreesOne() throws Exception {
		String first = command("_CMD=STARTWORKER&URL=a.js");
		assertNotEquals("", command("_CMD=STARTWORKER&URL=b.js"));
		assertEquals("importScripts('b.js');", lastJs(worker1.viewController.mainSvc));
		// With both workers busy, a third start answers with an empty string.
		assertEquals("", command("_CMD=STARTWORKER&URL=c.js"));
		// STOPWORKER answers true only for a running id, so a second stop of the same id answers
		// false.
		assertEquals("true", command("_CMD=STOPWORKER&ID=" + first));
		assertEquals("false", command("_CMD=STOPWORKER&ID=" + first));
		assertNotEquals("", command("_CMD=STARTWORKER&URL=c.js"));
		// The freed worker0 is reused for the next start.
		assertEquals("importScripts('c.js');", lastJs(worker0.viewController.mainSvc));

		controller.destroy();
		// Destroying the activity unbinds every worker connection.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
