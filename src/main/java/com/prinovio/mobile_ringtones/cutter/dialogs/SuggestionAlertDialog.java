/*
 * Shows a suggestion overlay that is drawn over other apps and offers a cut ringtone to the user,
 * with a preview player, an edit button and a set button. InitAlertDialog reads the title, the
 * source path, the cached tone path and the duration from the intent. It records the alert in the
 * database, prepares a MediaPlayer on a worker thread, wires the buttons and adds the inflated
 * view to the WindowManager. The player field is shared by the worker threads, the click listeners
 * and the progress runnable. The back, edit and set paths each release and null the player and
 * remove the repeating arrow fade. The set path runs a chain of delayed animations and only at its
 * end registers the file with the media store and makes it the default ringtone.
 */
package com.prinovio.mobile_ringtones.cutter.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.prinovio.mobile_ringtones.R;
import com.prinovio.mobile_ringtones.cutter.Activity_Editor;
import com.prinovio.mobile_ringtones.cutter.Constants;
import com.prinovio.mobile_ringtones.cutter.Database.DBHelper;
import com.prinovio.mobile_ringtones.cutter.models.MusicType;
import com.prinovio.mobile_ringtones.cutter.pref.SharedPref;
import com.prinovio.mobile_ringtones.cutter.utils.AnimationLibs;
import com.prinovio.mobile_ringtones.cutter.views.CircleProgressBar;
import com.prinovio.mobile_ringtones.cutter.views.CustomMarkView;
import com.prinovio.mobile_ringtones.cutter.views.CustomTextView;
import com.prinovio.mobile_ringtones.cutter.views.PlayPauseView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * InitAlertDialog adds the inflated rootview to the window manager, not this view; extending View
 * gives access to getResources and getContext.
 */
public final class SuggestionAlertDialog extends View {

    private static final String TAG = "SuggestionAlertDialog";
    /**
     * Preference key for the user name in the greeting line.
     */
    String KEY_PREF_User_Name = "PREF_USERNAME";
    /**
     * Maximum title length before truncation; the constructor sets 45, but InitAlertDialog lowers
     * it to 20 before the title is cut.
     */
    private int lengthlimit = 45;
    private Context context;
    /**
     * Null until a worker thread finishes prepare(), and null again after any exit path releases
     * it; read on the UI thread and written from worker threads.
     */
    private @Nullable
    MediaPlayer mPlayer;
    /**
     * Path is the source song, passed to the editor and the database; Cachepath is the cut tone
     * that is previewed and saved; title may be truncated later.
     */
    private String Path, Cachepath, title;
    /**
     * When non-zero this is the progress denominator and the media store duration; zero makes
     * progress fall back to the player's own duration.
     */
    private int ToneDuration;
    private View rootview;
    /**
     * Created in InitAlertDialog on the calling thread and used only to schedule fadeRunnable.
     */
    private Handler mhandler;
    /**
     * Cached tone file: the player's data source, and deleted when the user presses back.
     */
    private File mFile;

    private DBHelper db;
    private SharedPref sharedPref;
    private CircleProgressBar circleProgressBar;
    private PlayPauseView playPauseView;

    /**
     * Stores only the context; InitAlertDialog must run before any other method, because it
     * creates the handler, preferences, database and views.
     */
    public SuggestionAlertDialog(Context context) {
        super(context);
        this.context = context;
        lengthlimit = 45;
    }

    public final @Nullable
    MediaPlayer getMPlayer() {
        return this.mPlayer;
    }

