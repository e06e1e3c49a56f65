package com.Ixvoza;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps a pool of worker service classes. Each running worker holds one, so there are at most as
 * many workers as classes.
 */
public class WorkerManager 
{
	private Hashtable<Integer, IDWebWorker> Workers = new Hashtable<Integer, IDWebWorker>();
	private ArrayList<Class> AvailableServices = new ArrayList<Class>();
	
	WorkerManager(){
		AvailableServices.add(WorkerService.class);
		AvailableServices.add(WorkerService1.class);
	}
	
	public IDWebWorker StartWorker(final String scriptURL){
		if (AvailableServices.size() == 0)
			return null;
		// The ID is random in [0, Integer.MAX_VALUE).
		final int workerID = (int)(Math.random() * Integer.MAX_VALUE);
		final WorkerManager self = this; 

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() { 
				synchronized(self.Workers){
					// Here `this` is myRunnable, the object the caller waits on.
					synchronized (this) {
						try {
							// The worker is built on the UI thread, taking a service class from
							// the pool while Workers is held; it leaves the pool once the worker is built.
							IDWebWorker w = new IDWebWorker((AppActivity)Glb.theApp, workerID, AvailableServices.get(0), scriptURL);
							AvailableServices.remove(0);
							self.Workers.put(workerID, w);
						} catch (Exception e) {
						}
						
						// Give the other thread a chance to access the resource
						notify();
					}
				}
			}
		};

		try{ 
			// The caller holds this lock before posting, so the UI thread's notify cannot run
			// before wait releases it. Must not be called on the UI thread: there the runnable
			// runs inline and the wait never wakes.
			synchronized(myRunnable){ 
				((AppActivity)Glb.theApp).runOnUiThread (myRunnable);
				
				// this makes the thread calling runOnUiThread go to sleep until the UI 
				// thread has finished with its work 
				// that prevents multi-threading issues by making multiple 
				// threads operate on the same resource 
				myRunnable.wait(); 
			}
		} catch (InterruptedException e) { 
			Glb.DLog("[WorkersManager::StartWorker] " + e.getLocalizedMessage());
		} 		
		
		synchronized(Workers){
			// Null if the pool was empty, creation failed, or the wait was interrupted.
			return Workers.get(workerID);
		}
	}

	public boolean StopWorker(int workerID){
		return StopWorker(workerID, false);
	}
	
	public boolean StopWorker(int workerID, boolean kill){
		synchronized(Workers){
			IDWebWorker w = Workers.remove(workerID);
			if (w != null){
				// StopService returns the service class, which goes back into the pool.
				AvailableServices.add(w.StopService(kill));
			} else
				return false;
		}
		return true;
	}

	public void Terminate(){
		synchronized(Workers){
			Enumeration<Integer> ids = Workers.keys();
			// Stops every worker with kill set; the reentrant lock lets StopWorker take Workers
			// again.
			while(ids.hasMoreElements())
				StopWorker(ids.nextElement(), true);
		}
	}
	
	public void SendMessageToWorker(int workerID, String json){
		synchronized(Workers){
			IDWebWorker w = Workers.get(workerID);
			// An unknown ID is ignored.
			if (w != null){
				w.SendMessageToService(json);
			}
		}
		
	}
}
