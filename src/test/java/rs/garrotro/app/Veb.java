package rs.garrotro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The web side of the app in tests: MainActivity as Android starts it, and calls as Capacitor's JS makes them. */
class Veb {
    /** Keeps every script the bridge evaluates, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class SkriptaWebView extends ShadowWebView {
        final List<String> skripte = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (skripte) { skripte.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    final MainActivity aktivnost;
    final Application app;
    private int sledeciId;

    Veb() {
        // Tests run the app's classes instrumented, so their clock is Robolectric's: start it at a real date.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Static state outlives a test: a service left running by the last one is stopped first.
        if (PracenjeServis.instanca != null) PracenjeServis.instanca.onDestroy();
        aktivnost = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = aktivnost.getApplication();
    }

    void dozvoli() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The web's pokreni(config), then the service as Android starts it from the intent. */
    ServiceController<PracenjeServis> pokreni(JSONObject konfig) throws Exception {
        if (!pozovi("pokreni", konfig).getBoolean("success")) fail("pokreni rejected");
        Intent namera = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(PracenjeServis.class, namera).create().startCommand(0, 1);
    }

    /** Subscribes to a plugin event as the web's addListener does; events come to this callbackId. */
    String slusaj(String dogadjaj) throws Exception {
        return posalji("addListener", new JSONObject().put("eventName", dogadjaj));
    }

    /** Android delivers a fix with the given provider, place and accuracy, timed now (on the app's clock). */
    void fiks(String provajder, double lat, double lng, float tacnost) {
        Location l = new Location(provajder);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(tacnost);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    void cekajDa(BooleanSupplier uslov) throws Exception {
        // Counted, not timed: this class runs on Robolectric's clock too.
        for (int i = 0; !uslov.getAsBoolean(); i++) {
            if (i == 1000) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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
        cekajDa(() -> poruke(id).size() > n);
        return poruke(id).get(n);
    }

    /** The messages that reached window.Capacitor.fromNative for this callbackId. */
    List<JSONObject> poruke(String id) {
        List<JSONObject> out = new ArrayList<>();
        SkriptaWebView web = Shadow.extract(aktivnost.getBridge().getWebView());
        List<String> skripte;
        synchronized (web.skripte) { skripte = new ArrayList<>(web.skripte); }
        for (String s : skripte) {
            String pocetak = "window.Capacitor.fromNative(";
            if (!s.startsWith(pocetak)) continue;
            try {
                JSONObject j = new JSONObject(s.substring(pocetak.length(), s.length() - 1));
                if (id.equals(j.optString("callbackId"))) out.add(j);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }
}
