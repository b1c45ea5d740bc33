/*
 * Reports a player's current position together with its maximum to a listener over Binder. The
 * Proxy writes the token, the player binder, then curPosition and maxPosition as ints, and blocks
 * in transact; the Stub checks the token, reads them back in that order, rebuilds the IPlayer and
 * calls onPositionChange with no return value.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback carrying a player's current position and its duration.
 */
public interface IOnPositionChangeCallback extends IInterface {

    void onPositionChange(IPlayer player, int curPosition, int maxPosition) throws RemoteException;


    abstract class Stub extends Binder implements IOnPositionChangeCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnPositionChangeCallback";
        /**
         * Single shared code; sender and receiver builds must use the same value.
         */
        static final int TRANSACTION_onPositionChange = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Lets asInterface find this object through queryLocalInterface when caller and Stub
            // share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IOnPositionChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IOnPositionChangeCallback) {
                return (IOnPositionChangeCallback) iIn;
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
                case TRANSACTION_onPositionChange: {
                    // A token mismatch raises SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The player binder comes first in the parcel; a null binder gives a null
                    // player.
                    IPlayer _player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    int _curPosition = data.readInt();
                    // The two positions are plain ints with no check that the current one is
                    // within the maximum.
                    int _maxPosition = data.readInt();
                    this.onPositionChange(_player, _curPosition, _maxPosition);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnPositionChangeCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The wrapped remote binder is what another parcel would carry for this Proxy.
                return mRemote;
            }

            @Override
            public void onPositionChange(IPlayer player, int curPosition, int maxPosition) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(curPosition);
                    // Written after curPosition, as the Stub expects; reversing one side would
                    // swap the two values at the listener.
                    data.writeInt(maxPosition);
                    // Flags 0 means the caller waits until the listener's onPositionChange has
                    // returned.
                    mRemote.transact(TRANSACTION_onPositionChange, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, also when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
