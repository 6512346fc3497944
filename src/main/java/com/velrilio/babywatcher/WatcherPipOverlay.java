/*
 * Draws a status overlay over the main activity's content while it is in picture-in-picture. The
 * overlay has a decibel badge in the top-right corner and, during an alarm, a pulsing red tint
 * plus a flashing border, top stripe and «!» icon. postTelemetryUpdate reads the visual-alarm
 * setting and passes each sample to syncUi on the UI thread. syncUi builds the view tree lazily
 * through ensureAttached, then switches visibility and animators. All view and animator references
 * are static fields written under the class monitor, and the activity is looked up through a weak
 * reference that setMainActivityRef must fill. Attaching and telemetry updates do nothing below
 * Android 12 (API 31).
 */
package com.velrilio.babywatcher;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Overlay en PiP: badge de dB y, con alarma, capa roja, borde y ícono «!» titilando.
 * Host añadido como content view de la actividad.
 */
public final class WatcherPipOverlay {
    /**
     * Red end of the border, stripe and icon flash; the tint and the badge outline use the same
     * red with their own alpha.
     */
    private static final int COLOR_ALARM = Color.rgb(198, 40, 40);
    /**
     * Resting colour of the border, stripe and icon, and the start of each flash cycle;
     * cancelAnimatorsUnsafe restores it.
     */
    private static final int FLASH_WHITE = Color.WHITE;

    /**
     * Border stroke width in dp, converted through dp() both when the drawable is built and when
     * the flash animator fixes its stroke size.
     */
    private static final int ALARM_BORDER_DP = 8;
    private static final float ALARM_BORDER_CORNER_DP = 14f;

    /**
     * Weak, so this static field never keeps a destroyed activity reachable; volatile, so a
     * reference replaced on one thread is seen by posting threads.
     */
    private static volatile WeakReference<MainActivity> mainActivityRef = new WeakReference<>(null);
    /**
     * Main-thread handler used by postWatcherStopped, which has no activity to post through.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These views are created together in ensureAttached and cleared together in
     * removeHostFromParentLocked, and are written only while holding the class monitor.
     */
    private static FrameLayout host;
    private static View tint;
    private static View topStripe;
    private static TextView decibelBadge;
    private static android.graphics.drawable.GradientDrawable decibelBadgeDrawable;
    private static View alarmBorderFrame;
    private static GradientDrawable alarmBorderDrawable;
    private static TextView alarmIcon;
    /**
     * Both animators survive removeHostFromParentLocked, so each path that drops the views also
     * cancels them through cancelAnimatorsUnsafe.
     */
    private static ObjectAnimator tintPulseAnimator;
    private static ValueAnimator borderIconFlashAnimator;
    /**
     * Activity the current host was added to, held strongly until the host is removed;
     * ensureAttached compares it to skip a rebuild.
     */
    private static MainActivity attachedTo;

    private WatcherPipOverlay() {
    }

    /**
     * Stops both animators and restores the resting look: tint alpha 0.45 and a white border, icon
     * and stripe. The callers shown all hold the class monitor. Resetting the border needs a live
     * activity to compute its width, so without one the stroke keeps the last flashed colour.
     * Cancel exceptions are swallowed so the animator fields are still cleared.
     */
    private static void cancelAnimatorsUnsafe() {
        if (tintPulseAnimator != null) {
            try {
                tintPulseAnimator.cancel();
            } catch (Exception ignored) {
            }
            tintPulseAnimator = null;
        }
        if (borderIconFlashAnimator != null) {
            try {
                borderIconFlashAnimator.cancel();
            } catch (Exception ignored) {
            }
            borderIconFlashAnimator = null;
        }
        if (tint != null) {
            tint.setAlpha(0.45f);
        }
        if (alarmBorderDrawable != null) {
            MainActivity act = peekMainOk();
            if (act != null) {
                alarmBorderDrawable.setStroke(dp(act, ALARM_BORDER_DP), FLASH_WHITE);
            }
        }
        if (alarmIcon != null) {
            alarmIcon.setTextColor(FLASH_WHITE);
        }
        if (topStripe != null) {
            topStripe.setBackgroundColor(FLASH_WHITE);
        }
    }

    /**
     * Converts dp to whole pixels using the activity's display density, rounding to nearest; for
     * example 8 dp at density 2.75 gives 22 px. With no live activity it falls back to a density
     * of 3, so 8 dp becomes 24 px.
     */
    private static int dp(MainActivity act, float dpIn) {
        if (act == null) {
            act = peekMainOk();
        }
        if (act == null) {
            return Math.round(dpIn * 3f);
        }
        float density = act.getResources().getDisplayMetrics().density;
        return Math.round(dpIn * density);
    }

