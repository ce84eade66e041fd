/*
 * Keeps one shared helper that binds the application context to LoadService and relays the
 * service's callbacks to the thread that created the helper. mCallbackStub turns valueChanged into
 * message what 1 or 0 carrying the path, and progressUpdate into what -1 with the percent in arg1.
 * MessageHandler passes these to each action listener as (path, Boolean) or (path, Integer).
 * Listeners are added in pairs with setActionInterfaces, and binding listeners run on every
 * connect, or at once if already bound. getClient returns null while unbound, so callers wait for
 * a binding listener.
 */
package com.velvevo.updater.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;

/**
 * Binds to LoadService. Use getClient() to call doLoadContent(), then register listeners with setActionInterfaces().
 * Results come back through mCallbackStub and MessageHandler. Use removeActionInterfaces() to remove listeners.
 */
public class LoadHelper {

	private static final String TAG = "LoadHelper";
	
	private static LoadHelper sHelper;
	private Context mContext;	
	private ILoadClient mBinder;
	private boolean mWasBound = false;
	
	public interface PerformActionFinish {
		void onActionPerformed(Object... args);
	}
	
	/**
	 * Counts setActionInterfaces calls. The value returned is a 1-based id that matches list
	 * positions as long as entries are only cleared and never removed.
	 */
	private static int counterIds = 0;
	
	private final BinderConnection mServiceConnection = new BinderConnection();
	private final ArrayList<PerformActionFinish> mBindingFinisherList = new ArrayList<PerformActionFinish>();
	private final ArrayList<PerformActionFinish> mActionPerformerList = new ArrayList<PerformActionFinish>();
	/**
	 * Passed to registerCallback by callers. Its methods run on binder threads, so they only post
	 * messages to mHandler.
	 */
	public final IRemoteCallback mCallbackStub = new IRemoteCallback.Stub() {
		
		
		@Override
		public final void valueChanged(String filePath, boolean loaded) {			
			new StringBuilder("valueChanged sendMessage ").append(loaded).append(" ").append(filePath);
		
			// Message.obtain with a null target is fine because sendMessage sets mHandler as the
			// target.
			mHandler.sendMessage(Message.obtain(null, loaded ? 1 : 0, filePath));
		}


		@Override
		public final void progressUpdate(int percents, String filePath) {
			mHandler.sendMessage(Message.obtain(null, -1, percents, 0, filePath));
		}	
		
	};
	
	private final MessageHandler mHandler = new MessageHandler();

	final class BinderConnection implements ServiceConnection {
		
		private BinderConnection() {
		}
		
		public synchronized void bind() {
			mContext.bindService(new Intent(mContext, LoadService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mWasBound = true;
			mBinder = ILoadClient.Stub.asInterface(service);
			// Runs on every connect, including reconnects, for each binding listener that has not
			// been cleared.
			for (PerformActionFinish bindingFinisher : mBindingFinisherList) {
				if (null != bindingFinisher) {
					bindingFinisher.onActionPerformed();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Listeners are kept on disconnect, so they fire again if the service reconnects.
			mWasBound = false;
			mBinder = null;
		}
	};

	final class MessageHandler extends Handler {
		/**
		 * The no-argument Handler constructor uses the looper of the thread building the helper,
		 * so all listener calls run on that thread.
		 */
		private MessageHandler() {
			super();
		}
		
		@Override
		public final void handleMessage(Message msg) {
			new StringBuilder("handleMessage ").append(msg);
			// what 1 means loaded, 0 means failed, and -1 means progress.
			if (msg.what >= 0) {
				String filePath = (String) msg.obj;
				boolean isFinished = msg.what == 1;
				performAction(filePath, isFinished);
			} else {
				int progress = msg.arg1;
				String filePath = (String) msg.obj;
				new StringBuilder("progress is ").append(progress).append("%");
				performProgressUpdate(progress, filePath);
			}
		}
	}

	private LoadHelper(Context context) {
		// The helper is static and long-lived, so it holds the application context rather than the
		// caller's context.
		mContext = context.getApplicationContext();
		mServiceConnection.bind();
	}

	
	public static synchronized LoadHelper getInstance(Context context) {		
		if (sHelper == null) {
			sHelper = new LoadHelper(context);
			counterIds = 0;
		}	
		return sHelper;
	}
	
	
	private void performProgressUpdate(int progress, String filePath) {
		for (PerformActionFinish actionPerformer : mActionPerformerList) {
			if (null != actionPerformer) {
				System.out.println(TAG + " performAction " + actionPerformer + " " + filePath + " " + progress);
				// progress is boxed to Integer, while performAction passes a Boolean, so a
				// listener tells the two apart by the type of args[1].
				actionPerformer.onActionPerformed(filePath, progress);
			}
		}
	}

	private void performAction(String filePath, boolean isFinished) {
		for (PerformActionFinish actionPerformer : mActionPerformerList) {
			if (null != actionPerformer) {
				System.out.println(TAG + " performAction " + actionPerformer + " " + filePath + " " + isFinished);				
				actionPerformer.onActionPerformed(filePath, isFinished);
			}
		}
	}
	
	public ILoadClient getClient() {
		if (!mWasBound) {
			// Starts a new bind and returns null, so the caller must retry after a binding
			// listener fires.
			mServiceConnection.bind();
			return null;
		} 		
		return mBinder;
	}

	public int removeActionInterfaces(PerformActionFinish bindingFinisher, PerformActionFinish actionPerformer) {		
		int id = 0;
		// Entries are cleared, not removed, so the ids of later listeners keep their positions.
		int i = mBindingFinisherList.indexOf(bindingFinisher);
		if (i >= 0) {
			mBindingFinisherList.set(i, null);
		}
		i = mActionPerformerList.indexOf(actionPerformer);
		if (i >= 0) {
			mActionPerformerList.set(i, null);
		}
		return id;
	}
	
	/**
	 * Clears the entries at list position id - 1 in both lists: setActionInterfaces returns the
	 * 1-based count of registrations, and entries are never removed, so both lists stay in step.
	 */
	public void removeActionInterfaces(int id) {		
		
		mBindingFinisherList.set(id - 1, null);
		mActionPerformerList.set(id - 1, null);
	}
	
	public synchronized int setActionInterfaces(PerformActionFinish bindingFinisher, PerformActionFinish actionPerformer) {
		LoadHelper.counterIds++;
		mBindingFinisherList.add(bindingFinisher);
		mActionPerformerList.add(actionPerformer);
		// A listener added after the connection already exists is called at once, because
		// onServiceConnected will not run again for it.
		if (mWasBound && bindingFinisher != null) {
			bindingFinisher.onActionPerformed();
		}
		return LoadHelper.counterIds;
	}
	
}
