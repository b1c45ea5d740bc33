/*
 * Turns two host-called operations, showModal and showActionSheet, into native Android dialogs
 * built from a JSON parameter object, and reports the user's choice back through an ICallback.
 * invoke picks the operation by event name. Any other name matches neither branch, so nothing is
 * shown and no callback fires. The modal reuses one ModalDialog across calls and reconfigures its
 * title, body and buttons each time. A new action sheet is built on every call. Results are JSON
 * objects carrying confirm/cancel flags, optional input text, or a tapIndex.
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

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.utils.ThemeUtil;
import com.syvonix.lib.applet.widget.ModalDialog;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogApi extends BaseApi {

    /**
     * Created on the first showModal call and then kept, so each later call overwrites the
     * previous title, text and buttons instead of building a new dialog.
     */
    private ModalDialog dialog;

    public DialogApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        // These names are the only events invoke acts on.
        String[] apis = {"showModal", "showActionSheet"};
        return apis;
    }

    @Override
    public void invoke(String event, JSONObject param, final ICallback callback) {
        FinAppTrace.d("DialogModule", "invoke(" + event + ") param=" + param);
        if ("showModal".equals(event)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(event)) {
            showActionSheet(param, callback);
        }
    }

    private void showModal(JSONObject param, final ICallback callback) {
        String title = param.optString("title");
        String content = param.optString("content");
        String placeholderText = param.optString("placeholderText");
        boolean editable = param.optBoolean("editable");
        // When keys are absent, showCancel is true, the button labels come from string resources,
        // and the colors are empty, which skips the color calls below.
        boolean showCancel = param.optBoolean("showCancel", true);
        String cancelText = param.optString("cancelText", getContext().getString(R.string.fin_applet_cancel));
        String cancelColor = param.optString("cancelColor", "");
        String confirmText = param.optString("confirmText", getContext().getString(R.string.fin_applet_confirm));
        String confirmColor = param.optString("confirmColor", "");
        if (dialog == null) {
            dialog = new ModalDialog(getContext());
            // With back presses and outside taps disabled, the dialog is not closed that way
            // without one of the button listeners reporting a result.
            dialog.setCancelable(false);;
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setTitleText(title);
        dialog.showInputOrMessage(content, editable, placeholderText);
        if (showCancel) {
            if (!TextUtils.isEmpty(cancelColor)) {
                dialog.setLeftButtonTextColor2(cancelColor);
            }
            dialog.setLeftButton(cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject result = new JSONObject();
                    try {
                        // A tap on cancel yields {"confirm":false,"cancel":true}; putting literal
                        // booleans under fixed keys does not throw, which is why the catch is
                        // empty.
                        result.put("confirm", false);
                        result.put("cancel", true);
                    } catch (JSONException e) {

                    }
                    callback.onSuccess(result);
                }
            });
        } else {
            // Because the dialog is reused, this clears any left button left over from an earlier
            // call that had showCancel true.
            dialog.resetLeftButton();
        }

        if (!TextUtils.isEmpty(confirmColor)) {
            dialog.setRightButtonTextColor2(confirmColor);
        }
        dialog.setRightButton(confirmText, new ModalDialog.ConfirmListener() {
            @Override
            public void onConfirm(String input, boolean isEditable) {
                JSONObject result = new JSONObject();
                try {
                    result.put("confirm", true);
                    // Input text is returned only for editable dialogs, e.g.
                    // {"confirm":true,"content":"abc","cancel":false}; for a non-editable one the
                    // "content" key is left out.
                    if (isEditable) {
                        result.put("content", input);
                    }
                    result.put("cancel", false);
                } catch (JSONException e) {

                }
                callback.onSuccess(result);
            }
        });
        dialog.show();
    }

    private void showActionSheet(JSONObject param, final ICallback callback) {
        final Context context = getContext();
        final List<BottomSheetMenuItem> items = new ArrayList<>();
        // If itemList is missing, items stays empty, no sheet appears and the callback is never
        // called.
        final JSONArray itemList = param.optJSONArray("itemList");
        String itemColor = param.optString("itemColor");
        if (itemList != null) {
            int count = itemList.length();
            for (int i = 0; i < count; i++) {
                String content = itemList.optString(i);
                // An empty entry is skipped, but i is still used as the item id, so tapIndex is
                // the position in the original itemList; with ["A","","C"], C gets id 2 and Cancel
                // gets id 3.
                if (!TextUtils.isEmpty(content)) {
                    SpannableString styledText = new SpannableString(content);
                    // An empty itemColor keeps the theme's text color; any other value goes to
                    // Color.parseColor, which throws IllegalArgumentException for a string it
                    // cannot parse.
                    if (!itemColor.isEmpty()) {
                        styledText.setSpan(new ForegroundColorSpan(Color.parseColor(itemColor)), 0,
                                content.length(), 0);
                    }
                    items.add(new BottomSheetMenuItem(context, i, styledText, null));
                }
            }
            // Cancel is added last, with an id equal to the itemList length, which the listener
            // tests for. With two entries, Cancel gets id 2.
            items.add(new BottomSheetMenuItem(context, count,
                    context.getString(R.string.fin_applet_cancel), null));
        }

        // Whenever itemList is present, Cancel has been added, so an empty itemList still shows a
        // sheet holding only Cancel.
        if (!items.isEmpty()) {
            FinAppConfig.UIConfig uiConfig = FinAppDataSource.Companion.getAppConfig().getUiConfig();
            boolean isDarkMode = TextUtils.equals(ThemeUtil.getSystemThemeMode(context), "dark");
            int theme = R.style.FinAppletTheme_BottomSheet;
            // The dark theme is used only when the host config allows auto-adaptation and the
            // system theme reports "dark".
            if (uiConfig != null && uiConfig.isAutoAdaptDarkMode() && isDarkMode) {
                theme = R.style.FinAppletTheme_BottomSheet_Dark;
            }

            new BottomSheet.Builder(context, theme)
                    .setMenuItems(items)
                    .setListener(new BottomSheetListener() {
                        // Set when a real item is chosen, so the dismissal that follows does not
                        // also report a cancel; each sheet gets a new listener, so the flag starts
                        // false.
                        private boolean itemTapped;

                        @Override
                        public void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object o) {

                        }

                        @Override
                        public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem, @Nullable Object o) {
                            JSONObject result = new JSONObject();
                            // Cancel's id equals itemList.length(), so picking Cancel reports
                            // nothing here and leaves itemTapped false.
                            if (menuItem.getItemId() != itemList.length()) { // not Cancel
                                try {
                                    result.put("tapIndex", menuItem.getItemId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                itemTapped = true;
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object o, int i) {
                            // Any dismissal that comes without an earlier item choice, Cancel
                            // included, is reported as onCancel.
                            if (!itemTapped) {
                                callback.onCancel();
                            }
                        }
                    }).show();
        }
    }
}
