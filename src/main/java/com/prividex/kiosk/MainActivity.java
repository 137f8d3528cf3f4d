/*
 * Runs the Capacitor bridge's WebView as a pinned, fullscreen kiosk whose server is the KioskPrefs
 * override when set, else the bridge config URL; currentServer resolves this afresh for navigation
 * filtering, reloads and retries. onCreate installs KioskClient and loads any override, and
 * onResume re-pins until exitKiosk sets exiting. Corner taps counted in dispatchTouchEvent open a
 * PIN dialog, then a menu whose choices can wipe web data, change the server, reload or exit.
 * adminOpen stays true while any of these dialogs is up, and the main-looper handler is shared by
 * retries, crash recovery and onDestroy.
 */
package com.prividex.kiosk;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Fullscreen locked-task WebView shell for kiosk devices.
 *
 * Kiosk-specific behaviour:
 * - Screen pinning (lock task): the user can't swipe home or open other apps.
 * - Resume re-pins automatically.
 * - Main-frame load errors retry the server on a timer.
 * - A hidden admin menu (five quick taps in the top-left corner, then the PIN)
 *   can re-pair, change the server URL, reload, or exit.
 * - The system back button does nothing.
 */
public class MainActivity extends BridgeActivity
{
	/**
	 * Delay before a main-frame load failure is retried; a later failure restarts the wait because
	 * scheduleRetry drops any pending retry.
	 */
	private static final long RETRY_MS = 15_000;
	/**
	 * All five corner taps must land within this many milliseconds of the first one.
	 */
	private static final long TAP_WINDOW_MS = 4_000;
	/**
	 * After MAX_PIN_FAILURES wrong PINs in a row, askPin refuses to open for this long, measured
	 * on elapsedRealtime so changing the wall clock has no effect.
	 */
	private static final long LOCKOUT_MS = 30_000;
	private static final int TAPS = 5;
	private static final int MAX_PIN_FAILURES = 3;

