/*
 * Delivers a player's buffering percentage to a listener over Binder, one transaction per update.
 * The Proxy writes the interface token, the player as a binder and the percent as an int, then
 * blocks in transact; the Stub reads the same three values in the same order, rebuilds the IPlayer
 * and calls onBufferingUpdate.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback carrying a player's buffered percentage.
 */
public interface IOnBufferingUpdateListener extends IInterface {

    void onBufferingUpdate(IPlayer player, int percent) throws RemoteException;


    abstract class Stub extends Binder implements IOnBufferingUpdateListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnBufferingUpdateListener";
        /**
         * Shared by Stub and Proxy; changing it on only one side of a process boundary would leave
         * updates unanswered by the switch.
         */
        static final int TRANSACTION_onBufferingUpdate = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Makes queryLocalInterface on this binder return this object, which asInterface
            // relies on to avoid a Proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IOnBufferingUpdateListener asInterface(IBinder obj) {
            // A null binder gives a null listener instead of a Proxy wrapped around nothing.
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IOnBufferingUpdateListener) {
                return (IOnBufferingUpdateListener) iIn;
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
                case TRANSACTION_onBufferingUpdate: {
                    // Rejects, with SecurityException, a parcel whose leading token is not this
                    // interface's descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer _player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    // The percent passes through unchecked; no range is enforced by either side
                    // here.
                    int _percent = data.readInt();
                    this.onBufferingUpdate(_player, _percent);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnBufferingUpdateListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Hands out the remote binder, so this Proxy can itself be sent on in another
                // parcel.
                return mRemote;
            }

            @Override
            public void onBufferingUpdate(IPlayer player, int percent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null is written as a null binder and read back as a null player.
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(percent);
                    mRemote.transact(TRANSACTION_onBufferingUpdate, data, reply, 0);
                    // Throws here any exception the receiver recorded in the reply; after
                    // writeNoException it returns quietly.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact throws
                    // RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
