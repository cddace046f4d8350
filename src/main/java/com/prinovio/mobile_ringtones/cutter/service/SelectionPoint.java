/*
 * Immutable, since every field is final and set once by the constructor. CheapSoundFile.FilterData
 * makes one per loud frame, with x the frame index and y a loudness from 0 to 100; x has no
 * getter.
 */
package com.prinovio.mobile_ringtones.cutter.service;

/**
 * A moment or a stretch of a sound: a position (x), a size or loudness (y), and its start and end
 * times, which the callers keep in milliseconds.
 */
public class SelectionPoint {

    private final int x;
    private final int y;
    private final double startsec;
    private final double endsec;

    public SelectionPoint(int x, int y, double startsec, double endsec) {
        this.x = x;
        this.y = y;
        this.startsec = startsec;
        this.endsec = endsec;
    }

    public double getStartsec() {
        return startsec;
    }

    public double getEndsec() {
        return endsec;
    }

    public int getYposition() {
        return y;
    }
}
