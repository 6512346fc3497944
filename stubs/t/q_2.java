// Stand-in for CameraX's CameraSelector, under the shrunk names the app uses: b picks the front
// camera, c the back one.
package t;

public final class q_2 {
  public static final q_2 b = new q_2();
  public static final q_2 c = new q_2();

  private q_2() {}
}
