/*
 * Connects two named calls, "showModal" and "showActionSheet", to native Android dialogs and sends
 * the user's choice back through an ICallback. invoke picks the handler by event name. Each
 * handler reads its options from the JSON parameter, filling in defaults for missing keys, then
 * builds and shows the dialog. The modal reports both of its buttons through onSuccess, with
 * confirm and cancel flags. The action sheet reports a picked row as tapIndex through onSuccess,
 * or calls onCancel when it is dismissed with no pick. An unknown event name shows nothing and
 * never calls the callback.
 */
package com.syvonix.lib.applet.api.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.AppletHolder.AppRuntime;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.lib.applet.utils.ThemeUtil;
import com.syvonix.lib.applet.widget.ModalDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogApi extends BaseApi {

    public DialogApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        // These names must match the strings tested in invoke, or a listed call would be accepted
        // but never handled.
        return new String[]{"showModal", "showActionSheet"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d("DialogModule", "invoke(" + event + ") param=" + param);
        if ("showModal".equals(event)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(event)) {
            showActionSheet(param, callback);
        }
    }

    private void showModal(JSONObject param, final ICallback callback) {
        String title = param.optString("title");
        String contentText = param.optString("content");
        String placeholderText = param.optString("placeholderText");
        boolean editable = param.optBoolean("editable");
        // showCancel defaults to true when the key is absent, while editable falls back to false.
        boolean showCancel = param.optBoolean("showCancel", true);
        // The button labels fall back to localized resource strings when the keys are absent.
        String cancelText = param.optString("cancelText", getContext().getString(R.string.fin_applet_cancel));
        // An empty default means the colour setters below only run when the caller gave a colour.
        String cancelColor = param.optString("cancelColor", "");
        String confirmText = param.optString("confirmText", getContext().getString(R.string.fin_applet_confirm));
        String confirmColor = param.optString("confirmColor", "");

        ModalDialog modalDialog = new ModalDialog(getContext());
        // The back key and outside touches cannot cancel the modal, so a result only comes from
        // the two button listeners.
        modalDialog.setCancelable(false);
        modalDialog.setCanceledOnTouchOutside(false);
        modalDialog.setTitleText(title);
        modalDialog.setContent(contentText, editable, placeholderText);

        if (showCancel) {
            if (!TextUtils.isEmpty(cancelColor)) {
                modalDialog.setLeftButtonTextColor(cancelColor);
            }
            // The cancel button always reports {"confirm":false,"cancel":true}, with no content
            // even for an editable modal.
            modalDialog.setLeftButton(cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("confirm", false);
                        jsonObject.put("cancel", true);
                    } catch (JSONException e) {
                    }
                    callback.onSuccess(jsonObject);
                }
            });
        } else {
            // With showCancel false, only the confirm button remains, so the only result the modal
            // can send is a confirmation.
            modalDialog.hideLeftButton();
        }

        if (!TextUtils.isEmpty(confirmColor)) {
            modalDialog.setRightButtonTextColor(confirmColor);
        }
        // The typed content is added only when the dialog reports it as editable; for example,
        // typing "abc" gives {"confirm":true,"content":"abc","cancel":false}.
        modalDialog.setRightButton(confirmText, new ModalDialog.ConfirmListener() {
            @Override
            public void onConfirm(String content, boolean editable) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("confirm", true);
                    if (editable) {
                        jsonObject.put("content", content);
                    }
                    jsonObject.put("cancel", false);
                } catch (JSONException e) {
                }
                callback.onSuccess(jsonObject);
            }
        });
        modalDialog.show();
    }

    /**
     * Empty strings in itemList are skipped, but every kept row uses its original index as its id,
     * so tapIndex always points into itemList. For example, ["A","","B"] gives rows with ids 0 and
     * 2 and a cancel row with id 3. With no itemList, nothing is shown and no callback is made.
     */
    private void showActionSheet(JSONObject param, final ICallback callback) {
        Context context = getContext();
        final List items = new ArrayList<>();
        JSONArray itemList = param.optJSONArray("itemList");
        // An absent itemColor gives an empty string, so no colour span is applied. When a colour
        // is given, Color.BLACK is passed to ColorUtils.parseColor as the fallback.
        final String itemColor = param.optString("itemColor");
        if (itemList != null) {
            int len = itemList.length();
            for (int i = 0; i < len; i++) {
                String item = itemList.optString(i);
                if (!TextUtils.isEmpty(item)) {
                    SpannableString spannableString = new SpannableString(item);
                    if (!itemColor.isEmpty()) {
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtils.parseColor(itemColor, Color.BLACK)), 0, item.length(), 0);
                    }
                    items.add(new BottomSheetMenuItem(context, i, spannableString, null));
                }
            }

            // Last entry is the cancel item, with the id just past itemList
            items.add(new BottomSheetMenuItem(context, len, context.getString(R.string.fin_applet_cancel), null));
        }

        // An itemList that is present but empty still adds the cancel row, so the sheet then shows
        // only that row.
        if (!items.isEmpty()) {
            FinAppConfig.UIConfig uiConfig = AppRuntime.getAppConfig().getUiConfig();
            // The dark style is used only when the UI config allows dark-mode adaptation and the
            // system theme reports "dark".
            boolean isDarkMode = TextUtils.equals(ThemeUtil.getSystemThemeMode(context), "dark");
            int style = R.style.FinAppletTheme_BottomSheet;
            if (uiConfig != null && uiConfig.isAutoAdaptDarkMode() && isDarkMode) {
                style = R.style.FinAppletTheme_BottomSheet_Dark;
            }
            BottomSheet.Builder bottomSheet = new BottomSheet.Builder(context, style)
                    .setMenuItems(items)
                    .setListener(new BottomSheetListener() {
                        // Records that a real row was picked, so the dismiss handler does not also
                        // call onCancel for the same sheet.
                        private boolean selected;

                        @Override
                        public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object tag) {

                        }

                        @Override
                        public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object tag) {
                            JSONObject jsonObject = new JSONObject();
                            // itemList cannot be null here, because rows exist only when it was
                            // present.
                            int itemId = menuItem.getItemId();
                            // The cancel entry has id itemList.length(), so choosing it sends no
                            // success and leaves the result to the dismiss handler.
                            if (itemId != itemList.length()) {
                                try {
                                    jsonObject.put("tapIndex", itemId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                selected = true;
                                callback.onSuccess(jsonObject);
                            }
                        }

                        @Override
                        public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object tag, int dismissEvent) {
                            // A dismissal with no real pick, including a tap on the cancel row, is
                            // reported as onCancel.
                            if (!selected) {
                                callback.onCancel();
                            }
                        }
                    });

            bottomSheet.show();
        }
    }
}
