/*
 * Checks `InboundNoiseStatsProcessor`, which turns a WebRTC stats report into a sample of
 * availability, smoothed level and decibels. One processor lives per test instance, so its
 * smoothed level and energy baseline carry from call to call. Each `assertSample` is one tick.
 * Each new level moves the stored one 35% of the way (0 to 1.0 gives 0.35). The expected decibels
 * match round(30 + 60 × level).
 */
package com.velrilio.babywatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class InboundNoiseStatsProcessorTest {
  private final InboundNoiseStatsProcessor processor = new InboundNoiseStatsProcessor();

  @Test
  public void audioLevelNumbersAndStringsAreSmoothedIntoDecibels() {
    assertSample(true, 0.35, 51, report(stat("inbound-rtp", "kind", "audio", "audioLevel", 1.0)));
    // 0.35 + 0.35 × (0.9 − 0.35) = 0.5425, giving 63 dB; the string " 0,9 " is read as 0.9.
    assertSample(true, 0.5425, 63, report(stat("inbound-rtp", "kind", "audio", "audioLevel", " 0,9 ")));
    // Levels out of 0..1 or unreadable are no level: the entry is no sample.
    assertSample(false, 0, 0, report(stat("inbound-rtp", "kind", "audio", "audioLevel", 1.5)));
    assertSample(false, 0, 0, report(stat("inbound-rtp", "kind", "audio", "audioLevel", "loud")));
    // The two unreadable ticks still decay the stored level by 0.65 each, and the 0 decays it a
    // third time: 0.149, or 39 dB.
    assertSample(true, 0.5425 * Math.pow(0.65, 3), 39,
        report(stat("inbound-rtp", "kind", "audio", "audioLevel", 0)));
  }

  @Test
  public void theLoudestInboundAudioEntryIsMeasured() {
    // 0.21 = 0.35 × 0.6 (43 dB), so the entry known only by its mid is the loudest one measured.
    // The outbound 1.0 and the bare inbound 0.9 are skipped.
    assertSample(true, 0.21, 43, report(
        stat("outbound-rtp", "kind", "audio", "audioLevel", 1.0),
        stat("inbound-rtp", "audioLevel", 0.9),
        stat("inbound-rtp", "kind", "audio", "audioLevel", 0.2),
        stat("inbound-rtp", "mimeType", "audio/opus", "audioLevel", "0.4"),
        stat("inbound-rtp", "mid", "1", "audioLevel", 0.6),
        stat("inbound-rtp", "codecId", "c", "audioLevel", 0.3)));
  }

  @Test
  public void withoutAudioLevelTheEnergyDeltaGivesTheLevel() {
    // The first energy reading only sets the baseline: level 0, which is 30 dB but still
    // available.
    assertSample(true, 0, 30, report(energy(1.0, 10)));
    // 0.0001 energy over 1 s is an RMS of 0.01, the full level.
    assertSample(true, 0.35, 51, report(energy(1.0001, 11)));
    // Zero elapsed duration counts as level 0: 0.35 × 0.65 = 0.2275.
    assertSample(true, 0.2275, 44, report(energy(2.0, 11)));
    // Energy going down counts as level 0 too: 0.2275 × 0.65 = 0.147875.
    assertSample(true, 0.147875, 39, report(energy(1.0, 12)));
  }

  @Test
  public void withoutInboundAudioTheLevelDecaysAndTheEnergyBaselineRestarts() {
    // Sets the energy baseline; its sample is not checked.
    processor.process(report(energy(0, 0)), true);
    assertSample(true, 0.35, 51, report(energy(0.0001, 1)));
    // A null report gives an unavailable sample.
    assertSample(false, 0, 0, null);
    // With false as the second argument the sample is unavailable, and that tick still decays the
    // level.
    assertFalse(processor.process(report(energy(0.0002, 2)), false).available);
    assertSample(false, 0, 0, report(stat("outbound-rtp", "kind", "audio", "audioLevel", 1.0)));
    // The previous baseline would give full level (0.0002 over 2 s). Instead the baseline
    // restarts, so this tick reads 0 and is the fourth decay: 0.35 × 0.65⁴ ≈ 0.0625, or 34 dB.
    assertSample(true, 0.35 * Math.pow(0.65, 4), 34, report(energy(0.0003, 3)));
  }

  private void assertSample(boolean available, double level, int decibels, RTCStatsReport report) {
    InboundNoiseStatsProcessor.NoiseSample sample = processor.process(report, true);
    assertEquals(available, sample.available);
    assertEquals(level, sample.level, 1e-9);
    assertEquals(decibels, sample.decibels);
  }

  /**
   * An inbound audio entry that carries only cumulative energy and duration, with no `audioLevel`.
   */
  private static RTCStats energy(double totalAudioEnergy, double totalSamplesDuration) {
    return stat("inbound-rtp", "kind", "audio", "totalAudioEnergy", totalAudioEnergy,
        "totalSamplesDuration", totalSamplesDuration);
  }

  /**
   * Members alternate between name and value.
   */
  private static RTCStats stat(String type, Object... members) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < members.length; i += 2) {
      map.put((String) members[i], members[i + 1]);
    }
    return new RTCStats(type, map);
  }

  /**
   * Insertion order is kept and the keys s0, s1, … stay unique.
   */
  private static RTCStatsReport report(RTCStats... stats) {
    Map<String, RTCStats> map = new LinkedHashMap<>();
    for (RTCStats stat : stats) {
      map.put("s" + map.size(), stat);
    }
    return new RTCStatsReport(map);
  }
}
