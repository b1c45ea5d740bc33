/*
 * The transaction carries nothing but the interface token; the Stub checks it, calls onPrepared
 * and writes an exception-free reply, while the Proxy blocks in transact and then rethrows any
 * exception the receiver recorded.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback run once when an asynchronous prepare finishes. Stub receives; Proxy sends
 * to a remote Stub.
 */
public interface IOnPrepared extends IInterface {

    void onPrepared() throws RemoteException;


    abstract class Stub extends Binder implements IOnPrepared {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnPrepared";
        /**
         * The only code; sender and receiver builds must agree on it.
         */
        static final int TRANSACTION_onPrepared = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Needed for asInterface to return this object directly in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IOnPrepared asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IOnPrepared) {
                return (IOnPrepared) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // The descriptor query is served before the switch and needs no token.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPrepared: {
                    // Throws SecurityException when the parcel's token is not this interface's.
                    data.enforceInterface(DESCRIPTOR);
                    this.onPrepared();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnPrepared {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, which is what gets written when this callback is
                // passed on.
                return mRemote;
            }

            @Override
            public void onPrepared() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Synchronous: the caller blocks until the receiving onPrepared has run.
                    mRemote.transact(TRANSACTION_onPrepared, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling happens in finally whether or not the transaction succeeded.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