    /**
     * The preparing threads call this only after prepare() returns, so a failed prepare leaves the
     * field unchanged.
     */
    public final void setMPlayer(@Nullable MediaPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * Expects extras title, path, the saved ringtone path and the tone duration; if the saved path
     * entry is missing, the toString call throws a NullPointerException.
     */
    @SuppressLint("InflateParams")
    public final void InitAlertDialog(final Context context, Intent intent) {

        // Handler() binds to the calling thread's looper, so this must be called on a thread that
        // has one.
        mhandler = new Handler();
        this.context = context;
        sharedPref = new SharedPref(context);

        // Data passed in with the intent
        Bundle extras = intent.getExtras();
        title = extras.getString("title");
        Path = extras.getString("path");
        // get(...).toString() accepts the extra whatever its stored type.
        Cachepath = extras.get(Constants.KEY_SAVED_RINGTONE_PATH).toString();
        // A missing duration extra reads as 0.
        ToneDuration = extras.getInt(Constants.KEY_TONE_DURATION);

        String USERNAME = sharedPref.LoadString(KEY_PREF_User_Name, "");
        db = new DBHelper(context);


        // Seconds since the epoch, not milliseconds.
        long unixdate = System.currentTimeMillis() / 1000;
        // Records that this song was suggested, as a ringtone entry with duration 0.
        db.MarkSongAsAlerted(title, MusicType.RINGTONE.toString(), 0, unixdate, Path, true);

        // Day of the year, 1 to 366, saved as text under Displayed_Check_key.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        sharedPref.SaveString(Constants.Displayed_Check_key, String.valueOf(day));

        // The application context's window manager lets the overlay outlive any single activity.
        final WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT);
        // Anchors the overlay to the top of the screen.
        params.gravity = Gravity.TOP;

        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT. Both need the draw-over-other-apps permission, or addView below
        // throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Dialog_height is in dp. dptopx turns dp into pixels, so 200 dp at density 2.0 gives 400
        // px.
        final int heightdp = getResources().getInteger(R.integer.Dialog_height);
        params.height = dptopx(heightdp);
        params.alpha = 1;
        params.packageName = context.getPackageName();
        params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        params.windowAnimations = -2000165;

        // Assigning flags replaces them all, so FLAG_NOT_FOCUSABLE is never set; the window stays
        // focusable, which lets the key listener receive back presses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        mFile = new File(Cachepath);

        // Resets a player left over from an earlier call on the same instance.
        if (mPlayer != null) {
            mPlayer.reset();
        }

        // prepare() blocks, so it runs off the UI thread; until it finishes mPlayer stays null,
        // and a play tap in that window takes the fallback branch instead.
        Thread musicThread = new Thread() {
            public void run() {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(mFile.getAbsolutePath());
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.prepare();
                    setMPlayer(mp);
                } catch (IOException e) {
                    Log.e(TAG, "Error while creating media player" + e + " FilePath " + mFile.getAbsolutePath());
                }
            }
        };
        musicThread.start();

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is used because the overlay window has none; the layout params come from
        // addView.
        rootview = layoutInflater.inflate(R.layout.dialog_suggestion_ringtone, null);

        lengthlimit = 20;

        /* Init View  */
        rootview.setFocusableInTouchMode(true);
        // The root must hold focus for its key listener to see the back key.
        rootview.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rootview.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setBackgroundResource(R.color.whiteTransparent);

        // Back pauses playback, releases the player, discards the cached tone, removes the overlay
        // and stops the arrow loop. Returning true consumes every key, not only back.
        rootview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    PauseMusic();
                    if (mPlayer != null) mPlayer.release();
                    mPlayer = null;
                    mFile.delete();
                    windowManager.removeView(v);

