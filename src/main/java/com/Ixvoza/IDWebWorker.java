/*
 * Binding is asynchronous. The constructor requests the bind, and onServiceConnected wraps the
 * binder in a Messenger and sends MSG_START with scriptURL and replyTo. After that,
 * SendMessageToService passes JSON to the worker, and replies arrive on replyTo and are handled on
 * the main thread. StopService unbinds and can also stop the service.
 */
package com.Ixvoza;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;

/**
 * The main side of a worker: binds its WorkerService, starts the script in it and carries the
 * messages both ways. It reaches the main service through the AppActivity it was given.
 */
class IDWebWorker {
	final int WorkerID;
	private final AppActivity app;
	private final Class serviceClass;
	private final String scriptURL;
	/**
	 * Null until onServiceConnected sets it, and null again after a disconnect; send uses it
	 * without a check.
	 */
	private Messenger service;

	/**
	 * Runs what the worker sends: js in the main WebUI, shell commands in the main service.
	 */
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			switch (msg.what){
				case WorkerService.MSG_JS_MESSAGE:
					app.viewController.mainSvc.WebUI.ExecuteJS(b.getString("js"));
					break;
				case WorkerService.MSG_SHELL_MESSAGE:
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("CMD", b.getString("cmd"));
					// Pairs are numbered from 1 and read until the first missing k key. Example:
					// k1, v1, k2, v2 give two parameters besides CMD, while a bundle that skips k2
					// stops after k1.
					for (int i = 1; b.containsKey("k" + i); i++)
						params.put(b.getString("k" + i), b.getString("v" + i));
					app.viewController.mainSvc.SVCCMD(params);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	});

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder){
			service = new Messenger(binder);
			Bundle b = new Bundle();
			b.putString("scriptURL", scriptURL);
			Message msg = Message.obtain(null, WorkerService.MSG_START);
			// replyTo tells the service where to send its MSG_JS_MESSAGE and MSG_SHELL_MESSAGE
			// replies.
			msg.replyTo = replyTo;
			msg.setData(b);
			send(msg);
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			service = null;
		}
	};

	IDWebWorker(AppActivity app, int workerID, Class serviceClass, String scriptURL){
		this.app = app;
		this.WorkerID = workerID;
		this.serviceClass = serviceClass;
		this.scriptURL = scriptURL;
		// BIND_AUTO_CREATE creates the service if it is not running. Messages can go out only
		// after onServiceConnected has run.
		app.bindService(new Intent(app, serviceClass), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds the service (and stops it when kill is set); answers its class for the pool.
	 */
	Class StopService(boolean kill){
		// A service that was also started is not ended by unbinding alone; kill stops it as well.
		app.unbindService(connection);
		if (kill)
			app.stopService(new Intent(app, serviceClass));
		return serviceClass;
	}

	void SendMessageToService(String json){
		Bundle b = new Bundle();
		b.putString("json", json);
		Message msg = Message.obtain(null, WorkerService.MSG_SHELL_MESSAGE);
		msg.setData(b);
		send(msg);
	}

	private void send(Message msg){
		try {
			service.send(msg);
		} catch (RemoteException e) {
			Glb.DLog("[IDWebWorker::send] " + e.getLocalizedMessage());
		}
	}
}
