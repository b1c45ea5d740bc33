package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.domain.DomainCheckResult;
import com.syvonix.lib.applet.domain.DomainChecker;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FinHTMLWebView extends FinUIWebView {

    private long lastLoadTime;
    private String pendingUrl;

    public FinHTMLWebView(Context context) {
        super(context);
    }

    public FinHTMLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String tag() {
        return "FinHTMLWebView";
    }

    /**
     * 节流加载入口。在 300ms 内对同一 URL 的重复加载通过 postDelayed 推迟执行，
     * 确保最终一定会执行一次加载。
     */
    public void loadUrlThrottled(String url, Map<String, Object> urlParams, Map<String, String> extraHeaderMap) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastLoadTime;
        if (url.equals(pendingUrl) && elapsed < 300L) {
            // 同一 URL 在节流窗口内：停止当前加载并推迟本次
            stopLoading();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadChecked(url, urlParams, extraHeaderMap);
                }
            }, 300L - elapsed);
            return;
        }
        loadChecked(url, urlParams, extraHeaderMap);
    }

    private void loadChecked(String url, Map<String, Object> urlParams, Map<String, String> extraHeaderMap) {
        DomainChecker domainChecker = AppletHolder.INSTANCE.getDomainChecker();
        if (domainChecker == null) {
            FinAppTrace.e(tag(), "domainChecker not set");
            return;
        }
        DomainCheckResult result = domainChecker.checkBusiness(url);
        if (result.isLegal()) {
            if (!domainChecker.openUrl(getContext(), url)) {
                loadWithParams(url, urlParams, extraHeaderMap);
            }
        } else {
            loadWithParams(DomainChecker.Companion.getIllegalPageUrl(result), urlParams, extraHeaderMap);
        }
    }

    /**
     * 参数净化与加载。
     */
    private void loadWithParams(String url, Map<String, Object> urlParams, Map<String, String> extraHeaderMap) {
        pendingUrl = url;
        lastLoadTime = System.currentTimeMillis();
        Map<String, String> mergedHeaders = null;
        if (urlParams != null && !urlParams.isEmpty()) {
            mergedHeaders = new HashMap<>();
            for (String key: urlParams.keySet()) {
                String value = sanitizeUrl(urlParams.get(key).toString());
                mergedHeaders.put(key, value);
            }
        }
        if (extraHeaderMap != null && !extraHeaderMap.isEmpty()) {
            if (mergedHeaders == null) {
                mergedHeaders = new HashMap<>();
            }
            for (String key: extraHeaderMap.keySet()) {
                String value = sanitizeUrl(extraHeaderMap.get(key));
                mergedHeaders.put(key, value);
            }
        }
        if (mergedHeaders == null || mergedHeaders.isEmpty()) {
            loadUrl(url);
        } else {
            loadUrl(url, mergedHeaders);
        }
    }

    /**
     * 移除 \0、\r、\n 字符后再交给 loadUrl 使用。
     */
    private String sanitizeUrl(String url) {
        if (url != null) {
            Pattern p = Pattern.compile("[\u0000\r\n]");
            Matcher m = p.matcher(url);
            return m.replaceAll("");
        } else {
            return null;
        }
    }
}
