/*
 * Defines the Binder IPC contract for starting, watching and stopping loads, with the service side
 * in Stub and the caller side in ILoadClientProxy. A proxy method writes the interface token and
 * its arguments into a Parcel, sends it under a numeric transaction code, and reads back an
 * exception marker and any int result. Stub.onTransact checks the token, reads the same values in
 * the same order, calls the matching method and writes the reply. Proxy and Stub must agree on
 * every code and on argument order, or calls land on the wrong method or misread their data.
 */
package com.velvevo.updater.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoadClient extends IInterface
{

    /**
     * Every call here is synchronous: the caller waits for the reply, and readException rethrows
     * an exception recorded on the service side.
     */
    void registerCallback(IRemoteCallback callback, int loadId) throws RemoteException;
    int doLoadContent(String url, String filePath) throws RemoteException;
    int doLoadContentProgress(String url, String filePath,
            int expectedSize) throws RemoteException;
    int doLoadWithManager(String url, String filePath,
            int expectedSize) throws RemoteException;
    void stopLoading(int loadId) throws RemoteException;
    
    /**
     * Base for the service-side implementation; subclasses supply the five methods and receive
     * calls through onTransact.
     */
    public static abstract class Stub extends Binder implements ILoadClient
    {
        /**
         * Used to attach the local interface, to look it up in asInterface, and as the token every
         * transaction must carry.
         */
        private static final String DESCRIPTOR = "com.velvevo.updater.service.ILoadClient";

        /**
         * Codes 1 to 5 identify each method on the wire. The proxy sends them and onTransact
         * switches on them, so changing one breaks callers built against the other value.
         */
        static final int TRANSACTION_doLoadContent = 1;
        static final int TRANSACTION_doLoadContentProgress = 2;
        static final int TRANSACTION_doLoadWithManager = 3;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_stopLoading = 5;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the implementation itself when the binder lives in this
         * process, and otherwise a proxy that forwards calls across processes.
         */
        public static ILoadClient asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ILoadClient))
            {
                return (ILoadClient) iin;
            }
            return new ILoadClientProxy(obj);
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
            // Answers the framework's interface query with the descriptor, without checking a
            // token.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_doLoadContent:
            {
                // enforceInterface rejects a parcel whose token is not this descriptor before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                String _arg1;
                _arg1 = data.readString();
                // The int result is written after writeNoException, which matches the proxy
                // calling readException and then readInt.
                int _result = doLoadContent(_arg0, _arg1);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_doLoadContentProgress:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                String _arg1;
                _arg1 = data.readString();
                int _arg2;
                _arg2 = data.readInt();
                int _result = doLoadContentProgress(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_doLoadWithManager:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                _arg0 = data.readString();
                String _arg1;
                _arg1 = data.readString();
                int _arg2;
                _arg2 = data.readInt();
                int _result = doLoadWithManager(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_registerCallback:
            {
                data.enforceInterface(DESCRIPTOR);
                IRemoteCallback _arg0;
                // A null binder from a proxy that passed no callback becomes a null callback here,
                // since asInterface maps null to null.
                _arg0 = IRemoteCallback.Stub.asInterface(data.readStrongBinder());

                int _arg1;
                _arg1 = data.readInt();
                registerCallback(_arg0, _arg1);
                reply.writeNoException();

                return true;
            }

            case TRANSACTION_stopLoading:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                stopLoading(_arg0);
                reply.writeNoException();
                return true;
            }

            // Unknown codes fall back to Binder's default handling.
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        static final class ILoadClientProxy implements ILoadClient
        {
            private IBinder mRemote;

            ILoadClientProxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                // Returns the remote binder, so passing this proxy on to another process sends the
                // original service object.
                return mRemote;
            }

            @Override
            public final int doLoadContent(String url, String filePath) throws RemoteException
            {

                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeString(filePath);
                    // Flag 0 makes this a blocking two-way call. The write order url, filePath
                    // must match the reads in onTransact.
                    mRemote.transact(Stub.TRANSACTION_doLoadContent, data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public final int doLoadContentProgress(String url, String filePath,
                    int expectedSize) throws RemoteException
            {

                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeString(filePath);
                    // expectedSize travels as a plain int after the two strings.
                    data.writeInt(expectedSize);
                    mRemote.transact(Stub.TRANSACTION_doLoadContentProgress, data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public final int doLoadWithManager(String url, String filePath,
                    int expectedSize) throws RemoteException
            {

                Parcel data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeString(filePath);
                    data.writeInt(expectedSize);
                    mRemote.transact(Stub.TRANSACTION_doLoadWithManager, data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public final void registerCallback(IRemoteCallback callback,
                    int loadId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than throwing.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    _data.writeInt(loadId);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // No result is read, because the reply carries only the exception marker.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public final void stopLoading(int loadId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(loadId);
                    mRemote.transact(Stub.TRANSACTION_stopLoading, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

            }

        }
    }
}
