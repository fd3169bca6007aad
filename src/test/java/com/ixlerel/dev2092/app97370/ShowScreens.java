package com.ixlerel.dev2092.app97370;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (README): starts each player screen as Android starts a launcher activity,
 * prints the texts it shows and writes a PNG of its window to target/screens/.
 * Run with: mvn -B test -Dtest=ShowScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreens {

    @Test
    public void show() throws IOException {
        try (PlayerScreenHost host = new PlayerScreenHost()) {
            show(host.start(Audioplayer_1578574172_2b7edf3f25_f1ce63552e.class, 5).get());
            show(host.start(Audioplayer_1578575652_91181d9aa0_64d5cacf00.class, 5).get());
        }
    }

    private static void show(Activity screen) throws IOException {
        View window = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        for (String text : PlayerScreenHost.texts(screen)) {
            System.out.println("   " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   window: " + png);
    }
}
