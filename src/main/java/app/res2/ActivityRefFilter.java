package app.res2;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

import bible.teenagers.BibleApplication;

/** Matches the registrations of one refreshable, and those whose referent was collected. */
public final class ActivityRefFilter implements Predicate<WeakReference<BibleApplication.Refreshable>> {
    private final BibleApplication.Refreshable fragment;

    public ActivityRefFilter(BibleApplication.Refreshable fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean test(WeakReference<BibleApplication.Refreshable> ref) {
        return BibleApplication.isStaleOrSame(fragment, ref);
    }
}
