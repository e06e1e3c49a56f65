/*
 * A bound Android service that runs its own ViewController, and so its own main Service and web
 * UI, and talks to one client over Messengers. The client binds, then sends MSG_START with replyTo
 * and a scriptURL. The handler stores that reply Messenger and runs importScripts for the URL.
 * MSG_SHELL_MESSAGE passes JSON to notifyonmessage in the page. The Send methods push
 * MSG_JS_MESSAGE or MSG_SHELL_MESSAGE back to the stored client. Destroying the service kills its
 * whole process.
 */
package com.Ixvoza;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.util.HashMap;

public class WorkerService extends android.app.Service {
    /**
     * Its binder is what onBind hands to clients; messages they send arrive at IncomingHandler.
     */
    private final Messenger myMessenger = new Messenger(new IncomingHandler());
    private Messenger MainMessenger;

	static final int MSG_START = 1;
	static final int MSG_JS_MESSAGE = 2;
	static final int MSG_SHELL_MESSAGE = 3;
	
	public ViewController viewController;

	@Override
	public void onCreate(){
		super.onCreate();
		
		Glb.init(this);
		
		viewController = new ViewController();
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return myMessenger.getBinder();
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	MainMessenger = null;
        // After unbind, MainMessenger stays null until the next MSG_START, and the Send methods
        // need it set.
        return false;
    }
	
    @Override
    public void onDestroy() {
    	viewController.release();
        super.onDestroy();
		int pid = android.os.Process.myPid();
		// Kills this service's process after the controller is released and the base onDestroy has
		// run.
		android.os.Process.killProcess(pid);              
    }

	@Override
	public File getDatabasePath (String name){
		// From KitKat on, databases go into a databases subfolder of the app's "webview"
		// directory.
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.KITKAT)
			return super.getDatabasePath(name);
		else 
			return new File(this.getDir("webview", 0).getPath() + "/databases/" + name);
	}    
	
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    MainMessenger = msg.replyTo;
                    // Escapes each single quote as \' so the URL stays inside the JS string
                    // literal; for example, it's becomes it\'s.
                    viewController.mainSvc.WebUI.ExecuteJS("importScripts('" + msg.getData().getString("scriptURL").replaceAll("'", "\\\\'") + "');");
                    break;
                case MSG_SHELL_MESSAGE:
                	Service svc = viewController.mainSvc;
                	if (svc == null)
                		return;
                	// With no main service the message is dropped. Otherwise the JSON text becomes
                	// the call's argument expression, so {"a":1} gives notifyonmessage({"a":1});.
                	svc.WebUI.ExecuteJS("notifyonmessage(" + msg.getData().getString("json").replaceAll("'", "\\\\'") + ");");
                	break; 
                default:
                    super.handleMessage(msg);
            }
        }
    }
	
	public boolean SendJSMessageToMain(String js){
		return SendJSMessageToMain(js, true);
	}
	
	/**
	 * A RemoteException from send is logged and yields false; success yields true.
	 */
	public boolean SendJSMessageToMain(String js, boolean notify){
		try{
			Bundle b = new Bundle();
			b.putString("js", js);
			b.putBoolean("notify", notify);
			Message msg = Message.obtain(null, MSG_JS_MESSAGE);
			msg.setData(b);
			MainMessenger.send(msg);
		} catch (RemoteException e){
			Glb.DLog("[WorkerService::SendJSMessageToMain] " + e.getLocalizedMessage());
			return false;
		}
		
		return true;
	}

	public boolean SendShellMessageToMain(String cmd, HashMap<String, String> params){
		try{
			Bundle b = new Bundle();
			b.putString("cmd", cmd);
			// Parameters are flattened into numbered pairs in the map's iteration order; for
			// example, {a=1, b=2} may give k1=a, v1=1, k2=b, v2=2.
			int i = 1;
			for (String key : params.keySet()){
				b.putString("k" + i, key);
				b.putString("v" + i, params.get(key));
				i++;
			}
			Message msg = Message.obtain(null, MSG_SHELL_MESSAGE);
			msg.setData(b);
			MainMessenger.send(msg);
		} catch (RemoteException e){
			Glb.DLog("[WorkerService::SendShellMessageToMain] " + e.getLocalizedMessage());
			return false;
		}
		
		return true;
	}	
}
