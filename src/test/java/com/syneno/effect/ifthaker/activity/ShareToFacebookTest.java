/*
 * Checks that the Facebook button hands the picture to the Facebook app through the Facebook SDK's
 * platform intent. installFacebook registers package com.facebook.katana with a launcher activity,
 * a content provider that answers the SDK's version query, and an activity for the
 * PLATFORM_ACTIVITY action. It then sets Build.BRAND and the debuggable flag, and it must run
 * before the screen is launched. The test launches the share screen on a 40x30 PNG and clicks the
 * button. It then follows the PHOTOS entry of the started intent to the SDK's stored attachment
 * and decodes it to check its size.
 */
package com.syneno.effect.ifthaker.activity;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.facebook.internal.NativeAppCallAttachmentStore;
import com.facebook.internal.NativeProtocol;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share to Facebook with the Facebook app installed: a stand-in app in Robolectric's package
 * manager that answers the Facebook SDK's version query and takes its platform intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareToFacebookTest {

    /**
     * This one package name is used for the package, the provider authority and the platform
     * activity's component.
     */
    private static final String FACEBOOK = "com.facebook.katana";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The Facebook app's answer to the SDK's query of the protocol versions that it takes: all that the SDK knows. */
    public static class PlatformProvider extends ContentProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each query returns one "version" column and one row per public static field of
            // NativeProtocol named PROTOCOL_VERSION_*, read by reflection. The query's arguments
            // are ignored.
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            for (Field field : NativeProtocol.class.getFields()) {
                if (field.getName().startsWith("PROTOCOL_VERSION_")) {
                    versions.addRow(new Object[]{ReflectionHelpers.getStaticField(field)});
                }
            }
            return versions;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations are not used by the version query, so they return null or
            // 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void installFacebook() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ShareImageActivityTest.install(FACEBOOK);
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = FACEBOOK;
        provider.name = PlatformProvider.class.getName();
        // The authority is the Facebook package name followed by ".provider.PlatformProvider".
        provider.authority = FACEBOOK + ".provider.PlatformProvider";
        shadowOf(packageManager).addOrUpdateProvider(provider);
        // Creates a PlatformProvider and registers it under the authority, so content-resolver
        // queries on it reach query above.
        Robolectric.setupContentProvider(PlatformProvider.class, provider.authority);
        ComponentName platform = new ComponentName(FACEBOOK, FACEBOOK + ".Platform");
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        // CATEGORY_DEFAULT is needed because Android matches implicit activity intents only
        // against filters that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addActivityIfNotPresent(platform);
        shadowOf(packageManager).addIntentFilterForActivity(platform, filter);
        // The SDK skips its check of the Facebook app's signature for a debuggable app on an emulator.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        // This sets the app's debuggable flag, which goes with the emulator brand above.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void sharesThePhotoToTheFacebookApp() throws Exception {
        installFacebook();
        File image = folder.newFile("picture.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        ShareImageActivity activity = ShareScreenStart.launch(image.getPath()).get();
        activity.iv_facebook.performClick();
        // The SDK starts the platform activity for a result, so the intent is read from the
        // for-result queue.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", share.getAction());
        assertEquals(FACEBOOK, share.getPackage());
        // The decoded bitmap, stored by the SDK and handed over through the app's FacebookContentProvider.
        List<String> photos = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getStringArrayList("PHOTOS");
        Uri photo = Uri.parse(photos.get(0));
        // The photo's authority must be the one configured for this app's FacebookContentProvider.
        assertEquals("com.facebook.app.FacebookContentProvider100000000000001", photo.getAuthority());
        // The URI's two path segments are the call's UUID and the attachment name, which together
        // locate the stored file.
        File attached = NativeAppCallAttachmentStore.openAttachment(UUID.fromString(photo.getPathSegments().get(0)), photo.getPathSegments().get(1));
        Bitmap shared = BitmapFactory.decodeFile(attached.getPath());
        // 40 by 30 matches the source PNG, so the bitmap was passed on at its full size.
        assertEquals(40, shared.getWidth());
        assertEquals(30, shared.getHeight());
    }
}
