package bible.teenagers.stallsrobe;

import bible.teenagers.notification.VerseNotificationReceiver;

/**
 * The name under which the alarms address VerseNotificationReceiver ("stallsrobe.JericSpace",
 * relative to the app's package); declared in the manifest.
 */
public class JericSpace extends VerseNotificationReceiver {
}
