/*
 * Drives the Rastreo plugin end to end under Robolectric. Each test opens MainActivity, posts
 * bridge messages the way the page would, and reads the JavaScript answer the bridge evaluates. It
 * then builds RastreoService by hand from the intent the plugin started. A local HttpServer
 * records each POST body with its Cookie header and answers with the status held in respuesta, so
 * tests can steer how the service reacts. Readings come from the shadow LocationManager or direct
 * onLocationChanged calls, and the main looper is advanced by hand to run posted work.
 */
package cl.priderex.especialistas;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** La app abierta desde MainActivity; la página es native-bridge.js y el servidor, un HttpServer local. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class RastreoTest {

	private static final String SIN_DIRECCION = "Falta la dirección para mandar la ubicación";

	/**
	 * Filled on the server's handler thread and drained on the test thread; the blocking queue
	 * lets poll wait with a timeout instead of racing.
	 */
	private final BlockingQueue<String[]> recibidos = new LinkedBlockingQueue<>(); // cuerpo y cookie
	/**
	 * Volatile because the test thread changes it while the server thread reads it on every
	 * request.
	 */
	private volatile int respuesta = 200;
	private HttpServer servidor;
	private String url;
	private MainActivity activity;
	/**
	 * Gives each bridge message its own callbackId, so respuestaA can pick out the answer to that
	 * message.
	 */
	private int llamadas;

	@Before
	public void abrir() throws Exception {
		// Port 0 lets the system choose a free port; the real one is read back after start to
		// build url.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", pedido -> {
			recibidos.add(new String[]{ new String(pedido.getRequestBody().readAllBytes()), pedido.getRequestHeaders().getFirst("Cookie") });
			// A length of -1 sends the status with no body.
			pedido.sendResponseHeaders(respuesta, -1);
			pedido.close();
		});
		servidor.start();
		url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/ubicacion";

		// Set before setup, which builds the activity and its bridge WebView.
		PackageInfo webView = new PackageInfo(); // el WebView del teléfono
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void cerrar() {
		// Zero delay frees the port at once between tests.
		servidor.stop(0);
	}

	@Test
	public void abreConElPluginRastreo() {
		assertEquals(RastreoPlugin.class, activity.getBridge().getPlugin("Rastreo").getInstance().getClass());
		assertTrue(activity.getDrawable(R.drawable.ic_stat_rastreo).getIntrinsicWidth() > 0);
		assertEquals("Especialistas", activity.getString(R.string.app_name));
	}

	@Test
	public void iniciarArrancaElServicio() throws Exception {
		Intent servicio = iniciar(4000);
		assertEquals(url, servicio.getStringExtra(RastreoService.EXTRA_URL));
		assertEquals(4000, servicio.getIntExtra(RastreoService.EXTRA_INTERVALO, 0));
	}

	@Test
	public void iniciarRechazaSinDireccionOSinPermiso() throws Exception {
		// An absent url and a non-http scheme both get the same rejection.
		assertEquals(SIN_DIRECCION, error(llamar("iniciar", "{}")));
		assertEquals(SIN_DIRECCION, error(llamar("iniciar", "{\"url\":\"ftp://127.0.0.1/x\"}")));

		// No permission is granted here, so the call does not answer at once; only its id is kept
		// while the permission request is awaited.
		String id = pedir("iniciar", "{\"url\":\"" + url + "\"}");
		PermissionsRequest permiso = esperar(() -> shadowOf(activity).getLastRequestedPermission());
		assertTrue(Arrays.asList(permiso.requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
		// Denies every permission in the request, including any asked for beyond the two checked.
		int[] negados = new int[permiso.requestedPermissions.length];
		Arrays.fill(negados, PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(permiso.requestCode, permiso.requestedPermissions, negados);
		assertEquals("Sin permiso de ubicación", error(respuestaA(id)));
		// A denied request must leave no service started.
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
	}

	@Test
	public void mandaLaUbicacionConLaCookieDeLaPagina() throws Exception {
		// The cookie is stored for the very URL the service posts to, and must come back in the
		// request's Cookie header.
		CookieManager.getInstance().setCookie(url, "sesion=abc");
		RastreoService servicio = arrancar(3000).get();
		Notification aviso = shadowOf(servicio).getLastForegroundNotification();
		assertEquals("rastreo", aviso.getChannelId());
		assertEquals(R.drawable.ic_stat_rastreo, aviso.getSmallIcon().getResId());
		assertEquals(MainActivity.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());

		ShadowLocationManager ubicaciones = shadowOf(servicio.getSystemService(LocationManager.class));
		assertTrue(ubicaciones.getLocationUpdateListeners(NETWORK_PROVIDER).contains(servicio));
		// Expected body: accuracy 12f becomes "precision":12, bearing 90f becomes "rumbo":90,
		// speed 8f becomes "velocidad":8, and time 1000 becomes "t":1000.
		Location gps = lectura(GPS_PROVIDER, 12f, 1000);
		gps.setBearing(90f);
		gps.setSpeed(8f);
		ubicaciones.simulateLocation(gps);
		// Runs work the service posted to the main looper before waiting on the server.
		shadowOf(Looper.getMainLooper()).idle();
		String[] pedido = recibidos.poll(5, SECONDS);
		assertEquals("{\"lat\":-33.45,\"lon\":-70.66,\"precision\":12,\"rumbo\":90,\"velocidad\":8,\"t\":1000}", pedido[0]);
		assertTrue(pedido[1].contains("sesion=abc"));
	}

	@Test
	public void detenerParaElServicio() throws Exception {
		ServiceController<RastreoService> servicio = arrancar(3000);
		llamar("detener", "{}");
		assertEquals(RastreoService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Robolectric does not destroy a stopped service on its own, so destroy is called here to
		// check the cleanup.
		servicio.destroy(); // lo que hace Android con un servicio parado
		assertTrue(shadowOf(servicio.get().getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(servicio.get()).getNotificationShouldRemoved());
	}

	@Test
	public void sigueCadaTresSegundosTrasUn500YParaConLosRechazos() throws Exception {
		respuesta = 500;
		ServiceController<RastreoService> servicio = arrancar(1000);
		// With a 1000 ms interval and a 500 answer, the first reading is posted at once with
		// precision 10.
		assertEquals(10, precisionTras(servicio.get(), lectura(GPS_PROVIDER, 10f, 1000), 0), 0);
		// After 2000 ms nothing more arrives, so the 1000 ms interval is not used after a failure.
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		assertNull(recibidos.poll(300, MILLISECONDS));
		// One more second, 3000 ms in all, and the same reading is sent again with no new reading.
		assertEquals(10, precisionTras(servicio.get(), null, 1000), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(servicio.get()).isStoppedBySelf());
		servicio.destroy();

		// Each of these statuses must make the service stop itself; a new service is built for
		// each code.
		for (int codigo : new int[]{ 401, 403, 404, 409 }) {
			respuesta = codigo;
			ServiceController<RastreoService> otro = arrancar(3000);
			otro.get().onLocationChanged(lectura(GPS_PROVIDER, 10f, 1000));
			// The supplier returns the code, which is never null, once the service has stopped
			// itself, and that ends the wait.
			esperar(() -> shadowOf(otro.get()).isStoppedBySelf() ? codigo : null);
			otro.destroy();
		}
	}

	@Test
	public void guardaLaLecturaConfiable() throws Exception {
		RastreoService servicio = arrancar(3000).get();
		assertEquals(50, precisionTras(servicio, lectura(NETWORK_PROVIDER, 50f, 1000), 0), 0);
		// Traced: 100 is worse than 50 and only 5 s newer, so the 50 reading is posted again.
		assertEquals(50, precisionTras(servicio, lectura(NETWORK_PROVIDER, 100f, 6000), 3000), 0); // peor y reciente
		assertEquals(30, precisionTras(servicio, lectura(NETWORK_PROVIDER, 30f, 7000), 3000), 0); // mejor
		// 200 at t=23000 comes 16 s after the 30 reading at t=7000 and replaces it even though it
		// is worse.
		assertEquals(200, precisionTras(servicio, lectura(NETWORK_PROVIDER, 200f, 23000), 3000), 0); // 16 s después
		// A GPS reading 1 ms later replaces the network one even with accuracy 500 against 200.
		assertEquals(500, precisionTras(servicio, lectura(GPS_PROVIDER, 500f, 23001), 3000), 0);
	}

	/** La precisión del siguiente POST tras una lectura (si hay) y ms del hilo principal. */
	private double precisionTras(RastreoService servicio, Location lectura, long ms) throws Exception {
		if (lectura != null) {
			servicio.onLocationChanged(lectura);
		}
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
		// Takes the body, index 0; if nothing arrives within 5 s, poll returns null and indexing
		// it throws.
		return new JSONObject(recibidos.poll(5, SECONDS)[0]).getDouble("precision");
	}

	private static Location lectura(String proveedor, float precision, long t) {
		// The coordinates never change, so readings differ only in provider, accuracy and time.
		Location l = new Location(proveedor);
		l.setLatitude(-33.45);
		l.setLongitude(-70.66);
		l.setAccuracy(precision);
		l.setTime(t);
		return l;
	}

	/** Rastreo.iniciar desde la página, con permiso de ubicación: el intent con que arranca el servicio. */
	private Intent iniciar(int intervaloMs) throws Exception {
		// Granting beforehand makes iniciar answer straight away instead of asking the user.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(llamar("iniciar", "{\"url\":\"" + url + "\",\"intervaloMs\":" + intervaloMs + "}").getJSONObject("data").getBoolean("ok"));
		// The intent the plugin used to start the service, or null if it started none.
		return shadowOf(activity.getApplication()).getNextStartedService();
	}

	private ServiceController<RastreoService> arrancar(int intervaloMs) throws Exception {
		Intent intent = iniciar(intervaloMs);
		// Turns the network provider on so the service can register for its updates.
		shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(NETWORK_PROVIDER, true);
		// Robolectric does not run a started service itself, so it is built from the plugin's
		// intent; startCommand passes flags 0 and start id 1.
		return Robolectric.buildService(RastreoService.class, intent).create().startCommand(0, 1);
	}

	private JSONObject llamar(String metodo, String opciones) throws Exception {
		return respuestaA(pedir(metodo, opciones));
	}

	/** Lo que hace native-bridge.js: el mensaje a la interfaz androidBridge del WebView. */
	private String pedir(String metodo, String opciones) {
		// Pre-increment makes the first id "1".
		String id = String.valueOf(++llamadas);
		((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
				"{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Rastreo\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
		return id;
	}

	/** La respuesta que llega a window.Capacitor.fromNative. */
	private JSONObject respuestaA(String id) throws Exception {
		WebView webView = activity.getBridge().getWebView();
		// Waits until the last evaluated script names this callbackId; a script for another id
		// keeps the wait going.
		String js = esperar(() -> {
			String ultimo = shadowOf(webView).getLastEvaluatedJavascript();
			return ultimo != null && ultimo.contains("\"callbackId\":\"" + id + "\"") ? ultimo : null;
		});
		// Keeps the text from the first { to the last } to drop the JavaScript call wrapped around
		// the JSON.
		return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
	}

	private static String error(JSONObject respuesta) throws Exception {
		return respuesta.getJSONObject("error").getString("message");
	}

	/** Espera algo de otro hilo, atendiendo el hilo principal. */
	private static <T> T esperar(Supplier<T> algo) throws InterruptedException {
		// 500 rounds with a 10 ms sleep each give about five seconds before failing.
		for (int i = 0; i < 500; i++) {
			// The looper is idled every round because the awaited result may depend on work posted
			// to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			T hay = algo.get();
			if (hay != null) {
				return hay;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no llegó a tiempo");
	}
}
