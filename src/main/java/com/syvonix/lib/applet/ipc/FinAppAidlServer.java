/*
 * Binder contract for calls from an applet process into the host process, with both of its ends.
 * In the applet process, Stub.asInterface wraps the host's binder in a Proxy. Each Proxy method
 * writes the interface token and its arguments into a Parcel, calls transact with that method's
 * code and blocks until the reply comes. In the host, FinAppAIDLService subclasses Stub, whose
 * onTransact reads the same fields in the same order and calls the matching method. Callback
 * arguments travel as binders, so answers can come back later as calls in the other direction. The
 * code table, the argument order and every write and read pair must stay in step.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import java.util.Map;

/**
 * The main process's AIDL server as the applet process sees it (bound through the action
 * "<package>.action.APP_AIDL_SERVER"): applet lifecycle and usage records, report events, host
 * settings and user info, registered native views and more-menu items, and calls into the main
 * process. Stub is the serving side; Proxy parcels each call.
 */
public interface FinAppAidlServer extends IInterface {

    /**
     * The callback is written as a binder object, so the host receives a proxy that calls into
     * this applet process. FinAppAIDLService hands it to ProcessBridge, and removeListener passes
     * one to unregister.
     */
    void addListener(IFinAppCallback callback) throws RemoteException;

    void removeListener(IFinAppCallback callback) throws RemoteException;

    /**
     * FinAppAIDLService fills this map with the four host-set transition animations under
     * FinAppBaseActivity's MAP_KEY_* names; it crosses through Parcel.writeMap, so its values must
     * be types a Parcel can write.
     */
    Map<String, Object> getActivityTransitionAnim() throws RemoteException;

    void recordAppletUsage(String appId) throws RemoteException;

    /**
     * updateApp, syncApp and sendAppProcess carry the same FinAppProcess record under three codes,
     * and the host passes each to FinAppProcessPool.updateFinAppProcess. A null record can be
     * sent, because the Proxy writes a presence flag before it.
     */
    void updateApp(FinAppProcess finAppProcess) throws RemoteException;

    void onNavigationBarCloseButtonClicked(String appId) throws RemoteException;

    /**
     * The four stage calls onAppStart, onAppResume, onAppPause and onAppStop carry only the appId
     * and reach the host lifecycle callback of the same stage.
     */
    void onAppStart(String appId) throws RemoteException;

    void onAppResume(String appId) throws RemoteException;

    void onAppPause(String appId) throws RemoteException;

    void onAppStop(String appId) throws RemoteException;

    /**
     * The host answers with string-to-string maps, so they fit Parcel.writeMap and come back
     * through readHashMap. The first holds the names of the views the host registered; the second
     * is what getInnerRegisterViews returns.
     */
    Map<String, String> getRegisterNativeViews() throws RemoteException;

    Map<String, String> getInnerRegisterNativeViews() throws RemoteException;

    /**
     * name and params, which may be null, go to the host's appletProcessCallHandler. The answer
     * comes through the IApiCallback binder, as error -1 at once when the host has no such
     * handler.
     */
    void callInMainProcess(String name, String params, IApiCallback callback) throws RemoteException;