    /**
     * Builds the overlay tree and adds it as an extra content view of act, hidden until syncUi
     * shows it. Returns early below Android 12, for a finishing activity, or when the host already
     * belongs to this activity and still has a parent. Otherwise any old host is removed and a new
     * one is built, so switching activities moves the overlay.
     */
    static void ensureAttached(@NonNull MainActivity act) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        if (act.isFinishing()) {
            return;
        }

        synchronized (WatcherPipOverlay.class) {
            if (attachedTo == act && host != null && host.getParent() != null) {
                return;
            }
            // The views are dropped before the animators are cancelled, so here the cancel step
            // only stops animators; its reset branches see null fields.
            removeHostFromParentLocked();
            cancelAnimatorsUnsafe();

            // Children are added back to front (border, tint, stripe, icon, then badge), so the
            // badge is drawn above all the alarm layers.
            FrameLayout root = new FrameLayout(act);
            // Neither clickable nor focusable, so the overlay does not claim clicks or focus from
            // the activity.
            root.setClickable(false);
            root.setFocusable(false);

            // Transparent fill with only a rounded stroke, so the border frames the window without
            // covering it.
            alarmBorderDrawable = new GradientDrawable();
            alarmBorderDrawable.setShape(GradientDrawable.RECTANGLE);
            alarmBorderDrawable.setCornerRadius(dp(act, ALARM_BORDER_CORNER_DP));
            alarmBorderDrawable.setColor(Color.TRANSPARENT);
            alarmBorderDrawable.setStroke(dp(act, ALARM_BORDER_DP), FLASH_WHITE);

            alarmBorderFrame = new View(act);
            alarmBorderFrame.setBackground(alarmBorderDrawable);
            alarmBorderFrame.setVisibility(View.GONE);
            root.addView(
                    alarmBorderFrame,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

            tint = new View(act);
            // Semi-transparent alarm red; the view alpha scales it further, to 0.45 at rest and
            // between 0.22 and 0.82 while pulsing.
            tint.setBackgroundColor(Color.argb(140, 198, 40, 40));
            tint.setAlpha(0.45f);
            tint.setVisibility(View.GONE);
            root.addView(
                    tint,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

            // A 6 dp bar pinned to the top edge that flashes with the same colour as the border.
            topStripe = new View(act);
            topStripe.setBackgroundColor(FLASH_WHITE);
            topStripe.setVisibility(View.GONE);
            FrameLayout.LayoutParams stripeLp =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            dp(act, 6f),
                            Gravity.TOP);
            root.addView(topStripe, stripeLp);

            // Full-size view with centred text, so the «!» sits in the middle of the window; the
            // dark shadow sets it apart from the red tint.
            alarmIcon = new TextView(act);
            alarmIcon.setText("!");
            alarmIcon.setGravity(Gravity.CENTER);
            alarmIcon.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            alarmIcon.setTextColor(FLASH_WHITE);
            alarmIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
            alarmIcon.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            alarmIcon.setShadowLayer(dp(act, 3f), 0f, dp(act, 2f), Color.argb(220, 0, 0, 0));
            alarmIcon.setVisibility(View.GONE);
            FrameLayout.LayoutParams iconLp =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            root.addView(alarmIcon, iconLp);

            // Rounded dark backing for the dB text; syncUi later adds or removes a red outline on
            // this same drawable.
            decibelBadgeDrawable = new android.graphics.drawable.GradientDrawable();
            decibelBadgeDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            decibelBadgeDrawable.setCornerRadius(dp(act, 10f));
            decibelBadgeDrawable.setColor(Color.argb(140, 0, 0, 0));
            decibelBadge = new TextView(act);
            decibelBadge.setTextColor(Color.WHITE);
            decibelBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            decibelBadge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            decibelBadge.setPadding(dp(act, 8f), dp(act, 4f), dp(act, 8f), dp(act, 4f));
            decibelBadge.setBackground(decibelBadgeDrawable);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.END);
            lp.topMargin = dp(act, 8f);
            lp.rightMargin = dp(act, 8f);
            root.addView(decibelBadge, lp);

            // Starts hidden; only syncUi makes it visible, and only in picture-in-picture.
            root.setVisibility(View.GONE);
            // addContentView layers the root over the activity's existing content, and
            // bringToFront then moves it to the end of its parent's child order so it draws on
            // top.
            act.addContentView(
                    root,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            root.bringToFront();

            // Set last, so if building throws earlier, host stays null and the next call rebuilds
            // from scratch.
            host = root;
            attachedTo = act;
        }
    }

