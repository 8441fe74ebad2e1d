/*
 * MD5 helpers that return lowercase hex text, or null when hashing cannot be done. md5File streams
 * a file, md5 hashes a string, and checkMd5 compares a file's digest with an expected value,
 * ignoring case.
 */
package app.ads;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtil {
	public static String md5File(File f){
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ignored) {
			return null;
		}

		InputStream fis;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException ignored) {
			return null;
		}

		int n = 0;
		byte[] buffer = new byte[8192];
		try {
			// Reads 8 KB at a time until read returns -1, and hashes only positive counts.
			while (n != -1) {
				n = fis.read(buffer);
				if (n > 0) {
					digest.update(buffer, 0, n);
				}
			}
			byte[] digestBytes = digest.digest();
			BigInteger bigInt = new BigInteger(1, digestBytes);
			String md5Hex = bigInt.toString(16);

			// BigInteger drops leading zero digits, so the text is padded back to 32 characters. A
			// digest that starts with byte 0x0a prints as "a…" and is restored to "0a…".
			return String.format("%32s", md5Hex).replace(' ', '0');
		} catch (IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			return null;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	public static String md5(String md5) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : array) {
				// ORing with 0x100 forces three hex digits, and the last two are kept: byte 0x0f
				// gives "10f" and then "0f".
				sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return null;
	}

	public static boolean checkMd5(String md5, File updateFile) {
		if (TextUtils.isEmpty(md5) || updateFile == null) {
			return false;
		}

		String calculatedDigest = md5File(updateFile);
		if (calculatedDigest == null) {
			return false;
		}

		return calculatedDigest.equalsIgnoreCase(md5);
	}
}
