/*
 * Tells a registered listener, over Binder, which player has been prepared. The Proxy writes the
 * token and the player's binder and waits in transact; the Stub verifies the token, rebuilds the
 * IPlayer with IPlayer.Stub.asInterface and calls onPlayerPrepared, replying with no exception.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback told when a player has been prepared.
 */
public interface IOnPreparedListener extends IInterface {

    void onPlayerPrepared(IPlayer player) throws RemoteException;


    abstract class Stub extends Binder implements IOnPreparedListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnPreparedListener";
        /**
         * Shared by both sides; a mismatch between builds leaves the call to super.onTransact.
         */
        static final int TRANSACTION_onPlayerPrepared = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface can return it without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IOnPreparedListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IOnPreparedListener) {
                return (IOnPreparedListener) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPlayerPrepared: {
                    // Rejects a parcel whose leading token does not match, with SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    // If the player lives in this process, asInterface returns that player object;
                    // otherwise it wraps the binder in an IPlayer Proxy.
                    IPlayer _player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    this.onPlayerPrepared(_player);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnPreparedListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The remote binder, not this Proxy, is what another parcel carries.
                return mRemote;
            }

            @Override
            public void onPlayerPrepared(IPlayer player) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null player is sent as a null binder.
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    mRemote.transact(TRANSACTION_onPlayerPrepared, data, reply, 0);
                    // Rethrows a remote exception written into the reply; returns normally
                    // otherwise.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