    /**
     * Removes the overlay from its parent, stops the animators and drops every view and the
     * attached activity. The weak reference from setMainActivityRef is kept, so a later telemetry
     * update rebuilds the overlay.
     */
    public static void hideAndDetachAll() {
        synchronized (WatcherPipOverlay.class) {
            removeHostFromParentLocked();
            cancelAnimatorsUnsafe();
            host = null;
            tint = null;
            topStripe = null;
            decibelBadge = null;
            decibelBadgeDrawable = null;
            alarmBorderFrame = null;
            alarmBorderDrawable = null;
            alarmIcon = null;
            attachedTo = null;
        }
    }

    /**
     * Returns the weakly held activity only while it is still reachable and not destroyed, null
     * otherwise; an activity that is finishing but not yet destroyed is still returned.
     */
    private static MainActivity peekMainOk() {
        MainActivity act = mainActivityRef.get();
        if (act == null) {
            return null;
        }
        if (act.isDestroyed()) {
            return null;
        }
        return act;
    }

    /**
     * @param alarmSignal señal de alarma; el visual de alarma depende además del ajuste de alarma visual.
     */
    public static void postTelemetryUpdate(boolean alarmSignal, boolean dbOk, int db) {
        // The overlay is never built below Android 12, so updates are dropped here before any
        // settings are read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        MainActivity act = peekMainOk();
        if (act == null) {
            return;
        }
        // The setting is read on the calling thread. The alarm shows only when both the signal and
        // the setting are on, so alarmSignal true with the setting off draws just the badge.
        Context aCtx = act.getApplicationContext();
        boolean visualAlarmEnabled = WatcherNoiseSettingsStore.readVisualAlarmEnabled(aCtx);
        boolean showVisualAlarm = alarmSignal && visualAlarmEnabled;
        // runOnUiThread runs the update at once when already on the UI thread, and otherwise
        // queues it there with the captured values.
        act.runOnUiThread(() -> syncUi(act, showVisualAlarm, dbOk, db));
    }

