/*
 * Runs PracenjeServis against a local HTTP server that answers Firestore commits and token
 * refreshes. Fixes are fed in on Robolectric's clock, and each test checks what reaches the web
 * and the stored documents. Time moves only through protekne. cekajDa polls for writes that finish
 * on server threads. Each test gets a fresh server with the one account rt1, and a Veb with
 * location already granted.
 */
package rs.garrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.garrotro.stubs.FirestoreStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Veb.SkriptaWebView.class)
public class PracenjeServisTest {
    /**
     * Full names of user u1's availability document and of job r1's document in project p1;
     * commits name them this way and the stub keys its map by them.
     */
    private static final String DOSTUPNOST = "projects/p1/databases/(default)/documents/dostupnost/u1";
    private static final String POSAO = "projects/p1/databases/(default)/documents/pracenje/r1";

    private FirestoreStub firestore;
    private Veb veb;

    @Before
    public void pocetak() throws Exception {
        firestore = new FirestoreStub();
        // Only refresh tokens in racuni get id tokens, so konfig's rt1 works and any other value
        // is refused.
        firestore.tokeni.racuni.add("rt1");
        veb = new Veb();
        // Grants both location permissions, so pokreni succeeds without a dialog.
        veb.dozvoli();
    }

    @After
    public void kraj() {
        firestore.stop();
    }

    private JSONObject konfig() throws Exception {
        return new JSONObject().put("uid", "u1").put("projekat", "p1").put("refreshToken", "rt1")
                .put("apiKey", "k1").put("firestoreUrl", firestore.url())
                .put("tokenUrl", firestore.url() + "token?key=");
    }

    private void protekne(int sekundi) {
        // idleFor moves the main looper's clock forward and runs every task that falls due, so the
        // service's timers fire as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sekundi));
    }

    private int upisa(String dokument) {
        // Counts the commits of one document; upisi keeps a name for each write, repeats included.
        return Collections.frequency(firestore.upisi, dokument);
    }

    private double polje(String dokument, String ime) throws Exception {
        return firestore.dokumenti.get(dokument).getJSONObject(ime).getDouble("doubleValue");
    }

    @Test
    public void foregroundNotificationFromConfig() throws Exception {
        PracenjeServis s = veb.pokreni(konfig().put("naslov", "Naslov").put("tekst", "Tekst")).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("pracenje", n.getChannelId());
        assertEquals("Naslov", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tekst", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_garrotro, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fixGoesToWebAsPozicija() throws Exception {
        String slusalac = veb.slusaj("pozicija");
        veb.pokreni(konfig());
        // Accuracy 12.6 m becomes tacnost 13, so it is rounded, not cut; the fix sets no speed, so
        // brzina is null.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 12.6f);
        JSONObject d = veb.cekaj(slusalac, 0).getJSONObject("data");
        assertEquals(44.8, d.getDouble("lat"), 1e-9);
        assertEquals(20.4, d.getDouble("lng"), 1e-9);
        assertEquals(13, d.getInt("tacnost"));
        assertTrue(d.isNull("brzina"));
        // The fix time comes from the clock Veb sets to 1_800_000_000_000 ms; a minute of slack
        // allows for drift.
        assertEquals(1_800_000_000_000L, d.getLong("vreme"), 60_000);
    }

    @Test
    public void weakFixesAreDropped() throws Exception {
        // Six fixes go in and four messages must come out: GPS 10 m, network 5 m, GPS 10 m and
        // network 60 m. The 6 km fix and the weaker network fix 5 s after GPS are dropped, while a
        // weaker network fix 31 s after GPS passes.
        String slusalac = veb.slusaj("pozicija");
        veb.pokreni(konfig().put("poslovi", new JSONArray().put("r1")));  // fixes every 5 s
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 6000);      // worse than 5 km
        protekne(5);
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        protekne(5);
        veb.fiks(LocationManager.NETWORK_PROVIDER, 44.9, 20.4, 50);    // weaker, 5 s after GPS
        protekne(5);
        veb.fiks(LocationManager.NETWORK_PROVIDER, 44.9, 20.4, 5);     // better than GPS
        protekne(5);
        // This GPS fix is kept even though it is weaker than the network fix 5 s before it.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        protekne(31);
        veb.fiks(LocationManager.NETWORK_PROVIDER, 45.0, 20.4, 60);    // weaker, 31 s after GPS
        veb.cekaj(slusalac, 3);
        assertEquals(4, veb.poruke(slusalac).size());
        assertEquals(5, veb.poruke(slusalac).get(1).getJSONObject("data").getInt("tacnost"));
    }

    @Test
    public void availabilityUpdatesOnlyLocationOfExistingDocumentAndRetries() throws Exception {
        // Job r1 makes fixes come every 5 s, and its write shows that the first fix has been
        // handled.
        veb.pokreni(konfig().put("dostupnost", true).put("poslovi", new JSONArray().put("r1")));
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(POSAO) == 1);
        assertFalse(firestore.dokumenti.containsKey(DOSTUPNOST)); // missing: not created

