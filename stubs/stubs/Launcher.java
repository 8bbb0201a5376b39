/*
 * Stand-in for the device's launcher, and the start command. launch() does what a tap on the app
 * icon does: it resolves the launcher activity of the manifest's package and starts it, with the
 * device keystore stand-in registered first, as a device has it from boot. Run as a test class
 * (mvn test -Dtest=Launcher), start() also starts the backend and mixer stand-ins, prints the
 * texts of the first screen and, where native graphics run, writes target/start-screen.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
    public static ActivityController<? extends Activity> launch() throws Exception {
        KeystoreStandIn.register();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test public void start() throws Exception {
        SupabaseStandIn.start(); MixerStandIn.start();
        Activity activity = launch().get(); View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + "; first screen:");
        print(screen);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888); screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Wrote target/start-screen.png");
        }
    }
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) { CharSequence text = ((TextView) view).getText(); System.out.println("  " + (text.length() == 0 ? "[" + ((TextView) view).getHint() + "]" : text)); }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
