/*
 * Immutable event carrying one message string, posted by WaveFormJob when a file's waveform is
 * saved.
 */
package com.prinovio.mobile_ringtones.cutter.entities;

public final class WaveFormCompletionEvent {

    private final String message;

    public final String getMessage() {
        return message;
    }

    public WaveFormCompletionEvent(String message) {
        this.message = message;
    }
}
