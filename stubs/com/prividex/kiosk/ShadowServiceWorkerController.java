package com.prividex.kiosk;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * would fail. This gives Capacitor's Bridge a controller to set its client on; no service
 * worker ever runs here.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController
{
	private static final ServiceWorkerController INSTANCE = new ServiceWorkerController()
	{
		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings()
		{
			return null;
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client)
		{
			// No service worker runs, so the client is never called.
		}
	};

	@Implementation
	protected static ServiceWorkerController getInstance()
	{
		return INSTANCE;
	}
}
