/*
 * Holds one reload listener as a raw Predicate; test casts its argument to WeakReference, so other
 * types throw ClassCastException, and defers to AdController.matches.
 */
package app.ads2;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

// Tests weak references against the given listener.
public final class AdPredicate implements Predicate {
    public final AdController.ReloadListener candidate;

    public AdPredicate(AdController.ReloadListener candidate) {
        this.candidate = candidate;
    }

    @Override
    public final boolean test(Object obj) {
        return AdController.matches(this.candidate, (WeakReference) obj);
    }
}
