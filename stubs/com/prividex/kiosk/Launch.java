package com.prividex.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric stands in for Android and launches the kiosk the way the launcher
 * would, then prints what a person in front of it would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		MainActivity kiosk = Device.launch();
		ActivityManager am = (ActivityManager) kiosk.getSystemService(Context.ACTIVITY_SERVICE);
		System.out.println("Showing: " + shadowOf(kiosk.getBridge().getWebView()).getLastLoadedUrl());
		System.out.println("Lock task: " + (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE ? "on" : "off"));
		System.out.println("Screen kept on: " + ((kiosk.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
	}
}
