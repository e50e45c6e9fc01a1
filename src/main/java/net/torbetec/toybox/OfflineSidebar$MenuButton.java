package net.torbetec.toybox;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Draggable, self-drawn menu button. It snaps to the left or right edge and saves its position in
 * prefs as a side plus a 0..1 fraction of the usable height.
 */
final class OfflineSidebar$MenuButton extends Button {
    final android.app.Activity activity;
    final android.graphics.Paint paint;
    final android.view.ViewGroup root;
    final android.content.SharedPreferences prefs;
    boolean panelOpen;
    boolean touching;
    boolean dragged;
    boolean multiple;
    float downX, downY, startX, startY;
    long downAt;
    final Runnable fade;

    OfflineSidebar$MenuButton(android.app.Activity activity, android.view.ViewGroup root) {
        super(activity);
        this.paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        this.fade = new OfflineSidebar$MenuButton$1(this);
        this.activity = activity;
        this.root = root;
        this.prefs = activity.getSharedPreferences("forge-overlay", android.content.Context.MODE_PRIVATE);
        setText("");
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
        setContentDescription("Open Forge menu");
        setPadding(0, 0, 0, 0);
        setStateListAnimator(null);
        setElevation(0);
        setLayerType(View.LAYER_TYPE_NONE, null);
        setOnClickListener(new OfflineSidebar$MenuButton$2(this));
    }

    void restore() {
        // Does nothing before the root is laid out, because bounds() would be computed from a zero
        // width.
        if (root.getWidth() == 0)
            return;
        int[] b = bounds();
        // Worked example: with minY 40 and maxY 840, the default 0.35 puts the top at 40 + 0.35 *
        // 800 = 320.
        float y = b[2] + prefs.getFloat("y", 0.35f) * (b[3] - b[2]);
        place(prefs.getBoolean("right", true) ? b[1] : b[0], y);
    }

    // Returns {minX, maxX, minY, maxY} for the button inside the system-window and cutout insets.
    int[] bounds() {
        int left = 0, right = 0, top = 0, bottom = 0;
        android.view.WindowInsets in = root.getRootWindowInsets();
        if (in != null) {
            left = in.getSystemWindowInsetLeft();
            right = in.getSystemWindowInsetRight();
            top = in.getSystemWindowInsetTop();
            bottom = in.getSystemWindowInsetBottom();
            if (in.getDisplayCutout() != null) {
                android.view.DisplayCutout c = in.getDisplayCutout();
                left = Math.max(left, c.getSafeInsetLeft());
                right = Math.max(right, c.getSafeInsetRight());
                top = Math.max(top, c.getSafeInsetTop());
                bottom = Math.max(bottom, c.getSafeInsetBottom());
            }
        }
        // m is the edge margin and size is the assumed button size. The max() calls keep maxX/maxY
        // no smaller than minX/minY when the root is too small.
        int m = OfflineSidebar.dp(activity, 8), size = OfflineSidebar.dp(activity, 44);
        return new int[]{
            left + m,
            Math.max(left + m, root.getWidth() - right - size - m),
            top + m,
            Math.max(top + m, root.getHeight() - bottom - size - m)
        };
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) {
        switch (e.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                touching = true;
                // Stops ancestors from intercepting the gesture once it moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                removeCallbacks(fade);
                animate().cancel();
                // Cancels any pending or running fade so the button is opaque while touched.
                setAlpha(1);
                setPressed(true);
                // Raw screen coordinates are used because the view itself moves during the drag.
                downX = e.getRawX();
                downY = e.getRawY();
                startX = getX();
                startY = getY();
                downAt = android.os.SystemClock.uptimeMillis();
                dragged = false;
                multiple = false;
                return true;
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
                multiple = true;
                return true;
            case android.view.MotionEvent.ACTION_MOVE:
                // Once a second pointer has gone down, the gesture neither drags nor clicks.
                if (multiple)
                    return true;
                float dx = e.getRawX() - downX;
                float dy = e.getRawY() - downY;
                // 8dp slop. Once passed, dragged stays true until the next ACTION_DOWN.
                if (Math.hypot(dx, dy) >= OfflineSidebar.dp(activity, 8))
                    dragged = true;
                if (dragged) {
                    int[] b = bounds();
                    animate().cancel();
                    // Clamps the new position into bounds() so the button cannot leave the safe
                    // area.
                    move(Math.max(b[0], Math.min(b[1], startX + dx)), Math.max(b[2], Math.min(b[3], startY + dy)));
                }
                return true;
            case android.view.MotionEvent.ACTION_UP:
                touching = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (dragged)
                    snap();
                else if (!multiple && android.os.SystemClock.uptimeMillis() - downAt < 300)
                    performClick();
                fadeLater();
                return true;
            case android.view.MotionEvent.ACTION_CANCEL:
                touching = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                setPressed(false);
                if (dragged)
                    snap();
                fadeLater();
                return true;
        }
        // Every event is consumed, so no gesture reaches views underneath.
        return true;
    }

