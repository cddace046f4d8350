/*
 * Brings the app up as a phone would. launch installs TestMediaStore, writes a song file,
 * registers it and sets it as the default ringtone, then starts whichever activity the manifest
 * marks as launcher. start prints the class and every visible, non-empty text on its screen, while
 * AppTest calls launch directly and asserts on the screen.
 */
package com.prinovio.mobile_ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric boots App from the manifest; this does the phone's part (a song in the
 * media store set as the default ringtone), launches the manifest's launcher activity and prints
 * what its screen shows. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Activity activity = launch(RuntimeEnvironment.getApplication());
        System.out.println("Started " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    static Activity launch(Context context) throws Exception {
        TestMediaStore.install();
        // The file gets 4096 zero bytes before addSong runs, because addSong records file.length()
        // as the row's size.
        File song = new File(Environment.getExternalStorageDirectory(), "Morning Bells.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4096]);
        }
        Uri uri = TestMediaStore.addSong(context, song, "Morning Bells", "Prinovio", "Samples", 30000);
        TestMediaStore.setDefault(context, RingtoneManager.TYPE_RINGTONE, uri);

        // The launcher is found through the package manager, so the manifest decides what starts,
        // and get(0) throws if none is declared.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print. Output is depth-first in child order.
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
