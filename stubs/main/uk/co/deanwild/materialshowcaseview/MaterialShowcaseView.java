// Replacement written for this app (MIDI controller) for the MaterialShowcaseView library (uk.co.deanwild); only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One showcase item: a full-size overlay in the mask colour with a clear circle over the target view, and a
 * block with title, content and a dismiss button on the half of the screen away from the target.
 * Views are built in code (no resources).
 */
public class MaterialShowcaseView extends FrameLayout {
    private final TextView titleView;
    private final TextView contentView;
    private final Button dismissButton;
    private final LinearLayout textBlock;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private View target;
    private int maskColour = 0xDD000000;
    private Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true); // the overlay takes every touch outside the dismiss button
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int pad = dp(24);
        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(24);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.WHITE);
        contentView = new TextView(context);
        contentView.setTextSize(16);
        contentView.setTextColor(Color.WHITE);
        contentView.setPadding(0, dp(8), 0, dp(8));
        dismissButton = new Button(context);
        dismissButton.setBackgroundColor(Color.TRANSPARENT);
        dismissButton.setTextColor(Color.WHITE);
        dismissButton.setOnClickListener(v -> dismiss());
        textBlock.addView(titleView);
        textBlock.addView(contentView);
        textBlock.addView(dismissButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Clears the "already shown" state of every sequence. */
    public static void resetAll(Context context) {
        if (context != null) {
            MaterialShowcaseSequence.prefs(context).edit().clear().apply();
        }
    }

    void show(ViewGroup container, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        container.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
            if (onDismissed != null) {
                onDismissed.run();
            }
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Target centre and radius in this view's coordinates, or null when there is none to show. */
    private float[] targetCircle() {
        if (target == null || !target.isAttachedToWindow() || target.getWidth() == 0) {
            return null;
        }
        target.getLocationInWindow(location);
        int tx = location[0], ty = location[1];
        getLocationInWindow(location);
        return new float[] {tx - location[0] + target.getWidth() / 2f, ty - location[1] + target.getHeight() / 2f,
                Math.max(target.getWidth(), target.getHeight()) / 2f + dp(8)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        float[] circle = targetCircle();
        if (circle != null) {
            canvas.drawCircle(circle[0], circle[1], circle[2], clearPaint);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // text on the half away from the target: at the bottom when the target is in the upper half
        float[] circle = targetCircle();
        int height = bottom - top;
        int blockTop = circle != null && circle[1] < height / 2f ? height - textBlock.getMeasuredHeight() : 0;
        textBlock.layout(0, blockTop, right - left, blockTop + textBlock.getMeasuredHeight());
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setTitleTextColor(int colour) {
            view.titleView.setTextColor(colour);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            view.dismissButton.setTextColor(colour);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
