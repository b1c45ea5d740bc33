/*
 * Binder plumbing for a three-way result callback. The caller passes a local Stub subclass as a
 * binder. The receiving side turns that binder into a CallbackDelegate with Stub.asInterface. Each
 * call on the resulting Proxy writes the interface token and arguments into a Parcel, blocks in
 * transact and rethrows any exception the Stub reported. The Stub's onTransact reads the same
 * fields in the same order and calls the real method. FinAppAIDLService uses these objects to
 * carry host answers back to the applet process.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the applet process passes with a call to the main process: success with a
 * data string, failure with code and message, or cancel.
 */
public interface CallbackDelegate extends IInterface {

    void onSuccess(String data) throws RemoteException;

    void onFailure(int code, String message) throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class Stub extends Binder implements CallbackDelegate {
        /**
         * Both ends stamp and check this string; a Proxy and a Stub with different descriptors
         * reject each other's calls in enforceInterface.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.CallbackDelegate";
        /**
         * Codes count up from IBinder.FIRST_CALL_TRANSACTION, which is 1, so onSuccess, onFailure
         * and onCancel travel as 1, 2 and 3; both processes must use the same numbers.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
            // when the binder is used inside its own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CallbackDelegate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this returns the Stub itself, so calls skip parcelling; across
            // processes it is null and a Proxy is built around the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CallbackDelegate) {
                return (CallbackDelegate) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Framework query for the descriptor; it arrives without an interface token, so
                // nothing is checked.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSuccess: {
                    // Rejects the call unless the parcel starts with this interface's token, which
                    // the Proxy's writeInterfaceToken put there.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onSuccess(_arg0);
                    // Marks the reply as free of exceptions; the Proxy's readException reads this
                    // mark first, and no result follows because the method returns nothing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onFailure(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancel();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside this table go to Binder's default handling, which answers the
            // framework's own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CallbackDelegate {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    // Flags 0 make this a two-way call, so the calling thread waits until the
                    // other side's onTransact has returned.
                    mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
                    // Rethrows on this side any exception the Stub wrote into the reply, so a
                    // failure in the receiving method surfaces here.
                    _reply.readException();
                } finally {
                    // The pooled parcels are recycled in finally, so they go back even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(int code, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onCancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
