/*
 * Runs the web app in a Capacitor bridge and adds the native tracking plugin that page scripts
 * call to share location.
 */
package cl.priderex.especialistas;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registrar el plugin de rastreo ANTES de que Capacitor lea su lista
		// interna de plugins (onCreate la consume).
		registerPlugin(RastreoPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
