package at.evlavo.holoport;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app on Robolectric from its launcher activity, taps
 * Allow on the permission request, and saves what the main screen shows as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.registerDropletSound();
        HoloPortSplashScreen splash = Robolectric.buildActivity(HoloPortSplashScreen.class).setup().get();

        Phone.answerPermissions(splash, PackageManager.PERMISSION_GRANTED);

        Intent main = Phone.awaitStartedActivity(splash, 8000);
        HoloPort2 holoPort = Robolectric.buildActivity(HoloPort2.class, main).setup().get();

        View screen = holoPort.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is in " + png.getAbsolutePath());
    }
}
