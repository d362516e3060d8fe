package rs.garrotro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Registruje plugin za praćenje i pravi kanale obaveštenja.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which builds the bridge from the registered plugins.
        registerPlugin(PracenjePlugin.class);
        super.onCreate(savedInstanceState);
        PracenjeServis.napraviKanale(this);
    }
}
