/*
 * Gives client code a remote handle on a media player behind a Binder object: source and surface
 * setup, preparation, transport control, state queries, background playback, mute, and
 * registration of this package's callback interfaces. Each Proxy method becomes one blocking
 * transaction holding the interface token and then the arguments in declaration order, under a
 * code from the TRANSACTION_ table. The Stub's onTransact checks the token, reads the arguments
 * back in the same order, calls its implementation and writes an exception marker followed by any
 * return value. Listener arguments travel as binders, so the player side calls back into the
 * registering process through each listener's own Proxy.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface of a player held by the player service. Stub is the service side
 * (MediaPlayerProxy); Proxy forwards each call to it from the client process.
 */
public interface IPlayer extends IInterface {

    /**
     * Both strings may be null and stay null across the call; duration is one int, passed on
     * without conversion.
     */
    void setPlaybackInfo(String title, String cover, int duration) throws RemoteException;

    /**
     * The string is passed through as given; nothing here checks or parses it.
     */
    void setDataSource(String url) throws RemoteException;

    /**
     * The surface is marshalled with a presence flag, so null is allowed and arrives as null.
     */
    void setSurface(Surface surface) throws RemoteException;

    /**
     * Returns whatever int the implementation reports; this interface adds no mapping of its own.
     */
    int getPlaybackState() throws RemoteException;

    int getVideoWidth() throws RemoteException;

    /**
     * A plain int read back from the implementation, with no meaning attached by this interface.
     */
    int getPageId() throws RemoteException;

    int getTotalDuration() throws RemoteException;

    /**
     * Travels as a float in both directions, like setSpeed's argument.
     */
    float getSpeed() throws RemoteException;

    void setSpeed(float speed) throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    /**
     * May come back null, since Parcel strings carry null.
     */
    String getPlayerId() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    /**
     * The target position is one int, passed through without range checks here.
     */
    void seekTo(int msec) throws RemoteException;

    /**
     * For a remote caller, transact does not return until the implementation's prepareSync has
     * returned.
     */
    void prepareSync() throws RemoteException;

    void pause() throws RemoteException;

    /**
     * Has a code of its own, separate from prepareAsync(IOnPrepared), because a Binder code cannot
     * tell overloads apart.
     */
    void prepareAsync() throws RemoteException;

    void stop() throws RemoteException;

    boolean isLooping() throws RemoteException;

    void start() throws RemoteException;

    void release() throws RemoteException;

    /**
     * Left is written before right, and the Stub reads them in that order.
     */
    void setVolume(float left, float right) throws RemoteException;

    void setLooping(boolean looping) throws RemoteException;

    boolean isPaused() throws RemoteException;

    /**
     * The callback travels as a binder; a remote implementation receives it as an IOnPrepared
     * Proxy and calls back through it.
     */
    void prepareAsync(IOnPrepared callback) throws RemoteException;

    /**
     * Each setter sends only the listener's binder; what happens on a null listener or a second
     * registration is up to the implementation.
     */
    void setOnPreparedListener(IOnPreparedListener listener) throws RemoteException;

    void setOnErrorListener(IOnErrorListener listener) throws RemoteException;

    /**
     * Read back on the Stub side through OnSeekCompleteListener.Stub.asInterface, like the other
     * listener types.
     */
    void setOnSeekListener(OnSeekCompleteListener listener) throws RemoteException;

    void setOnCompletionListener(IOnCompletionListener listener) throws RemoteException;

    void setOnBufferingListener(IOnBufferingUpdateListener listener) throws RemoteException;

    void setOnInfoListener(IOnInfoListener listener) throws RemoteException;

    /**
     * Passed as a binder and rebuilt with OnStateChangeCallback.Stub.asInterface on the receiving
     * side.
     */
    void setOnStateListener(OnStateChangeCallback listener) throws RemoteException;

    void setOnPositionChangeListener(IOnPositionChangeCallback listener) throws RemoteException;

