/*
 * Horizontal slider inflated from a layout, whose caption view acts as a thumb placed by its left
 * margin. A touch anywhere on the view centres the thumb on the finger. The position, a fraction
 * from 0 to 1, is reported to one OnChangeListener on every update. setViewsWidth sizes the thumb
 * from a caption-to-content ratio. It only works once the view has a width, because both it and
 * touch handling take the travel range from getWidth().
 */
package net.raltenix.midi_controller.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.raltenix.midi_controller.R;

public class ScrollBarView extends RelativeLayout {
    public ScrollBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.scroll_bar, this);
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollBarView, 0, 0);
        Drawable d = arr.getDrawable(0);
        arr.recycle();

        caption = findViewById(R.id.caption);
        caption.setText("");

        // When the first styleable attribute is set, it replaces the default translucent black
        // background of the thumb.
        if (d != null) {
            caption.setBackground(d);
        } else {
            caption.setBackgroundColor(Color.parseColor("#22000000"));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Travel is recomputed on every touch. With width 500 and thumb 100 the travel is 400, and
        // a touch at x 250 gives (250 - 50) / 400 = 0.5.
        usableWidth = getWidth() - captionWidth;
        setCaptionPosition((event.getX() - (captionWidth/2f) ) / usableWidth);
         return super.dispatchTouchEvent(event);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("Volcano", "Volcano ScrollBarView::dispatchKeyEvent() event: " + event.toString() + ", width: "+ getWidth());
        return super.dispatchKeyEvent(event);
    }
    private TextView caption;
    private float usableWidth = 0;
    private float captionPosition = 0;
    private int captionWidth = 0;
    public void setViewsWidth(int caption, int content) {
        if (content > 0) {
            // Thumb width is the view width scaled by caption over content: width 600, caption 200
            // and content 800 give 150 px. A content of 0 or less is skipped, so there is no
            // division by zero.
            captionWidth = (int) (getWidth()*((float)caption / content));
            usableWidth = getWidth() - captionWidth;
            this.caption.setWidth(captionWidth);
            // Reapplying the stored fraction moves the thumb to the same relative place in the new
            // travel range.
            this.setCaptionPosition(captionPosition);
        }
    }
    /**
    * returns the current position
     * between 0 and 1
    */
    public float getCaptionPosition() {
        return captionPosition;
    }
    /**
     * Set the current caption position
     * between 0 and 1
     */
    public void setCaptionPosition(float position) {
        if (position < 0)
            captionPosition = 0;
        else if (position > 1)
            captionPosition = 1;
        else
            captionPosition = position;
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) caption.getLayoutParams();
        par.leftMargin = (int) (usableWidth*captionPosition);
        caption.setLayoutParams(par);
        // The listener fires on every call, even when the clamped position has not changed.
        if (listener != null)
            listener.OnChange(captionPosition);
    }
    private OnChangeListener listener;


    public void setOnChange(OnChangeListener l) {
        // A clickable view consumes the down event, so later move events keep arriving and the
        // thumb follows the finger.
        if (this.isClickable() == false)
            this.setClickable(true);
        listener = l;
    }

    public interface OnChangeListener {
        void OnChange(float captionPosition);
    }

    // click listeners are ignored
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        return;
    }
}
