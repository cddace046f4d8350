/*
 * Callback reporting progress changes and the start and end of tracking.
 */
package com.prinovio.mobile_ringtones.cutter.models;

public interface OnProgressListener {

    void onProgressChanged(float leftPerc, boolean fromUser);

    void onStartTracking(float progress);

    void onStopTracking(float progress);
}
