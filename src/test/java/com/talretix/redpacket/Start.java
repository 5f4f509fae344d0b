/*
 * Not a check but a run-through. It signs a new user in, waits for the avatar to load, prints the
 * screen's texts and draws the whole window into a PNG. GraphicsMode NATIVE makes the canvas
 * really paint pixels.
 */
package com.talretix.redpacket;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a new user would (README: the start command): the replacement server, the
 * launcher opening SplashActivity, WeChat sign-in through the stand-in, then the main screen,
 * whose texts are printed and whose picture is saved to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.startDevice();
        MainActivity main = AppHost.signIn();
        final ImageView avatar = (ImageView) main.findViewById(R.id.img_tou);
        // Waits for either drawable type Glide puts into the ImageView once the image has loaded
        // (the transition when it fades in). This way the saved picture includes the avatar.
        AppHost.waitFor("the avatar", () -> avatar.getDrawable() instanceof TransitionDrawable || avatar.getDrawable() instanceof GlideBitmapDrawable);
        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " ==\n" + AppHost.texts(root));
        // Uses the window's laid-out size. Bitmap.createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }
}
