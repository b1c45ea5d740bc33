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

    boolean checkPermission(String appId) throws RemoteException;

    void onStart() throws RemoteException;

    int getStatus() throws RemoteException;

    void requestBitmap(FinAppProcess finAppProcess, IBitmapCallback callback) throws RemoteException;

    void invoke(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException;

    void invokeAsync(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException;

    void requestCallback(FinAppProcess finAppProcess, IApiCallback callback) throws RemoteException;

    void sendEvent(FinAppProcess finAppProcess, String name, String param, IApiCallback callback) throws RemoteException;

    void onComplete(FinAppProcess finAppProcess) throws RemoteException;

    void sendMessage(FinAppProcess finAppProcess, String result) throws RemoteException;

    abstract class FinAppCallbackStub extends Binder implements IFinAppCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppCallback";
        static final int TRANSACTION_checkPermission = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onStart = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_requestBitmap = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_invokeAsync = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_requestCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendEvent = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 9;

        public FinAppCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFinAppCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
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
                case TRANSACTION_checkPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.checkPermission(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onStart: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onStart();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    IBitmapCallback _arg1 = IBitmapCallback.BitmapCallbackStub.asInterface(data.readStrongBinder());
                    this.requestBitmap(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invoke: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    IApiCallback _arg4 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.invoke(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_invokeAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    IApiCallback _arg4 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.invokeAsync(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    IApiCallback _arg1 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.requestCallback(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    IApiCallback _arg3 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.sendEvent(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.onComplete(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    this.sendMessage(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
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
            public boolean checkPermission(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_checkPermission, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_onStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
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
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_requestBitmap, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invoke(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException {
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
                    _data.writeString(event);
                    _data.writeString(param);
                    _data.writeInt(viewId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_invoke, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invokeAsync(FinAppProcess finAppProcess, String event, String param, int viewId, IApiCallback callback) throws RemoteException {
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
                    _data.writeString(event);
                    _data.writeString(param);
                    _data.writeInt(viewId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_invokeAsync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestCallback(FinAppProcess finAppProcess, IApiCallback callback) throws RemoteException {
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
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_requestCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendEvent(FinAppProcess finAppProcess, String name, String param, IApiCallback callback) throws RemoteException {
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
                    _data.writeString(name);
                    _data.writeString(param);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_sendEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onComplete(FinAppProcess finAppProcess) throws RemoteException {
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
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_onComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendMessage(FinAppProcess finAppProcess, String result) throws RemoteException {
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
                    _data.writeString(result);
                    mRemote.transact(FinAppCallbackStub.TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
