// Stand-in for androidx.lifecycle's LifecycleOwner, under the shrunk name the app uses.
package androidx.lifecycle;

public interface n_2 {
  i_2 getLifecycle();
}
