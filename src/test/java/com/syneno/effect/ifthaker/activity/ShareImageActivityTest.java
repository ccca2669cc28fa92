/*
 * Robolectric tests of ShareImageActivity, each of which starts the screen through
 * ShareScreenStart.launch on a PNG written to a temporary folder before the test. Tests act on the
 * screen by clicking its views, sending key events or stepping its lifecycle. They then read the
 * outcome from Robolectric's shadows: started intents, content-resolver inserts, the latest
 * dialog, broadcasts and the "mypref" preferences. An app the screen shares to counts as installed
 * only after install registers it in the shadow package manager, and other test classes in the
 * package call install too. Enhance.received is static and is cleared before the test that reads
 * it.
 */
package com.syneno.effect.ifthaker.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.fgl.enhance.Enhance;
import com.syneno.effect.ifthaker.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share screen's jobs, each from ShareScreenStart's launch of the screen as the app launches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest {

    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards, so image files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private String image;

    @Before
    public void makeImage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File file = folder.newFile("wide.png");
        // The picture is 64 wide and 32 high, so showsThePicture can check the displayed
        // drawable's 2:1 shape whatever scale it is decoded at.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", file);
        // This path becomes the "p" extra that ShareScreenStart.launch puts on the screen's
        // intent.
        image = file.getPath();
    }

    /** Installs a stand-in app with a launcher activity. */
    static void install(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        // The ACTION_MAIN filter with CATEGORY_LAUNCHER gives the package a launcher entry, not
        // just a bare activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // If the package already has this activity it is left as it is, so install can be called
        // more than once in a test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name must match the screen's own, or every counter read
        // below returns its default of -1.
        return app.getSharedPreferences("mypref", 0);
    }

    /** The rating prompt if it shows, else null. */
    private static Dialog prompt() {
        // getLatestDialog still returns a dialog after it was dismissed, which is why isShowing
        // decides between the dialog and null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void showsThePicture() throws Exception {
        Drawable shown = ShareScreenStart.launch(image).get().iv_display.getDrawable();
        assertNotNull(shown);
        // Width must be twice the height, as in the 64x32 source, so the picture was decoded
        // without distortion.
        assertEquals(2 * shown.getIntrinsicHeight(), shown.getIntrinsicWidth());
    }

    @Test
    public void sharesToInstagramThroughTheGallery() throws Exception {
        // Without this, the click opens Instagram's store page instead, as
        // missingAppsOpenTheirStorePages shows.
        install("com.instagram.android");
        ShareImageActivity activity = ShareScreenStart.launch(image).get();
        activity.iv_insta.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("image/jpeg", share.getType());
        // The gallery copy: a row inserted into MediaStore, whose content URI Instagram receives.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("I am Happy", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_display_name"));
        // The shared stream is a row under the external images URI, i.e. the gallery copy rather
        // than the file path.
        assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void missingAppsOpenTheirStorePages() throws Exception {
        ShareImageActivity activity = ShareScreenStart.launch(image).get();
        activity.iv_insta.performClick();
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), shadowOf(activity).getNextStartedActivity().getData());
        activity.iv_facebook.performClick();
        assertEquals(Uri.parse("market://details?id=com.facebook.katana"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void ratingPromptShowsOnTheFirstVisitThenOnTheFifthAfterMaybeLater() throws Exception {
        ShareScreenStart.launch(image);
        // The first launch shows the prompt; "maybe later" dismisses it and starts the counter.
        prompt().findViewById(R.id.txt_maybe_later).performClick();
        assertNull(prompt());
        // After "maybe later", launches one to four only raise ratecounter (1, 2, 3, 4); the fifth
        // shows the prompt again and sets the counter back to 0.
        for (int visit = 1; visit <= 4; visit++) {
            ShareScreenStart.launch(image);
            assertNull(prompt());
            assertEquals(visit, prefs().getInt("ratecounter", -1));
        }
        ShareScreenStart.launch(image);
        assertNotNull(prompt());
        assertEquals(0, prefs().getInt("ratecounter", -1));

        prompt().findViewById(R.id.txt_rate_it_now).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The store URL carries this app's package id and an hl=en parameter.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.syneno.effect.ifthaker&hl=en"), store.getData());
    }

    @Test
    public void noThanksStopsTheRatingPromptForGood() throws Exception {
        ShareScreenStart.launch(image);
        // "No thanks" leaves no ratecounter key at all, and none of the six later launches shows
        // the prompt.
        prompt().findViewById(R.id.txt_nothanks).performClick();
        for (int visit = 1; visit <= 6; visit++) {
            ShareScreenStart.launch(image);
            assertNull(prompt());
        }
        assertFalse(prefs().contains("ratecounter"));
    }

    @Test
    public void backOpensTheSplashScreen() throws Exception {
        ShareImageActivity activity = ShareScreenStart.launch(image).get();
        // A full back press needs both the down and the up event; afterwards the screen is
        // finishing and has started SplashScreen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enhanceGetsTheLifecycleResultsAndItsOwnBroadcasts() throws Exception {
        // Enhance.received is static and outlives each test, so it is emptied before the screen
        // starts.
        Enhance.received.clear();
        ActivityController<ShareImageActivity> screen = ShareScreenStart.launch(image);
        ShareImageActivity activity = screen.get();
        // Request code 7 must come through into the "onActivityResult 7" entry.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        // com.fgl.INVOKE is passed to Enhance as emulateBroadcastReceive and is not sent, while
        // "other" is sent normally, so exactly one broadcast reaches the application.
        activity.sendBroadcast(new Intent("com.fgl.INVOKE"));
        activity.sendBroadcast(new Intent("other"));
        // The start is reported to Enhance as interceptIntent and still happens, as the last
        // assertion checks.
        activity.startActivity(new Intent("open"));
        // Pause, stop and destroy add the last three entries, in that order.
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onActivityCreate", "onActivityStart", "onActivityResume", "onActivityResult 7",
                "emulateBroadcastReceive com.fgl.INVOKE", "interceptIntent open", "onActivityPause", "onActivityStop",
                "onActivityDestroy"), Enhance.received);
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("other", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("open", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
