/**
 * One on-screen menu element: a button, label or slider, laid out by anchor and alignment.
 */
public final class Sprite {
  int id;
  int type;
  int kind;
  int slot;
  int x;
  int y;
  int width;
  int height;
  int baseX;
  int baseY;
  int anchor;
  int align;
  int flags;
  int frame;
  int link;
  int lineCount;
  /**
   * text, values and eventTimes stay null, and numbers zero, until set; this class has no
   * constructor or checks.
   */
  String text;
  int[] values;
  int[] eventTimes;
  int lastEvent;
  int lastEventTime;
  boolean anchored;
  boolean edgeSnap;
  boolean enabled;
  boolean disabled;
  boolean visible;
  boolean hidden;
  boolean selectable;
  boolean focusable;
  boolean highlighted;
  boolean pressed;
  boolean toggled;
  boolean dragging;
  boolean dirty;
  boolean unclipped;
}