    void setOnBackgroundPlaybackListener(IOnBackgroundPlaybackListener listener) throws RemoteException;

    void reset() throws RemoteException;

    int getVideoHeight() throws RemoteException;

    /**
     * Sent with no arguments; only the interface token is in the parcel.
     */
    void enterBackgroundPlayback() throws RemoteException;

    boolean isBackgroundPlayback() throws RemoteException;

    void exitBackgroundPlayback() throws RemoteException;

    boolean isMuted() throws RemoteException;

    /**
     * The flag is carried as an int, 1 for true and 0 for false.
     */
    void setMuted(boolean muted) throws RemoteException;


    abstract class Stub extends Binder implements IPlayer {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayer";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION; inserting or reordering one
         * shifts every code after it, and a client and service built from different orders would
         * run the wrong method.
         */
        static final int TRANSACTION_setPlaybackInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setDataSource = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setSurface = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPlaybackState = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getVideoWidth = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getPageId = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getTotalDuration = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getSpeed = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setSpeed = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getCurrentPosition = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getPlayerId = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_prepareSync = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 14;
        /**
         * The no-argument prepareAsync; its callback overload has the separate code further down.
         */
        static final int TRANSACTION_prepareAsync = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_isLooping = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_setLooping = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 22;
        /**
         * Dispatches prepareAsync(IOnPrepared); the different name exists only because each code
         * needs a distinct constant.
         */
        static final int TRANSACTION_prepareAsyncWithCallback = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setOnPreparedListener = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_setOnErrorListener = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setOnSeekListener = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setOnCompletionListener = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setOnBufferingListener = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setOnInfoListener = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_setOnStateListener = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setOnPositionChangeListener = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setOnBackgroundPlaybackListener = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_getVideoHeight = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_enterBackgroundPlayback = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_isBackgroundPlayback = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_exitBackgroundPlayback = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_isMuted = IBinder.FIRST_CALL_TRANSACTION + 38;
        /**
         * The highest code, FIRST_CALL_TRANSACTION + 39; anything above it reaches
         * super.onTransact.
         */
        static final int TRANSACTION_setMuted = IBinder.FIRST_CALL_TRANSACTION + 39;