	/**
	 * Runs on the main looper so delayed reloads and recreate touch views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private KioskPrefs prefs;
	/**
	 * Set by exitKiosk so the onResume that can follow during finishing doesn't pin the task
	 * again.
	 */
	private boolean exiting = false;
	private int tapCount = 0;
	private long firstTapAt = 0;
	private int pinFailures = 0;
	/**
	 * Absolute elapsedRealtime deadline; 0 means no lockout is active.
	 */
	private long lockedUntil = 0;
	/**
	 * Blocks corner-tap counting while a PIN, menu or server dialog is showing, so taps on a
	 * dialog can't stack another one.
	 */
	private boolean adminOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = new KioskPrefs(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hideSystemBars();
		Bridge bridge = getBridge();
		bridge.setWebViewClient(new KioskClient(bridge));

		// Re-point at any chosen server URL on this fresh launch.
		String override = prefs.serverUrl();
		// Skips the load when the override matches the configured URL, leaving the bridge's own
		// start page alone.
		if (override != null && !override.equals(configuredUrl()))
		{
			bridge.getWebView().loadUrl(override);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!exiting)
		{
			try
			{
				// Wrapped because startLockTask can throw a RuntimeException when pinning isn't
				// permitted.
				startLockTask(); // re-pin on every resume
			}
			catch (RuntimeException e)
			{
				// Lock task unavailable; run unpinned.
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			hideSystemBars();
		}
	}

	private void hideSystemBars()
	{
		View decor = getWindow().getDecorView();
		// Lays content under the bars, hides them, and lets a swipe show them only briefly; called
		// again on focus gain because dialogs and swipes can bring the bars back.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
		controller.hide(WindowInsetsCompat.Type.systemBars());
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	private String configuredUrl()
	{
		return getBridge().getConfig().getServerUrl();
	}

	private String currentServer()
	{
		String override = prefs.serverUrl();
		return override != null ? override : configuredUrl();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Hidden admin access: five quick taps in the top-left 96dp corner.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !adminOpen)
		{
			// Converts 96dp to pixels; at density 2.0 the hot zone is a 192-pixel square.
			float corner = 96 * getResources().getDisplayMetrics().density;
			if (ev.getX() <= corner && ev.getY() <= corner)
			{
				long now = SystemClock.elapsedRealtime();
				// Taps at 0, 1, 2, 3 and 3.9 s open the PIN dialog on the fifth; a second tap at
				// 4.5 s instead restarts the count with itself as the first.
				if (tapCount == 0 || now - firstTapAt > TAP_WINDOW_MS)
				{
					tapCount = 0;
					firstTapAt = now;
				}
				if (++tapCount >= TAPS)
				{
					tapCount = 0;
					askPin();
				}
			}
			else
			{
				tapCount = 0;
			}
		}
		// The touch is always passed on, so the page still receives corner taps.
		return super.dispatchTouchEvent(ev);
	}

	private EditText pinField(String hint)
	{
		EditText field = new EditText(this);
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		field.setHint(hint);
		return field;
	}

	private void askPin()
	{
		// Checked before adminOpen is set, so a refused attempt leaves tap counting active.
		if (SystemClock.elapsedRealtime() < lockedUntil)
		{
			Toast.makeText(this, R.string.admin_locked, Toast.LENGTH_SHORT).show();
			return;
		}
		adminOpen = true;
		EditText input = pinField(getString(R.string.admin_pin));
		// Decided once when the dialog opens: with no PIN configured, the first entry becomes the
		// PIN and opens the menu directly.
		final boolean creating = !prefs.hasPin();
		new AlertDialog.Builder(this)
				.setTitle(creating ? R.string.admin_set_pin : R.string.admin_title)
				.setView(input)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, (d, w) -> adminOpen = false)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					String pin = input.getText().toString();
					if (creating)
					{
						if (pin.length() < KioskPrefs.MIN_PIN_LENGTH)
						{
							Toast.makeText(this, R.string.admin_pin_short, Toast.LENGTH_SHORT).show();
							adminOpen = false;
							return;
						}
						prefs.setPin(pin);
						showMenu();
					}
					else if (prefs.checkPin(pin))
					{
						pinFailures = 0;
						showMenu();
					}
					else
					{
						adminOpen = false;
						// The third wrong PIN starts the lockout and resets the counter, so three
						// more tries are allowed after it expires.
						if (++pinFailures >= MAX_PIN_FAILURES)
						{
							pinFailures = 0;
							lockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MS;
						}
						Toast.makeText(this, R.string.admin_wrong_pin, Toast.LENGTH_SHORT).show();
					}
				})
				.show();
	}

	private void showMenu()
	{
		// Item order must match the switch indices below; index 3 reaches default.
		final String[] items = {
				getString(R.string.admin_reset_pairing),
				getString(R.string.admin_change_server),
				getString(R.string.admin_reload),
				getString(R.string.admin_exit)
		};
		new AlertDialog.Builder(this)
				.setTitle(R.string.admin_title)
				.setItems(items, (d, which) -> {
					// Cleared before dispatching; askServer sets it again for its own dialog.
					adminOpen = false;
					switch (which)
					{
						case 0:
							resetPairing();
							break;
						case 1:
							askServer();
							break;
						case 2:
							reloadPage();
							break;
						default:
							exitKiosk();
							break;
					}
				})
				.setOnCancelListener(d -> adminOpen = false)
				.show();
	}

	/** Reloads the current page in place, or the server root if we're on the offline page. */
	private void reloadPage()
	{
		WebView wv = getBridge().getWebView();
		String url = wv.getUrl();
		// A plain reload would only reload the offline page, so the server itself is loaded
		// instead.
		if (url == null || url.contains("offline.html"))
		{
			wv.loadUrl(currentServer());
		}
		else
		{
			wv.reload();
		}
	}

	private void resetPairing()
	{
		// Wipes web storage, cookies and the cache so the server sees a device with no pairing
		// data, then opens the server root.
		WebStorage.getInstance().deleteAllData();
		CookieManager.getInstance().removeAllCookies(null);
		getBridge().getWebView().clearCache(true);
		getBridge().getWebView().loadUrl(currentServer());
	}

	private void askServer()
	{
		// A managed URL overrides the stored one in serverUrl, so a locally entered URL would have
		// no effect; the edit is refused.
		if (prefs.serverManaged())
		{
			Toast.makeText(this, R.string.admin_server_managed, Toast.LENGTH_LONG).show();
			return;
		}
		adminOpen = true;
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		input.setText(currentServer());
		new AlertDialog.Builder(this)
				.setTitle(R.string.admin_change_server)
				.setView(input)
				.setNeutralButton(R.string.admin_server_default, (d, w) -> {
					adminOpen = false;
					// With no stored override and no managed URL, currentServer falls back to the
					// configured URL.
					prefs.clearServerUrl();
					resetPairing();
				})
				.setNegativeButton(android.R.string.cancel, (d, w) -> adminOpen = false)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					adminOpen = false;
					// Trimmed before validation so the stored value is exactly the one that was
					// checked.
					String url = input.getText().toString().trim();
					if (!KioskPrefs.isValidServer(url))
					{
						Toast.makeText(this, R.string.admin_server_invalid, Toast.LENGTH_LONG).show();
						return;
					}
					prefs.setServerUrl(url);
					resetPairing();
				})
				.setOnCancelListener(d -> adminOpen = false)
				.show();
	}

	private void exitKiosk()
	{
		exiting = true;
		try
		{
			stopLockTask();
		}
		catch (RuntimeException e)
		{
			// Not pinned; nothing to release.
		}
		// Removes the task from recents as well as finishing the activity.
		finishAndRemoveTask();
	}

	/** Reloads the server after a delay if the page is still missing or the offline page. */
	private void scheduleRetry(final WebView wv)
	{
		// Keeps at most one retry pending however many errors arrive.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> {
			String url = wv.getUrl();
			// If a real page loaded in the meantime, the retry does nothing.
			if (url == null || url.contains("offline.html"))
			{
				wv.loadUrl(currentServer());
			}
		}, RETRY_MS);
	}

	/** Keep navigation inside the server origin and localhost; block anything else. */
	private class KioskClient extends BridgeWebViewClient
	{
		KioskClient(Bridge bridge)
		{
			super(bridge);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			String host = uri.getHost();
			// Looked up on every navigation so a server change applies immediately.
			String serverHost = Uri.parse(currentServer()).getHost();
			String scheme = uri.getScheme();
			if (host == null || scheme == null)
			{
				// URLs without a host or scheme, such as mailto: links, are blocked.
				return true;
			}
			boolean https = scheme.equals("https");
			if (https && host.equals(serverHost))
			{
				return false; // our server
			}
			// localhost over https or the capacitor scheme serves the app's bundled shell.
			if ((https || scheme.equals("capacitor")) && host.equals("localhost"))
			{
				return false; // the app shell
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			super.onReceivedError(view, request, error);
			// Failed subresources are ignored; only a failed page load triggers a retry.
			if (request.isForMainFrame())
			{
				scheduleRetry(view);
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Don't let a renderer crash kill the kiosk; rebuild the activity.
			handler.post(MainActivity.this::recreate);
			// Returning true marks the crash as handled so the app process isn't killed; recreate
			// is posted to run after this callback returns.
			return true;
		}
	}

	@Override
	public void onDestroy()
	{
		// Drops pending retries so they can't run against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Left empty so back can't leave the kiosk or navigate the page.
	 */
	@Override
	public void onBackPressed()
	{
		// Back does nothing in kiosk mode.
	}
}
