package com.velnetia.meshcanvas.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WebView's browser engine, which Robolectric doesn't have (its WebView loads
 * nothing). postUrl and loadUrl fetch the page over HTTP (the POST body as given, form-encoded,
 * as a WebView sends it) and report onPageStarted, then onPageFinished, or onReceivedError when
 * the server can't be reached, to the page's WebViewClient on the main looper. A "javascript:"
 * URL runs in Rhino with location.href, document.getElementById(id).innerHTML read from the
 * page's HTML and the objects given to addJavascriptInterface; the page's own scripts don't run
 * and nothing is rendered. tapLink and submitForm follow a link or send a form of the page as a
 * user does. Registered for every
 * run and test in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowBrowserWebView extends ShadowWebView {
    @RealObject private WebView real;
    private static final String BOUNDARY = "----StandInBrowserFormBoundary";
    private final Map<String, Object> bridges = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String html = "";
    private String pageUrl = "";

    public String html() {
        return html;
    }

    public String url() {
        return pageUrl;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        open(url, postData, "application/x-www-form-urlencoded");
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) runScript(url.substring("javascript:".length()));
        else open(url, null, null);
    }

    @Override
    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    /** A tap on the page's first link whose href holds hrefPart: the app may take it over. */
    public boolean tapLink(String hrefPart) throws Exception {
        Matcher m = Pattern.compile("href\\s*=\\s*[\"']([^\"']*" + Pattern.quote(hrefPart) + "[^\"']*)[\"']").matcher(html);
        if (!m.find()) return false;
        String target = resolve(unescape(m.group(1)));
        if (!client().shouldOverrideUrlLoading(real, target)) open(target, null, null);
        return true;
    }

    /**
     * Fills the page's form whose button reads buttonText with the typed values and submits it, as
     * a user does: its hidden and checked inputs go along, form-encoded or multipart as it says.
     */
    public boolean submitForm(String buttonText, Map<String, String> typed) throws Exception {
        Matcher form = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(html);
        while (form.find()) {
            if (!form.group(2).contains(">" + buttonText + "<")) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher input = Pattern.compile("<input([^>]*)>").matcher(form.group(2));
            while (input.find()) {
                String name = attr(input.group(1), "name"), type = attr(input.group(1), "type");
                if (name == null || ("checkbox".equals(type) && !input.group(1).contains(" checked"))) continue;
                fields.put(name, typed.containsKey(name) ? typed.get(name) : unescape(String.valueOf(attr(input.group(1), "value"))));
            }
            String action = attr(form.group(1), "action");
            String target = action == null ? pageUrl : resolve(unescape(action));
            if (form.group(1).contains("multipart/form-data")) {
                StringBuilder body = new StringBuilder();
                fields.forEach((k, v) -> body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(k)
                        .append("\"\r\n\r\n").append(v).append("\r\n"));
                body.append("--").append(BOUNDARY).append("--\r\n");
                open(target, body.toString().getBytes(StandardCharsets.UTF_8), "multipart/form-data; boundary=" + BOUNDARY);
            } else {
                StringBuilder body = new StringBuilder();
                fields.forEach((k, v) -> body.append(body.length() > 0 ? "&" : "").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
                open(target, body.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
            }
            return true;
        }
        return false;
    }

    /** A link against the page's URL, as a browser reads it ("?query" keeps the page's path). */
    private String resolve(String href) throws Exception {
        return href.startsWith("?") ? pageUrl.replaceFirst("\\?.*", "") + href : new URL(new URL(pageUrl), href).toString();
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** The inner HTML of the element with this id, or null when the page has none. */
    public String innerHtml(String id) {
        Matcher m = Pattern.compile("<(\\w+)[^>]*\\bid\\s*=\\s*[\"']" + Pattern.quote(id) + "[\"'][^>]*>(.*?)</\\1>", Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(2) : null;
    }

    private WebViewClient client() {
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    private void open(final String url, final byte[] postData, final String contentType) {
        super.loadUrl(url, null);
        main.post(() -> client().onPageStarted(real, url, null));
        new Thread(() -> {
            String page = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (postData != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(postData);
                    }
                }
                try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                    page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                System.out.println("WebView: " + url + ": " + e);
            }
            final String loaded = page;
            main.post(() -> {
                if (loaded == null) {
                    // as a WebView reports a page it can't reach: the main frame's request and why
                    client().onReceivedError(real, new WebResourceRequest() {
                        public Uri getUrl() { return Uri.parse(url); }
                        public boolean isForMainFrame() { return true; }
                        public boolean isRedirect() { return false; }
                        public boolean hasGesture() { return false; }
                        public String getMethod() { return postData == null ? "GET" : "POST"; }
                        public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                    }, new WebResourceError() {
                        public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                        public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
                    });
                    // then it finishes the page (its error page), as a WebView does
                    client().onPageFinished(real, url);
                } else {
                    html = loaded;
                    pageUrl = url;
                    client().onPageFinished(real, url);
                }
            });
        }).start();
    }

    private void runScript(String js) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "window", scope);
            ScriptableObject.putProperty(scope, "page", Context.javaToJS(this, scope));
            cx.evaluateString(scope, "var location = {href: String(page.url())};"
                    + "var document = {getElementById: function (id) { var h = page.innerHtml(id);"
                    + " return h == null ? null : {innerHTML: String(h)}; }};", "document", 1, null);
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                ScriptableObject.putProperty(scope, bridge.getKey(), bridgeObject(bridge.getValue()));
            }
            cx.evaluateString(scope, js, pageUrl, 1, null);
        } catch (RhinoException e) {
            System.out.println("WebView script: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** The object's @JavascriptInterface methods, callable from the script. */
    private static NativeObject bridgeObject(final Object target) {
        NativeObject object = new NativeObject();
        for (final Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            object.put(method.getName(), object, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object[] javaArgs = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        javaArgs[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
                    }
                    try {
                        return method.invoke(target, javaArgs);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return object;
    }
}