        public Stub() {
            // Lets queryLocalInterface return this object, which asInterface uses to skip the
            // Proxy when the caller shares the process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IPlayer asInterface(IBinder obj) {
            // A null binder gives a null IPlayer instead of a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // A same-process caller gets the Stub itself; a remote binder is wrapped in a Proxy.
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof IPlayer) {
                return (IPlayer) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Answers the framework's descriptor query before the switch, with no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_setPlaybackInfo: {
                    // Every case starts here: a token other than DESCRIPTOR throws
                    // SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _title = data.readString();
                    String _cover = data.readString();
                    // Title, cover, duration: the same order the Proxy writes, so a change to one
                    // side must be made on the other.
                    int _duration = data.readInt();
                    this.setPlaybackInfo(_title, _cover, _duration);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDataSource: {
                    data.enforceInterface(DESCRIPTOR);
                    String _url = data.readString();
                    this.setDataSource(_url);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag the Proxy wrote; only with a nonzero flag is a
                    // Surface built from the following bytes by Surface.CREATOR.
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    this.setSurface(_surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPlaybackState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPlaybackState();
                    reply.writeNoException();
                    // The result follows the no-exception marker, because the Proxy calls
                    // readException before reading it.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getVideoWidth: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVideoWidth();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPageId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPageId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTotalDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getTotalDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    float _result = this.getSpeed();
                    reply.writeNoException();
                    // Floats use writeFloat here and readFloat in the Proxy; both ends must use
                    // the same width.
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_setSpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a float, matching writeFloat on the client side; no range check is
                    // made here.
                    float _speed = data.readFloat();
                    this.setSpeed(_speed);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPlayerId();
                    reply.writeNoException();
                    // A null id from the implementation is written as a null string and read back
                    // as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    // Booleans cross as 1 or 0; the Proxy treats any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    // The single int argument goes to the implementation unchanged, negative
                    // values included.
                    int _msec = data.readInt();
                    this.seekTo(_msec);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareSync: {
                    data.enforceInterface(DESCRIPTOR);
                    // For remote callers this runs on a thread of this process's binder pool, and
                    // the client stays blocked until it returns.
                    this.prepareSync();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    // The no-argument variant; a parcel for the callback variant arrives under the
                    // other code and carries a binder.
                    this.prepareAsync();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isLooping: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isLooping();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing after this call is touched here; the reply carries only the
                    // exception marker.
                    this.release();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    float _left = data.readFloat();
                    // Left first, then right, as the Proxy writes them.
                    float _right = data.readFloat();
                    this.setVolume(_left, _right);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLooping: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nonzero is true; the Proxy writes 1 or 0.
                    boolean _looping = data.readInt() != 0;
                    this.setLooping(_looping);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPaused();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_prepareAsyncWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder stays null; a binder from another process becomes an
                    // IOnPrepared Proxy through which the implementation can call back.
                    IOnPrepared _callback = IOnPrepared.Stub.asInterface(data.readStrongBinder());
                    this.prepareAsync(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnPreparedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener rebuilt here is what the implementation keeps; for a remote
                    // client its calls go back across the process boundary.
                    IOnPreparedListener _listener = IOnPreparedListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnPreparedListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnErrorListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOnErrorListener _listener = IOnErrorListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnErrorListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnSeekListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read like the other listeners, through that type's own Stub.asInterface.
                    OnSeekCompleteListener _listener = OnSeekCompleteListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnSeekListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnCompletionListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOnCompletionListener _listener = IOnCompletionListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnCompletionListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnBufferingListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOnBufferingUpdateListener _listener = IOnBufferingUpdateListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnBufferingListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnInfoListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOnInfoListener _listener = IOnInfoListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnInfoListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnStateListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same pattern as the other listener setters, using
                    // OnStateChangeCallback.Stub.asInterface.
                    OnStateChangeCallback _listener = OnStateChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.setOnStateListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnPositionChangeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IOnPositionChangeCallback _listener = IOnPositionChangeCallback.Stub.asInterface(data.readStrongBinder());
                    this.setOnPositionChangeListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnBackgroundPlaybackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder passes a null listener to the implementation.
                    IOnBackgroundPlaybackListener _listener = IOnBackgroundPlaybackListener.Stub.asInterface(data.readStrongBinder());
                    this.setOnBackgroundPlaybackListener(_listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the token is checked; the call has no arguments and returns nothing.
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getVideoHeight: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getVideoHeight();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enterBackgroundPlayback: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments; the outcome reaches clients through a registered
                    // IOnBackgroundPlaybackListener, if any.
                    this.enterBackgroundPlayback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isBackgroundPlayback: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isBackgroundPlayback();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_exitBackgroundPlayback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.exitBackgroundPlayback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isMuted();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int is read as muted.
                    boolean _muted = data.readInt() != 0;
                    this.setMuted(_muted);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's own onTransact, which returns false for codes
            // it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPlayer {
            /**
             * The binder of the player's Stub in the other process; every call is a transact on
             * it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Passing this Proxy in another parcel sends the wrapped remote binder, so the
                // receiver still reaches the original player.
                return mRemote;
            }

            @Override
            public void setPlaybackInfo(String title, String cover, int duration) throws RemoteException {
                // Parcels come from a pool and must be recycled, which the finally does for both.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must go first, because enforceInterface reads it before any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(title);
                    data.writeString(cover);
                    // Order title, cover, duration matches the Stub's reads.
                    data.writeInt(duration);
                    // Flags 0 makes the call synchronous; the reply is filled in by the time
                    // transact returns.
                    mRemote.transact(TRANSACTION_setPlaybackInfo, data, reply, 0);
                    // Throws here any exception the service wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDataSource(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    mRemote.transact(TRANSACTION_setDataSource, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSurface(Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag precedes the surface so the Stub can tell null from a
                    // written Surface.
                    if (surface != null) {
                        data.writeInt(1);
                        // Flags 0 is a plain write, and a remote implementation receives a Surface
                        // built from these bytes, not this object.
                        surface.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_setSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPlaybackState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlaybackState, data, reply, 0);
                    reply.readException();
                    // The result is read inside try, before finally recycles the reply.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVideoWidth() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVideoWidth, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPageId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPageId, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTotalDuration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTotalDuration, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public float getSpeed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSpeed, data, reply, 0);
                    reply.readException();
                    // Read with readFloat to match the Stub's writeFloat.
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSpeed(float speed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(speed);
                    mRemote.transact(TRANSACTION_setSpeed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCurrentPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCurrentPosition, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPlayerId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPlayerId, data, reply, 0);
                    reply.readException();
                    // May return null, since the Stub writes whatever string the implementation
                    // gave.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isPlaying, data, reply, 0);
                    reply.readException();
                    // Nonzero means true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void seekTo(int msec) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One int; the Stub passes it on unchanged.
                    data.writeInt(msec);
                    mRemote.transact(TRANSACTION_seekTo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prepareSync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the service's prepareSync has returned, which may take as long
                    // as the preparation itself.
                    mRemote.transact(TRANSACTION_prepareSync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prepareAsync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent under the no-argument code; the overload with a callback uses a
                    // different one.
                    mRemote.transact(TRANSACTION_prepareAsync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isLooping() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isLooping, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVolume(float left, float right) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(left);
                    // Left before right, the order the Stub reads them.
                    data.writeFloat(right);
                    mRemote.transact(TRANSACTION_setVolume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLooping(boolean looping) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // True goes out as 1 and false as 0.
                    data.writeInt(looping ? 1 : 0);
                    mRemote.transact(TRANSACTION_setLooping, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPaused() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isPaused, data, reply, 0);
                    reply.readException();
                    // Any nonzero int from the reply counts as paused.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prepareAsync(IOnPrepared callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes out as a null binder and reaches the implementation as
                    // null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Uses the callback variant's own code so the Stub knows a binder follows the
                    // token.
                    mRemote.transact(TRANSACTION_prepareAsyncWithCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnPreparedListener(IOnPreparedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener's binder is sent; a listener in this process is reached back
                    // through its own Stub.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnPreparedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnErrorListener(IOnErrorListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnErrorListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnSeekListener(OnSeekCompleteListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a binder like the other listeners; null is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnSeekListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnCompletionListener(IOnCompletionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnCompletionListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnBufferingListener(IOnBufferingUpdateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnBufferingListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnInfoListener(IOnInfoListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnInfoListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnStateListener(OnStateChangeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same marshalling as the other listener setters.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnPositionChangeListener(IOnPositionChangeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnPositionChangeListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnBackgroundPlaybackListener(IOnBackgroundPlaybackListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is passed on as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setOnBackgroundPlaybackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Carries only the token; what reset changes is decided by the implementation.
                    mRemote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVideoHeight() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVideoHeight, data, reply, 0);
                    reply.readException();
                    // Read inside try before the reply is recycled.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enterBackgroundPlayback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_enterBackgroundPlayback, data, reply, 0);
                    // Returns normally unless the service side wrote an exception into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBackgroundPlayback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isBackgroundPlayback, data, reply, 0);
                    reply.readException();
                    // Nonzero means the player reports background playback.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void exitBackgroundPlayback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_exitBackgroundPlayback, data, reply, 0);
                    // Only the token is sent; the call has no arguments or result.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMuted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isMuted, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as muted.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMuted(boolean muted) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as 1 or 0; the Stub treats any nonzero value as true.
                    data.writeInt(muted ? 1 : 0);
                    mRemote.transact(TRANSACTION_setMuted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
