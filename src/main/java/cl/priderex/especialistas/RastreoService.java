/*
 * Runs as a foreground location service that keeps the best recent fix and posts it as JSON to the
 * URL from the starting intent. onStartCommand shows the ongoing notification, registers GPS and
 * network listeners and starts the repeating vuelta on the main looper. Both the timer and each
 * new fix call enviar, which stamps enviadaAt and queues the HTTP POST on one background thread.
 * Fields change only on the main thread; the network task reads captured locals. onDestroy undoes
 * every registration.
 */
package cl.priderex.especialistas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Servicio en primer plano que lee la ubicación del teléfono y la manda por
 * POST cada pocos segundos. El servicio se cae solo si el servidor responde
 * 401/403/404/409.
 */
public class RastreoService extends Service implements LocationListener {

	/**
	 * Same key names RastreoPlugin reads from the JS call and writes into the intent.
	 */
	static final String EXTRA_URL = "url";
	static final String EXTRA_INTERVALO = "intervaloMs";
	private static final String CANAL = "rastreo";
	/**
	 * Fixed id, so repeated starts update the one ongoing notification instead of adding another.
	 */
	private static final int AVISO = 7301;

	/**
	 * One worker thread, so posts go out in order and never overlap; they queue while the network
	 * is slow.
	 */
	private final ExecutorService red = Executors.newSingleThreadExecutor();
	/**
	 * Timer ticks and stopSelf requests from the network thread run here.
	 */
	private final Handler principal = new Handler(Looper.getMainLooper());

	private LocationManager ubicaciones;
	private Location ultima;
	/**
	 * Zero at first, so the first fix after start is sent at once.
	 */
	private long enviadaAt;
	private String url;
	/**
	 * Milliseconds between timed sends and between requested location updates.
	 */
	private long intervalo = 5000;

