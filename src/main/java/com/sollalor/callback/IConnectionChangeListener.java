/*
 * Binder interface through which the CDN service tells a client that a connection was made, lost
 * or failed. Stub runs on the receiving side: onTransact matches the transaction code and calls
 * one of the three callbacks. Proxy runs on the calling side and sends the same codes with only
 * the interface token as data. asInterface returns the local object when caller and receiver share
 * a process, and wraps the binder in a Proxy otherwise.
 */
package com.sollalor.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Async receiving the connection status and state changes.
 */
public interface IConnectionChangeListener extends IInterface {
    /**
     * 當client&server睇達成連線為連上狀態時的回呼.
     * <p>
     * The callback is called in the client's thread pool, the UI blocking often happen
     * when calling the interface's APIs.
     */
    void onConnected() throws RemoteException;

    /**
     * 當client&server睇解除連線時的回呼.
     * <p>
     * The callback is called in the client's thread pool, the UI blocking often happen
     * when calling the interface's APIs.
     */
    void onDisconnected() throws RemoteException;

    /**
     * 連線失敗時的回呼.
     * <p>
     * The callback is called in the client's thread pool, the UI blocking often happen
     * when calling the interface's APIs.
     */
    void onConnectError() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IConnectionChangeListener {
        /**
         * The token written first by every Proxy call and checked by enforceInterface. Both sides
         * must agree on it.
         */
        private static final String DESCRIPTOR = "com.sollalor.cdn.IConnectionChangeListener";

        /**
         * Cast an IBinder object into an IConnectionChangeListener interface,
         * generating a proxy if needed.
         */
        public static IConnectionChangeListener asInterface(IBinder obj) {
            // A null binder gives a null listener instead of a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // A local match is returned as is, so in-process calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IConnectionChangeListener))) {
                return ((IConnectionChangeListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each code maps to exactly one callback. The codes must stay in step with the
            // constants that Proxy sends.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnected: {
                    // A missing or different token makes enforceInterface throw before the
                    // callback runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnected();
                    // An empty exception header tells the caller the call completed.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onDisconnected();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnectError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnectError();
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code is left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sends each callback as a blocking transaction that carries only the interface token.
         */
        private static class Proxy implements IConnectionChangeListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnected() throws RemoteException {
                // The parcels are taken from the pool and returned in the finally block, even if
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A flags value of 0 makes this synchronous, so the caller waits for the
                    // receiver to finish onConnected.
                    mRemote.transact(Stub.TRANSACTION_onConnected, _data, _reply, 0);
                    // Throws again on this side any exception the receiver recorded in its reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The same shape as onConnected, with the code changed to
                    // TRANSACTION_onDisconnected.
                    mRemote.transact(Stub.TRANSACTION_onDisconnected, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onConnectError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The same shape as the other two calls, sent with TRANSACTION_onConnectError.
                    mRemote.transact(Stub.TRANSACTION_onConnectError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes are consecutive from FIRST_CALL_TRANSACTION, 0 to 2. Reordering them changes
         * which callback a remote caller reaches.
         */
        static final int TRANSACTION_onConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onConnectError = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

}
