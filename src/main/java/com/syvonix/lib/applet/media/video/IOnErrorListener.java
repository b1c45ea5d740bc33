/*
 * Passes a player's error, two ints named what and extra, to a listener over Binder and brings
 * back the listener's boolean answer. The Proxy writes the token, the player binder, what and
 * extra, blocks in transact, checks the reply for an exception and then reads the answer as an
 * int. The Stub mirrors that order: it reads the arguments, calls onError, writes the no-exception
 * marker and then the result.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback carrying a player's error (what, extra).
 */
public interface IOnErrorListener extends IInterface {

    boolean onError(IPlayer player, int what, int extra) throws RemoteException;


    abstract class Stub extends Binder implements IOnErrorListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IOnErrorListener";
        /**
         * Used by both sides; a mismatch between sender and receiver builds sends the call to
         * super.onTransact.
         */
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registers this object so that asInterface in the same process returns it rather than
            // a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IOnErrorListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IOnErrorListener) {
                return (IOnErrorListener) iIn;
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
                case TRANSACTION_onError: {
                    // SecurityException results when the leading token is not this interface's
                    // descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer _player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    int _what = data.readInt();
                    // Read after what, matching the Proxy's write order; swapping either side
                    // would swap the two values.
                    int _extra = data.readInt();
                    boolean _result = this.onError(_player, _what, _extra);
                    reply.writeNoException();
                    // Written after the no-exception marker, because the Proxy calls readException
                    // before readInt.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOnErrorListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Passing this Proxy on in another parcel sends the remote binder it wraps.
                return mRemote;
            }

            @Override
            public boolean onError(IPlayer player, int what, int extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null player travels as a null binder and arrives as null.
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(what);
                    data.writeInt(extra);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                    // Read inside try so the reply is still live; any nonzero value counts as
                    // true.
                    return reply.readInt() != 0;
                } finally {
                    // The finally runs after the return value has been read, returning both
                    // parcels to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
