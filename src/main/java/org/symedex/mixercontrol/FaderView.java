/*
 * Draws one vertical mixer channel strip (name, level text, optional controls button, level meter
 * with clip lamp, fader track and handle, optional mute button) and turns touches and
 * accessibility actions into calls on a Change listener. Channel state arrives through update(),
 * which copies the fields it needs and redraws only when something visible changed. onSizeChanged
 * fixes the track bounds, and layoutHandle places the handle from displayed() before every draw
 * and every touch. During a drag, and for 750 ms after a drag or an accessibility step, the view
 * shows its own touchValue instead of the last value from update(), so the handle stays where the
 * user left it. canWrite gates dragging, mute and scroll actions; canOpenControls gates the
 * controls strip.
 */
package org.symedex.mixercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;

import org.json.JSONObject;

final class FaderView extends View {

    /**
     * Receives user actions: level gets a new fader position in 0..1, mute gets the requested mute
     * state, and controls gets the last object passed to update(), which is null if update() has
     * not run yet.
     */
    interface Change {
        void level(double value);
        void mute(boolean value);
        void controls(JSONObject channel);
    }

    /**
     * One Paint is shared by every drawing step and by fit(), so each step must set the colour,
     * shader and text settings it relies on; whatever the previous step left behind is still in
     * effect.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Knob rectangle, used both for drawing and for hit-testing on ACTION_DOWN; rebuilt by
     * layoutHandle from the current displayed() value.
     */
    private final RectF handle = new RectF();
    private final RectF mute = new RectF();

    /**
     * Pixels per dp, read once from the display metrics; every size in this view goes through
     * dp().
     */
    private final float density;
    /**
     * A key containing ":" switches the level line to a computed dB readout while the fader is
     * active.
     */
    final String key;
    private final int color;
    private final Change change;

    /**
     * Fader position from the last update(), in 0..1, where 1 is the top of the track.
     */
    private double value = 0;
    /**
     * Position the user is setting; it is shown and sent to level() during a drag or an
     * accessibility step.
     */
    private double touchValue = 0;
    /**
     * Value of touchValue when the drag began; each move is applied to this base, so rounding
     * errors do not build up across events.
     */
    private double startValue = 0;

    /**
     * elapsedRealtime in milliseconds until which displayed() keeps showing touchValue after a
     * gesture ends; 0 means no hold.
     */
    private long holdUntil = 0;
    /**
     * Id of the pointer that grabbed the handle, -1 when no drag is in progress.
     */
    private int pointer = -1;
    /**
     * Raw screen y of the grabbing finger at ACTION_DOWN, the reference for every later move.
     */
    private float startY;

    /**
     * Gesture flags: ACTION_DOWN sets at most one of them, according to the region touched, and
     * later events are routed by whichever is set. ACTION_UP clears the flag for its own gesture,
     * and ACTION_CANCEL clears them all.
     */
    private boolean dragging = false;
    private boolean muteTouch = false;
    private boolean controlsTouch = false;

    /**
     * Track bounds in pixels, set in onSizeChanged; fader value 1 maps to top and 0 maps to
     * bottom.
     */
    private float top;
    private float bottom;

    /**
     * Last channel object given to update(); null until the first call, which is also what forces
     * that first call to redraw.
     */
    private JSONObject channel;

    /**
     * Display state copied from the channel object; these defaults apply until the first update().
     */
    private String name = "";
    private String level = "";
    private boolean muted = false;
    private boolean canMute = false;
    private boolean canWrite = true;
    private boolean canOpenControls = false;
    private boolean clip = false;
    /**
     * NaN means there is no meter reading, and onDraw then skips the whole meter.
     */
    private double meter = Double.NaN;

