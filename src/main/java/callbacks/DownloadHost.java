package callbacks;

/** A screen that listens for the module download and unzip broadcasts. */
public interface DownloadHost {

    void registerStatusReceiver();

    void registerBackupReceiver();

    void registerServiceReceiver();
}
