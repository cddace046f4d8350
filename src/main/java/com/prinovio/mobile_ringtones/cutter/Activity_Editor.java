/*
 * Shows one song's title and waveform status. onCreate queues a WaveFormJob for the song's path on
 * the app's job queue. While started, the activity listens on the default EventBus for the
 * completion event that carries that path. onStart finds an already computed waveform by the same
 * cache file name SaveCache writes: the music cache folder plus the path's hashCode.
 */
package com.prinovio.mobile_ringtones.cutter;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prinovio.mobile_ringtones.App;
import com.prinovio.mobile_ringtones.R;
import com.prinovio.mobile_ringtones.cutter.entities.WaveFormCompletionEvent;
import com.prinovio.mobile_ringtones.cutter.entities.WaveFormJob;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Opened from the suggestion overlay's Edit button with the song's "path" and "title". Shows the
 * title, has the song's waveform computed on the app's job queue and tells when it is ready.
 */
public class Activity_Editor extends AppCompatActivity {

    private String path;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        path = getIntent().getStringExtra("path");
        TextView titleView = findViewById(R.id.editor_title);
        titleView.setText(getIntent().getStringExtra("title"));
        statusView = findViewById(R.id.editor_status);
        // Runs on every onCreate, so a recreated activity queues the job again; addJobInBackground
        // returns at once.
        App.getInstance().getJobManager().addJobInBackground(new WaveFormJob(path));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The job posts no event for a waveform that is already cached.
        if (new File(App.getInstance().getMusicCache() + path.hashCode()).length() > 0) {
            statusView.setText(R.string.editor_waveform_ready);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWaveFormCompletion(WaveFormCompletionEvent event) {
        // Events from other songs' jobs are ignored by comparing the carried message with this
        // path.
        if (event.getMessage().equals(path)) {
            statusView.setText(R.string.editor_waveform_ready);
        }
    }
}
