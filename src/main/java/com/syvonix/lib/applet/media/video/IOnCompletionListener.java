/*
 * Tells a listener, possibly in another process, that a player has completed, through one
 * synchronous Binder transaction. The Proxy sends the interface token and the player's binder; the
 * Stub checks the token, turns the binder back into an IPlayer and calls onCompletion, then
 * replies with no exception.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback fired when a player reaches the end of its source.
 */
public interface IOnCompletionListener extends IInterface {

    void onCompletion(IPlayer player) throws RemoteException;


    abstract class Stub extends Binder implements IOnCompletionListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnCompletionListener";
        /**
         * Stub and Proxy share this single code; it must match between sender and receiver builds
         * for the call to be dispatched.
         */
        static final int TRANSACTION_onCompletion = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Lets queryLocalInterface find this object, so a same-process asInterface call
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IOnCompletionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IOnCompletionListener) {
                return (IOnCompletionListener) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // The framework's descriptor query is answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onCompletion: {
                    // Fails with SecurityException if the Proxy's token does not match this
                    // interface.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder in the parcel yields a null player here.
                    IPlayer _player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    this.onCompletion(_player);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnCompletionListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The remote binder is what gets written when this Proxy is passed along in
                // another call.
                return mRemote;
            }

            @Override
            public void onCompletion(IPlayer player) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    // Flags 0: the sender blocks until the receiver's onTransact returns.
                    mRemote.transact(TRANSACTION_onCompletion, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels even if the transaction fails.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
