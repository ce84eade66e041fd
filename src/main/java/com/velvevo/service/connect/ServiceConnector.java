/*
 * Binds to an Android service and exposes it as the interface T, blocking the caller until the
 * service connects or 10 seconds pass. bind() holds the connector's monitor and waits on it.
 * onServiceConnected converts the IBinder through serviceInterface's static asInterface method,
 * stores the result in service and notifies that monitor. The listener hears about each connect
 * and disconnect, and unbind drops the connection so the next bind creates a new one.
 */
package com.velvevo.service.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.reflect.Method;

public final class ServiceConnector<T> {
	Context context;
	BinderConnection connection;
	Intent intent;
	public T service;
	public ConnectionListener listener;
	Class<T> serviceInterface;

	public interface ConnectionListener {
		void onConnectionChanged(boolean bound);
	}

	final class BinderConnection implements ServiceConnection {
		BinderConnection() {
		}

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			new StringBuilder("Class:").append(className).append("\nservice:").append(service);
			
			Method asInterface;
			try {
				// serviceInterface must declare a public static asInterface(IBinder), which is why
				// invoke gets null as its receiver. If the lookup or the call fails, the exception
				// is printed and the listener is not told.
				asInterface = serviceInterface.getMethod("asInterface", new Class[] { IBinder.class });
				ServiceConnector.this.service = (T) asInterface.invoke(null, new Object[] { service });

				if (listener != null)
					listener.onConnectionChanged(ServiceConnector.this.service != null);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The notify also runs after a failure, so bind() stops waiting at once and
				// returns false instead of waiting out the whole timeout.
				synchronized (ServiceConnector.this) {
					ServiceConnector.this.notify();
				}
			} catch (Exception e) {
				new StringBuilder("onServiceConnected(): Exception:").append(e);
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			new StringBuilder("Service disconnected. className:")
					.append(className);
			service = null;
			if (listener != null)
				listener.onConnectionChanged(false);
		}

		public final void waitForConnection() {
			try {
				context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

				synchronized (this) {
					try {
						// Waits on the outer monitor, which bind() holds, until onServiceConnected() notifies it.
						ServiceConnector.this.wait(10000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				new StringBuilder("waitForConnection(): Exception:").append(e);
			}
		}

		
	}
	
	public ServiceConnector(Context context, Intent intent, Class<T> serviceInterface) {
		this.context = context;
		this.intent = intent;
		this.serviceInterface = serviceInterface;
	}

	public synchronized final boolean bind() {
		// Returns at once while a service is held, so repeated calls do not bind again.
		if (service != null) {
			return true;
		}

		new StringBuilder("bindService(): context = ").append(
				context.toString());

		try {
			if (connection == null) {
				connection = new BinderConnection();
			}
			connection.waitForConnection();
		} catch (Exception e) {
			new StringBuilder("bindService(): ").append(e);
			return false;
		}
		// The wait ends after 10 s, or on an interrupt, even if the service has not arrived.
		return service != null;
	}

	public final void unbind() {
		try {
			// service is cleared only when unbinding succeeds, but the connection is dropped
			// either way.
			context.unbindService(connection);
			service = null;
		} catch (Exception e) {
			new StringBuilder("unbindService(): ").append(e);
		} finally {
			connection = null;
		}
	}

}
