/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry reached here serves.
 * Only the member the game calls: it hands back the Graphics it gets, as the emulated phone has no
 * extended drawing.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  /**
   * Typed Object and gives g back; the real method is typed DirectGraphics.
   */
  public static Object getDirectGraphics(Graphics g) {
    return g;
  }
}
