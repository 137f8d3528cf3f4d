/*
 * Checks KioskPrefs in a Robolectric application context: managed configuration pushed through
 * Device.restrict overrides the locally stored server URL and PIN only when each managed value
 * passes its own check, the local PIN is kept as a Base64 hash, and isValidServer is tested on its
 * own. Each test starts from an empty restrictions Bundle. The tests push managed values after the
 * prefs object is built and expect them to take effect, so restrictions are read on each call
 * rather than at construction.
 */
package com.prividex.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Managed configuration, PIN storage and the server rule. */
@RunWith(RobolectricTestRunner.class)
public class KioskPrefsTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private KioskPrefs prefs;

	@Before
	public void setUp()
	{
		Device.restrict(new Bundle());
		prefs = new KioskPrefs(ctx);
	}

	/**
	 * Puts both keys into one Bundle, so each test that uses this helper sets the managed URL and
	 * PIN together.
	 */
	private static void manage(String url, String pin)
	{
		Bundle managed = new Bundle();
		managed.putString("server_url", url);
		managed.putString("admin_pin", pin);
		Device.restrict(managed);
	}

	@Test
	public void validManagedValuesWinOverLocalOnes()
	{
		prefs.setServerUrl("https://local.example.org");
		prefs.setPin("1111");
		manage("https://managed.example.org", "2222");
		assertEquals("https://managed.example.org", prefs.serverUrl());
		assertTrue(prefs.serverManaged());
		assertTrue(prefs.checkPin("2222"));
		assertFalse(prefs.checkPin("1111"));
	}

	@Test
	public void invalidOrShortManagedValuesAreIgnored()
	{
		// Plain http fails the server rule, and three digits is shorter than the four-digit PINs
		// accepted elsewhere, so both managed values are dropped and nothing is reported as set or
		// managed.
		manage("http://managed.example.org", "222");
		assertNull(prefs.serverUrl());
		assertFalse(prefs.serverManaged());
		assertFalse(prefs.hasPin());
		prefs.setServerUrl("https://local.example.org");
		prefs.setPin("1111");
		assertEquals("https://local.example.org", prefs.serverUrl());
		assertTrue(prefs.checkPin("1111"));
		// With the managed PIN ignored, only the local PIN counts, so the rejected managed value
		// does not unlock either.
		assertFalse(prefs.checkPin("222"));
	}

	@Test
	public void theLocalPinIsKeptOnlyAsASaltedHash()
	{
		assertFalse(prefs.checkPin("1234"));
		prefs.setPin("1234");
		SharedPreferences sp = ctx.getSharedPreferences("kiosk", Context.MODE_PRIVATE);
		String hash = sp.getString("pin_hash", null);
		// The raw PIN must not appear anywhere in the stored preferences.
		assertFalse(sp.getAll().toString().contains("1234"));
		// The stored value decodes to 32 bytes, a fixed length whatever the length of the
		// four-character PIN.
		assertEquals(32, Base64.decode(hash, Base64.NO_WRAP).length);
		assertTrue(prefs.checkPin("1234"));
		assertFalse(prefs.checkPin("1235"));
		prefs.setPin("1234");
		// Setting the same PIN again changes the stored hash, so a new salt is drawn on each set,
		// yet the check below still matches.
		assertNotEquals(hash, sp.getString("pin_hash", null));
		assertTrue(prefs.checkPin("1234"));
	}

	@Test
	public void onlyHttpsUrlsWithAHostAreServers()
	{
		// Surrounding spaces are tolerated, and a path after the host is allowed.
		assertTrue(KioskPrefs.isValidServer(" https://kiosk.example.com/app "));
		assertFalse(KioskPrefs.isValidServer("http://kiosk.example.com"));
		// Three slashes leave the host empty, so this URL is refused even though it is https.
		assertFalse(KioskPrefs.isValidServer("https:///path"));
		assertFalse(KioskPrefs.isValidServer("kiosk.example.com"));
		assertFalse(KioskPrefs.isValidServer(null));
	}
}
