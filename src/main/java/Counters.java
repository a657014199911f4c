/**
 * Final, with package-private mutable int fields; no synchronization here, so callers must
 * coordinate shared access.
 */
public final class Counters {
  int v10;

  int v20;
  int v30;

  int v50;

  int v40;

  int pendingWriteBytes;
}