    /**
     * Hides the host and every alarm layer and stops the animators without detaching, so the views
     * are reused when a later update arrives in picture-in-picture. Always runs on the main
     * looper, whatever the caller's thread.
     */
    public static void postWatcherStopped() {
        MAIN.post(() -> {
            synchronized (WatcherPipOverlay.class) {
                cancelAnimatorsUnsafe();
                if (host != null) {
                    host.setVisibility(View.GONE);
                }
                if (tint != null) {
                    tint.setVisibility(View.GONE);
                }
                if (topStripe != null) {
                    topStripe.setVisibility(View.GONE);
                }
                if (alarmBorderFrame != null) {
                    alarmBorderFrame.setVisibility(View.GONE);
                }
                if (alarmIcon != null) {
                    alarmIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Detaches the host from its parent and clears every view field and attachedTo, but not the
     * animators, so callers must hold the class monitor and cancel those themselves. Removal
     * errors are swallowed so the fields are cleared even when removal fails.
     */
    private static void removeHostFromParentLocked() {
        if (host != null) {
            try {
                ViewGroup p = (ViewGroup) host.getParent();
                if (p != null) {
                    p.removeView(host);
                }
            } catch (Exception ignored) {
            }
        }
        host = null;
        tint = null;
        topStripe = null;
        decibelBadge = null;
        decibelBadgeDrawable = null;
        alarmBorderFrame = null;
        alarmBorderDrawable = null;
        alarmIcon = null;
        attachedTo = null;
    }

    /**
     * Replaces the weak reference; passing null makes later telemetry updates return early,
     * because peekMainOk then finds no activity.
     */
    public static void setMainActivityRef(@Nullable MainActivity act) {
        mainActivityRef = new WeakReference<>(act);
    }

    /**
     * Starts each alarm animation only if it is not already running, so repeated alarm samples do
     * not restart them. The tint alpha swings from 0.22 to 0.82 over 460 ms and back, a 920 ms
     * full cycle, with no end.
     */
    private static void startAlarmVisualAnimatorsIfNeeded(@NonNull MainActivity act) {
        if (tintPulseAnimator == null || !tintPulseAnimator.isRunning()) {
            tintPulseAnimator = ObjectAnimator.ofFloat(tint, View.ALPHA, 0.22f, 0.82f);
            tintPulseAnimator.setDuration(460);
            tintPulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            tintPulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            tintPulseAnimator.start();
        }

        // The flash needs both the border drawable and the icon; without them only the tint pulse
        // runs.
        if (alarmBorderDrawable == null || alarmIcon == null) {
            return;
        }
        // The stroke width is fixed when the animator is created, because setStroke needs a width
        // along with every colour.
        final int strokePx = dp(act, ALARM_BORDER_DP);
        if (borderIconFlashAnimator != null && borderIconFlashAnimator.isRunning()) {
            return;
        }
        // Interpolates in ARGB from white to alarm red over 440 ms and back, and applies each
        // frame's colour to the border stroke, icon text and top stripe. The fields are read again
        // and null-checked on every frame.
        ValueAnimator flash = ValueAnimator.ofArgb(FLASH_WHITE, COLOR_ALARM);
        flash.setDuration(440);
        flash.setRepeatCount(ValueAnimator.INFINITE);
        flash.setRepeatMode(ValueAnimator.REVERSE);
        flash.addUpdateListener(animation -> {
            int col = (Integer) animation.getAnimatedValue();
            if (alarmBorderDrawable != null) {
                alarmBorderDrawable.setStroke(strokePx, col);
            }
            if (alarmIcon != null) {
                alarmIcon.setTextColor(col);
            }
            if (topStripe != null) {
                topStripe.setBackgroundColor(col);
            }
        });
        borderIconFlashAnimator = flash;
        borderIconFlashAnimator.start();
    }

    /**
     * Applies one telemetry sample on the UI thread. It makes sure the overlay exists, hides
     * everything and stops the animators unless the activity is in picture-in-picture, and
     * otherwise shows the badge and turns the alarm layers on or off. ensureAttached takes the
     * same monitor again, which Java allows because intrinsic locks are re-entrant.
     */
    private static void syncUi(@NonNull MainActivity act, boolean alarmRequested, boolean dbOk, int db) {
        synchronized (WatcherPipOverlay.class) {
            ensureAttached(act);
            // Missing views mean ensureAttached did not build, for example below Android 12 or for
            // a finishing activity.
            if (host == null || decibelBadge == null || tint == null || topStripe == null) {
                return;
            }

            // isInPictureInPictureMode exists only from Android 7.0 (API 24), so older releases
            // take the hidden path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                host.setVisibility(View.GONE);
                tint.setVisibility(View.GONE);
                topStripe.setVisibility(View.GONE);
                if (alarmBorderFrame != null) {
                    alarmBorderFrame.setVisibility(View.GONE);
                }
                if (alarmIcon != null) {
                    alarmIcon.setVisibility(View.GONE);
                }
                cancelAnimatorsUnsafe();
                return;
            }
            // Outside picture-in-picture the overlay stays hidden even when an alarm is requested.
            if (!act.isInPictureInPictureMode()) {
                host.setVisibility(View.GONE);
                tint.setVisibility(View.GONE);
                topStripe.setVisibility(View.GONE);
                if (alarmBorderFrame != null) {
                    alarmBorderFrame.setVisibility(View.GONE);
                }
                if (alarmIcon != null) {
                    alarmIcon.setVisibility(View.GONE);
                }
                cancelAnimatorsUnsafe();
                return;
            }

            host.setVisibility(View.VISIBLE);

            // The outline marks readings at or above the stored threshold. With a threshold of 60,
            // a reading of 65 shows "65 dB" with a 1 dp red outline and 59 shows no outline. An
            // invalid reading shows a dash and never gets an outline.
            boolean atOrAboveThreshold = dbOk && db >= WatcherNoiseSettingsStore.readThresholdDb(act);
            decibelBadge.setText(dbOk ? (db + " dB") : "—");
            decibelBadge.setVisibility(View.VISIBLE);
            if (decibelBadgeDrawable != null) {
                decibelBadgeDrawable.setColor(Color.argb(140, 0, 0, 0));
                if (atOrAboveThreshold) {
                    decibelBadgeDrawable.setStroke(dp(act, 1f), Color.argb(220, 198, 40, 40));
                } else {
                    decibelBadgeDrawable.setStroke(0, Color.TRANSPARENT);
                }
            }

            if (alarmRequested) {
                tint.setVisibility(View.VISIBLE);
                topStripe.setVisibility(View.VISIBLE);
                if (alarmBorderFrame != null) {
                    alarmBorderFrame.setVisibility(View.VISIBLE);
                }
                if (alarmIcon != null) {
                    alarmIcon.setVisibility(View.VISIBLE);
                }
                // Sets a fixed tint alpha before starting the pulse; if the pulse is already
                // running, its next frame overwrites this value.
                tint.setAlpha(0.42f);
                startAlarmVisualAnimatorsIfNeeded(act);
            } else {
                // Cancelling first restores the tint alpha and white colours before the layers are
                // hidden, so the next alarm starts from the resting look.
                cancelAnimatorsUnsafe();
                tint.setVisibility(View.GONE);
                topStripe.setVisibility(View.GONE);
                if (alarmBorderFrame != null) {
                    alarmBorderFrame.setVisibility(View.GONE);
                }
                if (alarmIcon != null) {
                    alarmIcon.setVisibility(View.GONE);
                }
            }
        }
    }
}