    @Override
    public boolean performClick() {
        // Always reports the click as handled, whatever super returns.
        super.performClick();
        return true;
    }

    void fadeLater() {
        removeCallbacks(fade);
        // Fades only after 1 s idle, and never while the panel is open or a finger is down.
        if (!panelOpen && !touching)
            postDelayed(fade, 1000);
    }

    void snap() {
        int[] b = bounds();
        // The side is chosen by comparing the button centre with the root centre.
        boolean right = getX() + getWidth() / 2f > root.getWidth() / 2f;
        float y = Math.max(b[2], Math.min(b[3], getY()));
        place(right ? b[1] : b[0], y);
        prefs.edit()
            .putBoolean("right", right)
            .putFloat("y", b[3] == b[2] ? 0f : (y - b[2]) / (float) (b[3] - b[2]))
            .apply();
        Log.i("SAOARS_LOCAL", "Forge menu dragged and snapped side=" + (right ? "right" : "left"));
    }

    void move(float x, float y) {
        place(x, y);
        setAlpha(1);
        // Reapplies hiddenUntilRestart on every move.
        setVisibility(OfflineSidebar.hiddenUntilRestart ? View.GONE : View.VISIBLE);
        invalidate();
        root.postInvalidateOnAnimation();
    }

    void place(float x, float y) {
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = Math.round(x);
        lp.topMargin = Math.round(y);
        // Position lives in the margins, so translation is cleared to keep an old offset from
        // adding to it.
        setTranslationX(0);
        setTranslationY(0);
        setLayoutParams(lp);
        root.invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        int r = OfflineSidebar.dp(activity, 12);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        // Filled 32dp square with 12dp corners, then a 1dp border over the same rectangle.
        paint.setColor(Color.argb(217, 18, 24, 33));
        canvas.drawRoundRect(cx - OfflineSidebar.dp(activity, 16), cy - OfflineSidebar.dp(activity, 16), cx + OfflineSidebar.dp(activity, 16), cy + OfflineSidebar.dp(activity, 16), r, r, paint);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(OfflineSidebar.dp(activity, 1));
        paint.setColor(OfflineSidebar.BORDER);
        canvas.drawRoundRect(cx - OfflineSidebar.dp(activity, 16), cy - OfflineSidebar.dp(activity, 16), cx + OfflineSidebar.dp(activity, 16), cy + OfflineSidebar.dp(activity, 16), r, r, paint);
        paint.setColor(OfflineSidebar.TEXT);
        paint.setStrokeWidth(OfflineSidebar.dp(activity, 2));
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        // Three horizontal bars of the menu icon.
        for (int i = -1; i <= 1; i++)
            canvas.drawLine(cx - OfflineSidebar.dp(activity, 8), cy + OfflineSidebar.dp(activity, i * 5), cx + OfflineSidebar.dp(activity, 8), cy + OfflineSidebar.dp(activity, i * 5), paint);
    }
}
