// Stand-in for WebRTC's CameraEnumerator: the Camera2 devices, which this JVM lacks.
package org.webrtc;

public interface CameraEnumerator {}
