/*
 * Binder interface through which the CDN service pushes a status code and a string to a client. On
 * the receiving side, Stub unpacks incoming transactions and calls onStateChanged. On the sending
 * side, Proxy packs the call into a Parcel. asInterface chooses between the local object and a
 * Proxy.
 */
package com.sollalor.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 監聽server狀態是否改變.
 */
public interface ICdnStateChangeListener extends IInterface {
    /**
     * 提供給server向client端發送通知的接口.
     */
    void onStateChanged(int statusCode, String target) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ICdnStateChangeListener {
        /**
         * Interface token that Proxy writes and enforceInterface checks. Both sides must use the
         * same string, or the transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.sollalor.cdn.ICdnStateChangeListener";

        /**
         * Cast an IBinder object into an ICdnStateChangeListener interface,
         * generating a proxy if needed.
         */
        public static ICdnStateChangeListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process, the local object is returned directly and calls skip parceling.
            // Otherwise the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICdnStateChangeListener))) {
                return ((ICdnStateChangeListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Arguments are read in the order Proxy writes them, an int and then a String.
                // Changing the order on one side breaks the other.
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onStateChanged(_arg0, _arg1);
                    // Writing no exception lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here, such as system pings, fall back to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements ICdnStateChangeListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onStateChanged(int statusCode, String target) throws RemoteException {
                // The parcels come from a pool and are recycled in the finally block, even if
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(statusCode);
                    _data.writeString(target);
                    // A flags value of 0 makes this a two-way call, so the caller blocks until the
                    // receiver's reply is written.
                    mRemote.transact(Stub.TRANSACTION_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The code is offset from FIRST_CALL_TRANSACTION and must match on both sides.
         */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

}
