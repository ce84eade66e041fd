/*
 * Defines the one-way Binder callback through which a load service reports to its client:
 * valueChanged sends a file path and a loaded flag, and progressUpdate sends an int progress and a
 * file path. RemoteCallbackProxy packs each call into a Parcel and sends it with FLAG_ONEWAY. On
 * the receiving side, Stub.onTransact unpacks the same fields in the same order and calls the
 * implementation.
 */
package com.velvevo.updater.service;

import android.os.IBinder;

public interface IRemoteCallback extends android.os.IInterface
{
    public static abstract class Stub extends android.os.Binder implements com.velvevo.updater.service.IRemoteCallback
    {
        /**
         * Serves as the attach key, the local lookup key and the token checked on every incoming
         * call.
         */
        private static final java.lang.String DESCRIPTOR = "com.velvevo.updater.service.IRemoteCallback";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder in this process gives its own implementation, and anything
         * else gives a RemoteCallbackProxy.
         */
        public static com.velvevo.updater.service.IRemoteCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.velvevo.updater.service.IRemoteCallback)))
            {
                return ((com.velvevo.updater.service.IRemoteCallback) iin);
            }
            return new RemoteCallbackProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must stay identical on both sides.
         */
        static final int TRANSACTION_valueChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_progressUpdate = IBinder.FIRST_CALL_TRANSACTION + 1;

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_valueChanged:
            {
                data.enforceInterface(DESCRIPTOR);
                java.lang.String _arg0;
                _arg0 = data.readString();
                // The flag travels as an int, and any nonzero value reads as true; the proxy sends
                // 1 or 0.
                int result = data.readInt();
                boolean _arg1 = result != 0;
                this.valueChanged(_arg0, _arg1);

                // No reply is written, since one-way senders pass no reply parcel.
                return true;
            }

            case TRANSACTION_progressUpdate:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                java.lang.String _arg1;
                _arg1 = data.readString();
                this.progressUpdate(_arg0, _arg1);
                return true;
            }

            default:
                return super.onTransact(code, data, reply, flags);
            }
        }

        static final class RemoteCallbackProxy implements com.velvevo.updater.service.IRemoteCallback
        {
            private android.os.IBinder mRemote;

            RemoteCallbackProxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public final android.os.IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public final void valueChanged(java.lang.String filePath, boolean loaded) throws android.os.RemoteException
            {

                android.os.Parcel _data = android.os.Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(filePath);
                    _data.writeInt(loaded ? 1 : 0);
                    // FLAG_ONEWAY with a null reply parcel means the sender does not wait for the
                    // call to run, and exceptions thrown by the implementation are not returned to
                    // it.
                    mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Only the request parcel is obtained, so only it is recycled.
                    _data.recycle();
                }

            }

            @Override
            public final void progressUpdate(int progress,
                    java.lang.String filePath) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();

                try
                {

                    _data.writeInterfaceToken(DESCRIPTOR);
                    // progressUpdate writes the int before the string, the reverse of
                    // valueChanged, and onTransact reads them in that same order.
                    _data.writeInt(progress);
                    _data.writeString(filePath);
                    mRemote.transact(Stub.TRANSACTION_progressUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }
    }

    public void valueChanged(java.lang.String filePath,
            boolean loaded) throws android.os.RemoteException;
    public void progressUpdate(int progress,
            java.lang.String filePath) throws android.os.RemoteException;
}
