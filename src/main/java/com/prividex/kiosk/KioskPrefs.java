package com.prividex.kiosk;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stores kiosk settings (currently the optional server override) and the
 * admin PIN.
 *
 * Values pushed via Android managed app restrictions win over anything
 * chosen at the device.
 */
final class KioskPrefs
{
	private static final String FILE = "kiosk";
	private static final String KEY_URL = "server_url";
	private static final String KEY_HASH = "pin_hash";
	private static final String KEY_SALT = "pin_salt";
	/**
	 * The 120,000 PBKDF2 rounds and the 256-bit key length must stay the same as when a PIN was
	 * stored. Changing either makes every stored PIN fail to verify.
	 */
	private static final int ITERATIONS = 120_000;

	/** The minimum admin PIN length. */
	static final int MIN_PIN_LENGTH = 4;

	private final Context ctx;
	private final SharedPreferences sp;

	KioskPrefs(Context ctx)
	{
		this.ctx = ctx;
		this.sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private Bundle managed()
	{
		RestrictionsManager rm = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
		// With no restrictions service, an empty Bundle makes every managed lookup return null, so
		// only local values apply.
		return rm == null ? new Bundle() : rm.getApplicationRestrictions();
	}

	/** The managed or admin-chosen server URL, or null to keep the compiled-in default. */
	String serverUrl()
	{
		String managedUrl = managed().getString(KEY_URL);
		// A managed URL that fails validation is ignored and the locally stored one is used
		// instead.
		if (isValidServer(managedUrl))
		{
			return managedUrl;
		}
		String stored = sp.getString(KEY_URL, null);
		return isValidServer(stored) ? stored : null;
	}

	boolean serverManaged()
	{
		return isValidServer(managed().getString(KEY_URL));
	}

	void setServerUrl(String url)
	{
		// Stored unvalidated; serverUrl() drops an invalid value on read.
		sp.edit().putString(KEY_URL, url).apply();
	}

	void clearServerUrl()
	{
		sp.edit().remove(KEY_URL).apply();
	}

	/** Only https URLs with a host are accepted. */
	static boolean isValidServer(String url)
	{
		if (url == null)
		{
			return false;
		}
		Uri u = Uri.parse(url.trim());
		return "https".equals(u.getScheme()) && u.getHost() != null && !u.getHost().isEmpty();
	}

	/** A PIN set locally or via managed config counts as configured. */
	boolean hasPin()
	{
		String managedPin = managed().getString("admin_pin");
		// A managed PIN shorter than MIN_PIN_LENGTH counts as unset, so the local hash decides.
		return (managedPin != null && managedPin.length() >= MIN_PIN_LENGTH) || sp.contains(KEY_HASH);
	}

	void setPin(String pin)
	{
		// A fresh 16-byte salt on every call gives a different hash for the same PIN. Salt and
		// hash go in one edit, so they stay paired.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		sp.edit()
				.putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
				.putString(KEY_HASH, Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
				.apply();
	}

	/** A managed PIN is compared directly; a local PIN is checked against its stored hash. */
	boolean checkPin(String pin)
	{
		String managedPin = managed().getString("admin_pin");
		// Same length rule as hasPin, so a short managed PIN never shadows the local one.
		if (managedPin != null && managedPin.length() >= MIN_PIN_LENGTH)
		{
			return MessageDigest.isEqual(managedPin.getBytes(), pin.getBytes());
		}
		String h = sp.getString(KEY_HASH, null);
		String s = sp.getString(KEY_SALT, null);
		// No stored hash or salt means no local PIN, so every entry is rejected.
		if (h == null || s == null)
		{
			return false;
		}
		return MessageDigest.isEqual(Base64.decode(h, Base64.NO_WRAP),
				hash(pin, Base64.decode(s, Base64.NO_WRAP)));
	}

	private static byte[] hash(String pin, byte[] salt)
	{
		try
		{
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// A 256-bit key gives a 32-byte hash.
			return f.generateSecret(new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
