package rs.garrotro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The web side of the app in tests: MainActivity as Android starts it, and calls as Capacitor's JS makes them. */
class Veb {
    /** Keeps every script the bridge evaluates, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class SkriptaWebView extends ShadowWebView {
        static final List<String> SKRIPTE = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (SKRIPTE) { SKRIPTE.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> kontroler;
    final MainActivity aktivnost;
    private int sledeciId;

    Veb() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        SkriptaWebView.SKRIPTE.clear();
        kontroler = Robolectric.buildActivity(MainActivity.class).setup();
        aktivnost = kontroler.get();
    }

    /** Posts a call to the plugin as Capacitor's JS does and returns its callbackId. */
    String posalji(String metod, JSONObject opcije) throws Exception {
        String id = "" + (++sledeciId);
        JSONObject poruka = new JSONObject().put("callbackId", id).put("pluginId", "Pracenje")
                .put("methodName", metod).put("options", opcije);
        MessageHandler rukovalac = (MessageHandler) shadowOf(aktivnost.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        rukovalac.postMessage(poruka.toString());
        return id;
    }

    /** Calls a plugin method and waits for the answer that the web gets. */
    JSONObject pozovi(String metod, JSONObject opcije) throws Exception {
        return cekaj(posalji(metod, opcije), 0);
    }

    /** Waits for the n-th (from 0) message to the web with this callbackId. */
    JSONObject cekaj(String id, int n) throws Exception {
        long kraj = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < kraj) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> poruke = poruke(id);
            if (poruke.size() > n) return poruke.get(n);
            Thread.sleep(10);
        }
        fail("no answer to the web for callback " + id);
        return null;
    }

    /** The messages that reached window.Capacitor.fromNative for this callbackId. */
    List<JSONObject> poruke(String id) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        List<String> skripte;
        synchronized (SkriptaWebView.SKRIPTE) { skripte = new ArrayList<>(SkriptaWebView.SKRIPTE); }
        for (String s : skripte) {
            String pocetak = "window.Capacitor.fromNative(";
            if (!s.startsWith(pocetak)) continue;
            JSONObject j = new JSONObject(s.substring(pocetak.length(), s.length() - 1));
            if (id.equals(j.optString("callbackId"))) out.add(j);
        }
        return out;
    }
}
