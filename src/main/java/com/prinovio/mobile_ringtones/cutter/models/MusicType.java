/*
 * Enumerates four sound categories: ringtone, alarm, notification and music.
 */
package com.prinovio.mobile_ringtones.cutter.models;

public enum MusicType {
  RINGTONE,
  ALARM,
  NOTIFICATION,
  MUSIC
}