        firestore.dokumenti.put(DOSTUPNOST, new JSONObject()
                .put("ime", new JSONObject().put("stringValue", "Marko"))
                .put("lat", new JSONObject().put("doubleValue", 1)));
        protekne(5);
        // This fix comes only 5 s after the first, at the same place, so the 45 s and 250 m limits
        // would skip it; the write that failed on the missing document does not count as done.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 12.4f); // the failed write retries at once
        veb.cekajDa(() -> upisa(DOSTUPNOST) == 1);
        JSONObject d = firestore.dokumenti.get(DOSTUPNOST);
        assertEquals("Marko", d.getJSONObject("ime").getString("stringValue"));
        assertEquals(44.8, polje(DOSTUPNOST, "lat"), 1e-9);
        assertEquals(20.4, polje(DOSTUPNOST, "lng"), 1e-9);
        // 12.4 rounds to 12, which Firestore's REST JSON carries as an integerValue string.
        assertEquals("12", d.getJSONObject("tacnost").getString("integerValue"));
        assertTrue(d.getJSONObject("azurirano").has("timestampValue"));
        // Five fields: ime kept from before, and lat, lng, tacnost and azurirano written; only
        // those four are touched, and lat 1 is overwritten.
        assertEquals(5, d.length());
    }

    @Test
    public void availabilityThrottledBy45sAnd250mAndRewrittenWhileStanding() throws Exception {
        firestore.dokumenti.put(DOSTUPNOST, new JSONObject());
        veb.pokreni(konfig().put("dostupnost", true));                  // fixes every 20 s
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(DOSTUPNOST) == 1);
        protekne(20);
        // 0.003° of latitude is about 333 m, at roughly 111 km per degree.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.803, 20.4, 10);   // 20 s, 333 m: written
        veb.cekajDa(() -> upisa(DOSTUPNOST) == 2);
        protekne(20);
        veb.fiks(LocationManager.GPS_PROVIDER, 44.804, 20.4, 10);   // 20 s, 111 m: skipped
        protekne(26);
        // Time and distance both count from the last written fix at 44.803, so the skipped fix at
        // 44.804 reset neither; a write needs over 45 s or over 250 m.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.805, 20.4, 10);   // 46 s, 222 m: written
        veb.cekajDa(() -> upisa(DOSTUPNOST) == 3);
        assertEquals(44.805, polje(DOSTUPNOST, "lat"), 1e-9);
        protekne(180);                                              // standing still
        // No new fix is given: after 180 s without movement the service writes the last place
        // again on its own.
        veb.cekajDa(() -> upisa(DOSTUPNOST) == 4);
    }

    @Test
    public void jobTrackingReplacesDocumentEveryFiveSeconds() throws Exception {
        // The old field shows that job writes replace the whole document rather than merging into
        // it.
        firestore.dokumenti.put(POSAO, new JSONObject().put("staro", new JSONObject().put("stringValue", "x")));
        List<Boolean> budno = Collections.synchronizedList(new ArrayList<>());
        // priUpisu runs on the server thread during each commit and records whether the newest
        // wake lock is held at that moment.
        firestore.priUpisu = () -> budno.add(ShadowPowerManager.getLatestWakeLock().isHeld());
        veb.pokreni(konfig().put("poslovi", new JSONArray().put("r1").put("r2")));
        assertEquals(5_000, shadowOf(veb.app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(POSAO) == 1 && upisa(POSAO.replace("r1", "r2")) == 1);
        JSONObject d = firestore.dokumenti.get(POSAO);
        assertEquals(5, d.length());
        assertFalse(d.has("staro"));
        // With no speed on the fix, brzina is written as a null value, not left out.
        assertTrue(d.getJSONObject("brzina").isNull("nullValue"));
        assertEquals(20.4, polje(POSAO, "lng"), 1e-9);
        assertEquals(List.of(true, true), budno);                   // the second write is kept awake too
    }

    @Test
    public void jobTrackingSkippedOnlyWithin10sAnd50m() throws Exception {
        veb.pokreni(konfig().put("poslovi", new JSONArray().put("r1")));
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(POSAO) == 1);
        protekne(5);
        // 0.0003° is about 33 m, and only 5 s have passed since the last write: both are under the
        // limits, so the fix is skipped.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8003, 20.4, 10);  // 5 s, 33 m: skipped
        protekne(5);
        // 67 m from the last written fix at 44.8; the skipped fix does not count.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8006, 20.4, 10);  // 10 s, 67 m: written
        veb.cekajDa(() -> upisa(POSAO) == 2);
        protekne(11);
        // 11 s passes the 10 s limit even with no movement.
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8006, 20.4, 10);  // 11 s, same place: written
        veb.cekajDa(() -> upisa(POSAO) == 3);
        // No fourth write, so the skipped fix was not sent later.
        assertEquals(3, firestore.upisi.size());
    }

    @Test
    public void tokenReusedAndRefreshedOnceAfter401() throws Exception {
        veb.pokreni(konfig().put("poslovi", new JSONArray().put("r1")));
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(POSAO) == 1);
        protekne(11);
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(POSAO) == 2);
        // The second write reused the first id token, so only one has been issued.
        assertEquals(1, firestore.tokeni.brojIzdatih);
        firestore.tokeni.izdati.clear();                            // Firestore now answers 401
        protekne(11);
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(POSAO) == 3);
        // The 401 led to exactly one new token, and the write then went through.
        assertEquals(2, firestore.tokeni.brojIzdatih);
    }

    @Test
    public void refusedRefreshTokenSendsGreskaAndStops() throws Exception {
        String greska = veb.slusaj("greska");
        // nepoznat is not an account, so the token request gets 400.
        PracenjeServis s = veb.pokreni(konfig().put("refreshToken", "nepoznat")
                .put("poslovi", new JSONArray().put("r1"))).get();
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        assertEquals("Prijava je istekla. Otvorite aplikaciju i prijavite se ponovo.",
                veb.cekaj(greska, 0).getJSONObject("data").getString("poruka"));
        // The service stops itself after the refused refresh, and nothing is written.
        veb.cekajDa(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(firestore.upisi.isEmpty());
    }

    @Test
    public void pokreniWhileRunningUpdatesInPlace() throws Exception {
        // rt2 becomes a second account and u2's availability document exists, so the new config
        // can write for u2.
        firestore.tokeni.racuni.add("rt2");
        firestore.dokumenti.put(DOSTUPNOST.replace("u1", "u2"), new JSONObject());
        ServiceController<PracenjeServis> sc = veb.pokreni(konfig().put("dostupnost", true).put("naslov", "Stari"));
        firestore.dokumenti.put(DOSTUPNOST, new JSONObject());
        veb.fiks(LocationManager.GPS_PROVIDER, 44.8, 20.4, 10);
        veb.cekajDa(() -> upisa(DOSTUPNOST) == 1);

        // pokreni while the service runs changes it in place: no new start intent, the same static
        // instance, a new token for rt2, and a 5 s interval now that a job is listed.
        assertTrue(veb.pozovi("pokreni", konfig().put("uid", "u2").put("refreshToken", "rt2")
                .put("dostupnost", true).put("poslovi", new JSONArray().put("r1"))).getBoolean("success"));
        veb.cekajDa(() -> upisa(DOSTUPNOST.replace("u1", "u2")) == 1 && upisa(POSAO) == 1);
        assertNull(shadowOf(veb.app).getNextStartedService());
        assertSame(sc.get(), PracenjeServis.instanca);
        assertEquals(2, firestore.tokeni.brojIzdatih);
        Notification n = shadowOf(veb.app.getSystemService(android.app.NotificationManager.class))
                .getNotification(PracenjeServis.ID_OBAVESTENJA);
        // The new config sets no naslov, so Stari is not kept; the notification with the same id
        // is updated.
        assertEquals("Garrotro – primam zahteve", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(5_000, shadowOf(veb.app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void zaustaviStopsServiceAndClearsConfig() throws Exception {
        ServiceController<PracenjeServis> sc = veb.pokreni(konfig());
        assertTrue(veb.pozovi("zaustavi", new JSONObject()).getBoolean("success"));
        assertEquals(PracenjeServis.class.getName(),
                shadowOf(veb.app).getNextStoppedService().getComponent().getClassName());
        // After the stop and the destroy there is no instance, no location listener and no saved
        // konfig.
        sc.destroy();                                               // as Android does on stopService
        assertNull(PracenjeServis.instanca);
        assertTrue(shadowOf(veb.app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertFalse(veb.app.getSharedPreferences("pracenje", 0).contains("konfig"));
    }

    @Test
    public void restartWithoutIntentUsesSavedConfigElseStops() throws Exception {
        veb.pokreni(konfig().put("naslov", "Sacuvano"));
        // A second service is built without an intent, as after a sticky restart, and reads the
        // konfig saved by the first start.
        PracenjeServis ponovo = Robolectric.buildService(PracenjeServis.class).create().get();
        ponovo.onStartCommand(null, 0, 1);                          // sticky restart after a kill
        assertEquals("Sacuvano", shadowOf(ponovo).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        String greska = veb.slusaj("greska");
        // With the preferences cleared there is no saved konfig, so the restart reports greska and
        // stops itself.
        veb.app.getSharedPreferences("pracenje", 0).edit().clear().commit();
        PracenjeServis bez = Robolectric.buildService(PracenjeServis.class).create().get();
        bez.onStartCommand(null, 0, 1);
        assertEquals("Praćenje lokacije nije pokrenuto. Otvorite aplikaciju.",
                veb.cekaj(greska, 0).getJSONObject("data").getString("poruka"));
        assertTrue(shadowOf(bez).isStoppedBySelf());
    }

    @Test
    public void locationOffSendsGreska() throws Exception {
        String greska = veb.slusaj("greska");
        // With location off on the phone, pokreni still succeeds, and the running service then
        // reports greska.
        shadowOf(veb.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        veb.pokreni(konfig());
        assertEquals("Lokacija je isključena na telefonu. Uključite je u brzim podešavanjima.",
                veb.cekaj(greska, 0).getJSONObject("data").getString("poruka"));
    }
}
