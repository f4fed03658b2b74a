/*
 * Carries broadcast status callbacks across processes over Android Binder. The receiving side
 * extends Stub: Binder delivers each incoming call to onTransact, which checks the interface
 * token, reads the arguments and invokes the matching method. Proxy stands in on the calling side:
 * each method writes the token and arguments into a Parcel, makes a blocking transact with the
 * method's code, and rethrows any exception the remote side reported. Both ends must agree on the
 * descriptor string, the transaction codes, and the order and encoding of arguments; otherwise
 * calls fail the token check or read the wrong values.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBroadcastUpdateCallback3 extends IInterface {
    public void UpdateSucessfully() throws RemoteException;

    public void UpdateFailed() throws RemoteException;

    public void SendErrorMessage(String log, String error) throws RemoteException;

    public void StreamActiveTimeOut() throws RemoteException;

    public void BroadcastLiveTimeOut() throws RemoteException;

    public void createBroadcastReady(boolean isOK) throws RemoteException;

    public static abstract class Stub extends Binder implements IBroadcastUpdateCallback3 {
        /**
         * Identity string written as the interface token and checked on receipt. onTransact, Proxy
         * and the constructor spell it out again as literals, so all copies must change together.
         */
        private static final String DESCRIPTOR = "com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3";
        /**
         * Codes 1 to 6 pair each method with its case in onTransact and its transact call in
         * Proxy, where the same numbers appear as literals.
         */
        static final int TRANSACTION_UpdateSucessfully = 1;
        static final int TRANSACTION_UpdateFailed = 2;
        static final int TRANSACTION_SendErrorMessage = 3;
        static final int TRANSACTION_StreamActiveTimeOut = 4;
        static final int TRANSACTION_BroadcastLiveTimeOut = 5;
        static final int TRANSACTION_createBroadcastReady = 6;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it when
            // caller and stub share a process.
            this.attachInterface(this, "com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
        }

        public static IBroadcastUpdateCallback3 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                // Same-process callers get the Stub itself and call it directly; otherwise the
                // binder is wrapped in a Proxy that marshals each call.
                return (iin != null && iin instanceof IBroadcastUpdateCallback3) ? (IBroadcastUpdateCallback3) iin : new IBroadcastUpdateCallback3.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException if the token the caller wrote
                    // differs from the descriptor.
                    data.enforceInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.UpdateSucessfully();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.UpdateFailed();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    // Strings are read in the order the Proxy writes them: log first, then error.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();

                    this.SendErrorMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.StreamActiveTimeOut();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.BroadcastLiveTimeOut();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    // Booleans travel as ints: any non-zero value reads as true, matching the 1 or
                    // 0 the Proxy writes.
                    boolean _arg0_createBroadcastReady = 0 != data.readInt();
                    createBroadcastReady(_arg0_createBroadcastReady);
                    reply.writeNoException();
                    return true;
                // Answers a request for the interface name by writing the descriptor, with no
                // token check.
                case 1598968902:
                    reply.writeString("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    return true;
                default:
                    // Any other code is left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Holds the remote binder and turns each interface call into a Parcel transaction on it.
         */
        private static class Proxy implements IBroadcastUpdateCallback3 {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3";
            }

            public void UpdateSucessfully() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    // Flags 0 make this a two-way call, so the thread blocks until the remote
                    // onTransact returns. readException then rethrows any exception written into
                    // the reply; writeNoException on the other side makes it return normally.
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void UpdateFailed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void SendErrorMessage(String log, String error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    // Order must match the two readString calls in onTransact case 3.
                    _data.writeString(log);
                    _data.writeString(error);

                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void StreamActiveTimeOut() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void BroadcastLiveTimeOut() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void createBroadcastReady(boolean isOK) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.sollalor.libs.GoogleYouTubeLibs.IBroadcastUpdateCallback3");
                    // Encoded as 1 or 0 for the readInt test in onTransact case 6.
                    _data.writeInt(isOK ? 1 : 0);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
