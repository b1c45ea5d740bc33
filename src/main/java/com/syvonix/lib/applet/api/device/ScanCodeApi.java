/*
 * Handles scanCode by checking the camera permission, then opening ScanCaptureActivity and turning
 * its result into a JSON payload. A scanned network URL is first passed to QrCodeInfoDecryptor. If
 * it decodes to the running applet's own id, the payload also carries that applet's page path and
 * query. Any other text, a failed decryption or a different app id is returned as a plain scan.
 * The same request code links invoke to onActivityResult, and onDestroy cancels any decryption
 * still pending.
 */
package com.syvonix.lib.applet.api.device;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.QrCodeInfoDecryptor;
import com.syvonix.lib.applet.model.StartAppletDecryptInfo;
import com.syvonix.lib.applet.model.StartParams;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity;
import com.syvonix.xlog.FLog;

import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeApi extends BaseApi {
    private final FinAppHomeActivity activity;
    /**
     * Created on the first URL scan and reused afterwards, so later scans keep the config from
     * that first one.
     */
    private QrCodeInfoDecryptor decryptor;

    /**
     * Builds the scan payload. rawData is the Base64 of the text's UTF-8 bytes with no line wraps,
     * so "abc" becomes "YWJj". The charSet key is always utf-8.
     */
    public static JSONObject buildResult(String dec, String scanType, String path) {
        JSONObject result = new JSONObject();
        try {
            result.put("charSet", "utf-8");
            String encode = dec != null ? Base64.encodeToString(dec.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : null;
            result.put("rawData", encode);
            result.put("result", dec);
            result.put("scanType", scanType);
            // With org.json, putting a null value removes the key, so a null path or null text
            // leaves that key out of the result.
            result.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public ScanCodeApi(FinAppHomeActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public String[] apis() {
        return new String[]{
                "scanCode",
        };
    }

    @Override
    public void invoke(final String api, JSONObject param, final ICallback callback) {
        // The first function runs once camera access is granted. The later functions report the
        // two refusal cases through CallbackHandlerKt.
        PermissionKt.checkPermissions(
                activity,
                new String[]{Manifest.permission.CAMERA},
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(getContext(), ScanCaptureActivity.class));
                        // This request code must match the case in onActivityResult, or the scan
                        // result is never delivered.
                        callback.startActivityForResult(intent, 32);
                        return null;
                    }
                },
                null,
                new Function1<String[], Unit>() {
                    @Override
                    public Unit invoke(String[] permissions) {
                        CallbackHandlerKt.unauthorized(callback, api, permissions);
                        return null;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        CallbackHandlerKt.disableAuthorized(callback, api);
                        return null;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // Results carrying any other request code are ignored here.
        switch (requestCode) {
            case 32:
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result without an intent counts as a failure, not as an empty scan.
                    if (data == null) {
                        callback.onFail();
                        return;
                    }
                    String dec = data.getStringExtra("result");
                    String scanType = data.getStringExtra("scanType");

                    // 如果扫码结果是网络url，则进行解密
                    if (dec != null && URLUtil.isNetworkUrl(dec)) {
                        // Only http and https text that URLUtil accepts reaches the decryptor. The
                        // original text is kept so the result field always holds what was scanned.
                        final String decOri = dec;
                        FinAppConfig finAppConfig = activity.finAppletContainer.mFinAppConfig;
                        if (decryptor == null) {
                            decryptor = new QrCodeInfoDecryptor(finAppConfig);
                        }
                        decryptor.decryptQrCode(activity, finAppConfig, decOri, new FinSimpleCallback<StartAppletDecryptInfo>() {
                            @Override
                            public void onSuccess(StartAppletDecryptInfo info) {
                                String finalDec = null;
                                JSONObject result;

                                // Both ids must match and the decrypted id must be non-null before
                                // any path is added.
                                String appId = info.getAppId();
                                String currentAppId = AppletHolder.AppRuntime.getAppId();
                                // 如果appId和当前appId相同，则结果中带上path
                                if (appId != null && appId.equals(currentAppId)) {
                                    // When there are no start params, or the path is empty,
                                    // finalDec stays null and the path is reported as an empty
                                    // string.
                                    StartParams startParams = info.startParams;
                                    if (startParams != null) {
                                        String path = startParams.getPath();
                                        String query = startParams.getQuery();
                                        // 拼接path和query， path?query
                                        if (path != null && !path.isEmpty()) {
                                            // The separator is always added, so path pages/index
                                            // with query a=1 gives pages/index?a=1, and a null
                                            // query gives pages/index? on its own.
                                            path += "?";
                                            if (query != null)
                                                path += query;
                                            finalDec = path;
                                        }
                                    }

                                    if (finalDec != null) {
                                        result = buildResult(decOri, scanType, finalDec);
                                    } else {
                                        result = buildResult(decOri, scanType, "");
                                    }
                                } else {
                                    // A different applet's code keeps the scanned text but has no
                                    // path key.
                                    result = buildResult(decOri, scanType, null);
                                }
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onError(int errorCode, @Nullable String error) {
                                // A failed decryption is logged and treated as an ordinary code,
                                // so the caller still gets onSuccess.
                                FLog.w("ScanCodeModule", "decrypt applet info fail:" + error);
                                // 解密失败，认为是普通二维码
                                callback.onSuccess(buildResult(decOri, scanType, null));
                            }
                        });
                    } else {
                        // Text that is not a URL, or a null result, is returned as it is, with no
                        // path key.
                        callback.onSuccess(buildResult(dec, scanType, null));
                    }

                } else {
                    // Any result code other than OK, including a user cancel, is reported as a
                    // cancel.
                    callback.onCancel();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pending decryptions are cancelled so their callbacks do not run after the API is
        // destroyed.
        if (decryptor != null) {
            decryptor.cancelAll();
        }
    }
}
