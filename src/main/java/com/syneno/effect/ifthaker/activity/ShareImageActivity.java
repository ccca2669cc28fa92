/*
 * Shows an image whose path arrives in the launching intent, lets the user share it to Instagram
 * or Facebook, and periodically asks for a store rating. onCreate loads the image, wires the two
 * share buttons and runs a counter kept in private preferences that decides whether showDialog
 * appears; the dialog's buttons write that same counter or an opt-out flag. Each lifecycle, back,
 * result, broadcast and startActivity override forwards to the Enhance library before or after the
 * framework call. The Instagram share and both store fallbacks call the overridden startActivity,
 * so they pass through its interception too.
 */
package com.syneno.effect.ifthaker.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.syneno.effect.ifthaker.R;

import java.io.FileNotFoundException;

public class ShareImageActivity extends Activity {

    ImageView iv_display;
    /**
     * Raw string from the "p" extra; shareInsta hands it to MediaStore unchanged, while the
     * display and the Facebook decoding use its Uri path.
     */
    String imagepath;
    ImageView iv_insta, iv_facebook;
    /**
     * Preferences file holding "ratecounter" (visits since the last prompt) and "nothanks" (whose
     * presence alone disables prompting); read in onCreate and written by the dialog buttons.
     */
    String MY_PREFS_NAME = "mypref";
    SharedPreferences sharedPreferences;

    @Override
    public void onBackPressed() {
        // Enhance is notified before the default back handling finishes the activity.
        Enhance.onActivityBackPressed(this);
        super.onBackPressed();

        // Back leads to SplashScreen rather than just returning to the caller, and this launch
        // goes through the overridden startActivity below.
        Intent intent = new Intent(ShareImageActivity.this, SplashScreen.class);
        startActivity(intent);
        finish();
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void startActivity(Intent intent) {
        InjectionUtils.START_INJECTION();
        // Enhance may consume the intent; only when it returns false does the framework actually
        // launch it.
        if(!Enhance.interceptIntent(this,intent)) {
            InjectionUtils.END_INJECTION();
            super.startActivity(intent);
        }
    }

    /**
     * Pause, result and destroy notify Enhance first and then the framework, while start, resume
     * and stop below call super first, matching their AFTER_SUPER insertion.
     */
    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onPause()
    {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityPause(this);
        InjectionUtils.END_INJECTION();
        super.onPause();
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResult(this,requestCode,resultCode,data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent)
    {
        InjectionUtils.START_INJECTION();
        // Broadcasts with the "com.fgl.INVOKE" action are delivered to Enhance in-process instead
        // of being sent system-wide; callers must pass an intent with an action, since getAction()
        // is dereferenced directly.
        if(intent.getAction().equals("com.fgl.INVOKE"))
            Enhance.emulateBroadcastReceive(this,intent);
        else {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy()
    {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityDestroy(this);
        InjectionUtils.END_INJECTION();
        super.onDestroy();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStart() {
        super.onStart();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStart(this);
        InjectionUtils.END_INJECTION();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onResume() {
        super.onResume();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResume(this);
        InjectionUtils.END_INJECTION();
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStop() {
        super.onStop();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStop(this);
        InjectionUtils.END_INJECTION();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Enhance.onActivityCreate(this,savedInstanceState);

        // The SDK is initialised before the layout, ahead of any ShareDialog use from the Facebook
        // button.
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.share_image);

        iv_display = findViewById(R.id.iv_display);
        // The launching intent must carry the "p" string extra, since the bundle and the value are
        // used without checks.
        Bundle bundle = getIntent().getExtras();
        imagepath = bundle.getString("p");
        Uri imageUri = Uri.parse(imagepath);
        Glide.with(getApplicationContext()).load(imageUri.getPath()).into(iv_display);
        iv_insta = findViewById(R.id.iv_insta);
        iv_insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInsta();
            }
        });
        iv_facebook = findViewById(R.id.iv_facebook);
        iv_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A launch intent exists only if the Facebook app is installed; here it serves as
                // an install check and is not itself launched.
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
                if (intent != null) {

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding in ARGB_8888 keeps full colour and alpha for the bitmap handed
                        // to SharePhoto.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap imageBitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);
                        // This part will open facebook app to show image
                        SharePhoto photo = new SharePhoto.Builder().setBitmap(imageBitmap).build();
                        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                        // Any failure while decoding or showing the share dialog is caught, so the
                        // click does nothing instead of crashing.
                        ShareDialog.show(ShareImageActivity.this, content);
                    } catch (Exception e) {
                    }
                } else {

                    // Without the app, the click opens its store listing instead; NEW_TASK lets
                    // the store open in its own task.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
                    startActivity(intent);
                }
            }
        });

