/*
 * Runs a foreground service that listens for GPS and network location updates and writes them to
 * Firestore through its REST commit endpoint. Its JSON configuration comes from the start intent
 * or from shared preferences. Each accepted fix goes from onLocationChanged to naLokaciju, which
 * throttles writes and queues them on one background thread. Each queued write gets a cached or
 * refreshed ID token, commits, and stops the service on an authorization failure. Static fields
 * expose the running instance and a listener that gets fixes and error messages on the main
 * thread; notification channels and the language choice also live here.
 */
package rs.garrotro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servis u prvom planu koji prati lokaciju i upisuje dostupnost i praćenje poslova
 * u Firestore preko REST-a.
 */
public class PracenjeServis extends Service implements LocationListener {
    /**
     * Callback for the UI: pozicija receives each accepted fix on the main thread, because updates
     * are requested on the main looper, and greska receives messages posted through javiGresku.
     */
    interface Slusalac {
        void pozicija(Location l);
        void greska(String poruka);
    }

    /**
     * Volatile so a listener set from another thread is seen; each use copies it to a local first,
     * so clearing it between the check and the call cannot cause a null call.
     */
    static volatile Slusalac slusalac;
    /**
     * Set in onCreate and cleared in onDestroy, so other code can reach the running service, for
     * example to call azuriraj; null while no service exists.
     */
    static volatile PracenjeServis instanca;
    static final String TAG = "PrevezePracenje";
    static final String KANAL_HITNO = "hitno", KANAL_PRACENJE = "pracenje", KANAL_OBAVESTENJA = "obavestenja";
    static final int ID_OBAVESTENJA = 4107;
    /**
     * Preferences file holding the language choice and the last good configuration, which
     * onStartCommand falls back to when restarted without an intent.
     */
    private static final String PODESAVANJA = "pracenje";

    /**
     * Volatile because azuriraj replaces it on the main thread while the write thread reads it;
     * keys read include uid, projekat, firestoreUrl, tokenUrl, apiKey, refreshToken, dostupnost,
     * poslovi, naslov and tekst.
     */
    private volatile JSONObject konfig = new JSONObject();

    private LocationManager lm;
    private PowerManager.WakeLock budnost;
    /**
     * True while updates are requested from that provider; pokreniLokaciju uses them to skip
     * re-registration when the interval has not changed.
     */
    private boolean slusaGps, slusaMrezu;
    /**
     * Starts at -1 so the first pokreniLokaciju call never matches a target interval and registers
     * listeners.
     */
    private long interval = -1;

    private final Handler glavna = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so writes run one at a time in the order they were queued.
     */
    private final ExecutorService mreza = Executors.newSingleThreadExecutor();

    /**
     * token() reads and sets the token and its absolute expiry in epoch milliseconds under the
     * instance lock; azuriraj clears the token when the uid changes.
     */
    private String idToken;
    private long idTokenIstice;
    /**
     * Latest accepted fix, seeded from last known locations in pokreniLokaciju and reused by the
     * refresh loop and azuriraj.
     */
    private Location poslednja;
    /**
     * Time of the last queued availability write; volatile because the write thread resets it to 0
     * after a failed write, which makes the next fix pass the time test.
     */
    private volatile long dostupnostT;
    private double dostupnostLat, dostupnostLng;
    /**
     * Per job id, {time ms, lat, lng} of the last queued tracking write; concurrent because the
     * write thread removes entries after failures.
     */
    private final Map<String, double[]> pracenjeT = new ConcurrentHashMap<>();
    /**
     * With the 60 s check period, a phone that produces no other writes rewrites availability
     * about every 2 to 3 minutes.
     */
    private static final long OSVEZI_DOK_STOJI_MS = 120_000;

    // Dok se telefon ne pomera nema novih tačaka, pa se dostupnost povremeno ponovo upiše.
    private final Runnable osvezavanje = new Runnable() {
        @Override
        public void run() {
            // Forces a rewrite only when a fix exists and the last availability write is older
            // than the limit; naLokaciju still checks the dostupnost flag and applies the job
            // throttle.
            if (poslednja != null && System.currentTimeMillis() - dostupnostT > OSVEZI_DOK_STOJI_MS) {
                naLokaciju(poslednja, true);
            }
            // Reschedules itself, so once posted it repeats every minute until removeCallbacks or
            // onDestroy clears the handler.
            glavna.postDelayed(this, 60_000);
        }
    };

