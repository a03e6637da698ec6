/*
 * Renders the login screen once as a picture, with the backend services and key store provider it
 * needs already in place.
 */
package com.app.nexgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.app.nexgame.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.security.Security;

import standin.AndroidKeyStoreStandIn;
import standin.NexGameServices;

/**
 * The README's start command: brings up the stand-in services, opens the launcher, LoginActivity, under Robolectric and writes
 * its screen to target/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        NexGameServices.start();
        // addProvider does nothing when a provider with the same name is already installed.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // visible() attaches and lays out the window, so the decor view has a real width and
        // height; createBitmap throws on a zero size.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder.
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/login.png");
    }
}
