/*
 * Carries download requests between processes over Binder. A caller turns a service IBinder into
 * an IAppDownloader with Stub.asInterface: in the same process it gets the service object itself,
 * and otherwise an AppDownloaderProxy. The proxy writes the interface token and each argument into
 * a Parcel and sends it under the method's transaction code. Stub.onTransact on the service side
 * checks the token, reads the arguments back in the same order, calls the implementation and
 * writes the reply. Both sides share the transaction constants and the
 * writeParcelable/readParcelable pair, so a change to one method's argument order must be made in
 * its proxy method and its onTransact case together.
 */
package com.velvevo.updater.downloader;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * The downloading service's interface ({@link AppDownloader}), a binder interface written by hand.
 */
public interface IAppDownloader extends IInterface
{

    int download(Info info, ICallbackControl callback) throws RemoteException;
    int downloadWithNotification(Info info, String title, Bundle intent, ICallbackControl callback) throws RemoteException;
    int downloadWithNotify(Info info, ICallbackControl callback, Notification notification) throws RemoteException;
    void cancel(Info info) throws RemoteException;
    void cancelById(int id) throws RemoteException;
    void removeCallback(int id, ICallbackControl callback) throws RemoteException;
    void setCallback(int id, ICallbackControl callback) throws RemoteException;
    void setNotificationsParams(Intent intent, int resId) throws RemoteException;
    List<Info> status() throws RemoteException;

