package net.torbetec.toybox;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * Dialog-like overlay added to the host view on show and removed on dismiss. It dims and swallows
 * touches behind its content.
 */
final class OfflineSidebar$MenuPanel extends FrameLayout implements DialogInterface {
    final android.view.ViewGroup host;
    DialogInterface.OnDismissListener dismissed;
    boolean showing;

    OfflineSidebar$MenuPanel(android.app.Activity activity, android.view.ViewGroup host) {
        super(activity);
        this.host = host;
        setMotionEventSplittingEnabled(false);
        setBackgroundColor(Color.argb(140, 0, 0, 0));
        setFocusableInTouchMode(true);
        setOnKeyListener(new OfflineSidebar$MenuPanel$1(this));
    }

    void setContentView(android.view.View child) {
        addView(child, new android.widget.FrameLayout.LayoutParams(-1, -1));
    }

    void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissed = listener;
    }

    void show() {
        // The showing flag stops a second add to the host.
        if (showing)
            return;
        showing = true;
        host.addView(this, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // Raises the host and then the panel so both draw above their siblings. Focus lets the key
        // handlers receive BACK.
        host.bringToFront();
        bringToFront();
        requestFocus();
    }

    boolean isShowing() {
        // Also requires attachment, so removal by other code reads as not showing.
        return showing && isAttachedToWindow();
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Guards against a double removal and a second listener call.
        if (!showing)
            return;
        showing = false;
        host.removeView(this);
        if (dismissed != null)
            dismissed.onDismiss(this);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == android.view.KeyEvent.ACTION_UP)
                dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // Swallows touches on the dim background so they never reach the views below.
        return true;
    }
}
