/*
 * Checks that MainActivity, started through Veb, instantiates the Pracenje plugin on its Capacitor
 * bridge and creates three notification channels with Serbian names.
 */
package rs.garrotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Veb.SkriptaWebView.class)
public class MainActivityTest {

    @Test
    public void startBuildsBridgeWithPluginAndSerbianChannels() {
        // Veb's constructor runs the activity through setup, so the bridge and the channels exist
        // when it returns.
        MainActivity a = new Veb().aktivnost;
        assertNotNull(a.getBridge().getPlugin("Pracenje").getInstance());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals("Hitni zahtevi (šlep odmah)", nm.getNotificationChannel("hitno").getName());
        assertEquals("Ponude, poruke i poslovi", nm.getNotificationChannel("obavestenja").getName());
        assertEquals("Slanje lokacije", nm.getNotificationChannel("pracenje").getName());
    }
}
