package com.bridaren.mood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bridaren.mood.stubs.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The start command (see README), not a test: it copies the folder named by -Dstart.data (if
 * any) into the app's data folder (databases/, shared_prefs/, files/), starts the launcher
 * activity under Robolectric, follows the screen it opens first if any, and saves a picture of
 * the first screen to -Dstart.png (target/start.png). The local Drive and Journey stand-in
 * server (stubs/) runs meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String data = System.getProperty("start.data");
        if (data != null && !data.isEmpty()) {
            copyTree(Paths.get(data), context.getFilesDir().getParentFile().toPath());
            // the application has already read its preferences: have it read the copied files
            File[] prefs = new File(context.getFilesDir().getParentFile(), "shared_prefs").listFiles();
            for (File file : prefs == null ? new File[0] : prefs) {
                context.getSharedPreferences(file.getName().replace(".xml", ""), Context.MODE_MULTI_PROCESS);
            }
        }
        LocalServer.start(context.getFilesDir());

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TimelineTest.idle();
        // The launcher may first open another screen (onboarding on a new install, the PIN pad
        // when locked): show that one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        for (int hop = 0; next != null && hop < 3; hop++) {
            Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(opened, next).setup().get();
            TimelineTest.idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; first screen (" + activity.getClass().getSimpleName()
                + ") saved to " + png.getAbsolutePath());
    }

    private static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