    FaderView(Context context, String key, int color, Change change) {
        super(context);

        this.key = key;
        this.color = color;
        this.change = change;
        // Density is fixed for the life of the view, so dp() is a single multiplication.
        density = getResources().getDisplayMetrics().density;

        // Focusable and important for accessibility, so accessibility services can reach the view
        // and run the scroll and click actions it reports.
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Converts dp to pixels; for example, at density 2.75, dp(20) gives 55 px.
     */
    float dp(float v) {
        return v * density;
    }

    /**
     * Compares the incoming channel object with the current state to decide whether to redraw,
     * then overwrites that state. The order matters: every comparison must read the old fields
     * before they are replaced.
     */
    void update(JSONObject c) {
        boolean newCanOpenControls = c.optBoolean("canOpenControls", false);
        // isNull is true both when meterLevel is absent and when it is JSON null, so either case
        // hides the meter.
        boolean newMeterMissing = c.isNull("meterLevel");

        double newMeter = newMeterMissing
                ? Double.NaN
                : c.optDouble("meterLevel", Double.NaN);

        boolean newClip = c.optBoolean("clip", false);

        // Small meter movements are ignored to avoid redrawing on every tiny change.
        boolean meterChanged =
                (Double.isNaN(meter) != Double.isNaN(newMeter))
                        || (!Double.isNaN(newMeter)
                        && Math.abs(meter - newMeter) > 0.008);

        // canMute counts as present only when muteKey exists and is not JSON null. A changed value
        // or a changed mute state forces a redraw even when the level text is the same.
        boolean displayChanged =
                meterChanged
                        || clip != newClip
                        || canOpenControls != newCanOpenControls
                        || channel == null
                        || !name.equals(c.optString("name"))
                        || !level.equals(c.optString("levelText"))
                        || value != c.optDouble("value", 0)
                        || muted != c.optBoolean("muted")
                        || canWrite != c.optBoolean("canWrite", true)
                        || canMute != (!c.isNull("muteKey") && c.has("muteKey"));

        // The fields are replaced even when nothing visible changed, so channel() always returns
        // the newest object.
        channel = c;
        name = c.optString("name");
        level = c.optString("levelText");
        value = c.optDouble("value", 0);
        muted = c.optBoolean("muted");
        canMute = !c.isNull("muteKey") && c.has("muteKey");
        canWrite = c.optBoolean("canWrite", true);
        canOpenControls = newCanOpenControls;
        // A small movement is not stored either, so the next reading is compared with the meter
        // as drawn and a slow drift still adds up to a redraw.
        if (meterChanged) {
            // For example, with 0.500 drawn, a reading of 0.505 is within 0.008 and is dropped; a
            // later 0.510 differs from 0.500 by 0.010, so it is stored and redrawn.
            meter = newMeter;
        }
        clip = newClip;

        // When write access is lost mid-gesture, any drag or mute press ends and the hold is
        // dropped, so displayed() falls back to the mixer's value at once.
        if (!canWrite) {
            pointer = -1;
            dragging = false;
            muteTouch = false;
            holdUntil = 0;
        }

        // The description uses displayed(), so during a hold it reports the user's value; for
        // example, "Vox" at 0.734 while muted reads "Vox volume, 73 percent, muted".
        if (displayChanged) {
            setContentDescription(
                    name + " volume, "
                            + (int) Math.round(displayed() * 100)
                            + " percent"
                            + (muted ? ", muted" : "")
            );

            invalidate();
        }
    }

    /**
     * Returns the last object passed to update(), or null before the first call.
     */
    JSONObject channel() {
        return channel;
    }

    // While dragging, and briefly afterwards, the local touch value is shown instead of the mixer's value.
    double displayed() {
        // elapsedRealtime is monotonic, so changing the wall clock neither shortens nor extends
        // the hold.
        return (!dragging && SystemClock.elapsedRealtime() >= holdUntil)
                ? value
                : touchValue;
    }

    @Override
    protected void onSizeChanged(
            int width,
            int height,
            int oldWidth,
            int oldHeight
    ) {
        // The track starts 86 dp down, below the name, the level text and the controls button.
        top = dp(86);

        // Leaves 75 dp at the bottom for the mute button, or 28 dp without one, but keeps the
        // track at least 44 dp long. Example with mute: a 400 dp tall view gives max(130, 325) =
        // 325 dp; a 150 dp tall view gives 150 - 75 = 75, so the floor of 130 dp wins.
        bottom = Math.max(
                top + dp(44),
                height - dp(canMute ? 75 : 28)
        );

        // Lays out here so the handle's hit rectangle is valid before the first draw.
        layoutHandle();
    }

    private void layoutHandle() {
        // Inverts the value, so 1 sits at the top. For example, with top 86 dp, bottom 286 dp and
        // value 0.25: y = 86 + 0.75 × 200 = 236 dp, and the handle spans 44 × 40 dp centred there.
        float y =
                (float) (top + (1 - displayed()) * (bottom - top));

        handle.set(
                getWidth() / 2f - dp(22),
                y - dp(20),
                getWidth() / 2f + dp(22),
                y + dp(20));

        // The mute rectangle fills the bottom 48 dp. It is set even when canMute is false, but it
        // is only drawn and hit-tested when canMute is true.
        mute.set(
                dp(3),
                getHeight() - dp(48),
                getWidth() - dp(3),
                getHeight() - dp(4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Re-laid out on every frame, because displayed() can change with time alone (when a hold
        // expires) without any size change.
        layoutHandle();

        float w = getWidth();
        float h = getHeight();

        // Clears the gradient left on the shared paint by the handle in the previous frame;
        // otherwise the background would be shaded.
        paint.setShader(null);
        paint.setColor(Color.rgb(28, 32, 40));
        canvas.drawRoundRect(
                new RectF(0, 0, w, h),
                dp(6),
                dp(6),
                paint
        );

        paint.setColor(color);
        canvas.drawRoundRect(
                new RectF(0, 0, w, dp(3)),
                dp(2),
                dp(2),
                paint
        );

        // The width is floored at 1 px so a very narrow view still passes a positive limit to
        // fit().
        text(
                canvas,
                fit(name, Math.max(1, w - dp(6)), 12),
                w / 2f,
                dp(24),
                12,
                Color.WHITE,
                true
        );

        // Only sample keys, which contain colons, show a dB figure while active; others always show
        // the level text from update(). Example: 0.5 gives -60 + 33 = -27.0 dB.
        boolean sampleKey = key.contains(":");

        // True while dragging and for the hold period after a gesture, the same window in which
        // displayed() returns touchValue.
        boolean active =
                dragging
                        || SystemClock.elapsedRealtime() < holdUntil;

        // Fader position 0..1 maps to -60..+6 dB.
        String displayedLevel = sampleKey && active
                ? String.format(
                Locale.US,
                "%.1f dB",
                -60 + (displayed() * 66)
        )
                : level;

        // Muted channels draw their level text in grey instead of the channel colour.
        text(
                canvas,
                fit(displayedLevel, w - dp(4), 12),
                w / 2f,
                dp(49),
                12,
                muted ? Color.GRAY : color,
                false
        );

        // The button is drawn from 57 to 79 dp; the touch handlers accept 56 to 84 dp, a slightly
        // taller band.
        if (canOpenControls) {
            paint.setColor(0xFF405773);
            canvas.drawRoundRect(
                    new RectF(
                            dp(5),
                            dp(57),
                            w - dp(5),
                            dp(79)
                    ),
                    dp(7),
                    dp(7),
                    paint
            );

            text(
                    canvas,
                    "CONTROLS",
                    w / 2f,
                    dp(72),
                    9,
                    Color.WHITE,
                    true
            );
        }

        // isFinite rejects both NaN (no meter) and infinite readings.
        if (Double.isFinite(meter)) {
            float left = dp(7);
            float right = dp(13);

            // The meter runs 18 dp past each end of the track, matching the black slot drawn
            // later.
            float topY = top - dp(18);
            float bottomY = bottom + dp(18);

            paint.setColor(0xFF202933);
            canvas.drawRoundRect(
                    new RectF(left, topY, right, bottomY),
                    dp(2),
                    dp(2),
                    paint
            );

            // The reading is clamped to 0..1 before scaling. For example, with bottomY 343 dp,
            // topY 68 dp and meter 0.4: y = 343 − 275 × 0.4 = 233 dp.
            float y =
                    bottomY
                            - ((bottomY - topY)
                            * (float) Math.max(
                            0,
                            Math.min(1, meter)
                    ));

            // The gradient spans the full meter height rather than the filled part, so a low
            // reading shows only green and red appears only near the top.
            paint.setShader(new LinearGradient(
                    left,
                    bottomY,
                    left,
                    topY,
                    new int[]{
                            0xFF2BD46E,
                            0xFFEAD44D,
                            0xFFE24545
                    },
                    null,
                    Shader.TileMode.CLAMP
            ));

            canvas.drawRoundRect(
                    new RectF(left, y, right, bottomY),
                    dp(2),
                    dp(2),
                    paint
            );

            // Cleared here so the clip lamp and later solid fills use plain colours.
            paint.setShader(null);

            // The clip lamp sits in a 6 dp band just above the meter.
            if (clip) {
                paint.setColor(0xFFFF414E);

                canvas.drawRoundRect(
                        new RectF(
                                left,
                                topY - dp(8),
                                right,
                                topY - dp(2)
                        ),
                        dp(2),
                        dp(2),
                        paint
                );
            }
        }

        // Black slot, 4 dp wide and centred, drawn behind the handle.
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(
                new RectF(
                        w / 2f - dp(2),
                        top - dp(18),
                        w / 2f + dp(2),
                        bottom + dp(18)
                ),
                dp(2),
                dp(2),
                paint
        );

        paint.setColor(Color.rgb(88, 91, 98));
        paint.setStrokeWidth(dp(1));

        // Six ticks at 0, 20, 40, 60, 80 and 100 % of the track; on a 200 dp track they fall every
        // 40 dp.
        for (int i = 0; i < 6; i++) {
            float y =
                    top
                            + (bottom - top)
                            * i
                            / 5f;

            canvas.drawLine(
                    dp(4),
                    y,
                    dp(12),
                    y,
                    paint
            );
        }

        // Vertical shine across the handle, anchored to its own top and bottom, so the gradient
        // moves with the handle.
        paint.setShader(
                new LinearGradient(
                        0,
                        handle.top,
                        0,
                        handle.bottom,
                        new int[]{
                                Color.WHITE,
                                Color.rgb(155, 155, 155),
                                Color.rgb(225, 225, 225)
                        },
                        null,
                        Shader.TileMode.CLAMP
                )
        );

        canvas.drawRoundRect(
                handle,
                dp(5),
                dp(5),
                paint
        );

        // The shader must be cleared here, or the 2 dp centre line would inherit the handle
        // gradient instead of the channel colour.
        paint.setShader(null);
        paint.setColor(color);

        canvas.drawRect(
                handle.left,
                handle.centerY()
                        - dp(1),
                handle.right,
                handle.centerY()
                        + dp(1),
                paint
        );

        // Red when muted and dark grey otherwise; the label switches between MUTED and MUTE.
        if (canMute) {
            paint.setColor(
                    muted
                            ? Color.rgb(208, 38, 48)
                            : Color.rgb(48, 52, 61)
            );

            canvas.drawRoundRect(
                    mute,
                    dp(5),
                    dp(5),
                    paint
            );

            // The baseline sits 4 dp below the button centre, which roughly centres the 11 dp text
            // vertically.
            text(
                    canvas,
                    muted
                            ? "MUTED"
                            : "MUTE",
                    w / 2f,
                    mute.centerY()
                            + dp(4),
                    11,
                    Color.WHITE,
                    true
            );
        }

        // Translucent dark layer over the whole strip, drawn last so it dims everything when the
        // channel is read-only.
        if (!canWrite) {
            paint.setColor(0x990D1016);

            canvas.drawRect(
                    0,
                    0,
                    w,
                    h,
                    paint
            );
        }
    }

    /**
     * Shortens a string to fit maxWidth, measuring in bold at the given size, and returns it with
     * a trailing ellipsis when it had to be cut.
     */
    private String fit(
            String value,
            float maxWidth,
            int size
    ) {
        paint.setTypeface(
                Typeface.create(
                        Typeface.DEFAULT,
                        Typeface.BOLD
                )
        );

        paint.setTextSize(dp(size));

        // Returns the string unchanged when it already fits; an empty string measures 0 and is
        // returned here whenever the limit is not negative.
        if (
                paint.measureText(value)
                        <= maxWidth
        ) {
            return value;
        }

        String s = value;

        // Drops one character at a time from the end until the text plus the ellipsis fits. The
        // loop stops at one character, so the result can still be wider than maxWidth on a very
        // narrow strip.
        while (
                s.length() > 1
                        &&
                        paint.measureText(
                                s + "…"
                        ) > maxWidth
        ) {
            s = s.substring(
                    0,
                    s.length() - 1
            );
        }

        return s + "…";
    }

    /**
     * Draws s centred horizontally on x, with y as the baseline, setting colour, size and weight
     * on the shared paint each time.
     */
    private void text(
            Canvas canvas,
            String s,
            float x,
            float y,
            int size,
            int c,
            boolean bold
    ) {
        paint.setColor(c);
        paint.setTextSize(dp(size));
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setTypeface(
                Typeface.create(
                        Typeface.DEFAULT,
                        bold
                                ? Typeface.BOLD
                                : Typeface.NORMAL
                )
        );

        canvas.drawText(
                s,
                x,
                y,
                paint
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With neither write access nor controls, returns false so the touch goes to the parent.
        if (!canWrite && !canOpenControls) {
            return false;
        }

        // Refreshes the handle rectangle so the hit test matches what is on screen at this moment.
        layoutHandle();

        switch (e.getActionMasked()) {

            // ACTION_DOWN chooses one gesture by region, checking in this order: the controls
            // strip, the handle, then the mute button. Returning false here means the view
            // receives no further events for that gesture.
            case MotionEvent.ACTION_DOWN:
                // The controls strip is checked before canWrite, so it still opens on a read-only
                // channel.
                if (
                        canOpenControls
                                &&
                                e.getY() >= dp(56)
                                &&
                                e.getY() <= dp(84)
                ) {
                    controlsTouch = true;
                    return true;
                }

                if (!canWrite) {
                    return false;
                }

                if (
                        handle.contains(
                                e.getX(),
                                e.getY()
                        )
                ) {
                    // Only the first pointer's id is recorded; later moves are matched against it.
                    pointer =
                            e.getPointerId(0);

                    // Starts from displayed(), so grabbing the handle during a hold continues from
                    // the held value rather than jumping to the mixer's value.
                    touchValue =
                            displayed();

                    dragging = true;
                    startValue = touchValue;
                    startY =
                            e.getRawY();

                    // The hold is cleared because dragging alone keeps touchValue shown for now.
                    holdUntil = 0;

                    // Stops a scrolling parent from taking over the vertical moves of this drag.
                    getParent()
                            .requestDisallowInterceptTouchEvent(
                                    true
                            );

                    return true;
                }

                if (
                        canMute
                                &&
                                mute.contains(
                                        e.getX(),
                                        e.getY()
                                )
                ) {
                    muteTouch = true;

                    getParent()
                            .requestDisallowInterceptTouchEvent(
                                    true
                            );

                    return true;
                }

                return false;

            // Handles every action except DOWN and CANCEL (moves, lifts and secondary pointers)
            // and routes it by the flag set on DOWN.
            default:

                if (controlsTouch) {
                    // The controls open only when the finger lifts inside the strip; lifting
                    // elsewhere ends the press without a call.
                    if (
                            e.getActionMasked()
                                    ==
                                    MotionEvent.ACTION_UP
                                    &&
                                    e.getY() >= dp(56)
                                    &&
                                    e.getY() <= dp(84)
                    ) {
                        change.controls(channel);

                        performClick();
                    }

                    if (
                            e.getActionMasked()
                                    ==
                                    MotionEvent.ACTION_UP
                    ) {
                        controlsTouch = false;
                    }

                    return true;
                }

                if (dragging) {
                    // Only the pointer that grabbed the handle moves it. Events whose first
                    // pointer is another finger are consumed without effect, except the last
                    // lift, which ends the drag whichever finger it is.
                    if (
                            e.getPointerId(0)
                                    !=
                                    pointer
                                    &&
                                    e.getActionMasked()
                                            !=
                                            MotionEvent.ACTION_UP
                    ) {
                        return true;
                    }

                    // Worked example: with a 240 px track, starting at 0.50 and moving the finger
                    // up 60 px gives 0.50 + 60/240 = 0.75. The result is clamped to 0..1, and the
                    // track height is floored at 1 px so a collapsed track never divides by zero.
                    // Raw screen coordinates keep the delta steady if the view itself moves.
                    // A last lift by another finger ends the drag without moving the fader.
                    if (
                            e.getActionMasked()
                                    ==
                                    MotionEvent.ACTION_MOVE
                                    ||
                                    e.getActionMasked()
                                            ==
                                            MotionEvent.ACTION_UP
                                            &&
                                            e.getPointerId(0)
                                                    ==
                                                    pointer
                    ) {
                        // Dragging the full track height moves the fader across its whole range.
                        touchValue =
                                Math.max(
                                        0,
                                        Math.min(
                                                1,
                                                startValue
                                                        -
                                                        (
                                                                e.getRawY()
                                                                        -
                                                                        startY
                                                        )
                                                        /
                                                        Math.max(
                                                                1,
                                                                bottom
                                                                        -
                                                                        top
                                                        )
                                        )
                                );

                        // level() is called on every qualifying move, not only when the finger
                        // lifts, so the mixer follows the drag as it happens.
                        change.level(
                                touchValue
                        );

                        invalidate();
                    }

                    if (
                            e.getActionMasked()
                                    ==
                                    MotionEvent.ACTION_UP
                    ) {
                        dragging = false;
                        pointer = -1;

                        // Keeps touchValue on screen for 750 ms after release.
                        holdUntil =
                                SystemClock
                                        .elapsedRealtime()
                                        +
                                        750;

                        getParent()
                                .requestDisallowInterceptTouchEvent(
                                        false
                                );

                        // Redraws 760 ms later, just after the hold expires, so the handle moves
                        // to the mixer's value even if no update() arrives.
                        postDelayed(
                                this::invalidate,
                                760
                        );

                        // performClick lets accessibility services observe the completed gesture.
                        performClick();
                    }

                    return true;
                }

                if (muteTouch) {
                    // The mute state flips locally at once and the new state is reported; lifting
                    // outside the button cancels without a change.
                    if (
                            e.getActionMasked()
                                    ==
                                    MotionEvent.ACTION_UP
                                    &&
                                    mute.contains(
                                            e.getX(),
                                            e.getY()
                                    )
                    ) {
                        muted = !muted;

                        change.mute(
                                muted
                        );

                        invalidate();
                        performClick();
                    }

                    if (
                            e.getActionMasked()
                                    ==
                                    MotionEvent.ACTION_UP
                    ) {
                        muteTouch = false;

                        getParent()
                                .requestDisallowInterceptTouchEvent(
                                        false
                                );
                    }

                    return true;
                }

                return false;

            // Cancel resets every gesture flag and the hold, so the mixer's value shows at once;
            // no level or mute call is made.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                pointer = -1;
                muteTouch = false;
                controlsTouch = false;
                holdUntil = 0;

                getParent()
                        .requestDisallowInterceptTouchEvent(
                                false
                        );

                invalidate();

                return true;
        }
    }

    /**
     * Always reports the click as handled, whatever the base class returns.
     */
    @Override
    public boolean performClick() {
        super.performClick();

        return true;
    }

    /**
     * Presents the fader to accessibility services as a SeekBar whose range is 0..100, taken from
     * displayed(), so a held touch value is what gets announced.
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(
            AccessibilityNodeInfo info
    ) {
        super.onInitializeAccessibilityNodeInfo(
                info
        );

        info.setClassName(
                "android.widget.SeekBar"
        );

        info.setRangeInfo(
                AccessibilityNodeInfo
                        .RangeInfo
                        .obtain(
                                AccessibilityNodeInfo
                                        .RangeInfo
                                        .RANGE_TYPE_FLOAT,
                                0,
                                100,
                                (float) (
                                        displayed() * 100
                                )
                        )
        );

        // Controls are offered even on a read-only channel, matching the touch handling.
        if (canOpenControls) {
            info.addAction(
                    new AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_CLICK,
                            "Open channel controls"
                    )
            );
        }

        // Scroll actions and the mute action are offered only when the channel accepts writes.
        if (canWrite) {
            info.addAction(
                    AccessibilityNodeInfo
                            .AccessibilityAction
                            .ACTION_SCROLL_FORWARD
            );

            info.addAction(
                    AccessibilityNodeInfo
                            .AccessibilityAction
                            .ACTION_SCROLL_BACKWARD
            );

            if (canMute) {
                info.addAction(
                        new AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_CLICK,
                                muted
                                        ? "Unmute"
                                        : "Mute"
                        )
                );
            }
        }
    }

    @Override
    public boolean performAccessibilityAction(
            int action,
            Bundle args
    ) {
        // Click opens the controls whenever they are available, before write access is checked, so
        // with both controls and mute present, a click opens the controls.
        if (
                action
                        ==
                        AccessibilityNodeInfo.ACTION_CLICK
                        &&
                        canOpenControls
        ) {
            change.controls(
                    channel
            );

            return true;
        }

        // Read-only channels leave every other action to the default handling.
        if (!canWrite) {
            return super
                    .performAccessibilityAction(
                            action,
                            args
                    );
        }

        if (
                action
                        ==
                        AccessibilityNodeInfo
                                .ACTION_SCROLL_FORWARD
                        ||
                        action
                                ==
                                AccessibilityNodeInfo
                                        .ACTION_SCROLL_BACKWARD
        ) {
            // Each step moves the fader 0.03, starting from the value shown; for example, 0.50
            // forward gives 0.53, and 0.99 forward is clamped to 1.
            touchValue =
                    Math.max(
                            0,
                            Math.min(
                                    1,
                                    displayed()
                                            +
                                            (
                                                    action
                                                            ==
                                                            AccessibilityNodeInfo
                                                                    .ACTION_SCROLL_FORWARD
                                                            ? 0.03
                                                            : -0.03
                                            )
                            )
                    );

            // Starts the same 750 ms hold as a touch drag, so the new value stays visible while
            // the mixer catches up.
            holdUntil =
                    SystemClock
                            .elapsedRealtime()
                            +
                            750;

            change.level(
                    touchValue
            );

            invalidate();

            // Redraws just after the hold expires, as after a touch drag.
            postDelayed(
                    this::invalidate,
                    760
            );

            return true;
        }

        // Reports the opposite of the current state but leaves muted unchanged; the displayed
        // state changes only when a later update() carries it.
        if (
                action
                        ==
                        AccessibilityNodeInfo.ACTION_CLICK
                        &&
                        canMute
        ) {
            change.mute(
                    !muted
            );

            return true;
        }

        return super
                .performAccessibilityAction(
                        action,
                        args
                );
    }
}
