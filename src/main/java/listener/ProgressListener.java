package listener;

/** Progress of the database install, reported by DbFileInstaller and BibleRepository. */
public interface ProgressListener {
    void onProgress(int percent, String status);

    void onComplete();

    default void onStatus(String message) {
    }

    default void onError(String message) {
    }

    default void onSkipped() {
    }
}
