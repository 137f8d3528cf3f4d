package com.prividex.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: the device that the kiosk runs on. It has a current WebView installed and, like
 * a device with no managed configuration, an empty Bundle of app restrictions. The start and the
 * tests launch the kiosk through it as the launcher would.
 */
final class Device
{
	private Device()
	{
	}

	/** Managed configuration as the device's policy pushes it; an empty Bundle sets nothing. */
	static void restrict(Bundle restrictions)
	{
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(restrictions);
	}

	/** Starts MainActivity from the manifest's launcher intent and takes it to resumed. */
	static MainActivity launch()
	{
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0.6723.58";
		ShadowWebView.setCurrentWebViewPackage(webView);
		restrict(new Bundle());
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}
}
