/**
 * Fields are package-private ints that start at zero until some caller assigns them.
 */
public final class Offsets {
  int targetId;
  int keyMask;
  int action;
}
