/*
 * Keeps VerseDetail entries in one process-wide map keyed by a packed book, chapter and verse
 * triple. Every put, remove and update raises a dirty flag that consumeDirty reads and clears, so
 * a caller can tell whether anything changed since its last check.
 */
package app.ads;

import android.util.LongSparseArray;

import model.VerseDetail;

public enum AdConfigStore {
    INSTANCE;

    private final LongSparseArray<VerseDetail> configs;
    /**
     * Stored in place of a null value, so contains still reports the key while get maps it back to
     * null; update replaces it with a new object.
     */
    private static final VerseDetail absentMarker = new VerseDetail(0, false, "", "");

    private volatile boolean dirty = false;

    AdConfigStore() {
        this.configs = new LongSparseArray<>();
    }

    // Packs the three values, 16 bits each, into one key
    private long packKey(int book, int ch_num, int vs_num) {
        // Book sits in bits 32 to 47, chapter in 16 to 31 and verse in 0 to 15, so book 1, chapter
        // 2, verse 3 gives 0x100020003. Each value keeps only its low 16 bits, so 65536 packs the
        // same as 0.
        return (((long) book & 0xFFFFL) << 32)
                | (((long) ch_num & 0xFFFFL) << 16)
                | ((long) vs_num & 0xFFFFL);
    }

    public boolean consumeDirty() {
        boolean prev = dirty;
        dirty = false;
        return prev;
    }

    public void put(int book, int ch_num, int vs_num, VerseDetail v) {
        long key = packKey(book, ch_num, vs_num);
        configs.put(key, (v == null ? absentMarker : v));
        dirty = true;
    }

    public VerseDetail get(int book, int ch_num, int vs_num) {
        long key = packKey(book, ch_num, vs_num);
        VerseDetail d = configs.get(key);
        return (d == absentMarker) ? null : d;
    }

    public void remove(int book, int ch_num, int vs_num) {
        long key = packKey(book, ch_num, vs_num);
        configs.remove(key);
        dirty = true;
    }

    public boolean contains(int book, int ch_num, int vs_num) {
        long key = packKey(book, ch_num, vs_num);
        return configs.indexOfKey(key) >= 0;
    }

    public void update(int book, int ch_num, int vs_num, int pos, boolean repeat, String lang, String text) {
        long key = packKey(book, ch_num, vs_num);
        VerseDetail existing = configs.get(key);

        if (existing == null || existing == absentMarker) {
            existing = new VerseDetail(pos, repeat, lang, text);
            configs.put(key, existing);
        } else {
            // The stored object is changed in place, so a reference earlier returned by get sees
            // the new values.
            existing.setMark(pos);
            existing.setFlagged(repeat);
            existing.setNote(lang);
            existing.setNoteDate(text);
        }

        dirty = true;
    }
}