        sharedPreferences = getSharedPreferences(MY_PREFS_NAME,MODE_PRIVATE);
        // The opt-out flag stops prompting entirely; a first visit with no counter shows the
        // dialog at once, and later visits count up. Example: a stored 4 becomes 5, meets the
        // threshold, shows the dialog and is reset to 0, while a stored 2 becomes 3 and is saved.
        if(!sharedPreferences.contains("nothanks")) {
            if (sharedPreferences.contains("ratecounter")) {
                int counter = sharedPreferences.getInt("ratecounter", 0);
                counter++;
                if (counter >= 5) {
                    showDialog(this);
                    SharedPreferences.Editor edt = sharedPreferences.edit();
                    edt.putInt("ratecounter", 0);
                    edt.commit();
                } else {
                    // Below five, the incremented count is stored.
                    SharedPreferences.Editor edt = sharedPreferences.edit();
                    edt.putInt("ratecounter", counter);
                    edt.commit();
                }
            } else {

                // Nothing is stored here; pressing rate or later writes the counter as 0 and no
                // thanks writes the flag, so after any button the first-visit branch is not taken
                // again.
                showDialog(this);
            }
        }
    }

    public void showDialog(Activity context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Non-cancelable, so back or outside taps cannot dismiss it and one of the three buttons
        // decides what is written.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_rate_it);
        TextView txt_rate_it_now = dialog.findViewById(R.id.txt_rate_it_now);
        TextView txt_maybe_later = dialog.findViewById(R.id.txt_maybe_later);
        TextView txt_nothanks = dialog.findViewById(R.id.txt_nothanks);

        txt_rate_it_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Rating resets the counter rather than setting the opt-out flag, so the prompt
                // can return after five more visits.
                SharedPreferences.Editor edt = sharedPreferences.edit();
                edt.putInt("ratecounter", 0);
                edt.commit();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.syneno.effect.ifthaker&hl=en"));
                startActivity(intent);
            }
        });

        txt_maybe_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later has the same effect on the counter as rating: five more visits before the
                // next prompt.
                dialog.dismiss();
                SharedPreferences.Editor edt = sharedPreferences.edit();
                edt.putInt("ratecounter", 0);
                edt.commit();
            }
        });

        txt_nothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                dialog.dismiss();
                SharedPreferences.Editor edt = sharedPreferences.edit();
                // Only the key's presence is checked in onCreate; the value "yes" is never read.
                edt.putString("nothanks", "yes");
                edt.commit();
            }
        });

        dialog.show();

    }

    public void shareInsta(){

        // Same install check as the Facebook button, here for Instagram.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (intent != null) {

            // Create the new Intent using the 'Send' action.
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            // Restricting the package sends the share straight to Instagram instead of showing a
            // chooser.
            share.setPackage("com.instagram.android");
            try {
                // insertImage copies the file at imagepath into the shared image store and returns
                // a content URI string that Instagram can read; if the file is missing it throws
                // and the share is abandoned.
                String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), imagepath, "I am Happy", "Share happy !");
                Uri newUri = Uri.parse(imageUrl);
                share.putExtra(Intent.EXTRA_STREAM, newUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // The MIME type is fixed to JPEG whatever the stored file's format.
            share.setType("image/jpeg");
            startActivity(share);
        } else {

            // A missing app leads to its store listing, launched through the overridden
            // startActivity.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=com.instagram.android"));
            startActivity(i);
        }
    }
}
