package app.download;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.ads.TestSupport;
import app.res2.RId;
import appserver.AppServer;
import bible.teenagers.temptinivok.SettingsActivity;

/** Serves a changed copy of the server's files, then chooses the "asv" module as a user does. */
final class FaultyServer {
    private static final File SERVED = new File("stubs/appserver/www");

    private FaultyServer() {
    }

    /** The server's list with the module's MD5 replaced, and its zip only when asked. */
    static void serve(String md5, boolean withZip) throws Exception {
        File root = Files.createTempDirectory("www").toFile();
        new File(root, "F").mkdirs();
        String list = new String(Files.readAllBytes(new File(SERVED, "F/bibles.json").toPath()));
        Files.write(new File(root, "F/bibles.json").toPath(), list.replaceAll("[0-9a-f]{32}", md5).getBytes());
        if (withZip) {
            Files.copy(new File(SERVED, "F/asv.zip").toPath(), new File(root, "F/asv.zip").toPath());
        }
        AppServer.setRoot(root);
    }

    static SettingsActivity chooseAsv() throws Exception {
        TestSupport.online();
        SettingsActivity settings = BibleVersions.openSettings();
        BibleVersions.row(BibleVersions.openList("asv"), "asv").performClick();
        ShadowDialog.getLatestDialog().findViewById(RId.button_download).performClick();
        return settings;
    }
}
