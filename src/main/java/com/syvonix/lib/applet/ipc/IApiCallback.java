/*
 * Defines a three-way result callback that crosses process boundaries over Binder. The receiving
 * process subclasses ApiCallbackStub and implements the three methods, and its onTransact unpacks
 * each incoming parcel and calls the matching method. The sending process gets an IApiCallback
 * from asInterface. In the same process that is the Stub itself; otherwise it is a Proxy that
 * writes the arguments into a parcel and blocks in transact until the receiver has run. Both sides
 * depend on the same descriptor string, transaction codes and argument order.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback carrying the result of a call made in another process: a result string, an error
 * with code and message, or a cancel. ApiCallbackStub is the receiving side; Proxy parcels the call.
 */
public interface IApiCallback extends IInterface {

    void onResult(String result) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class ApiCallbackStub extends Binder implements IApiCallback {
        /**
         * Each Proxy call writes this as its interface token, and enforceInterface checks it on
         * receipt, so a parcel meant for another interface is refused; both processes must use the
         * same string.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IApiCallback";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION (1), so onResult is 1, onError 2 and onCancel
         * 3. If they are renumbered, a peer built with the old numbering dispatches to the wrong
         * method.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public ApiCallbackStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // finds it and asInterface can skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IApiCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object with no parcel copy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IApiCallback) {
                return (IApiCallback) iin;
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
                // Answers the framework's descriptor query so the other side can learn which
                // interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onResult(_arg0);
                    // Marks the reply as carrying no exception; Proxy's readException reads this
                    // header and returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the exact order Proxy.onError writes: the int code first, then the
                    // message. Swapping the order on either side misreads every field.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    this.onError(_arg0, _arg1);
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
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IApiCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(String result) throws RemoteException {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    // Flags 0 makes this a two-way call, so the caller blocks until the receiving
                    // process has run onResult and written its reply.
                    mRemote.transact(ApiCallbackStub.TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows an exception that the receiving side recorded in the reply;
                    // otherwise it only consumes the no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int code, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(message);
                    mRemote.transact(ApiCallbackStub.TRANSACTION_onError, _data, _reply, 0);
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
                    mRemote.transact(ApiCallbackStub.TRANSACTION_onCancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
