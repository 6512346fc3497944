// Stand-in for androidx.lifecycle's Lifecycle, under the shrunk names the app uses.
package androidx.lifecycle;

public abstract class i_2 {
  public enum b_2 {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED;

    public boolean isAtLeast(b_2 state) {
      return compareTo(state) >= 0;
    }
  }

  public abstract b_2 getCurrentState();
}
