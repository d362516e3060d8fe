/*
 * Drives the Pracenje plugin as the web does, posting calls through Veb and reading the answers
 * the bridge sends back as scripts, which the SkriptaWebView shadow records. The tests cover
 * pokreni with the location permission denied and granted, stanje before and after the service
 * starts, language switching of channel names and error text, and opening the app's settings
 * screen. Each test builds its own Veb and so its own activity.
 */
package rs.garrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Veb.SkriptaWebView.class)
public class PracenjePluginTest {
    private final Veb veb = new Veb();

    /** pokreni without permission: Android shows its dialog, and the user answers it. */
    private JSONObject pokreniPaOdgovori(boolean dozvoli) throws Exception {
        // posalji returns the callbackId at once, since the answer comes only after the permission
        // dialog below is answered.
        String id = veb.posalji("pokreni", new JSONObject().put("uid", "u1"));
        ShadowActivity.IntentForResult dijalog;
        // Polls up to 1000 times at 10 ms for the permission request, which Android starts as an
        // activity for result; past that the test fails.
        for (int i = 0; (dijalog = shadowOf(veb.aktivnost).getNextStartedActivityForResult()) == null; i++) {
            if (i == 1000) fail("no permission request");
            Thread.sleep(10);
        }
        String[] dozvole = dijalog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(dozvole).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the denied case
        // fills it; the granted case also grants the permissions on the shadow app so later checks
        // agree.
        int[] odgovori = new int[dozvole.length];
        if (dozvoli) veb.dozvoli();
        else Arrays.fill(odgovori, PackageManager.PERMISSION_DENIED);
        shadowOf(veb.aktivnost).receiveResult(dijalog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", dozvole)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", odgovori));
        // The first message on pokreni's callbackId is its resolve or reject.
        return veb.cekaj(id, 0);
    }

    @Test
    public void pokreniAsksForLocationThenRejectsOrStarts() throws Exception {
        JSONObject odbijeno = pokreniPaOdgovori(false);
        assertFalse(odbijeno.getBoolean("success"));
        assertEquals("DOZVOLA", odbijeno.getJSONObject("error").getString("code"));
        assertEquals("Lokacija nije dozvoljena.", odbijeno.getJSONObject("error").getString("message"));

        // The second run is a new call with its own callbackId; once granted, pokreni starts
        // PracenjeServis with the options as a JSON string in the konfig extra.
        assertTrue(pokreniPaOdgovori(true).getBoolean("success"));
        Intent servis = shadowOf(veb.app).getNextStartedService();
        assertEquals(PracenjeServis.class.getName(), servis.getComponent().getClassName());
        assertEquals("u1", new JSONObject(servis.getStringExtra("konfig")).getString("uid"));
    }

    @Test
    public void stanjeFollowsServiceAndPermission() throws Exception {
        JSONObject pre = veb.pozovi("stanje", new JSONObject()).getJSONObject("data");
        assertFalse(pre.getBoolean("radi"));
        assertEquals("prompt", pre.getString("lokacija"));
        assertTrue(pre.getBoolean("stednjaBaterije"));

        veb.dozvoli();
        // Veb.pokreni both calls the plugin and creates the service from the started intent, after
        // which radi turns true.
        veb.pokreni(new JSONObject());
        JSONObject posle = veb.pozovi("stanje", new JSONObject()).getJSONObject("data");
        assertTrue(posle.getBoolean("radi"));
        assertEquals("granted", posle.getString("lokacija"));
    }

    @Test
    public void jezikSavesEnglishElseSerbian() throws Exception {
        NotificationManager nm = veb.app.getSystemService(NotificationManager.class);
        assertTrue(veb.pozovi("jezik", new JSONObject().put("jezik", "en")).getBoolean("success"));
        assertEquals("Location sharing", nm.getNotificationChannel("pracenje").getName());
        assertEquals("Urgent requests (tow truck now)", nm.getNotificationChannel("hitno").getName());
        assertEquals("Location permission is not granted.",
                pokreniPaOdgovori(false).getJSONObject("error").getString("message"));

        // Any code other than en, here de, goes back to Serbian and is saved as sr.
        veb.pozovi("jezik", new JSONObject().put("jezik", "de"));
        assertEquals("Slanje lokacije", nm.getNotificationChannel("pracenje").getName());
        assertEquals("sr", veb.app.getSharedPreferences("pracenje", 0).getString("jezik", null));
    }

    @Test
    public void podesavanjaBaterijeOpensAppDetails() throws Exception {
        assertTrue(veb.pozovi("podesavanjaBaterije", new JSONObject()).getBoolean("success"));
        Intent ekran = shadowOf(veb.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ekran.getAction());
        assertEquals("package:rs.garrotro.app", ekran.getDataString());
    }
}
