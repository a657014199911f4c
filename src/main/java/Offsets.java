/**
 * One key binding: the id of the sprite it acts on, the keys that fire it, and its action.
 */
public final class Offsets {
  int targetId;
  int keyMask;
  int action;
}
