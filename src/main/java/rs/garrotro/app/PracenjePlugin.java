/*
 * Connects the web view to a foreground location service, PracenjeServis. When the plugin loads,
 * it installs a static listener on the service that turns each Location into a "pozicija" event
 * and each error text into a "greska" event, and it clears that listener when the plugin is
 * destroyed. pokreni first requires fine or coarse location permission. If the service is already
 * running, it hands the call's whole JSON data to that instance as new configuration; otherwise it
 * starts the service with the configuration as a string extra. The other methods stop the service,
 * report its state, save the language and rebuild the notification channels, or open the app
 * settings.
 */
package rs.garrotro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * Capacitor plugin "Pracenje" — most između veb prikaza i PracenjeServisa.
 *
 * API:
 *   pokreni({ ... })          — traži dozvolu i podiže servis (ili ga ažurira ako već radi)
 *   zaustavi()                — zaustavlja praćenje
 *   stanje()                  — { radi, lokacija, stednjaBaterije }
 *   jezik({ jezik })          — čuva jezik i ponovo pravi kanale obaveštenja
 *   podesavanjaBaterije()     — otvara podešavanja aplikacije
 * Događaji ka vebu: "pozicija", "greska".
 */
@CapacitorPlugin(
    name = "Pracenje",
    permissions = {
        @Permission(alias = "lokacija", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        })
    }
)
public class PracenjePlugin extends Plugin {

    // Handler on the main looper, so azuriraj runs on the main thread whatever thread the plugin
    // call arrives on.
    private final Handler glavna = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Servis prijavljuje pozicije i greške kroz jedini statički slušalac;
        // tu ih samo prosleđujemo vebu kao Capacitor događaje.
        PracenjeServis.slusalac = new PracenjeServis.Slusalac() {
            @Override
            public void pozicija(Location loc) {
                JSObject d = new JSObject();
                d.put("lat", loc.getLatitude());
                d.put("lng", loc.getLongitude());
                // Accuracy is rounded to whole metres (12.6 becomes 13), and a missing value is
                // sent as null so the web side can tell "unknown" apart from zero.
                d.put("tacnost", loc.hasAccuracy() ? Integer.valueOf(Math.round(loc.getAccuracy())) : null);
                d.put("brzina", loc.hasSpeed() ? Double.valueOf(loc.getSpeed()) : null);
                // Milliseconds since the Unix epoch, as Location reports it.
                d.put("vreme", loc.getTime());
                notifyListeners("pozicija", d);
            }
            @Override
            public void greska(String poruka) {
                JSObject d = new JSObject();
                d.put("poruka", poruka);
                notifyListeners("greska", d);
            }
        };
    }

    @Override
    protected void handleOnDestroy() {
        // Drops the static reference so the service no longer points at this destroyed plugin's
        // listener.
        PracenjeServis.slusalac = null;
        super.handleOnDestroy();
    }

    private boolean imaLokaciju() {
        // Either permission is enough, so a user who grants only approximate location still
        // passes.
        return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void pokreni(PluginCall poziv) {
        if (!imaLokaciju()) {
            // Capacitor keeps the call and passes it to posleDozvole once the user answers the
            // prompt.
            requestPermissionForAlias("lokacija", poziv, "posleDozvole");
            return;
        }
        pokreniUslugu(poziv);
    }

    @PermissionCallback
    private void posleDozvole(PluginCall poziv) {
        // Checks again because the user may have refused; the rejection text comes from t in the
        // saved language, with code "DOZVOLA".
        if (!imaLokaciju()) {
            poziv.reject(PracenjeServis.t(getContext(),
                "Lokacija nije dozvoljena.", "Location permission is not granted."), "DOZVOLA");
            return;
        }
        pokreniUslugu(poziv);
    }

    private void pokreniUslugu(PluginCall poziv) {
        JSONObject cfg = poziv.getData();
        // A non-null instance is taken to mean the service is running; copying it into a local
        // keeps the posted lambda on this same instance even if the field changes first.
        PracenjeServis postoji = PracenjeServis.instanca;
        if (postoji != null) {
            // Servis već radi — menjaj mu konfiguraciju na licu mesta, na glavnoj niti.
            glavna.post(() -> postoji.azuriraj(cfg));
            // Resolves before the posted update has actually run.
            poziv.resolve();
            return;
        }
        try {
            // The configuration travels as a JSON string because an Intent extra cannot hold a
            // JSONObject directly.
            Intent i = new Intent(getContext(), PracenjeServis.class)
                .putExtra("konfig", cfg.toString());
            ContextCompat.startForegroundService(getContext(), i);
            poziv.resolve();
        } catch (Exception e) {
            // Servis nije mogao da se pokrene (npr. aplikacija je u pozadini).
            poziv.reject(PracenjeServis.t(getContext(),
                "Praćenje se pokreće kad otvorite aplikaciju.",
                "Tracking starts when you open the app."), "POZADINA", e);
        }
    }

    @PluginMethod
    public void jezik(PluginCall poziv) {
        // Falls back to "sr" when the call has no "jezik" value.
        PracenjeServis.sacuvajJezik(getContext(), poziv.getString("jezik", "sr"));
        PracenjeServis.napraviKanale(getContext()); // natpisi obaveštenja na novom jeziku
        poziv.resolve();
    }

    @PluginMethod
    public void zaustavi(PluginCall poziv) {
        getContext().stopService(new Intent(getContext(), PracenjeServis.class));
        poziv.resolve();
    }

    @PluginMethod
    public void stanje(PluginCall poziv) {
        JSObject out = new JSObject();
        out.put("radi", PracenjeServis.instanca != null);
        // Reports the combined state of both location permissions under the alias, as text.
        out.put("lokacija", getPermissionState("lokacija").toString());
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // true ako aplikacija nije izuzeta od štednje baterije.
        out.put("stednjaBaterije", !pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        poziv.resolve(out);
    }

    @PluginMethod
    public void podesavanjaBaterije(PluginCall poziv) {
        // Opens the app's details screen rather than a battery-optimization dialog, so the user
        // continues from there.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        // NEW_TASK lets the activity start even when the context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        poziv.resolve();
    }
}
