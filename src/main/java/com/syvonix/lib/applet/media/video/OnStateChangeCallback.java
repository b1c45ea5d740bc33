/*
 * Sends a player's state change, an int, over Binder. Stub.asInterface returns the local receiver
 * in the same process, or a Proxy around a remote binder. The Proxy writes the interface token,
 * the player's binder and the state, and the receiving Stub.onTransact reads them back in that
 * order before calling the concrete onStateChange. The reply carries only an exception header.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnStateChangeCallback extends IInterface {

    void onStateChange(IPlayer player, int state) throws RemoteException;


    abstract class Stub extends Binder implements OnStateChangeCallback {
        /**
         * Must match on both sides: the Proxy writes it as the token and enforceInterface rejects
         * any other.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnStateChangeCallback";
        static final int TRANSACTION_onStateChange = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static OnStateChangeCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null) {
                if (iInterface instanceof OnStateChangeCallback) return (OnStateChangeCallback) iInterface;
            }
            // Reached when there is no local match or the match is of another type, so any remote
            // binder gets marshalled calls.
            return new Proxy(iBinder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnStateChangeCallback";
            if (code == TRANSACTION_onStateChange) {
                data.enforceInterface(DESCRIPTOR);
                final IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                // The binder is read before the int because the Proxy writes them in that order;
                // changing the order on either side misreads the Parcel.
                onStateChange(player, data.readInt());
                reply.writeNoException();
                return true;
            }
            // Answers descriptor queries made with Binder's interface transaction code.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OnStateChangeCallback {
            public static OnStateChangeCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onStateChange(IPlayer iPlayer, int state) throws RemoteException {
                String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnStateChangeCallback";
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null player is sent as a null binder, which the receiver turns back into a
                    // null player.
                    IBinder binder = null;
                    if (iPlayer != null) {
                        binder = iPlayer.asBinder();
                    }
                    data.writeStrongBinder(binder);
                    data.writeInt(state);
                    // Flags 0 blocks until the receiver returns. Only a false result with a
                    // default implementation set skips the reply and calls that implementation
                    // locally.
                    if (!this.mRemote.transact(Stub.TRANSACTION_onStateChange, data, reply, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onStateChange(iPlayer, state);
                            return;
                        }
                    }
                    reply.readException();
                } finally {
                    // Returns both Parcels to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }


        public static OnStateChangeCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

}
