/*
 * Wraps a Locale array in a LocaleList, keeping the array's order.
 */
package app.ads;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleUtil {
	public static LocaleList toLocaleList(Locale[] locales) {
		return new LocaleList(locales);
	}
}