	/**
	 * Sends on a fixed cadence even with no new fix, reposting itself until removed; at 5000 ms it
	 * fires at 5 s, 10 s and so on, resending the held fix if nothing changed.
	 */
	private final Runnable vuelta = new Runnable() {
		@Override
		public void run() {
			enviar();
			principal.postDelayed(this, intervalo);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without a URL keeps the previous url and intervalo; an intervaloMs
		// of 1000 becomes 3000.
		if (intent != null && intent.getStringExtra(EXTRA_URL) != null) {
			url = intent.getStringExtra(EXTRA_URL);
			intervalo = Math.max(3000, intent.getIntExtra(EXTRA_INTERVALO, 5000));
		}
		// No URL ever received means nothing to send, so the service ends and asks not to be
		// restarted.
		if (url == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		primerPlano();
		escuchar();
		// Clear any pending tick first so repeated starts leave exactly one timer chain.
		principal.removeCallbacks(vuelta);
		principal.postDelayed(vuelta, intervalo);
		// After the process is killed the system restarts with the last intent, restoring url and
		// intervalo.
		return START_REDELIVER_INTENT;
	}

	private void primerPlano() {
		NotificationManager nm = getSystemService(NotificationManager.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel c = new NotificationChannel(CANAL, "Pedido en camino", NotificationManager.IMPORTANCE_LOW);
			c.setDescription("Mientras vas en camino, el cliente ve dónde vas.");
			nm.createNotificationChannel(c);
		}

		Intent abrir = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, abrir, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new NotificationCompat.Builder(this, CANAL)
				.setSmallIcon(R.drawable.ic_stat_rastreo)
				.setContentTitle("Compartiendo tu ubicación con el cliente")
				.setContentText("Hasta que marques «Estoy en el lugar».")
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setContentIntent(pi)
				.build();

		// Android 10 and later take a service type argument, given here as location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(AVISO, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
		} else {
			startForeground(AVISO, n);
		}
	}

	private void escuchar() {
		if (ubicaciones == null) {
			ubicaciones = getSystemService(LocationManager.class);
		}
		// Drop earlier registrations so a repeated start neither registers twice nor keeps an old
		// interval.
		ubicaciones.removeUpdates(this);

		try {
			for (String proveedor : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (ubicaciones.isProviderEnabled(proveedor)) {
					// Minimum distance 0, so updates come by time alone even when standing still.
					ubicaciones.requestLocationUpdates(proveedor, intervalo, 0f, this, Looper.getMainLooper());
					// Arrancar con la última ubicación conocida más reciente
					// mientras llega una lectura nueva.
					Location conocida = ubicaciones.getLastKnownLocation(proveedor);
					// Seed only with a cached fix newer than the one held, comparing across both
					// providers.
					if (conocida != null && (ultima == null || conocida.getTime() > ultima.getTime())) {
						ultima = conocida;
					}
				}
			}
		} catch (SecurityException e) {
			stopSelf();
		}
	}

	@Override
	public void onLocationChanged(Location nueva) {
		// Conservar la última lectura que sea confiable, no la más reciente
		// a secas.
		if (ultima == null
				|| "gps".equals(nueva.getProvider())
				|| (nueva.getTime() - ultima.getTime()) > 15000
				|| nueva.getAccuracy() <= ultima.getAccuracy()) {
			ultima = nueva;
		}

		long ahora = System.currentTimeMillis();
		// The 250 ms slack absorbs update jitter; at 5000 ms, a fix 4800 ms after the last send
		// goes out now.
		if (ahora - enviadaAt >= intervalo - 250) {
			enviar();
		}
	}

	private void enviar() {
		// Read once into locals so the background task sees one consistent fix and URL.
		Location l = ultima;
		final String destino = url;
		if (l == null || destino == null) {
			return;
		}
		// Stamped when queued, not when sent, so a failed post still counts toward throttling.
		enviadaAt = System.currentTimeMillis();

		red.execute(() -> {
			HttpURLConnection conexion = null;
			try {
				JSONObject body = new JSONObject();
				body.put("lat", l.getLatitude());
				body.put("lon", l.getLongitude());
				if (l.hasAccuracy()) body.put("precision", l.getAccuracy());
				if (l.hasBearing()) body.put("rumbo", l.getBearing());
				if (l.hasSpeed()) body.put("velocidad", l.getSpeed());
				body.put("t", l.getTime());

				conexion = (HttpURLConnection) new URL(destino).openConnection();
				conexion.setRequestMethod("POST");
				conexion.setConnectTimeout(10000);
				conexion.setReadTimeout(10000);
				conexion.setDoOutput(true);
				conexion.setRequestProperty("Content-Type", "application/json");

				// Sends the cookies the WebView holds for this URL, so the post carries the page
				// session.
				String cookie = CookieManager.getInstance().getCookie(destino);
				if (cookie != null) {
					conexion.setRequestProperty("Cookie", cookie);
				}

				try (OutputStream salida = conexion.getOutputStream()) {
					salida.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}

				int codigo = conexion.getResponseCode();
				// These codes end tracking, posted to the main thread like the other lifecycle
				// calls; any other code is ignored and the next pass tries again.
				if (codigo == 401 || codigo == 403 || codigo == 404 || codigo == 409) {
					principal.post(this::stopSelf);
				}
			} catch (Exception ignorar) {
				// Sin señal: se vuelve a tocar la puerta en la siguiente pasada.
			} finally {
				if (conexion != null) {
					conexion.disconnect();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		principal.removeCallbacks(vuelta);
		if (ubicaciones != null) {
			ubicaciones.removeUpdates(this);
		}
		// Discards queued posts and interrupts the running task.
		red.shutdownNow();
		// Removes the ongoing notification along with the foreground state.
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public void onProviderDisabled(String proveedor) {}

	@Override
	public void onProviderEnabled(String proveedor) {}

	@Override
	public void onStatusChanged(String proveedor, int estado, Bundle extras) {}
}
