/*
 * Single-method callback signalling that sampling has finished.
 */
package com.prinovio.mobile_ringtones.cutter.models;

public interface OnSamplingListener {

    void onComplete();
}
