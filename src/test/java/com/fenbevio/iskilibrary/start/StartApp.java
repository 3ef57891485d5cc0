/*
 * Runs the app's start flow under Robolectric. The NATIVE graphics mode makes drawing the decor
 * view render real pixels into the bitmap. The screen class is not fixed: it is whichever activity
 * StartActivity launched, loaded by name. A depth-first walk prints each visible text.
 */
package com.fenbevio.iskilibrary.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevio.iskilibrary.start.view.StartActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's example, not a test: Robolectric hosts the app here in place of a phone. It starts
 * StartActivity (with -DticketUrl=… as the wallet's mibeFenTicketUrl extra), opens the screen that
 * it starts, lets the main looper run, prints the texts on screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        // Without -DticketUrl the extra is left out and StartActivity starts with no ticket URL.
        if (System.getProperty("ticketUrl") != null) {
            start.putExtra("mibeFenTicketUrl", System.getProperty("ticketUrl"));
        }
        Robolectric.buildActivity(StartActivity.class, start).setup();
        // StartActivity must have started another activity during its setup, or next is null here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Runs work that setup posted to the main looper before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The latest dialog Robolectric recorded; its texts are printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Screen " + screen.getSimpleName() + ":");
        print(root);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size. Only the activity window is drawn, not
        // a dialog, which has a window of its own.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // A relative path, so a target directory must exist under the working directory.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view) {
        // A view that is invisible or gone hides its whole subtree, so the walk returns before
        // reading its text or children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, indented by two spaces, in depth-first order of the
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
