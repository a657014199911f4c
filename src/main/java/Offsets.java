/**
 * Fields are package-private ints that start at zero until some caller assigns them.
 */
public final class Offsets {
  int v10;
  int v40;
  int v50;
}
