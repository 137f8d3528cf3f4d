/*
 * Drives MainActivity as a user and the WebView would, through Device.launch and Robolectric
 * shadows. Corner taps and dialog input open a PIN-guarded admin menu whose items are reached by
 * index, and WebViewClient callbacks are called directly with proxy requests and a fake error.
 * Timed behaviour, such as the tap window, the PIN lockout and the offline retry, is advanced by
 * idling the main looper. Each test starts from a freshly launched kiosk showing SERVER.
 */
package com.prividex.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The kiosk's jobs, driven as a person and the WebView would drive them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Default server: launch loads it when nothing is stored, and clearing the stored URL falls
	 * back to it.
	 */
	private static final String SERVER = "https://kiosk.example.com";

	private MainActivity kiosk;
	private WebView web;

	@Before
	public void launch()
	{
		kiosk = Device.launch();
		web = kiosk.getBridge().getWebView();
	}

	/**
	 * Only ACTION_DOWN is dispatched, and the kiosk counts that alone as a tap.
	 */
	private void tap(float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		kiosk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private void tapCorner(int times)
	{
		for (int i = 0; i < times; i++)
		{
			// Top-left corner; the tap at (500, 500) in a later test falls outside it.
			tap(10, 10);
		}
	}

	private static void wait(int seconds)
	{
		// Advances the looper clock, so delayed posts such as the retry and the lockout end run as
		// if that much time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title()
	{
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** Types into the open dialog's field and presses one of its buttons. */
	private static void enter(String text, int button)
	{
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(button).performClick();
		// Runs work the click posted, such as toasts or the next dialog, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openMenu()
	{
		// A PIN must already exist, otherwise five corner taps open the set-PIN prompt instead of
		// the unlock prompt.
		new KioskPrefs(kiosk).setPin("1234");
		tapCorner(5);
		enter("1234", DialogInterface.BUTTON_POSITIVE);
	}

	private void pick(int item)
	{
		openMenu();
		// Menu indices as the tests use them: 0 resets pairing, 1 changes the server, 2 reloads, 3
		// exits.
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String loaded()
	{
		return shadowOf(web).getLastLoadedUrl();
	}

	private static WebResourceRequest request(String url, boolean mainFrame)
	{
		// Every method other than getUrl answers with the boolean, which makes isForMainFrame
		// return mainFrame.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class},
				(p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
	}

	private WebViewClient client()
	{
		return shadowOf(web).getWebViewClient();
	}

	private void failLoad(boolean mainFrame)
	{
		// A host-lookup failure on SERVER, as the WebView reports when the device is offline.
		client().onReceivedError(web, request(SERVER, mainFrame), new WebResourceError()
		{
			@Override
			public int getErrorCode()
			{
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription()
			{
				return "offline";
			}
		});
	}

	@Test
	public void launchShowsTheConfiguredServerFullscreenWithItsOwnClient()
	{
		assertEquals(SERVER, loaded());
		assertTrue((kiosk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
				kiosk.getWindow().getInsetsController().getSystemBarsBehavior());
		// The client is an inner class of MainActivity, not the one the bridge installs by
		// default.
		assertEquals(MainActivity.class, client().getClass().getEnclosingClass());
	}

	@Test
	public void launchShowsAStoredServer()
	{
		new KioskPrefs(kiosk).setServerUrl("https://other.example.org");
		launch();
		assertEquals("https://other.example.org", loaded());
	}

	@Test
	public void resumePinsUntilTheKioskIsExited()
	{
		assertTrue(shadowOf(kiosk).isLockTask());
		kiosk.stopLockTask();
		kiosk.onResume();
		assertTrue(shadowOf(kiosk).isLockTask());
		// Exit from the menu; after it, onResume no longer re-enters lock task.
		pick(3);
		kiosk.onResume();
		assertFalse(shadowOf(kiosk).isLockTask());
	}

	@Test
	public void fiveCornerTapsOpenThePinPrompt()
	{
		tapCorner(5);
		assertEquals(kiosk.getString(R.string.admin_set_pin), title());
	}

	@Test
	public void aTouchElsewhereOrALateTapStartsTheCountAgain()
	{
		tapCorner(4);
		// A touch outside the corner resets the count, so the next corner tap is only the first
		// again.
		tap(500, 500);
		tapCorner(1);
		assertNull(dialog());
		// The single tap before this wait is now too old, so the fifth tap that opens the prompt
		// comes only after four more.
		wait(5);
		tapCorner(4);
		assertNull(dialog());
		tapCorner(1);
		assertEquals(kiosk.getString(R.string.admin_set_pin), title());
	}

	@Test
	public void theFirstPinBecomesThePinUnlessItIsTooShort()
	{
		tapCorner(5);
		// Three digits is too short to become the first PIN and only raises a toast.
		enter("123", DialogInterface.BUTTON_POSITIVE);
		assertEquals(kiosk.getString(R.string.admin_pin_short), ShadowToast.getTextOfLatestToast());
		tapCorner(5);
		enter("4321", DialogInterface.BUTTON_POSITIVE);
		// Setting the first PIN opens the four-item menu directly.
		assertEquals(4, shadowOf(dialog()).getItems().length);
		assertTrue(new KioskPrefs(kiosk).checkPin("4321"));
	}

	@Test
	public void theRightPinOpensTheMenuAndEachThirdWrongOneLocksThePrompt()
	{
		new KioskPrefs(kiosk).setPin("1234");
		for (int i = 0; i < 3; i++)
		{
			tapCorner(5);
			enter("0000", DialogInterface.BUTTON_POSITIVE);
			assertEquals(kiosk.getString(R.string.admin_wrong_pin), ShadowToast.getTextOfLatestToast());
		}
		// The third wrong PIN locks the prompt: further corner taps show the locked toast and open
		// no new dialog.
		AlertDialog prompt = dialog();
		tapCorner(5);
		assertEquals(prompt, dialog());
		assertEquals(kiosk.getString(R.string.admin_locked), ShadowToast.getTextOfLatestToast());
		// Thirty seconds is enough for the lockout to end.
		wait(30);
		tapCorner(5);
		enter("0000", DialogInterface.BUTTON_POSITIVE);
		// The lockout reset the count, so a fourth wrong PIN doesn't lock again.
		tapCorner(5);
		// The latest toast is still the wrong-PIN one, so the taps opened a prompt instead of
		// reporting the lock.
		assertEquals(kiosk.getString(R.string.admin_wrong_pin), ShadowToast.getTextOfLatestToast());
		enter("1234", DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, shadowOf(dialog()).getItems().length);
	}

	@Test
	public void resetPairingClearsCookiesAndCacheAndLoadsTheServer()
	{
		CookieManager.getInstance().setCookie(SERVER, "session=1");
		web.loadUrl(SERVER + "/page");
		pick(0);
		assertNull(CookieManager.getInstance().getCookie(SERVER));
		assertTrue(shadowOf(web).wasClearCacheCalled());
		// The root of SERVER is loaded, not the page that was showing.
		assertEquals(SERVER, loaded());
	}

	@Test
	public void changeServerStoresAValidUrlRefusesAnInvalidOneAndFallsBackToTheDefault()
	{
		// Backing out of the dialog must leave the corner taps working.
		pick(1);
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		pick(1);
		enter("http://other.example.org", DialogInterface.BUTTON_POSITIVE);
		assertEquals(kiosk.getString(R.string.admin_server_invalid), ShadowToast.getTextOfLatestToast());
		pick(1);
		enter("https://other.example.org", DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://other.example.org", loaded());
		pick(1);
		// The neutral button ignores the field, clears the stored URL and loads the default.
		enter("", DialogInterface.BUTTON_NEUTRAL);
		assertEquals(SERVER, loaded());
		assertNull(new KioskPrefs(kiosk).serverUrl());
	}

	@Test
	public void aManagedServerCannotBeChanged()
	{
		// Only the URL is managed here, so the menu item shows a toast in place of the edit
		// dialog.
		Bundle managed = new Bundle();
		managed.putString("server_url", "https://managed.example.org");
		Device.restrict(managed);
		pick(1);
		assertEquals(kiosk.getString(R.string.admin_server_managed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadReloadsThePageOrLoadsTheServerFromTheOfflinePage()
	{
		pick(2);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// From the offline page, reload loads SERVER instead of calling reload.
		web.loadUrl("https://localhost/offline.html");
		pick(2);
		assertEquals(SERVER, loaded());
	}

	@Test
	public void exitUnpinsAndFinishes()
	{
		pick(3);
		assertFalse(shadowOf(kiosk).isLockTask());
		assertTrue(kiosk.isFinishing());
	}

	@Test
	public void onlyTheServerAndTheAppShellMayLoad()
	{
		// A false result lets the load go ahead: only the server origin over https and the https
		// and capacitor localhost shells pass, while another host, plain http and about:blank are
		// blocked.
		assertFalse(client().shouldOverrideUrlLoading(web, request(SERVER + "/next", true)));
		assertFalse(client().shouldOverrideUrlLoading(web, request("https://localhost/", true)));
		assertFalse(client().shouldOverrideUrlLoading(web, request("capacitor://localhost/", true)));
		assertTrue(client().shouldOverrideUrlLoading(web, request("https://evil.example.net/", true)));
		assertTrue(client().shouldOverrideUrlLoading(web, request("http://kiosk.example.com/", true)));
		assertTrue(client().shouldOverrideUrlLoading(web, request("http://localhost/", true)));
		assertTrue(client().shouldOverrideUrlLoading(web, request("about:blank", true)));
	}

	@Test
	public void aFailedPageShowsTheOfflinePageAndRetriesTheServer()
	{
		// A main-frame failure shows the bundled offline page, and fifteen seconds later SERVER is
		// tried again.
		failLoad(true);
		assertEquals("https://localhost/offline.html", loaded());
		wait(15);
		assertEquals(SERVER, loaded());
	}

	@Test
	public void noRetryAfterRecoveryOrForASubresource()
	{
		web.loadUrl("https://localhost/offline.html");
		// A subresource failure schedules no retry.
		failLoad(false);
		wait(15);
		assertEquals("https://localhost/offline.html", loaded());
		failLoad(true);
		// A newer load after a main-frame failure is not replaced when the retry time passes.
		web.loadUrl(SERVER + "/page");
		wait(15);
		assertEquals(SERVER + "/page", loaded());
	}

	@Test
	public void aRendererCrashRebuildsTheActivity()
	{
		// Returning true marks the crash as handled; the detail argument may be null, and after
		// idling, this activity instance is destroyed.
		assertTrue(client().onRenderProcessGone(web, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(kiosk.isDestroyed());
	}

	@Test
	public void backDoesNothing()
	{
		// Back is swallowed, so the kiosk keeps running.
		kiosk.onBackPressed();
		assertFalse(kiosk.isFinishing());
	}
}