    public static abstract class Stub extends Binder implements IAppDownloader
    {
        private static final String DESCRIPTOR = "com.velvevo.updater.downloader.IAppDownloader";

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's index; a client and a service
         * numbered differently would run the wrong method, while adding a method at the end leaves
         * existing codes unchanged.
         */
        static final int TRANSACTION_download = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_downloadWithNotification = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_downloadWithNotify = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_cancelById = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_removeCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setNotificationsParams = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_status = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object; this is how asInterface recognizes a same-process service.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local match is returned as is, so calls run directly on the
         * calling thread with no parceling; any other binder is wrapped in a new proxy.
         */
        public static IAppDownloader asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IAppDownloader))
            {
                return (IAppDownloader) iin;
            }
            return new AppDownloaderProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Every nullable parcelable goes as a flag int and then, when present, its body, and
         * readParcelable reads the flag first. A null Info is a single 0, and the stub passes null
         * on to download.
         */
        static void writeParcelable(Parcel data, Parcelable value)
        {
            if (value != null)
            {
                data.writeInt(1);
                value.writeToParcel(data, 0);
            }
            else
            {
                data.writeInt(0);
            }
        }

        static <T> T readParcelable(Parcel data, Parcelable.Creator<T> creator)
        {
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        /**
         * Each case begins with enforceInterface, which rejects a parcel whose token is not
         * DESCRIPTOR, and then reads the arguments in the order the proxy wrote them.
         * writeNoException puts the header that the proxy's readException consumes before any
         * result.
         */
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

            case TRANSACTION_download:
            {
                data.enforceInterface(DESCRIPTOR);
                Info _arg0 = readParcelable(data, Info.CREATOR);
                // A null binder, sent by a proxy given no callback, becomes a null callback
                // through asInterface.
                ICallbackControl _arg1 = ICallbackControl.Stub.asInterface(data.readStrongBinder());
                int _result = download(_arg0, _arg1);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_downloadWithNotification:
            {
                data.enforceInterface(DESCRIPTOR);
                Info _arg0 = readParcelable(data, Info.CREATOR);
                String _arg1 = data.readString();
                // The Bundle carries a presence flag like the Info, so a null Bundle reaches
                // downloadWithNotification as null.
                Bundle _arg2 = readParcelable(data, Bundle.CREATOR);
                ICallbackControl _arg3 = ICallbackControl.Stub.asInterface(data.readStrongBinder());
                int _result = downloadWithNotification(_arg0, _arg1, _arg2, _arg3);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_downloadWithNotify:
            {
                data.enforceInterface(DESCRIPTOR);
                Info _arg0 = readParcelable(data, Info.CREATOR);
                ICallbackControl _arg1 = ICallbackControl.Stub.asInterface(data.readStrongBinder());
                Notification _arg2 = readParcelable(data, Notification.CREATOR);
                int _result = downloadWithNotify(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_cancel:
            {
                data.enforceInterface(DESCRIPTOR);
                cancel(readParcelable(data, Info.CREATOR));
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_cancelById:
            {
                data.enforceInterface(DESCRIPTOR);
                cancelById(data.readInt());
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_removeCallback:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                removeCallback(_arg0, ICallbackControl.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_setCallback:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                setCallback(_arg0, ICallbackControl.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_setNotificationsParams:
            {
                data.enforceInterface(DESCRIPTOR);
                Intent _arg0 = readParcelable(data, Intent.CREATOR);
                int _arg1 = data.readInt();
                setNotificationsParams(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_status:
            {
                data.enforceInterface(DESCRIPTOR);
                List<Info> _result = status();
                reply.writeNoException();
                // writeTypedList writes a count and then each item with its presence flag; the
                // proxy's createTypedArrayList reads the same form, and a null list comes back as
                // null.
                reply.writeTypedList(_result);
                return true;
            }

            default:
                // Other codes go to Binder's own handling, which returns false for codes it does
                // not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        static final class AppDownloaderProxy implements IAppDownloader
        {
            private IBinder mRemote;

            AppDownloaderProxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * A null callback is sent as a null binder.
             */
            private static IBinder binderOf(ICallbackControl callback)
            {
                return callback != null ? callback.asBinder() : null;
            }

            /**
             * Sends the call and returns the reply, which the caller reads and recycles.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                Parcel _reply = Parcel.obtain();
                try
                {
                    // Flags 0 makes this a two-way call that blocks until the service's onTransact
                    // returns. readException rethrows any exception the service wrote into the
                    // reply, and on any exception the reply is recycled before rethrowing, since
                    // the caller never receives it.
                    mRemote.transact(code, data, _reply, 0);
                    _reply.readException();
                }
                catch (RemoteException | RuntimeException e)
                {
                    _reply.recycle();
                    throw e;
                }
                finally
                {
                    // data is recycled on every path, so proxy methods never touch it after
                    // calling call.
                    data.recycle();
                }
                return _reply;
            }

            private int callForInt(int code, Parcel data) throws RemoteException
            {
                Parcel _reply = call(code, data);
                try
                {
                    // Reads the int result written after the no-exception header.
                    return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                }
            }

            /**
             * Every request starts with the interface token, which each onTransact case checks
             * first.
             */
            private static Parcel obtain()
            {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public final int download(Info info, ICallbackControl callback) throws RemoteException
            {
                Parcel data = obtain();
                writeParcelable(data, info);
                data.writeStrongBinder(binderOf(callback));
                return callForInt(Stub.TRANSACTION_download, data);
            }

            @Override
            public final int downloadWithNotification(Info info, String title, Bundle intent, ICallbackControl callback) throws RemoteException
            {
                Parcel data = obtain();
                writeParcelable(data, info);
                data.writeString(title);
                writeParcelable(data, intent);
                data.writeStrongBinder(binderOf(callback));
                return callForInt(Stub.TRANSACTION_downloadWithNotification, data);
            }

            @Override
            public final int downloadWithNotify(Info info, ICallbackControl callback, Notification notification) throws RemoteException
            {
                // The arguments go in the order onTransact reads them: the Info, the callback
                // binder, then the Notification with its flag.
                Parcel data = obtain();
                writeParcelable(data, info);
                data.writeStrongBinder(binderOf(callback));
                writeParcelable(data, notification);
                return callForInt(Stub.TRANSACTION_downloadWithNotify, data);
            }

            @Override
            public final void cancel(Info info) throws RemoteException
            {
                Parcel data = obtain();
                writeParcelable(data, info);
                // Void methods read nothing from the reply and recycle it at once.
                call(Stub.TRANSACTION_cancel, data).recycle();
            }

            @Override
            public final void cancelById(int id) throws RemoteException
            {
                Parcel data = obtain();
                data.writeInt(id);
                call(Stub.TRANSACTION_cancelById, data).recycle();
            }

            @Override
            public final void removeCallback(int id, ICallbackControl callback) throws RemoteException
            {
                Parcel data = obtain();
                data.writeInt(id);
                data.writeStrongBinder(binderOf(callback));
                call(Stub.TRANSACTION_removeCallback, data).recycle();
            }

            @Override
            public final void setCallback(int id, ICallbackControl callback) throws RemoteException
            {
                Parcel data = obtain();
                data.writeInt(id);
                data.writeStrongBinder(binderOf(callback));
                call(Stub.TRANSACTION_setCallback, data).recycle();
            }

            @Override
            public final void setNotificationsParams(Intent intent, int resId) throws RemoteException
            {
                Parcel data = obtain();
                writeParcelable(data, intent);
                data.writeInt(resId);
                call(Stub.TRANSACTION_setNotificationsParams, data).recycle();
            }

            @Override
            public final List<Info> status() throws RemoteException
            {
                // status sends only the token, and its reply carries the list.
                Parcel _reply = call(Stub.TRANSACTION_status, obtain());
                try
                {
                    return _reply.createTypedArrayList(Info.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                }
            }
        }
    }
}
