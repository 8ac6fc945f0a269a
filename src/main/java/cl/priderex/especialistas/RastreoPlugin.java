/*
 * Lets page script start and stop the foreground location service. iniciar checks the URL and, if
 * location is not yet granted, keeps the call pending through the permission prompt until
 * trasLosPermisos resolves or rejects it. arrancar passes the URL and interval to RastreoService
 * as intent extras, and detener stops it.
 */
package cl.priderex.especialistas;

import android.Manifest;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Puente entre la página web y el servicio nativo de rastreo. Se llama como
 * window.Capacitor.Plugins.Rastreo.
 */
@CapacitorPlugin(
		name = "Rastreo",
		permissions = {
				@Permission(alias = "ubicacion", strings = {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
				}),
				@Permission(alias = "avisos", strings = { Manifest.permission.POST_NOTIFICATIONS })
		}
)
public class RastreoPlugin extends Plugin {

	@PluginMethod
	public void iniciar(PluginCall call) {
		String url = call.getString("url");
		// Only absolute http or https addresses pass; a null, empty or relative value is rejected
		// before any permission prompt.
		if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
			call.reject("Falta la dirección para mandar la ubicación");
			return;
		}

		if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
			// Notification permission is asked alongside but never required; only the location
			// state decides the outcome afterwards.
			requestPermissionForAliases(new String[]{ "ubicacion", "avisos" }, call, "trasLosPermisos");
			return;
		}
		arrancar(call);
	}

	@PermissionCallback
	private void trasLosPermisos(PluginCall call) {
		if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
			call.reject("Sin permiso de ubicación");
			return;
		}
		arrancar(call);
	}

	private void arrancar(PluginCall call) {
		Intent i = new Intent(getContext(), RastreoService.class);
		i.putExtra(RastreoService.EXTRA_URL, call.getString("url"));
		// Defaults to 5000 ms when absent; the service raises anything below 3000 to 3000.
		i.putExtra(RastreoService.EXTRA_INTERVALO, call.getInt("intervaloMs", 5000));
		ContextCompat.startForegroundService(getContext(), i);

		JSObject ok = new JSObject();
		ok.put("ok", true);
		call.resolve(ok);
	}

	@PluginMethod
	public void detener(PluginCall call) {
		getContext().stopService(new Intent(getContext(), RastreoService.class));
		call.resolve();
	}
}
