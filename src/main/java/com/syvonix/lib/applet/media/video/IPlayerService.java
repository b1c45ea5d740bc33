/*
 * Defines a Binder contract with two calls, createPlayer and heartBeat, a Stub that receives them
 * in the service and a Proxy that sends them from a client. A client gets an implementation from
 * Stub.asInterface. Each Proxy method writes the interface token and its arguments into a Parcel,
 * calls transact, and reads back the exception header and any result. Stub.onTransact checks the
 * token, reads the same fields in the same order, calls the concrete method and writes the reply.
 * Both sides share the transaction codes and field order, so changing one side alone breaks the
 * call.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the player service: hands out one player per page and player id, and
 * takes the client's heartBeat that keeps its players alive.
 */
public interface IPlayerService extends IInterface {

    IPlayer createPlayer(int pageId, String playerId) throws RemoteException;

    void heartBeat() throws RemoteException;


    abstract class Stub extends Binder implements IPlayerService {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are used by both Stub and Proxy, so
         * renumbering changes both sides together.
         */
        static final int TRANSACTION_createPlayer = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_heartBeat = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object to same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IPlayerService) {
                return (IPlayerService) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // The platform's descriptor query is answered before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_createPlayer: {
                    // A parcel whose token is not DESCRIPTOR is rejected before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int and then the string, the same order Proxy.createPlayer writes
                    // them.
                    int _pageId = data.readInt();
                    String _playerId = data.readString();
                    IPlayer _result = this.createPlayer(_pageId, _playerId);
                    reply.writeNoException();
                    // A null player is sent as a null binder rather than failing.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_heartBeat: {
                    data.enforceInterface(DESCRIPTOR);
                    this.heartBeat();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPlayerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public IPlayer createPlayer(int pageId, String playerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pageId);
                    data.writeString(playerId);
                    // Flags 0 makes a blocking two-way call, so reply is filled when transact
                    // returns.
                    mRemote.transact(TRANSACTION_createPlayer, data, reply, 0);
                    // Rethrows an exception the service wrote in place of writeNoException.
                    reply.readException();
                    return IPlayer.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Runs in finally, so both parcels go back to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void heartBeat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_heartBeat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
