/*
 * Defines the calls one process makes into an applet process through a Binder listener: task
 * movement, syncing, pid lookup, bitmap capture, JavaScript and service events, WebView info and
 * named invocations. The applet side subclasses FinAppCallbackStub, whose onTransact unpacks each
 * parcel and calls the matching method. Across processes, each Proxy method writes a fixed
 * sequence of fields and blocks in transact until the applet side returns. Five methods pass an
 * IApiCallback or IBitmapCallback binder for the answer. Only moveTaskToFrontIfLoading and getPid
 * carry a value back in the reply itself.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener an applet process registers with the main process's AIDL server. The main process calls
 * it to reach the applet: each call names the target FinAppProcess, and every registered applet
 * process acts only when that process is its own.
 */
public interface IFinAppCallback extends IInterface {

    boolean moveTaskToFrontIfLoading(String appId) throws RemoteException;

    void syncApp() throws RemoteException;

    int getPid() throws RemoteException;

    /**
     * The bitmap is not a return value; it comes back through callback.onBitmap, and a null
     * callback reaches the implementation as null.
     */
    void requestBitmap(FinAppProcess finAppProcess, IBitmapCallback callback) throws RemoteException;

    /**
     * The answer, if any, comes through callback rather than as a return value; viewId travels as
     * a plain int.
     */
    void callJsFunction(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException;

    void sendServiceEvent(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException;

    void getWebViewInfo(FinAppProcess finAppProcess, IApiCallback callback) throws RemoteException;

    void invokeInProcess(FinAppProcess finAppProcess, String name, String param, IApiCallback callback) throws RemoteException;

    void moveTaskToBack(FinAppProcess finAppProcess) throws RemoteException;

    void navigateBackApp(FinAppProcess finAppProcess, String result) throws RemoteException;

    abstract class FinAppCallbackStub extends Binder implements IFinAppCallback {
        /**
         * Written as the interface token by every Proxy method and checked by enforceInterface in
         * each case of onTransact, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppCallback";
        /**
         * Codes run from 1 to 10 in declaration order; for example, navigateBackApp is
         * FIRST_CALL_TRANSACTION + 9 = 10. Inserting a method in the middle renumbers every later
         * one and breaks a peer that uses the old table.
         */
        static final int TRANSACTION_moveTaskToFrontIfLoading = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_syncApp = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_requestBitmap = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_callJsFunction = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendServiceEvent = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getWebViewInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_invokeInProcess = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_moveTaskToBack = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_navigateBackApp = IBinder.FIRST_CALL_TRANSACTION + 9;

        public FinAppCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFinAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the listener lives in this process, the Stub object is returned as is and no
            // parceling takes place.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IFinAppCallback) {
                return (IFinAppCallback) iin;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // After the no-exception header, the boolean is written as an int, 1 or 0, which
                // Proxy turns back into a boolean with != 0.
                case TRANSACTION_moveTaskToFrontIfLoading: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.moveTaskToFrontIfLoading(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_syncApp: {
                    data.enforceInterface(DESCRIPTOR);
                    this.syncApp();
                    reply.writeNoException();
                    return true;
                }
                // The pid goes after the exception header as a plain int, in the position Proxy
                // reads it from.
                case TRANSACTION_getPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int says whether a FinAppProcess follows. A flag of 0 delivers
                    // null to the implementation; any other flag rebuilds the object through
                    // FinAppProcess.CREATOR from the bytes that follow.
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    // readStrongBinder followed by asInterface gives the caller's own callback
                    // object when both sides share a process, a Proxy to it otherwise, and null
                    // when the caller sent none.
                    IBitmapCallback _arg1 = IBitmapCallback.BitmapCallbackStub.asInterface(data.readStrongBinder());
                    this.requestBitmap(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_callJsFunction: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields come out in the order Proxy.callJsFunction writes them: process flag
                    // and body, event, param, viewId, then the callback binder.
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    IApiCallback _arg4 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.callJsFunction(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendServiceEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as callJsFunction, but dispatched to sendServiceEvent under its
                    // own code.
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    IApiCallback _arg4 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.sendServiceEvent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getWebViewInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    IApiCallback _arg1 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.getWebViewInfo(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invokeInProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike the two event calls, there is no viewId here: process, name, param
                    // and callback follow each other directly.
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    IApiCallback _arg3 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.invokeInProcess(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_moveTaskToBack: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.moveTaskToBack(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_navigateBackApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result string follows the process and may be null, since readString
                    // returns null for a null write.
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    this.navigateBackApp(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IFinAppCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean moveTaskToFrontIfLoading(String appId) throws RemoteException {
                // Each Proxy call takes two pooled parcels, one for the arguments and one for the
                // reply.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // _result is assigned inside try so that both parcels are recycled before it is
                // returned. If transact or readException throws, the method throws instead of
                // returning.
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    // Flags 0 makes the call two-way, so this thread waits until the applet side
                    // has finished moveTaskToFrontIfLoading.
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_moveTaskToFrontIfLoading, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int counts as true, matching the 1 or 0 the stub writes.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void syncApp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_syncApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_getPid, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, because the stub writes the pid after the
                    // exception header.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestBitmap(FinAppProcess finAppProcess, IBitmapCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writing 1 and then the object, or 0 alone, lets a null FinAppProcess cross;
                    // the stub reads this flag first.
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the callback's binder is sent. A null callback is written as a null
                    // binder and reaches the implementation as null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_requestBitmap, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void callJsFunction(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // event, param and viewId must stay in this order, because the stub reads them
                    // by position.
                    _data.writeString(event);
                    _data.writeString(param);
                    _data.writeInt(viewId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_callJsFunction, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendServiceEvent(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same order as callJsFunction; the two methods differ only in transaction
                    // code.
                    _data.writeString(event);
                    _data.writeString(param);
                    _data.writeInt(viewId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_sendServiceEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getWebViewInfo(FinAppProcess finAppProcess, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // getWebViewInfo sends nothing besides the process and the callback binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_getWebViewInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invokeInProcess(FinAppProcess finAppProcess, String name, String param, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // name and then param, with no viewId, matching the invokeInProcess case in
                    // onTransact.
                    _data.writeString(name);
                    _data.writeString(param);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_invokeInProcess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void moveTaskToBack(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // moveTaskToBack carries only the process; the reply holds nothing past the
                    // exception header.
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_moveTaskToBack, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void navigateBackApp(FinAppProcess finAppProcess, String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // result may be null, which writeString and readString carry through
                    // unchanged.
                    _data.writeString(result);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_navigateBackApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels return to the pool in finally, so an exception from transact does
                    // not leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
