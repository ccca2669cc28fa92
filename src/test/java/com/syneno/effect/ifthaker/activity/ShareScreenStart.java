package com.syneno.effect.ifthaker.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import com.syneno.effect.ifthaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen's start, under Robolectric: ShareImageActivity launched as the app launches it,
 * with the extra "p" = the image file given as -Dimage, then what the screen shows is printed.
 * Run: mvn test -Dtest=ShareScreenStart -Dimage=/path/to/picture.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenStart {

    /** Launches the screen on the image and waits (at most 5 s) until Glide has shown it. */
    static ActivityController<ShareImageActivity> launch(String image) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareImageActivity.class).putExtra("p", image);
        ActivityController<ShareImageActivity> screen = Robolectric.buildActivity(ShareImageActivity.class, intent).setup();
        ShareImageActivity activity = screen.get();
        for (int i = 0; i < 50 && activity.iv_display.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void start() throws InterruptedException {
        String image = System.getProperty("image");
        ShareImageActivity activity = launch(image).get();
        Drawable shown = activity.iv_display.getDrawable();
        System.out.println("ShareImageActivity started with p = " + image);
        System.out.println("iv_display shows: " + (shown == null ? "nothing"
                : "a " + shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight() + " picture"));
        System.out.println("buttons: iv_insta " + (activity.iv_insta.isShown() ? "shown" : "hidden")
                + ", iv_facebook " + (activity.iv_facebook.isShown() ? "shown" : "hidden"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt != null && prompt.isShowing()) {
            System.out.println("rating prompt: " + ((TextView) prompt.findViewById(R.id.txt_rate_it_now)).getText()
                    + " | " + ((TextView) prompt.findViewById(R.id.txt_maybe_later)).getText()
                    + " | " + ((TextView) prompt.findViewById(R.id.txt_nothanks)).getText());
        }
    }
}
