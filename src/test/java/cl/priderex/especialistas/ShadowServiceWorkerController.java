/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a new anonymous controller
 * on each call. Its settings are null and its client setter ignores its argument, so
 * service-worker setup during activity creation runs with no provider.
 */
package cl.priderex.especialistas;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the phone's WebView provider, which Robolectric lacks: a controller that keeps nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return new ServiceWorkerController() {
			@Override
			public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
				return null;
			}

			@Override
			public void setServiceWorkerClient(ServiceWorkerClient client) {}
		};
	}
}
