/*
 * Carries a single Bitmap, or null, from one process to another over Binder. The receiver
 * subclasses BitmapCallbackStub and implements onBitmap. asInterface hands back the object itself
 * when it is in the same process, or a Proxy otherwise. Proxy writes a presence flag and then the
 * bitmap's parcel form, and onTransact reads them back in that order before calling onBitmap.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.graphics.Bitmap;

/**
 * Binder callback that hands a captured bitmap (or null when capturing failed) back to the
 * process that asked for it.
 */
public interface IBitmapCallback extends IInterface {

    void onBitmap(Bitmap bitmap) throws RemoteException;

    abstract class BitmapCallbackStub extends Binder implements IBitmapCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IBitmapCallback";
        /**
         * FIRST_CALL_TRANSACTION is 1, so onBitmap travels as code 1, and Proxy and Stub must
         * agree on it.
         */
        static final int TRANSACTION_onBitmap = IBinder.FIRST_CALL_TRANSACTION + 0;

        public BitmapCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBitmapCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the Stub object directly, so the bitmap is passed by
            // reference with no parceling.
            if (iin instanceof IBitmapCallback) {
                return (IBitmapCallback) iin;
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
                case TRANSACTION_onBitmap: {
                    data.enforceInterface(DESCRIPTOR);
                    // A flag of 0 stands for null, so a failed capture arrives as onBitmap(null).
                    // Any other flag means a bitmap body follows, and Bitmap.CREATOR rebuilds it.
                    Bitmap _arg0 = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    this.onBitmap(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBitmapCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onBitmap(Bitmap bitmap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int flag lets null cross the call, since no Bitmap body can be written
                    // for null; the receiving side reads the flag before deciding whether to
                    // unparcel.
                    if (bitmap != null) {
                        _data.writeInt(1);
                        bitmap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes the call two-way, so this thread waits until the receiver's
                    // onBitmap has returned.
                    mRemote.transact(BitmapCallbackStub.TRANSACTION_onBitmap, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool whether or not transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