                    circleProgressBar.setProgress(0);
                    mhandler.removeCallbacks(fadeRunnable);

                }
                return true;
            }
        });


        final CustomTextView text1Final = rootview.findViewById(R.id.customdialog_text1);
        final CustomTextView text2Final = rootview.findViewById(R.id.customdialog_text2);

        // The first text appears after 1000 ms and the second 300 ms later, at about 1300 ms.
        text1Final.postDelayed(new Runnable() {
            @Override
            public void run() {
                text1Final.setVisibility(View.VISIBLE);
                text1Final.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        text2Final.setVisibility(View.VISIBLE);
                    }
                }, 300);
            }
        }, 1000);


        // With a limit of 20, a 25-character title becomes its first 20 characters plus "..", 22
        // in all.
        if (title.length() > lengthlimit)
            title = title.substring(0, lengthlimit) + "..";
        text1Final.setText(getContext().getString(R.string.alertdialog_title1) + USERNAME + "!");
        // The title sits in bold colored HTML between two string resources and is rendered by
        // Html.fromHtml.
        text2Final.setText(Html.fromHtml(getContext().getString(R.string.alertdialog_title2) + "<b> <font color=#f4f4f5> " + title + "</font> </b>  " + getContext().getString(R.string.alertdialog_title3)));

        circleProgressBar = rootview.findViewById(R.id.dialog_progressbar);
        circleProgressBar.setProgress(0);
        // Toggling straight after setPlaying(false) leaves the view in its other state before any
        // tap; later toggles in PlayPauseMusic, PauseMusic and the completion listener keep it in
        // step with playback.
        playPauseView = rootview.findViewById(R.id.alert_play_pause_view);
        playPauseView.setPlaying(false);
        playPauseView.toggle();

        // Each tap starts progress polling after 200 ms. If the player is ready, it installs a
        // completion listener and flips playback; otherwise it starts another prepare and leaves
        // playback to the next tap.
        playPauseView.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                circleProgressBar.postDelayed(onEverySecond, 200L);
                if (SuggestionAlertDialog.this.getMPlayer() != null) {
                    // The listener is set again on each tap and replaces the previous one.
                    SuggestionAlertDialog.this.getMPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public final void onCompletion(MediaPlayer player) {
                            circleProgressBar.removeCallbacks(onEverySecond);
                            circleProgressBar.setProgress(0);
                            // After completion isPlaying() is false, so PauseMusic does not
                            // toggle; the explicit toggle below resets the button instead.
                            PauseMusic();
                            playPauseView.toggle();
                        }
                    });

                    SuggestionAlertDialog.this.PlayPauseMusic();
                } else {
                    // Fallback for a tap that arrives before the first prepare finished or after
                    // it failed; polling started above ends at once while the player is null.
                    Thread playerThread = new Thread() {
                        public void run() {
                            try {
                                MediaPlayer mp = new MediaPlayer();
                                mp.setDataSource(mFile.getAbsolutePath());
                                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mp.prepare();
                                setMPlayer(mp);
                            } catch (IOException e) {
                                Log.e(TAG, "Error while creating media player" + e);
                            }
                        }
                    };
                    playerThread.start();
                }
            }
        });


        // Editing closes the overlay and opens the editor with the source path and the possibly
        // truncated title; unlike back, this keeps the cached file.
        ImageButton editbutton = rootview.findViewById(R.id.Dialog_EditButton);
        editbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(rootview);
                Intent i = new Intent(context, Activity_Editor.class);
                i.putExtra("path", Path);
                i.putExtra("title", title);
                // NEW_TASK is required because the context here may not be an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                PauseMusic();
                if (mPlayer != null) mPlayer.release();
                mPlayer = null;
                mhandler.removeCallbacks(fadeRunnable);

            }
        });

        // Timeline from the tap: at 0 ms pause, stop polling and start hiding the mark view over
        // 1500 ms; at 200 ms the container's children scale and fade for 1500 ms; at 1500 ms the
        // mark view is revealed; at 2250 ms the title slides in for 1000 ms; when that ends, about
        // 3250 ms, the tone is saved and the overlay closes.
        ImageButton setbutton = rootview.findViewById(R.id.Dialog_Setbutton);
        setbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                PauseMusic();
                final RevealFrameLayout viewcontainer = rootview.findViewById(R.id.View_Container_mask);

                circleProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int childcount = viewcontainer.getChildCount();

                        // The same 1500 ms animation runs on every child of the reveal container.
                        for (int i = 0; i < childcount; i++) {
                            View view = viewcontainer.getChildAt(i);

                            AnimationLibs.StartScaleoutinFadeAnimation(view, 1500);
                        }

                    }
                }, 200);


                // Stops polling so the ring stays at the last position it reached.
                circleProgressBar.removeCallbacks(onEverySecond);


                /* Mark View */
                final CustomMarkView customMarkView = rootview.findViewById(R.id.dialog_markview);


                // Hides the mark view before it is revealed again below.
                runanimation(customMarkView, 1500, false);

                // The 1500 ms delay matches the hide duration, so the reveal starts once the
                // circle has closed.
                customMarkView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runanimation(customMarkView, 1500, true);
                        customMarkView.setupAnimations();

                        customMarkView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //Title View
                                final View ringtonetext = rootview.findViewById(R.id.dialog_markview_title);
                                ringtonetext.setVisibility(View.VISIBLE);

                                Animator animator = AnimationLibs.StartSlideinWithFade(ringtonetext, 1000);

                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Saving waits for the title animation to finish, then the
                                        // overlay is removed and the player released.
                                        afterSavingRingtone(title, Cachepath, ToneDuration);

                                        windowManager.removeView(rootview);
                                        if (mPlayer != null) mPlayer.release();
                                        mPlayer = null;

                                        if (mhandler != null) {
                                            mhandler.removeCallbacks(fadeRunnable);
                                        }


                                    }
                                });


                            }
                        }, 750);

                    }
                }, 1500);


            }
        });

        /* Shake the device image */
        final ImageView im = rootview.findViewById(R.id.dialog_device_image);

        // The device image shakes once, 1300 ms after setup.
        im.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationLibs.shakewithrotate(im, 6);
            }
        }, 1300);


        /* Show Alert */
        windowManager.addView(rootview, params);
        // Starts the repeating arrow fade, whose first run is 1300 ms after the overlay is added.
        runFadeAnimsforarrows();

    }

    /**
     * Schedules a single fadeRunnable run; the runnable calls this again, which forms the loop.
     */
    public final void runFadeAnimsforarrows() {
        mhandler.postDelayed(fadeRunnable, 1300L);
    }


    /**
     * Runs on the thread that created mhandler. The fade is posted to rootview so it runs on the
     * UI thread. It reposts itself every 1300 ms until removeCallbacks(fadeRunnable) runs in the
     * back-key, edit-button or set-button path.
     */
    private final Runnable fadeRunnable = new Runnable() {
        public final void run() {
            rootview.post(new Runnable() {
                public final void run() {
                    AnimationLibs.fadeObjectsinSeries(rootview.findViewById(R.id.imageView4),
                            rootview.findViewById(R.id.imageView5),
                            rootview.findViewById(R.id.imageView6));
                }
            });
            SuggestionAlertDialog.this.runFadeAnimsforarrows();
        }
    };

    /**
     * Chooses pause or start from isPlaying() and toggles the button in both cases, so the icon
     * follows the tap.
     */
    private final void PlayPauseMusic() {
        if (this.mPlayer != null && this.mPlayer.isPlaying()) {
            this.mPlayer.pause();
        } else if (this.mPlayer != null) {
            this.mPlayer.start();
        }
        this.playPauseView.toggle();
    }


    /**
     * Polls playback every 200 ms and drives the ring on a 0 to 10000 scale. For example, 3000 ms
     * into a 12000 ms tone gives 3000 / 12000 * 10000 = 2500. A non-zero ToneDuration wins, else
     * the player's duration. Polling stops by itself once the player is null.
     */
    private final Runnable onEverySecond = new Runnable() {
        public void run() {

            MediaPlayer mp = getMPlayer();
            float duration;
            if (ToneDuration != 0)
                duration = ToneDuration;
            else
                duration = mp != null ? mp.getDuration() : 0;

            // The boxed Float lets null mark a missing player, which ends polling.
            Float currentPosition = mp != null ? (float) mp.getCurrentPosition() : null;
            if (currentPosition != null) {

                float percent = currentPosition / duration * 10000;
                circleProgressBar.setProgress((int) percent);
                // Reposts only while a player exists, so releasing and nulling it stops the loop.
                circleProgressBar.postDelayed(this, 200);
            }
        }
    };


    /**
     * applyDimension multiplies by the display density and the cast truncates; 150 dp at density
     * 1.5 gives 225 px.
     */
    private final int dptopx(int value) {
        Resources res = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
    }

    /**
     * Toggles the button only when the player was actually playing, so calls with a paused or null
     * player do nothing.
     */
    public final void PauseMusic() {

        if (this.mPlayer != null && this.mPlayer.isPlaying()) {
            this.mPlayer.pause();
            this.playPauseView.toggle();
        }
    }

    /**
     * Files of 512 bytes or fewer are deleted and nothing is registered. Larger files get a MIME
     * type from their extension and replace any media store row with the same path. They then
     * become the default ringtone, are saved in preferences and are marked in the database.
     */
    private final void afterSavingRingtone(CharSequence title, String filePath, int duration) {
        File outFile = new File(filePath);
        long filesize = outFile.length();
        final String mimecheck;

        // A 300-byte file lands here, and so does a missing file, since File.length() returns 0
        // for it.
        if (filesize <= 512L) {
            outFile.delete();
        } else {
            // The extension check is case-sensitive; any name other than .m4a or .wav is treated
            // as audio/mpeg.
            if (filePath.endsWith(".m4a")) {
                mimecheck = "audio/mp4a-latm";
            } else if (filePath.endsWith(".wav")) {
                mimecheck = "audio/wav";
            } else {
                mimecheck = "audio/mpeg";
            }

            // The app name is stored as the artist.
            String artist = context.getString(R.string.app_name);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            values.put(MediaStore.MediaColumns.TITLE, title.toString());
            values.put(MediaStore.MediaColumns.SIZE, filesize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimecheck);
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            values.put(MediaStore.Audio.Media.DURATION, duration);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, 0);

            // Insert it into the media store
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
            // Deleting rows with the same data path first keeps repeated saves from leaving
            // duplicate entries.
            context.getContentResolver().delete(uri, "_data=?", new String[]{filePath});
            Uri newuri = context.getContentResolver().insert(uri, values);
            // A refused insert leaves the current ringtone as it is.
            if (newuri == null) return;

            // Makes the new media store row the phone's default ringtone.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newuri);
            /* Save in Preferences */
            sharedPref.SaveString(Constants.RINGTONE_KEY, newuri.toString());

        /* -----------------DB------------------*/
            db.MarkSongAsSelected(title.toString(), MusicType.RINGTONE.toString(), duration, System.currentTimeMillis() / 1000, this.Path, true);
        }
    }

    /**
     * A true option reveals the view with a growing circle; false closes the circle and then sets
     * the view to INVISIBLE. The centre x is half the width, and y is the midpoint of top and
     * bottom: top 100 and bottom 300 give 200. The radius is the larger side, so a 300 by 200 view
     * gives 300.
     */
    public final void runanimation(final View TargetView, int duration, boolean option) {

        // Below Lollipop the circular reveal comes from the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            int cx = TargetView.getWidth() / 2;
            int cy = (TargetView.getTop() + TargetView.getBottom()) / 2;

            // get the final radius for the clipping circle
            float dist = Math.max(TargetView.getWidth(), TargetView.getHeight()); //RADIUS


                /*  ---------- INIT ANIMATION-----------   */

            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(TargetView, cx, cy, 0f, dist);
            SupportAnimator animatorReverse;
            animator.setInterpolator(new AccelerateDecelerateInterpolator());

            animator.setDuration(duration);
            // reverse() builds an animator that runs the same circle backwards, from dist to 0.
            animatorReverse = animator.reverse();

            if (option) {

                TargetView.setVisibility(View.VISIBLE);
                animator.start();

                /* -----------  ANIMATION START  ----------  */

            } else {

                // The duration is set on the reversed animator as well before it is used.
                animatorReverse.setDuration(duration);
                animatorReverse.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {
                    }

                    @Override
                    public void onAnimationEnd() {
                        // INVISIBLE keeps the view's layout space, so a later reveal has a size to
                        // work from.
                        TargetView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel() {
                    }

                    @Override
                    public void onAnimationRepeat() {
                    }
                });
                /* ----------- ANIMATION START   -----------  */

                animatorReverse.start();
            }


        } else {

            //RUNNING ANIMATION ON LOLIPOP DEVİCES
            float finalRadius;

            // get the center for the clipping circle
            int cx = TargetView.getWidth() / 2;
            int cy = (TargetView.getTop() + TargetView.getBottom()) / 2;


            // get the final radius for the clipping circle
            finalRadius = Math.max(TargetView.getWidth(), TargetView.getHeight()); //RADIUS

            if (option) {


                finalRadius = Math.max(TargetView.getWidth(), TargetView.getHeight()); //RADIUS
                // The platform reveal needs the view attached, which holds once the overlay is
                // added.
                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(TargetView, cx, cy, 0, finalRadius);
                anim.setDuration(duration);
                // make the view visible and start the animation

                TargetView.setVisibility(View.VISIBLE);
                anim.start();


            } else {


                // Going from finalRadius to 0 shrinks the clip until nothing is visible.
                Animator anim =
                        android.view.ViewAnimationUtils.createCircularReveal(TargetView, cx, cy, finalRadius, 0);

                anim.setDuration(duration);

                // hide the view once the circle has closed
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The view would reappear once the clip ends, so it is hidden when the
                        // animation finishes.
                        TargetView.setVisibility(View.INVISIBLE);
                    }
                });
                anim.start();


            }


        }

    }
}
