// Stand-in for androidx.core's ContextCompat under the shrunk name the app uses; it hands on to the
// served androidx.core.
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class a_2 {
  private a_2() {}

  public static Executor g(Context context) {
    return ContextCompat.getMainExecutor(context);
  }
}
