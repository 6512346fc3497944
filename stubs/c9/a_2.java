// Stand-in for Guava's ListenableFuture, under the shrunk name the app uses: a future that is
// already done.
package c9;

import java.util.concurrent.Executor;

public final class a_2 {
  private final Object value;

  public a_2(Object value) {
    this.value = value;
  }

  /** Runs the listener on its executor; the value is already there. */
  public void a(Runnable listener, Executor executor) {
    executor.execute(listener);
  }

  public Object get() {
    return value;
  }
}
