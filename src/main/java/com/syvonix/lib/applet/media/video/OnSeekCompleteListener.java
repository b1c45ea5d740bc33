/*
 * Carries a seek-complete notification over Binder. Stub.asInterface gives callers the receiver
 * itself when it lives in the same process, and otherwise a Proxy that writes the player's binder
 * into a Parcel and sends transaction 1. On the receiving side, Stub.onTransact checks the
 * interface token, rebuilds the player with IPlayer.Stub.asInterface and calls the concrete
 * onSeekComplete, so both sides must agree on the descriptor and the code.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnSeekCompleteListener extends IInterface {

    void onSeekComplete(IPlayer player) throws RemoteException;


    abstract class Stub extends Binder implements OnSeekCompleteListener {
        /**
         * The Proxy writes this as the interface token and onTransact checks it; enforceInterface
         * throws on a mismatch instead of dispatching.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnSeekCompleteListener";
        static final int TRANSACTION_onSeekComplete = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so
            // same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static OnSeekCompleteListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn != null) {
                if (iIn instanceof OnSeekCompleteListener) return (OnSeekCompleteListener) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnSeekCompleteListener";
            switch (code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder yields a null player, matching the Proxy writing null for a
                    // null argument.
                    IPlayer _arg0 = IPlayer.Stub.asInterface(data.readStrongBinder());
                    this.onSeekComplete(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OnSeekCompleteListener {
            public static OnSeekCompleteListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onSeekComplete(IPlayer iPlayer) throws RemoteException {
                String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnSeekCompleteListener";
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((iPlayer != null ? iPlayer.asBinder() : null));
                    // Flags 0 waits for the reply. A false result means the remote did not handle
                    // the code, and only then is a set default implementation called locally.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_onSeekComplete, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSeekComplete(iPlayer);
                        return;
                    }
                    // Rethrows an exception the remote side recorded, or returns normally after
                    // the no-exception header written by onTransact.
                    _reply.readException();
                } finally {
                    // Runs on every path, including the early default-implementation return.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static OnSeekCompleteListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
