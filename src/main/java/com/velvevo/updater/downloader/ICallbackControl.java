/*
 * Carries download progress back to a client over Binder, in the opposite direction from
 * IAppDownloader. The client implements Stub and passes it as a binder, and the downloading side
 * receives it through asInterface: the same object within one process, or a CallbackControlProxy
 * across processes. Each proxy call writes the interface token and its arguments, transacts under
 * the method's code and waits for the stub's empty reply.
 */
package com.velvevo.updater.downloader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Download progress callback, a binder interface written by hand.
 */
public interface ICallbackControl extends IInterface
{

    void onStart() throws RemoteException;
    void onProgress(int bytes) throws RemoteException;
    void onFinish(boolean ok, int error) throws RemoteException;

    public static abstract class Stub extends Binder implements ICallbackControl
    {
        private static final String DESCRIPTOR = "com.velvevo.updater.downloader.ICallbackControl";

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's index and must match between this
         * stub and the proxy that calls it.
         */
        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFinish = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub()
        {
            // Registers under DESCRIPTOR, so asInterface finds this object through
            // queryLocalInterface and calls it directly in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallbackControl asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ICallbackControl))
            {
                return (ICallbackControl) iin;
            }
            return new CallbackControlProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
            // Answers the framework's descriptor query with this interface's name.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_onStart:
            {
                data.enforceInterface(DESCRIPTOR);
                onStart();
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onProgress:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                onProgress(_arg0);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_onFinish:
            {
                data.enforceInterface(DESCRIPTOR);
                // The proxy encodes ok as 1 or 0, and any non-zero int reads as true; error
                // follows it in the same order.
                boolean _arg0 = data.readInt() != 0;
                int _arg1 = data.readInt();
                onFinish(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }

            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        static final class CallbackControlProxy implements ICallbackControl
        {
            private IBinder mRemote;

            CallbackControlProxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                return mRemote;
            }

            private void call(int code, Parcel data) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                try
                {
                    // This is a two-way call, so the calling thread blocks until the callback
                    // returns, and readException rethrows what the stub wrote. Both parcels are
                    // recycled on every path, because no reply values are read.
                    mRemote.transact(code, data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onStart() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(Stub.TRANSACTION_onStart, data);
            }

            @Override
            public final void onProgress(int bytes) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // bytes goes as a plain int, read back with readInt in the stub.
                data.writeInt(bytes);
                call(Stub.TRANSACTION_onProgress, data);
            }

            @Override
            public final void onFinish(boolean ok, int error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(ok ? 1 : 0);
                data.writeInt(error);
                call(Stub.TRANSACTION_onFinish, data);
            }
        }
    }
}
