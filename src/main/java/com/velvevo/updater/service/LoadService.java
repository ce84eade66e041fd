/*
 * Hosts one LoadFilesClient created in onCreate and returns it to each binding client. It counts
 * bindings and stops itself when unbinding brings the count back to zero.
 */
package com.velvevo.updater.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LoadService extends Service {


	private int mBindings = 0;
	private LoadFilesClient mBinder;
	

	public LoadService() {
		super();		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		mBindings++;		
		return mBinder;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new LoadFilesClient(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBindings--;
		if (mBindings == 0) {
			stopSelf();
		}
		// Returning true asks the system to call onRebind later rather than onBind.
		return true;
	}

}
