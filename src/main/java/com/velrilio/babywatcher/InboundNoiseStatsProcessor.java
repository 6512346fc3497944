/*
 * Turns successive WebRTC stats reports into a smoothed 0..1 incoming audio level and a rough
 * decibel value. process picks one inbound-rtp audio stat with extractInboundRtpAudio.
 * extractLevels then reads a level from it: first a direct audioLevel, then the cumulative
 * totalAudioEnergy and totalSamplesDuration counters. The result is blended into smoothLevel as an
 * exponential moving average. smoothLevel, prevEnergy and prevDur carry over between calls, so one
 * instance should receive one stream's reports in order. Energy mode needs two consecutive reports
 * before it yields a nonzero reading.
 */
package com.velrilio.babywatcher;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Extrae nivel de audio desde {@link RTCStatsReport} (inbound-rtp audio).
 * Mantiene estado entre llamadas: invocar {@link #process} en cada getStats.
 */
public final class InboundNoiseStatsProcessor {

  /**
   * Result of one process call; available is false only on the decay path, which reports level 0
   * and 0 dB even though the internal smoothed level is kept.
   */
  public static final class NoiseSample {
    public final boolean available;
    public final double level;
    public final int decibels;

    public NoiseSample(boolean available, double level, int decibels) {
      this.available = available;
      this.level = level;
      this.decibels = decibels;
    }
  }

  private enum Kind {
    AUDIO_LEVEL,
    ENERGY,
    NONE,
  }

  /**
   * levelValue is filled only for AUDIO_LEVEL, energy and dur only for ENERGY; the unused fields
   * are 0 or null.
   */
  private static final class Extracted {
    Kind kind;
    Double levelValue;
    double energy;
    double dur;

    Extracted(Kind kind, Double levelValue, double energy, double dur) {
      this.kind = kind;
      this.levelValue = levelValue;
      this.energy = energy;
      this.dur = dur;
    }
  }

  /**
   * Weight of the new reading in the moving average: each call keeps 65% of the previous level and
   * adds 35% of the new raw value.
   */
  private static final double SMOOTH = 0.35;
  private static final double DB_MIN = 30.0;
  private static final double DB_MAX = 90.0;

  /**
   * Starts at 0.0 and stays within 0..1, because it only blends clamped values or is multiplied by
   * 0.65.
   */
  private double smoothLevel;
  /**
   * A null pair means there is no energy baseline; both are reset whenever the level comes from
   * audioLevel or no stream is available.
   */
  private Double prevEnergy = null;
  private Double prevDur = null;

  /**
   * NaN and negatives become 0, anything above 1 becomes 1.
   */
  private static double clamp01(double n) {
    if (Double.isNaN(n) || n < 0.0) return 0.0;
    return Math.min(1.0, n);
  }

  /** Mapea 0..1 a escala ~30..90 dB. */
  public static int mapLevelToDecibels(double smoothedLevel01) {
    // Linear map, for example 0.5 gives 30 + 0.5 * 60 = 60 dB, 0 gives 30 and any value at or
    // above 1 gives 90.
    double clamped = clamp01(smoothedLevel01);
    return (int) Math.round(DB_MIN + clamped * (DB_MAX - DB_MIN));
  }

  /**
   * A stat qualifies when its type is inbound-rtp and it has kind audio, or a mimeType containing
   * audio, or else either a codecId or a mid member.
   */
  private static boolean isInboundRtpAudio(RTCStats stat) {
    if (!"inbound-rtp".equals(stat.getType())) return false;
    Map<String, Object> m = stat.getMembers();
    if ("audio".equals(m.get("kind"))) return true;
    Object mime = m.get("mimeType");
    if (mime instanceof String && ((String) mime).contains("audio")) return true;
    return m.containsKey("codecId") || m.containsKey("mid");
  }

  private static Double parseAudioLevelNumber(Object raw) {
    if (!(raw instanceof Number)) return null;
    double n = ((Number) raw).doubleValue();
    // Returns null for non-numbers, NaN and values outside 0..1, so callers can tell "no level"
    // from a level of 0.
    if (Double.isNaN(n) || n < 0 || n > 1) return null;
    return n;
  }

  private static double parseAudioLevelFromString(String trimmed) {
    try {
      double d = Double.parseDouble(trimmed);
      if (!Double.isNaN(d) && d >= 0 && d <= 1) return d;
    } catch (Exception ignored) {
    }
    // -1.0 is the "no valid level" sentinel; callers test parsed >= 0.
    return -1.0;
  }

  private static boolean membersHasEnergy(Map<String, Object> m) {
    return m.get("totalAudioEnergy") instanceof Number && m.get("totalSamplesDuration") instanceof Number;
  }

  /** Prioriza canal con mayor {@code audioLevel} válido (0..1); si no hay, el último con energía. */
  private static RTCStats extractInboundRtpAudio(RTCStatsReport report) {
    RTCStats bestByLevel = null;
    double bestLevel = -1.0;
    RTCStats fallbackWithEnergy = null;
    // Numeric and textual audioLevel values compete for the same bestLevel, and the strict
    // greater-than keeps the first stat on ties; fallbackWithEnergy ends up as the last stat seen
    // with both energy counters.
    for (RTCStats stat : report.getStatsMap().values()) {
      if (!isInboundRtpAudio(stat)) continue;
      Map<String, Object> m = stat.getMembers();
      Double n = parseAudioLevelNumber(m.get("audioLevel"));
      if (n != null && n > bestLevel) {
        bestLevel = n;
        bestByLevel = stat;
      }
      Object rawLevel = m.get("audioLevel");
      if (rawLevel instanceof String) {
        // Commas become dots, so a text level such as "0,42" parses as 0.42.
        double parsed = parseAudioLevelFromString(((String) rawLevel).trim().replace(',', '.'));
        if (parsed >= 0 && parsed > bestLevel) {
          bestLevel = parsed;
          bestByLevel = stat;
        }
      } else if (rawLevel != null && !(rawLevel instanceof Number)) {
        // Any other non-null, non-number value is turned into text and parsed the same way.
        double parsed = parseAudioLevelFromString(String.valueOf(rawLevel).trim().replace(',', '.'));
        if (parsed >= 0 && parsed > bestLevel) {
          bestLevel = parsed;
          bestByLevel = stat;
        }
      }
      if (membersHasEnergy(m)) fallbackWithEnergy = stat;
    }
    // Because bestLevel starts at -1, a stat with any valid level, even 0, wins over the energy
    // fallback.
    if (bestByLevel != null) return bestByLevel;
    return fallbackWithEnergy;
  }

  /**
   * Checks in order: a numeric level from the caller, then a text audioLevel, then the energy
   * counter pair, and returns NONE when none apply.
   */
  private static Extracted extractLevels(Map<String, Object> m, Double nLevel) {
    if (nLevel != null && nLevel >= 0 && nLevel <= 1) {
      return new Extracted(Kind.AUDIO_LEVEL, nLevel, 0.0, 0.0);
    }
    Object rawLevel = m.get("audioLevel");
    if (rawLevel instanceof String) {
      double parsed =
          parseAudioLevelFromString(((String) rawLevel).trim().replace(',', '.'));
      if (parsed >= 0 && parsed <= 1) {
        return new Extracted(Kind.AUDIO_LEVEL, parsed, 0.0, 0.0);
      }
    }
    Number energy =
        m.get("totalAudioEnergy") instanceof Number ? (Number) m.get("totalAudioEnergy") : null;
    Number dur =
        m.get("totalSamplesDuration") instanceof Number ? (Number) m.get("totalSamplesDuration") : null;
    if (energy != null && dur != null) {
      return new Extracted(Kind.ENERGY, null, energy.doubleValue(), dur.doubleValue());
    }
    return new Extracted(Kind.NONE, null, 0.0, 0.0);
  }

  /**
   * Sin audio entrante disponible: decae el suavizado *0.65 y reinicia el estado de energía.
   */
  private NoiseSample decayUnavailable() {
    // 0.65 equals 1 - SMOOTH, so this decays exactly as blending in a raw value of 0 would.
    smoothLevel *= 0.65;
    // The energy baseline is dropped so the next energy reading does not take a difference across
    // the gap.
    prevEnergy = null;
    prevDur = null;
    return new NoiseSample(false, 0.0, 0);
  }

  /**
   * Call once per getStats result; a disabled state or a null report takes the same decay path as
   * a missing stream.
   */
  public NoiseSample process(RTCStatsReport report, boolean enabled) {
    if (!enabled || report == null) {
      return decayUnavailable();
    }

    RTCStats inbound = extractInboundRtpAudio(report);
    if (inbound == null) {
      return decayUnavailable();
    }

    Map<String, Object> m = inbound.getMembers();
    Extracted ex = extractLevels(m, parseAudioLevelNumber(m.get("audioLevel")));

    double raw;

    // A stream was found but gave no usable level: decay as when unavailable, but keep the energy
    // baseline and still report available.
    if (ex.kind == Kind.NONE) {
      smoothLevel *= 0.65;
      int decibels = mapLevelToDecibels(smoothLevel);
      return new NoiseSample(true, smoothLevel, decibels);
    }

    if (ex.kind == Kind.AUDIO_LEVEL) {
      raw = clamp01(ex.levelValue == null ? 0.0 : ex.levelValue);
      // Clearing the baseline stops a later switch to energy mode from diffing against stale
      // counters.
      prevEnergy = null;
      prevDur = null;
    } else {
      double dur = ex.dur;
      double energy = ex.energy;
      // Needs a baseline and a duration that advanced by more than 1e-6 s; the first energy
      // report, or stalled counters, give raw 0. dE is floored at 0 so a counter reset cannot go
      // negative.
      if (prevEnergy != null && prevDur != null && dur > prevDur + 1e-6) {
        double dE = Math.max(0.0, energy - prevEnergy);
        double dDur = dur - prevDur;
        if (dDur > 1e-6) {
          // rms is the square root of energy per second of samples. For example, dE 0.00001 over
          // dDur 1.0 gives rms 0.00316, times 900 is 2.846, and log10(3.846) is about 0.585.
          double rms = Math.sqrt(dE / Math.max(dDur, 0.001));
          raw = clamp01(Math.log10(1.0 + rms * 900.0));
        } else {
          raw = 0.0;
        }
      } else {
        raw = 0.0;
      }
      // The baseline is updated on every energy call, including the first one that produced raw 0.
      prevEnergy = energy;
      prevDur = dur;
    }

    // Example: smoothLevel 0.2 and raw 0.6 give 0.13 + 0.21 = 0.34, which maps to 30 + 0.34 * 60 =
    // 50.4, rounded to 50 dB.
    smoothLevel = smoothLevel * (1.0 - SMOOTH) + raw * SMOOTH;
    int decibels = mapLevelToDecibels(smoothLevel);
    return new NoiseSample(true, smoothLevel, decibels);
  }
}
