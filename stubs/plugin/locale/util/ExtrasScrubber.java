// Stand-in for the automation plug-in helper plugin.locale.util.ExtrasScrubber, which no registry
// serves: it hands on to com.twofortyfouram.spackle.bundle.BundleScrubber, which does that work.
package plugin.locale.util;

import android.content.Intent;
import android.os.Bundle;

import com.twofortyfouram.spackle.bundle.BundleScrubber;

/**
 * Drops extras that cannot be read back (such as an unknown Serializable sent by another app), so
 * reading an intent from outside cannot crash the receiver.
 */
public final class ExtrasScrubber {
	public static boolean scrubIntent(Intent intent) {
		return BundleScrubber.scrub(intent);
	}

	public static boolean scrubBundle(Bundle bundle) {
		return BundleScrubber.scrub(bundle);
	}
}
