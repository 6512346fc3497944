// Stand-in for androidx.lifecycle's LifecycleRegistry, under the shrunk names the app uses.
package androidx.lifecycle;

public class o_2 extends i_2 {
  private volatile b_2 state = b_2.INITIALIZED;

  public o_2(n_2 owner) {}

  public void m(b_2 state) {
    this.state = state;
  }

  @Override
  public b_2 getCurrentState() {
    return state;
  }
}
