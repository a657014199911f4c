/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry reached here serves.
 * Only the member the game calls. The emulated phone has no backlight to drive, so the stand-in
 * keeps the level last asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  /** The backlight level last set, in percent; -1 until the game sets one. */
  public static int lightLevel = -1;

  /**
   * Any num and level is kept; the real DeviceControl throws on either out of range.
   */
  public static void setLights(int num, int level) {
    lightLevel = level;
  }
}