    /**
     * Stores only en or sr: any value other than exactly en, including null, is saved as sr.
     */
    static void sacuvajJezik(Context ctx, String jezik) {
        ctx.getSharedPreferences(PODESAVANJA, MODE_PRIVATE).edit()
                .putString("jezik", "en".equals(jezik) ? "en" : "sr").apply();
    }

    /**
     * The language is read fresh on each call and defaults to sr, so text built after sacuvajJezik
     * follows the new choice.
     */
    static String t(Context ctx, String sr, String en) {
        String jezik = ctx.getSharedPreferences(PODESAVANJA, MODE_PRIVATE).getString("jezik", "sr");
        return "en".equals(jezik) ? en : sr;
    }

    static void napraviKanale(Context ctx) {
        // Channels exist only from API 26, so on older systems nothing is created.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // Hitni zahtevi: visok prioritet, vibracija, zvuk i vidljivost na zaključanom ekranu.
        NotificationChannel hitno = new NotificationChannel(KANAL_HITNO,
                t(ctx, "Hitni zahtevi (šlep odmah)", "Urgent requests (tow truck now)"),
                NotificationManager.IMPORTANCE_HIGH);
        hitno.setDescription(t(ctx, "Novi hitni posao u vašoj blizini", "New urgent job near you"));
        hitno.enableVibration(true);
        // The array alternates wait and vibrate durations in milliseconds, starting with no wait.
        hitno.setVibrationPattern(new long[]{0, 400, 150, 400, 150, 800});
        hitno.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
        hitno.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationChannel ob = new NotificationChannel(KANAL_OBAVESTENJA,
                t(ctx, "Ponude, poruke i poslovi", "Offers, messages and jobs"),
                NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel prac = new NotificationChannel(KANAL_PRACENJE,
                t(ctx, "Slanje lokacije", "Location sharing"),
                NotificationManager.IMPORTANCE_LOW);
        prac.setDescription(t(ctx,
                "Stalno obaveštenje dok je uključeno „Primam zahteve“ ili traje posao",
                "Ongoing notification while “Accepting requests” is on or a job is in progress"));
        prac.setShowBadge(false);

        // Called from each onCreate; creating a channel that already exists keeps the user's
        // settings for it.
        nm.createNotificationChannel(hitno);
        nm.createNotificationChannel(ob);
        nm.createNotificationChannel(prac);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanca = this;
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        budnost = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garrotro:upis");
        // Reference counted: each queued write holds the lock until it finishes or its 30 s timeout
        // runs out, so the first finished write does not free it for the ones still queued.
        budnost.setReferenceCounted(true);
        napraviKanale(this);
    }

    @Override
    public int onStartCommand(Intent namera, int oznake, int id) {
        SharedPreferences p = getSharedPreferences(PODESAVANJA, MODE_PRIVATE);
        // When the system restarts a sticky service the intent is null, so the saved configuration
        // is used instead.
        String k = namera != null ? namera.getStringExtra("konfig") : null;
        if (k == null) k = p.getString("konfig", null);
        try {
            // With no configuration at all, the throw leads into the same cleanup as malformed
            // JSON or a failed startForeground.
            if (k == null) throw new IllegalStateException("nema podešavanja");
            konfig = new JSONObject(k);
            // Puts the service in the foreground before any location work; the location type is
            // passed only from API 29.
            ServiceCompat.startForeground(this, ID_OBAVESTENJA, obavestenje(),
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (Exception e) {
            Log.w(TAG, "Praćenje nije pokrenuto: " + e);
            javiGresku(t(this, "Praćenje lokacije nije pokrenuto. Otvorite aplikaciju.",
                    "Location tracking did not start. Open the app."));
            // Drops the saved configuration so a later restart does not retry the same bad data.
            p.edit().remove("konfig").apply();
            stopSelf();
            // NOT_STICKY so the system does not restart a service that failed to start.
            return START_NOT_STICKY;
        }
        // Saved only after a successful start, so a sticky restart resumes with the same settings.
        p.edit().putString("konfig", k).apply();
        pokreniLokaciju();
        // Removing before posting keeps repeated start commands from stacking several refresh
        // loops.
        glavna.removeCallbacks(osvezavanje);
        glavna.postDelayed(osvezavanje, 60_000);
        return START_STICKY;
    }

    /**
     * Replaces the configuration while running, saves it for restarts and reissues the
     * notification text. optString gives an empty string for a missing uid. When the uid changes,
     * the cached token and both throttles are reset so the next fix writes for the new user at
     * once. pokreniLokaciju then switches the interval if the job list became empty or non-empty,
     * and the last fix is pushed right away under the new settings.
     */
    void azuriraj(JSONObject novo) {
        String stariUid = konfig.optString("uid");
        konfig = novo;
        getSharedPreferences(PODESAVANJA, MODE_PRIVATE).edit()
                .putString("konfig", novo.toString()).apply();
        if (!stariUid.equals(novo.optString("uid"))) {
            idToken = null; dostupnostT = 0; pracenjeT.clear();
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ID_OBAVESTENJA, obavestenje());
        pokreniLokaciju();
        if (poslednja != null) naLokaciju(poslednja, false);
    }

    @Override
    public void onDestroy() {
        instanca = null;
        // Drops every pending handler post, including the refresh loop.
        glavna.removeCallbacksAndMessages(null);
        // Errors while removing updates are ignored so the rest of the cleanup still runs.
        try { lm.removeUpdates(this); } catch (Exception ignore) {}
        // With the configuration gone, a later sticky restart finds none and stops itself in
        // onStartCommand.
        getSharedPreferences(PODESAVANJA, MODE_PRIVATE).edit().remove("konfig").apply();
        // shutdown lets queued writes finish, while upisi drops any new ones.
        mreza.shutdown();
        if (budnost.isHeld()) budnost.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private Notification obavestenje() {
        // Tapping the notification opens MainActivity, reusing an instance already on top instead
        // of stacking a new one.
        PendingIntent otvori = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Title and text come from the configuration and fall back to fixed strings in the chosen
        // language.
        String naslov = konfig.optString("naslov", t(this,
                "Garrotro – primam zahteve", "Garrotro – accepting requests"));
        String tekst = konfig.optString("tekst", t(this,
                "Lokacija se šalje i kad je ekran zaključan.",
                "Location is sent even when the screen is locked."));
        // Low priority and only-alert-once keep the ongoing notification quiet when azuriraj
        // reissues it; FOREGROUND_SERVICE_IMMEDIATE asks the system to show it without the usual
        // delay.
        return new NotificationCompat.Builder(this, KANAL_PRACENJE)
                .setSmallIcon(R.drawable.ic_stat_garrotro)
                .setColor(0xFFF97316)
                .setContentTitle(naslov)
                .setContentText(tekst)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(tekst))
                .setContentIntent(otvori)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    // ===== Lokacija =====

    private boolean imaPoslove() {
        // True only when poslovi is a non-empty array; a missing or differently typed value counts
        // as no jobs.
        JSONArray p = konfig.optJSONArray("poslovi");
        return p != null && p.length() > 0;
    }

    private void pokreniLokaciju() {
        long cilj = imaPoslove() ? 5_000 : 20_000; // aktivan posao: češće; samo dostupan: štedljivo
        // Returns early only when the interval is unchanged and at least one provider is
        // registered, so a call after a failed registration tries again.
        if (cilj == interval && (slusaGps || slusaMrezu)) return;
        interval = cilj;
        try {
            // Old registrations are removed first so the listener is never registered twice with
            // different intervals.
            lm.removeUpdates(this);
            slusaMrezu = false; slusaGps = false;
            // Only GPS is gated on fine location permission; the network request has no check, and
            // a SecurityException from it lands in the catch below.
            boolean dozvolaGps = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (dozvolaGps && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // A distance filter of 0 means updates come by time alone; they arrive on the main
                // looper, the same thread as the handler.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, this, Looper.getMainLooper());
                slusaGps = true;
            }
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0f, this, Looper.getMainLooper());
                slusaMrezu = true;
            }
            if (poslednja == null) {
                // Početna tačka: najnovija poslednja poznata lokacija, ne starija od 5 minuta.
                for (String prov : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (prov.equals(LocationManager.GPS_PROVIDER) && !dozvolaGps) continue;
                    Location l = lm.getLastKnownLocation(prov);
                    // Example: a GPS fix 2 minutes old and a network fix 1 minute old both pass
                    // the 300 s limit, and the network one is kept because its time is later.
                    if (l != null && System.currentTimeMillis() - l.getTime() < 300_000
                            && (poslednja == null || l.getTime() > poslednja.getTime())) poslednja = l;
                }
            }
            // Warns only when both providers are off; one enabled provider is enough to continue.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                javiGresku(t(this, "Lokacija je isključena na telefonu. Uključite je u brzim podešavanjima.",
                        "Location is turned off on the phone. Turn it on in quick settings."));
        } catch (SecurityException e) {
            javiGresku(t(this, "Lokacija nije dozvoljena.", "Location permission is not granted."));
            // Without permission there is nothing to track, so the service stops itself.
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location l) {
        // Fixes reporting an accuracy worse than 5 km are dropped.
        if (l.hasAccuracy() && l.getAccuracy() > 5000) return;
        // Keeps a GPS fix from being replaced by a less accurate non-GPS fix within 30 s. Example:
        // GPS at 8 m, then a network fix at 40 m 10 s later is ignored; the same network fix 35 s
        // later is accepted.
        if (poslednja != null && !LocationManager.GPS_PROVIDER.equals(l.getProvider())
                && LocationManager.GPS_PROVIDER.equals(poslednja.getProvider())
                && l.getTime() - poslednja.getTime() < 30_000
                && l.getAccuracy() > poslednja.getAccuracy()) return;
        poslednja = l;
        Slusalac s = slusalac;
        if (s != null) s.pozicija(l);
        naLokaciju(l, false);
    }

    @Override public void onProviderDisabled(String provider) {
        // Reports an error only when the last of the two providers goes off.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            javiGresku(t(this, "Lokacija je isključena na telefonu. Uključite je u brzim podešavanjima.",
                    "Location is turned off on the phone. Turn it on in quick settings."));
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}

    /**
     * Decides which writes a fix triggers. Throttle state is updated before each write is queued,
     * so fixes that arrive while a write is pending do not queue duplicates.
     */
    private void naLokaciju(Location l, boolean forsiraj) {
        long sada = System.currentTimeMillis();
        double lat = l.getLatitude(), lng = l.getLongitude();
        // Example: a last write 20 s ago at a point 300 m away passes, because 300 > 250; 20 s and
        // 100 m does not. After dostupnostT is reset to 0, the time test passes for any fix.
        if (konfig.optBoolean("dostupnost")
                && (forsiraj || sada - dostupnostT > 45_000
                    || razdaljinaM(dostupnostLat, dostupnostLng, lat, lng) > 250)) {
            dostupnostT = sada; dostupnostLat = lat; dostupnostLng = lng;
            upisi(() -> upisiDostupnost(l));
        }
        JSONArray poslovi = konfig.optJSONArray("poslovi");
        if (poslovi != null) for (int i = 0; i < poslovi.length(); i++) {
            String rid = poslovi.optString(i);
            double[] poLast = pracenjeT.get(rid);
            // Example: a job written 8 s ago 30 m away is skipped; one written 12 s ago, or 60 m
            // away, is written.
            if (poLast != null && sada - poLast[0] <= 10_000
                    && razdaljinaM(poLast[1], poLast[2], lat, lng) <= 50) continue;
            pracenjeT.put(rid, new double[]{sada, lat, lng});
            upisi(() -> upisiPracenje(rid, l));
        }
    }

    private static double razdaljinaM(double lat1, double lng1, double lat2, double lng2) {
        // Returns the distance in meters, which distanceBetween puts in the first element of the
        // result array.
        float[] r = new float[1]; Location.distanceBetween(lat1, lng1, lat2, lng2, r); return r[0];
    }

    // ===== Upis u Firestore (REST) =====

    private interface Upis { void izvrsi() throws Exception; }

    /**
     * Each call takes its own 30 s hold on the reference-counted wake lock before queuing, and the
     * task releases one hold when it ends.
     */
    private void upisi(Upis upis) {
        // Once onDestroy has shut the executor down, new writes are dropped instead of being
        // rejected with an exception.
        if (mreza.isShutdown()) return;
        // WakeLock sa vremenskim ograničenjem, da ne bi ostao zauzet ako se upis zaglavi.
        budnost.acquire(30_000);
        mreza.execute(() -> {
            try {
                upis.izvrsi();
            } catch (NeovlascenException e) {
                Log.w(TAG, "Prijava više ne važi: " + e.getMessage());
                javiGresku(t(this, "Prijava je istekla. Otvorite aplikaciju i prijavite se ponovo.",
                        "Your sign-in has expired. Open the app and sign in again."));
                glavna.post(this::stopSelf);
            } catch (Exception e) {
                Log.w(TAG, "Upis nije uspeo: " + e.getMessage());
                dostupnostT = 0; // probaće ponovo na sledećoj tački
            } finally {
                // Checked first because releasing a reference-counted lock after all its holds
                // have timed out throws.
                if (budnost.isHeld()) budnost.release();
            }
        });
    }

    /**
     * Wraps a number in the Firestore REST typed value form for a double.
     */
    private static JSONObject broj(double v) throws Exception {
        return new JSONObject().put("doubleValue", v);
    }

    /**
     * Accuracy is rounded to whole meters and sent as an integer value, which this format carries
     * as a decimal string, for example 12.6 becomes "13"; without accuracy the field is set to
     * null.
     */
    private static JSONObject ceo(Location l) throws Exception {
        return l.hasAccuracy()
                ? new JSONObject().put("integerValue", String.valueOf(Math.round(l.getAccuracy())))
                : new JSONObject().put("nullValue", JSONObject.NULL);
    }

    /**
     * Example: dostupnost/<uid> becomes
     * projects/<projekat>/databases/(default)/documents/dostupnost/<uid>, the full name the commit
     * body expects.
     */
    private String dokument(String kolPut) {
        return "projects/" + konfig.optString("projekat")
                + "/databases/(default)/documents/" + kolPut;
    }

    // Menja samo lat/lng/tacnost postojećeg dokumenta dostupnosti i upisuje serversko vreme.
    private void upisiDostupnost(Location l) throws Exception {
        JSONObject polja = new JSONObject()
                .put("lat", broj(l.getLatitude()))
                .put("lng", broj(l.getLongitude()))
                .put("tacnost", ceo(l));
        // Because of the exists precondition, a missing document makes the commit return a non-200
        // status, which upisi treats as an ordinary failure by resetting dostupnostT.
        JSONObject upis = new JSONObject()
                .put("update", new JSONObject()
                        .put("name", dokument("dostupnost/" + konfig.optString("uid")))
                        .put("fields", polja))
                .put("updateMask", new JSONObject().put("fieldPaths",
                        new JSONArray().put("lat").put("lng").put("tacnost")))
                .put("updateTransforms", new JSONArray().put(new JSONObject()
                        .put("fieldPath", "azurirano")
                        .put("setToServerValue", "REQUEST_TIME")))
                .put("currentDocument", new JSONObject().put("exists", true));
        commit(upis);
    }

    /**
     * Without an update mask, this write replaces the whole job document with these fields and
     * creates it if missing, unlike the availability write; speed is null when the fix has none.
     */
    private void upisiPracenje(String rid, Location l) throws Exception {
        JSONObject polja = new JSONObject()
                .put("lat", broj(l.getLatitude()))
                .put("lng", broj(l.getLongitude()))
                .put("tacnost", ceo(l))
                .put("brzina", l.hasSpeed()
                        ? broj(l.getSpeed())
                        : new JSONObject().put("nullValue", JSONObject.NULL));
        JSONObject upis = new JSONObject()
                .put("update", new JSONObject()
                        .put("name", dokument("pracenje/" + rid))
                        .put("fields", polja))
                .put("updateTransforms", new JSONArray().put(new JSONObject()
                        .put("fieldPath", "azurirano")
                        .put("setToServerValue", "REQUEST_TIME")));
        try {
            commit(upis);
        } catch (Exception e) {
            // Neuspeo upis: sledeća tačka za ovaj posao se upisuje bez čekanja.
            pracenjeT.remove(rid);
            // Rethrown so upisi still logs the failure.
            throw e;
        }
    }

    /**
     * Sends one write per commit request. A 401 with the cached token gets one retry with a
     * freshly refreshed token; any other non-200 status, or a second failure, throws with at most
     * the first 300 characters of the response.
     */
    private void commit(JSONObject upis) throws Exception {
        String url = konfig.optString("firestoreUrl") + "projects/" + konfig.optString("projekat")
                + "/databases/(default)/documents:commit";
        String telo = new JSONObject().put("writes", new JSONArray().put(upis)).toString();
        Odgovor r = posalji(url, telo, "application/json", token(false));
        if (r.kod == 401) r = posalji(url, telo, "application/json", token(true));
        if (r.kod != 200) {
            String detalj = r.telo.substring(0, Math.min(300, r.telo.length()));
            throw new Exception("Firestore " + r.kod + ": " + detalj);
        }
    }

    /**
     * Marks an authorization failure that retrying cannot fix; upisi stops the service when it
     * catches one.
     */
    private static class NeovlascenException extends Exception {
        NeovlascenException(String m) { super(m); }
    }

    /**
     * Reuses the cached token while more than 2 minutes of its life remain, unless obnovi forces a
     * refresh; for example a token lasting 3600 s is reused until 3480 s. Refresh statuses 400,
     * 401 and 403 throw NeovlascenException, while other non-200 statuses throw a plain exception
     * that upisi treats as retryable.
     */
    private synchronized String token(boolean obnovi) throws Exception {
        if (!obnovi && idToken != null
                && System.currentTimeMillis() < idTokenIstice - 120_000) return idToken;
        String rt = konfig.optString("refreshToken");
        if (rt.isEmpty()) throw new NeovlascenException("nema tokena"); // javi da ugasi servis
        // The refresh is sent without an Authorization header, with the refresh token URL-encoded
        // in a form body.
        Odgovor r = posalji(
                konfig.optString("tokenUrl")
                        + URLEncoder.encode(konfig.optString("apiKey"), "UTF-8"),
                "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(rt, "UTF-8"),
                "application/x-www-form-urlencoded", null);
        if (r.kod == 400 || r.kod == 401 || r.kod == 403)
            throw new NeovlascenException(r.telo);
        if (r.kod != 200) throw new Exception("Token " + r.kod);
        JSONObject j = new JSONObject(r.telo);
        idToken = j.getString("id_token");
        // expires_in is read as seconds, defaulting to 3600, and turned into an absolute expiry in
        // milliseconds.
        idTokenIstice = System.currentTimeMillis() + Long.parseLong(j.optString("expires_in", "3600")) * 1000L;
        return idToken;
    }

    private static class Odgovor { int kod; String telo; }

    /**
     * Error statuses come back as a normal result carrying the error body rather than an
     * exception, so callers decide what each status means.
     */
    private static Odgovor posalji(String url, String telo, String tip, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", tip);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(telo.getBytes(StandardCharsets.UTF_8));
            }
            Odgovor r = new Odgovor();
            r.kod = c.getResponseCode();
            // Statuses from 400 up are read from the error stream, which may be null and then
            // leaves the body empty.
            InputStream is = r.kod < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
                is.close();
            }
            r.telo = b.toString("UTF-8");
            return r;
        } finally {
            // Disconnecting in finally frees the connection even when writing or reading fails.
            c.disconnect();
        }
    }

    /** Prosleđuje poruku o grešci slušaocu, ako postoji, na glavnoj niti. */
    private void javiGresku(String poruka) {
        // Posting to the main handler lets the write thread report errors while the listener is
        // called on the main thread.
        glavna.post(() -> {
            Slusalac s = slusalac;
            if (s != null) s.greska(poruka);
        });
    }
}
