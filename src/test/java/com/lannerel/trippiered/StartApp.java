/*
 * Starts the manifest's launcher activity under Robolectric with native graphics and reports what
 * it shows, with a StandInServer running throughout. After setup the main thread keeps settling
 * for three seconds, so answers from background work reach the screen. It then prints the
 * activity's name and title, and every visible text or content description in depth-first order,
 * and draws the decor view into a PNG. The server is stopped in finally, so the port is freed even
 * when a step throws.
 */
package com.lannerel.trippiered;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannerel.trippiered.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start command (see README): runs the manifest's launcher activity in Robolectric,
 * with the stand-in server up, prints the texts on the screen and writes a screenshot to
 * target/screenshot.png. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            // The class is looked up by name, because only the manifest's first launcher match is
            // known at run time.
            Class<?> activityClass = Class.forName(found.get(0).activityInfo.name);
            AndroidHost host = new AndroidHost();
            @SuppressWarnings("unchecked")
            ActivityController<? extends android.app.Activity> controller =
                    Robolectric.buildActivity((Class<android.app.Activity>) activityClass).setup();
            // Gives the playlist managers and the cache service time to answer.
            long end = System.currentTimeMillis() + 3000;
            // The main thread settles again and again with short sleeps, rather than once, since
            // answers from other threads can arrive at any point in the three seconds.
            while (System.currentTimeMillis() < end) {
                host.settle();
                Thread.sleep(50);
            }
            View root = controller.get().getWindow().getDecorView();
            System.out.println("== " + activityClass.getName() + ": " + controller.get().getTitle());
            printTexts(root);
            // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a width or
            // height of 0 from a view that was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                                                Math.max(root.getHeight(), 1),
                                                Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, so it is resolved against the working directory of the test run.
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file.getAbsolutePath());
        }
        finally {
            server.stop();
        }
    }

    private static void printTexts(View view)
    {
        // A view that isn't VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints that text; any other view, or an empty TextView, prints its
        // content description in brackets if it has one, so image-only controls still show up.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        // Children are visited in index order, which gives a depth-first listing.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
