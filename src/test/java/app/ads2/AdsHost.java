package app.ads2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.ads.TestSupport;
import app.res2.ResIdsX;
import appserver.AppServer;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.HandsSurel;
import bible.teenagers.temptinivok.ReaderSteps;

/** The device the ad tests run on, and the remote config the app's server hands out. */
public final class AdsHost {
    private AdsHost() {
    }

    /** Online, with the memory of an ordinary phone and Chrome (its WebView and custom tabs) installed. */
    public static void phone() {
        TestSupport.quietFirebaseSessions();
        TestSupport.online();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        ActivityManager activities = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(activities).setMemoryInfo(memory);
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.230";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
    }

    /** The app's server hands out its remote config with these values changed. */
    public static void serveConfig(Map<String, String> values) throws Exception {
        Path www = Paths.get("stubs/appserver/www");
        Path copy = Files.createTempDirectory("www");
        try (Stream<Path> files = Files.walk(www)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(www.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path config = copy.resolve("bible.teenagers.json");
        String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
            json = json.replaceAll("\"" + value.getKey() + "\": \"[^\"]*\"",
                    "\"" + value.getKey() + "\": \"" + value.getValue() + "\"");
        }
        Files.write(config, json.getBytes(StandardCharsets.UTF_8));
        AppServer.setRoot(new File(copy.toString()));
    }

    /**
     * Taps a book on the home screen, then a chapter in the grid, and shows the reader it opens,
     * with the window focus a device gives the screen in front.
     */
    public static DecreeBroke openReader(CitieFlying home, int bookRow, int chapter) throws Exception {
        return openReader(ReaderSteps.openBook(home, bookRow), chapter);
    }

    public static DecreeBroke openReader(HandsSurel grid, int chapter) throws Exception {
        RecyclerView chapters = grid.findViewById(ResIdsX.chapter_list);
        TestSupport.idle();
        chapters.getChildAt(chapter - 1).performClick();
        return Robolectric.buildActivity(DecreeBroke.class, AppStart.nextStarted(grid)).setup()
                .windowFocusChanged(true).get();
    }

    /** The screen a dialog shows over. */
    public static Activity screenUnder(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The text a full-screen ad shows. */
    public static String text(Dialog ad) {
        ViewGroup content = ad.findViewById(android.R.id.content);
        return String.valueOf(((TextView) content.getChildAt(0)).getText());
    }

    /** The custom tab (Chrome) this screen opened since the last call, or null. */
    public static Intent customTabOpened(Activity screen) {
        Intent started;
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            if ("com.android.chrome".equals(started.getPackage())) {
                return started;
            }
        }
        return null;
    }

    /** Waits for a condition that follows the ad SDKs' start, which the app schedules 5 s (real time) on. */
    public static void waitForStart(BooleanSupplier condition) throws InterruptedException {
        for (int round = 1; ; round++) {
            try {
                TestSupport.waitFor(condition);
                return;
            } catch (AssertionError late) {
                if (round == 3) {
                    throw late;
                }
            }
        }
    }
}