    /**
     * Sends raw open and close times; the host records closeTime minus openTime as the duration.
     */
    void recordAppletCloseEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long time, long openTime, long closeTime, String path) throws RemoteException;

    /**
     * Same parcel layout as recordAppletCloseEvent under its own code, but its three longs are
     * time, duration and onShow, which the host records with no arithmetic.
     */
    void updateAppInfo(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long time, long duration, long onShow, String path) throws RemoteException;

    void recordPageShowEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String path, long time) throws RemoteException;

    void recordPageHideEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String path, long time) throws RemoteException;

    void recordAccessExceptionEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String type, String message, long time) throws RemoteException;

    /**
     * payload is the one optional extra of this event; the host records a null payload as an empty
     * string.
     */
    void recordApmMonitorEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String type, String message, long time, String payload) throws RemoteException;

    void recordSandboxCrashEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String message, long time) throws RemoteException;

    /**
     * Arguments arrive as time, message, duration, type, path; the host hands duration, message
     * and time to its recorder in the opposite order.
     */
    void recordAppletStartEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long time, String message, long duration, String type, String path) throws RemoteException;

    void recordAppletStartFailEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String message, long time) throws RemoteException;

    void saveSetting(String key, String value) throws RemoteException;

    /**
     * Two overloads share this name. The wire keeps them apart with TRANSACTION_goToMiniProgram
     * and TRANSACTION_goToMiniProgram_2, one code per overload.
     */
    void goToMiniProgram(String name, String params, String extra) throws RemoteException;

    void goToMiniProgram(String apiServer, String name, String params, String extra) throws RemoteException;

    /**
     * Comes back with null values already dropped by the host, or as null when the host handler
     * has no user info.
     */
    Map<String, String> getUserInfo() throws RemoteException;

    /**
     * The bitmap is optional. When given, it is flattened into the same parcel as the strings, so
     * its size counts toward the binder transaction limit.
     */
    void onRegisteredMoreMenuItemClicked(String appId, String path, String menuId, String appInfo, Bitmap bitmap, IApiCallback callback) throws RemoteException;

    void getJSSDKConfig(String params, CallbackDelegate callback) throws RemoteException;

    void finishRunningApplet(String appId) throws RemoteException;

    void getRegisteredMoreMenuItems(String appId, IApiCallback callback) throws RemoteException;

    void startApplet(String appId) throws RemoteException;

    void setStorageItem(String appId, String message) throws RemoteException;

    String getSessionId() throws RemoteException;

    /**
     * onAppCreate adds the record to the host's FinAppProcessPool and onAppDestroy removes it,
     * each before the host lifecycle callback of that stage runs.
     */
    void onAppCreate(FinAppProcess finAppProcess) throws RemoteException;

    void clearCache(String appId) throws RemoteException;

    void onAppDestroy(FinAppProcess finAppProcess) throws RemoteException;

    void syncApp(FinAppProcess finAppProcess) throws RemoteException;

    /**
     * The two ids go to FinAppProcessPool.replaceAppId on the host in this order, codeId first.
     */
    void updateAppletId(String codeId, String appId) throws RemoteException;

    /**
     * appInfo is a FinAppInfo as JSON; the host parses it with Gson only when its finAppManager is
     * set.
     */
    void restartApplet(String appInfo) throws RemoteException;

    void getPhoneNumber(IApiCallback callback) throws RemoteException;

    void chooseAvatar(IApiCallback callback) throws RemoteException;

    /**
     * Methods with a boolean result read it back as an int from the reply, where non-zero means
     * true.
     */
    boolean launchApp(String appParameter) throws RemoteException;

    /**
     * params may be null; the Proxy writes a presence flag before the Bundle.
     */
    boolean feedback(Bundle params) throws RemoteException;

    boolean isAppInstalled(String params) throws RemoteException;

    /**
     * On the host the five-argument form calls the six-argument one with apiServer null, and an
     * empty apiServer counts as null there too.
     */
    void navigateToMiniProgram(String appId, String params, String path, String appletInfo, CallbackDelegate callback) throws RemoteException;

    void navigateToMiniProgram(String apiServer, String appId, String params, String path, String appletInfo, CallbackDelegate callback) throws RemoteException;

    void onMoreMenuItemClicked(String appId, String path, String menuId, String appInfo, Bitmap bitmap, CallbackDelegate callback) throws RemoteException;

    boolean contact(String params) throws RemoteException;

    void getPhoneNumber(CallbackDelegate callback) throws RemoteException;

    void chooseAvatar(CallbackDelegate callback) throws RemoteException;

    void onAppInitComplete(String appId) throws RemoteException;

    void onAppFailure(String appId, String message) throws RemoteException;

    /**
     * killAppletProcess goes to ProcessBridge.killProcess on the host, while clearAppletProcess
     * only removes the pool record for appId, if there is one.
     */
    void killAppletProcess(String appId) throws RemoteException;

    void clearAppletProcess(String appId) throws RemoteException;

    void sendAppProcess(FinAppProcess finAppProcess) throws RemoteException;

    abstract class Stub extends Binder implements FinAppAidlServer {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.FinAppAidlServer";
        /**
         * Codes count up from IBinder.FIRST_CALL_TRANSACTION, which is 1, so addListener is 1 and
         * sendAppProcess, at offset 54, is 55. A Proxy and a Stub in different processes match
         * calls by these numbers alone. Changing one offset on a single side routes calls to the
         * wrong case, where the argument reads no longer line up.
         */
        static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getActivityTransitionAnim = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_recordAppletUsage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_updateApp = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onNavigationBarCloseButtonClicked = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onAppStart = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onAppResume = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onAppPause = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onAppStop = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getRegisterNativeViews = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getInnerRegisterNativeViews = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_callInMainProcess = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_recordAppletCloseEvent = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_updateAppInfo = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_recordPageShowEvent = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_recordPageHideEvent = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_recordAccessExceptionEvent = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_recordApmMonitorEvent = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_recordSandboxCrashEvent = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_recordAppletStartEvent = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_recordAppletStartFailEvent = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_saveSetting = IBinder.FIRST_CALL_TRANSACTION + 22;
        /**
         * A Java overload cannot have a constant name of its own, so the second goToMiniProgram,
         * the one with apiServer first, uses the _2 suffix. Which constant goes out depends only
         * on which overload the caller used.
         */
        static final int TRANSACTION_goToMiniProgram = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_goToMiniProgram_2 = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_getUserInfo = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_onRegisteredMoreMenuItemClicked = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_getJSSDKConfig = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_finishRunningApplet = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getRegisteredMoreMenuItems = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_startApplet = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setStorageItem = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_getSessionId = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_onAppCreate = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_clearCache = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_onAppDestroy = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_syncApp = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_updateAppletId = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_restartApplet = IBinder.FIRST_CALL_TRANSACTION + 38;
        /**
         * Here the _2 suffix marks the IApiCallback overloads of getPhoneNumber and chooseAvatar,
         * at offsets 39 and 40. The plain names at 48 and 49 belong to their CallbackDelegate
         * overloads.
         */
        static final int TRANSACTION_getPhoneNumber_2 = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_chooseAvatar_2 = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_launchApp = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_feedback = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_isAppInstalled = IBinder.FIRST_CALL_TRANSACTION + 43;
        /**
         * Offset 44 is the five-argument navigateToMiniProgram and 45 the form with apiServer in
         * front.
         */
        static final int TRANSACTION_navigateToMiniProgram = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_navigateToMiniProgram_2 = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_onMoreMenuItemClicked = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_contact = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_getPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_chooseAvatar = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_onAppInitComplete = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_onAppFailure = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_killAppletProcess = IBinder.FIRST_CALL_TRANSACTION + 52;
        static final int TRANSACTION_clearAppletProcess = IBinder.FIRST_CALL_TRANSACTION + 53;
        /**
         * The highest code; Binder's default handling gets any code above it.
         */
        static final int TRANSACTION_sendAppProcess = IBinder.FIRST_CALL_TRANSACTION + 54;

        public Stub() {
            // attachInterface records this object with DESCRIPTOR, which is what lets
            // queryLocalInterface hand the Stub straight back to callers in the host process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static FinAppAidlServer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within the host process this finds the Stub, and calls then run directly on the
            // caller's thread without parcels. In an applet process it is null, and a Proxy wraps
            // the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof FinAppAidlServer) {
                return (FinAppAidlServer) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so passing the service object to another process sends
            // this instance.
            return this;
        }

        /**
         * Runs for each incoming call. Every case checks the token, reads the arguments in exactly
         * the order the Proxy wrote them and calls the method. It then writes a no-exception
         * marker and any result, and returns true.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Framework request for the descriptor; it carries no token, so nothing is
                // checked.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addListener: {
                    // enforceInterface throws if the parcel's token is not this DESCRIPTOR, so a
                    // call meant for another interface never reaches addListener.
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder yields the binder the Proxy wrote, null included, and
                    // FinAppCallbackStub.asInterface turns it into an IFinAppCallback the host can
                    // call.
                    IFinAppCallback _arg0 = IFinAppCallback.FinAppCallbackStub.asInterface(data.readStrongBinder());
                    this.addListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    IFinAppCallback _arg0 = IFinAppCallback.FinAppCallbackStub.asInterface(data.readStrongBinder());
                    this.removeListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getActivityTransitionAnim: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, Object> _result = this.getActivityTransitionAnim();
                    // The marker goes before the map because the Proxy calls readException first
                    // and reads the map after it; writing them the other way round would misread
                    // both.
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_recordAppletUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.recordAppletUsage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the presence flag the Proxy wrote: 0 gives null, and any
                    // other value means a FinAppProcess follows, read by its CREATOR.
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.updateApp(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onNavigationBarCloseButtonClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onNavigationBarCloseButtonClicked(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppStart: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each stage case reads one string, the appId, so these cases differ only in
                    // their code.
                    String _arg0 = data.readString();
                    this.onAppStart(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppResume: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onAppResume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppPause: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onAppPause(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppStop: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onAppStop(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRegisterNativeViews: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, String> _result = this.getRegisterNativeViews();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getInnerRegisterNativeViews: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, String> _result = this.getInnerRegisterNativeViews();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_callInMainProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The callback binder comes last because the Proxy writes it after name and
                    // params.
                    IApiCallback _arg2 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.callInMainProcess(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordAppletCloseEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value
                    // reads as true.
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    // Three longs in the order time, openTime, closeTime, as the Proxy wrote them.
                    // Since all three are longs, reading them out of turn raises no error and only
                    // gives a wrong duration: open 1000 and close 4500 swapped turn 3500 into
                    // -3500.
                    long _arg7 = data.readLong();
                    long _arg8 = data.readLong();
                    long _arg9 = data.readLong();
                    String _arg10 = data.readString();
                    this.recordAppletCloseEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateAppInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    long _arg7 = data.readLong();
                    // Same field layout as the close event; only the meaning of the second and
                    // third long differs, duration and onShow here.
                    long _arg8 = data.readLong();
                    long _arg9 = data.readLong();
                    String _arg10 = data.readString();
                    this.updateAppInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordPageShowEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    // pageId and then path, both strings, so a swapped order on one side would go
                    // unnoticed.
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    long _arg9 = data.readLong();
                    this.recordPageShowEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordPageHideEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    // Field for field the same layout as recordPageShowEvent; only the code tells
                    // the two apart.
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    long _arg9 = data.readLong();
                    this.recordPageHideEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordAccessExceptionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    // After the seven common fields come type, message and time.
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    long _arg9 = data.readLong();
                    this.recordAccessExceptionEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordApmMonitorEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    long _arg9 = data.readLong();
                    // payload, read after time, may be null, and readString gives it back as null.
                    String _arg10 = data.readString();
                    this.recordApmMonitorEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordSandboxCrashEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    // Nine fields: the seven common ones, then message and time.
                    String _arg7 = data.readString();
                    long _arg8 = data.readLong();
                    this.recordSandboxCrashEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordAppletStartEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    // A long, a string and a long alternate at positions eight to ten (time,
                    // message, duration); one read out of turn would shift every later field.
                    long _arg7 = data.readLong();
                    String _arg8 = data.readString();
                    long _arg9 = data.readLong();
                    String _arg10 = data.readString();
                    String _arg11 = data.readString();
                    this.recordAppletStartEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordAppletStartFailEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    boolean _arg3 = data.readInt() != 0;
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    // Same nine-field layout as recordSandboxCrashEvent; only the code differs.
                    long _arg8 = data.readLong();
                    this.recordAppletStartFailEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.saveSetting(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_goToMiniProgram: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // Three strings for the short overload; the next case reads four, apiServer
                    // first.
                    this.goToMiniProgram(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_goToMiniProgram_2: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    this.goToMiniProgram(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<String, String> _result = this.getUserInfo();
                    reply.writeNoException();
                    // A null map from getUserInfo is written as a null marker, which the Proxy's
                    // readHashMap turns back into null.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_onRegisteredMoreMenuItemClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    // First a presence flag, then the bitmap's own data through Bitmap.CREATOR,
                    // then the callback binder.
                    Bitmap _arg4 = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    IApiCallback _arg5 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.onRegisteredMoreMenuItemClicked(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getJSSDKConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // CallbackDelegate.Stub.asInterface returns null for a null binder, and
                    // otherwise a Proxy, because this binder comes from the applet process.
                    CallbackDelegate _arg1 = CallbackDelegate.Stub.asInterface(data.readStrongBinder());
                    this.getJSSDKConfig(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finishRunningApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.finishRunningApplet(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRegisteredMoreMenuItems: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    IApiCallback _arg1 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.getRegisteredMoreMenuItems(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.startApplet(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setStorageItem: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.setStorageItem(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSessionId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSessionId();
                    reply.writeNoException();
                    // The session id, which may be null, is written after the marker; writeString
                    // accepts null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_onAppCreate: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.onAppCreate(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearCache: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.clearCache(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppDestroy: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.onAppDestroy(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_syncApp: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.syncApp(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateAppletId: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // codeId first, then appId, as the Proxy wrote them.
                    this.updateAppletId(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_restartApplet: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.restartApplet(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPhoneNumber_2: {
                    data.enforceInterface(DESCRIPTOR);
                    IApiCallback _arg0 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    // The IApiCallback form of getPhoneNumber; the CallbackDelegate form arrives
                    // under TRANSACTION_getPhoneNumber at offset 48.
                    this.getPhoneNumber(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_chooseAvatar_2: {
                    data.enforceInterface(DESCRIPTOR);
                    IApiCallback _arg0 = IApiCallback.ApiCallbackStub.asInterface(data.readStrongBinder());
                    this.chooseAvatar(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_launchApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.launchApp(_arg0);
                    reply.writeNoException();
                    // The boolean result follows the marker as 1 or 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_feedback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Bundle behind a presence flag, rebuilt by Bundle.CREATOR; a flag of 0 gives
                    // null.
                    Bundle _arg0 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean _result = this.feedback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isAppInstalled: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.isAppInstalled(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_navigateToMiniProgram: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    CallbackDelegate _arg4 = CallbackDelegate.Stub.asInterface(data.readStrongBinder());
                    // Four strings, then the callback; the case below adds apiServer in front of
                    // them.
                    this.navigateToMiniProgram(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_navigateToMiniProgram_2: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    CallbackDelegate _arg5 = CallbackDelegate.Stub.asInterface(data.readStrongBinder());
                    this.navigateToMiniProgram(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMoreMenuItemClicked: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    // Same reads as the onRegisteredMoreMenuItemClicked case, except that the last
                    // binder becomes a CallbackDelegate.
                    Bitmap _arg4 = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    CallbackDelegate _arg5 = CallbackDelegate.Stub.asInterface(data.readStrongBinder());
                    this.onMoreMenuItemClicked(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_contact: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.contact(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPhoneNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    CallbackDelegate _arg0 = CallbackDelegate.Stub.asInterface(data.readStrongBinder());
                    this.getPhoneNumber(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_chooseAvatar: {
                    data.enforceInterface(DESCRIPTOR);
                    CallbackDelegate _arg0 = CallbackDelegate.Stub.asInterface(data.readStrongBinder());
                    this.chooseAvatar(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppInitComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.onAppInitComplete(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onAppFailure(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_killAppletProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.killAppletProcess(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearAppletProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.clearAppletProcess(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendAppProcess: {
                    data.enforceInterface(DESCRIPTOR);
                    FinAppProcess _arg0 = data.readInt() != 0 ? FinAppProcess.CREATOR.createFromParcel(data) : null;
                    this.sendAppProcess(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not in the table, such as one from a peer whose table is longer, go to
            // Binder's default handling. It answers the framework's own codes and returns false
            // for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client end used in the applet process. Each method obtains two parcels, writes the token
         * and the arguments, and calls transact with flags 0 so the thread waits for the host. It
         * then calls readException to rethrow any exception the host wrote, reads a result if
         * there is one, and recycles both parcels in finally.
         */
        private static class Proxy implements FinAppAidlServer {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so writing this proxy into a parcel sends the
                // host's binder.
                return mRemote;
            }

            @Override
            public void addListener(IFinAppCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // binder is sent, which the host uses to call back into this process.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a two-way call, so the calling thread stays blocked until
                    // the host's onTransact returns. A RemoteException is thrown if the host
                    // process has died.
                    mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the pooled parcels go back even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeListener(IFinAppCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map<String, Object> getActivityTransitionAnim() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so it can be returned after finally has recycled the reply.
                Map<String, Object> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getActivityTransitionAnim, _data, _reply, 0);
                    // Throws here when the host reported an exception, so the map is never read
                    // from a failed reply.
                    _reply.readException();
                    // The class loader serves any Parcelable values in the map; the result is a
                    // HashMap, and its cast to Map<String, Object> is not checked.
                    _result = _reply.readHashMap(FinAppAidlServer.class.getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void recordAppletUsage(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_recordAppletUsage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateApp(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the record, or 0 alone for null, which is what the Stub's
                    // presence check reads.
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onNavigationBarCloseButtonClicked(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_onNavigationBarCloseButtonClicked, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppStart(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_onAppStart, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppResume(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_onAppResume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppPause(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_onAppPause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppStop(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_onAppStop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map<String, String> getRegisterNativeViews() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map<String, String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRegisterNativeViews, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readHashMap(FinAppAidlServer.class.getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Map<String, String> getInnerRegisterNativeViews() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map<String, String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getInnerRegisterNativeViews, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readHashMap(FinAppAidlServer.class.getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void callInMainProcess(String name, String params, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(params);
                    // name and params first, then the callback binder, the order the Stub reads
                    // them in.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_callInMainProcess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordAppletCloseEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long time, long openTime, long closeTime, String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    // The three longs must follow the Stub's read order: time, openTime,
                    // closeTime.
                    _data.writeLong(time);
                    _data.writeLong(openTime);
                    _data.writeLong(closeTime);
                    // path may be null; writeString sends a null marker, which the host records as
                    // an empty string.
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_recordAppletCloseEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateAppInfo(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long time, long duration, long onShow, String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    // Here the longs are time, duration and onShow, which the host records as
                    // sent.
                    _data.writeLong(time);
                    _data.writeLong(duration);
                    _data.writeLong(onShow);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_updateAppInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordPageShowEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String path, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    _data.writeString(pageId);
                    _data.writeString(path);
                    // time goes last, after pageId and path.
                    _data.writeLong(time);
                    mRemote.transact(Stub.TRANSACTION_recordPageShowEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordPageHideEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String pageId, String path, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    _data.writeString(pageId);
                    _data.writeString(path);
                    _data.writeLong(time);
                    mRemote.transact(Stub.TRANSACTION_recordPageHideEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordAccessExceptionEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String type, String message, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    // type, then message, then time, the order the Stub reads them in.
                    _data.writeString(type);
                    _data.writeString(message);
                    _data.writeLong(time);
                    mRemote.transact(Stub.TRANSACTION_recordAccessExceptionEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordApmMonitorEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String type, String message, long time, String payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    _data.writeString(type);
                    _data.writeString(message);
                    _data.writeLong(time);
                    // payload goes after time; a null payload reaches the host as null and is
                    // recorded as an empty string.
                    _data.writeString(payload);
                    mRemote.transact(Stub.TRANSACTION_recordApmMonitorEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordSandboxCrashEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String message, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    _data.writeString(message);
                    _data.writeLong(time);
                    mRemote.transact(Stub.TRANSACTION_recordSandboxCrashEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordAppletStartEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, long time, String message, long duration, String type, String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    // The order is time, message, duration, matching the Stub's reads; the host
                    // reorders them only when it calls its recorder.
                    _data.writeLong(time);
                    _data.writeString(message);
                    _data.writeLong(duration);
                    _data.writeString(type);
                    _data.writeString(path);
                    mRemote.transact(Stub.TRANSACTION_recordAppletStartEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordAppletStartFailEvent(String appId, String appVersion, int sequence, boolean isGrayVersion, String frameworkVersion, String organId, String apiUrl, String message, long time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(appVersion);
                    _data.writeInt(sequence);
                    _data.writeInt(isGrayVersion ? 1 : 0);
                    _data.writeString(frameworkVersion);
                    _data.writeString(organId);
                    _data.writeString(apiUrl);
                    _data.writeString(message);
                    _data.writeLong(time);
                    mRemote.transact(Stub.TRANSACTION_recordAppletStartFailEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void saveSetting(String key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_saveSetting, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void goToMiniProgram(String name, String params, String extra) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(params);
                    _data.writeString(extra);
                    mRemote.transact(Stub.TRANSACTION_goToMiniProgram, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void goToMiniProgram(String apiServer, String name, String params, String extra) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // apiServer is sent first. On the host this overload passes it unchanged, so
                    // an empty string selects the server form of startApplet instead of the
                    // default one.
                    _data.writeString(apiServer);
                    _data.writeString(name);
                    _data.writeString(params);
                    _data.writeString(extra);
                    mRemote.transact(Stub.TRANSACTION_goToMiniProgram_2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map<String, String> getUserInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map<String, String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUserInfo, _data, _reply, 0);
                    _reply.readException();
                    // Null when the host had no user info, since a null map crosses as a null
                    // marker.
                    _result = _reply.readHashMap(FinAppAidlServer.class.getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onRegisteredMoreMenuItemClicked(String appId, String path, String menuId, String appInfo, Bitmap bitmap, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(path);
                    _data.writeString(menuId);
                    _data.writeString(appInfo);
                    // The bitmap is flattened into this parcel behind its presence flag, so a
                    // large bitmap counts in full toward the binder transaction limit.
                    if (bitmap != null) {
                        _data.writeInt(1);
                        bitmap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The callback binder goes last, after the bitmap, where the Stub reads it.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_onRegisteredMoreMenuItemClicked, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getJSSDKConfig(String params, CallbackDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(params);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getJSSDKConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void finishRunningApplet(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_finishRunningApplet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getRegisteredMoreMenuItems(String appId, IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_getRegisteredMoreMenuItems, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startApplet(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_startApplet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setStorageItem(String appId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_setStorageItem, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSessionId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getSessionId, _data, _reply, 0);
                    _reply.readException();
                    // May be null; the host returns null when it has no finAppManager.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onAppCreate(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onAppCreate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearCache(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppDestroy(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onAppDestroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void syncApp(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_syncApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateAppletId(String codeId, String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(codeId);
                    // codeId then appId, the order FinAppProcessPool.replaceAppId receives them in
                    // on the host.
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_updateAppletId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void restartApplet(String appInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // JSON text of a FinAppInfo, parsed on the host.
                    _data.writeString(appInfo);
                    mRemote.transact(Stub.TRANSACTION_restartApplet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getPhoneNumber(IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The IApiCallback overload uses the _2 code; the CallbackDelegate overload
                    // below uses TRANSACTION_getPhoneNumber.
                    mRemote.transact(Stub.TRANSACTION_getPhoneNumber_2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void chooseAvatar(IApiCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_chooseAvatar_2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean launchApp(String appParameter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appParameter);
                    mRemote.transact(Stub.TRANSACTION_launchApp, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean feedback(Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag, then the Bundle's own contents; for null, the flag goes
                    // alone.
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_feedback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isAppInstalled(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(params);
                    mRemote.transact(Stub.TRANSACTION_isAppInstalled, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void navigateToMiniProgram(String appId, String params, String path, String appletInfo, CallbackDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(params);
                    _data.writeString(path);
                    _data.writeString(appletInfo);
                    // The callback binder is written last. The host answers it with success right
                    // after it asks to start the applet.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_navigateToMiniProgram, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void navigateToMiniProgram(String apiServer, String appId, String params, String path, String appletInfo, CallbackDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // apiServer first; the host treats null and an empty string alike for this
                    // call.
                    _data.writeString(apiServer);
                    _data.writeString(appId);
                    _data.writeString(params);
                    _data.writeString(path);
                    _data.writeString(appletInfo);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_navigateToMiniProgram_2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMoreMenuItemClicked(String appId, String path, String menuId, String appInfo, Bitmap bitmap, CallbackDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(path);
                    _data.writeString(menuId);
                    _data.writeString(appInfo);
                    if (bitmap != null) {
                        _data.writeInt(1);
                        bitmap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Same layout as onRegisteredMoreMenuItemClicked, but with a CallbackDelegate
                    // binder and under its own code.
                    mRemote.transact(Stub.TRANSACTION_onMoreMenuItemClicked, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean contact(String params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(params);
                    mRemote.transact(Stub.TRANSACTION_contact, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getPhoneNumber(CallbackDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The host wraps this callback in an IAppletCallback adapter, so a handler
                    // failure reaches it as onFailure with code -1.
                    mRemote.transact(Stub.TRANSACTION_getPhoneNumber, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void chooseAvatar(CallbackDelegate callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_chooseAvatar, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppInitComplete(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_onAppInitComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppFailure(String appId, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    // message may be null; the host passes it to its lifecycle failure callback as
                    // is.
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onAppFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void killAppletProcess(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_killAppletProcess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearAppletProcess(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(Stub.TRANSACTION_clearAppletProcess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendAppProcess(FinAppProcess finAppProcess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (finAppProcess != null) {
                        _data.writeInt(1);
                        finAppProcess.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Uses the last code in the table, offset 54.
                    mRemote.transact(Stub.TRANSACTION_sendAppProcess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
