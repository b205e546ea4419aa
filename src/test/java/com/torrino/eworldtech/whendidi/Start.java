/*
 * Runs its own launch test through JUnitCore, so the Robolectric runner supplies the Android
 * environment, and turns the outcome into the process exit code. The launch test asks the package
 * manager for MAIN/LAUNCHER activities in the app's package, drives the first match through an
 * ActivityController, draws its decor view into a bitmap and writes that bitmap as a PNG.
 */
package com.torrino.eworldtech.whendidi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its Android host: the host's part only. It resolves the
 * manifest's launcher activity, starts it inside the real WhenDidIApplication, takes it through its
 * lifecycle and writes a screenshot of the home screen to target/home.png.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args)
    {
        // Calling launch() directly would skip RobolectricTestRunner, leaving no sandboxed Android
        // classes or RuntimeEnvironment application; going through JUnitCore lets the runner set
        // them up.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit status is 0 only when every test passed and 1 otherwise, so the caller sees a
        // failed launch as a failed command.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) needs at least one launcher activity in the manifest; with none it throws
        // IndexOutOfBoundsException, and with several the first one returned is used.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // The explicit component makes the intent name the same activity class that is built
        // below.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the decor view has a laid-out size before it is drawn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, main).setup();
        System.out.println("Started " + activityClass.getName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
        View root = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's measured size; Bitmap.createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/home.png"))
        {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The activity is torn down only after the screenshot, in the pause, stop, destroy order a
        // real device uses.
        controller.pause().stop().destroy();
        System.out.println("Screenshot: target/home.png");
    }
}
