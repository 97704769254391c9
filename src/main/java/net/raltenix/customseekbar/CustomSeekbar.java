/*
 * A RelativeLayout that works as a slider on one or two axes: it holds an optional track view and
 * an indicator view, maps touch points to values from 0 to the max on each axis, and reports them
 * to a listener. The attribute constructor must fill the padding, orientation, max and tag fields
 * before init() builds the child views from them. onLayout places both children from valueX and
 * valueY. onTouchEvent and setSelection change those values and then reset the indicator's layout
 * params, which requests a new layout. Y values given to the listener and taken by setSelection
 * are inverted, so the top edge is the max.
 */
package net.raltenix.customseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public  class CustomSeekbar extends RelativeLayout {

    /**
     * With NONE, the default, init creates no track and neither axis is locked, so the indicator
     * moves freely in both directions.
     */
    final int ORIENTATION_NONE=-1;
    final int ORIENTATION_HORIZONTAL=0;
    final int ORIENTATION_VERTICAL=1;


    int mIndicatorInitHeight;
    int mIndicatorInitWidth;

    int mLineInitWidth;
    int mLineInitHeight;

    /**
     * This is where the track starts: half the indicator size plus the left or top padding, so the
     * indicator's center lines up with the track's ends.
     */
    float lineDefaultTop;
    float lineDefaultLeft;

    float mIndicatorInitWidthHalf;
    float mIndicatorInitHeightHalf;

    /**
     * This is the travel range in pixels of the indicator's top-left corner, set in onLayout and 0
     * until the first layout.
     */
    int ScrollHeight;
    int ScrollWidth;

    int mOrientation = ORIENTATION_NONE;

    /**
     * These are layout resource names taken from the tag attribute; null means a plain translucent
     * View is built instead.
     */
    String mIndicatorDrawable = null;
    String mLineDrawable = null;

    /**
     * The values run from 0 to the max; valueY counts down from the top, and callers see yMax -
     * valueY.
     */
    int valueX = 0;
    int valueY = 0;

    View mIndicator =null;
    View mLine =null;


    /**
     * The index order is 0 padding, 1 left, 2 top, 3 bottom, 4 right, the same as the attribute
     * array below.
     */
    float paddings[] = new float[5];


    //默认的X轴及Y轴的最大值
    float xMax = 100;
    float yMax = 100;



    /**
     * No attributes are read here, so orientation stays NONE and only the indicator is created.
     */
    public CustomSeekbar(Context context) {
        super(context);
        init();
    }


    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        int padding[] = { android.R.attr.padding, //0
                android.R.attr.paddingLeft, //1
                android.R.attr.paddingTop, //2
                android.R.attr.paddingBottom, //3
                android.R.attr.paddingRight //4
        };

        TypedArray a = context.obtainStyledAttributes(attrs, padding);


//解析从布局中获得的值并压入数组
        for (int i = 0; i < padding.length; i++) {
            // For example, padding="8px" with no paddingLeft gives paddings[1] = 8, and with
            // neither set it gives 0.
            paddings[i] = a.getDimensionPixelOffset(i, -1);

            //如果padding值为-1，表示没取到值；全局padding没取到的情况下默认值为0
            if (i == 0 && paddings[i] < 0) {
                paddings[i] = 0;
            } else if (i > 0 && paddings[i] < 0) {
                //如果没有取到自定义的padding值，就取全局padding
                paddings[i] = paddings[0];
            }
        }

        // Attributes are matched by name alone, in any namespace; orientation and max go through
        // Integer.parseInt, so a non-numeric value throws NumberFormatException.
        int count = attrs.getAttributeCount();
        String attrName, attrValue;
        for (int i = 0; i < count; i++) {
            attrName = attrs.getAttributeName(i);
            attrValue = attrs.getAttributeValue(i);

            switch (attrName){
                case "orientation":
                    mOrientation = Integer.parseInt(attrValue);
                break;
                case "max":
                    xMax = Integer.parseInt(attrValue);
                    yMax = Integer.parseInt(attrValue);
                break;

                case "tag":
                    // The expected form is "indicatorLayout:a|lineLayout:b"; an entry that does
                    // not split into exactly two parts on ':' is ignored.
                    String attrValues[] = attrValue.split("\\|");
                    for(String value:attrValues){
                        String tmp[] =value.split(":");
                        if(tmp.length==2){
                            if(tmp[0].equals("indicatorLayout")){
                                mIndicatorDrawable = tmp[1];
                            }
                            if(tmp[0].equals("lineLayout")){
                                mLineDrawable = tmp[1];
                            }
                        }


                    }
                    break;


            }


        }

            // 释放资源
        a.recycle();
        init();


    }



    public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }


    //初始化滑轨和指示器视图
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A track is only created for HORIZONTAL or VERTICAL; without a lineLayout it is a 10x10
        // placeholder.
        if(mOrientation>=0){
            if (mLineDrawable == null) {
                mLine = new View(getContext());
                mLine.setBackgroundColor(Color.parseColor("#44000000"));
                LayoutParams temp = new LayoutParams(10, 10);
                mLine.setLayoutParams(temp);
            } else {
                // The view is inflated against this parent without attaching, so its XML layout
                // params are kept; the name is looked up in the app's own package.
                mLine = inflater.inflate(getResources().getIdentifier(mLineDrawable, "layout", getContext().getPackageName()), this, false);
            }

            mLineInitWidth = mLine.getLayoutParams().width;
            mLineInitHeight = mLine.getLayoutParams().height;


            super.addView(mLine);
        }

        if (mIndicatorDrawable == null) {
            mIndicator = new View(getContext());
            mIndicator.setBackgroundColor(Color.parseColor("#44000000"));
            LayoutParams temp = new LayoutParams(100, 100);
            mIndicator.setLayoutParams(temp);
        } else {
            mIndicator = inflater.inflate(getResources().getIdentifier(mIndicatorDrawable, "layout", getContext().getPackageName()), this, false);
        }
        mIndicatorInitWidth = mIndicator.getLayoutParams().width;
        mIndicatorInitWidthHalf = mIndicatorInitWidth / (float) 2;
        mIndicatorInitHeight = mIndicator.getLayoutParams().height;
        mIndicatorInitHeightHalf = mIndicatorInitHeight / (float) 2;

        lineDefaultLeft = mIndicatorInitWidthHalf + paddings[1];
        lineDefaultTop =mIndicatorInitHeightHalf+ paddings[2];


        super.addView(mIndicator);

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // For example, width 500, indicator 100 and padding 10 on each side give ScrollWidth = 500
        // - 100 - 10 - 10 = 380.
        ScrollWidth = (int) (getMeasuredWidth() - mIndicatorInitWidth - paddings[1] - paddings[4]);
        ScrollHeight = (int) (getMeasuredHeight() - mIndicatorInitHeight - paddings[2] - paddings[3]);

        int top;
        int left;
        int bottom;
        int right;

        // This centers a vertical track across the width; with the numbers above and a track 10
        // wide, left = 60 + 190 - 5 = 245.
        left = (int) (lineDefaultLeft + (ScrollWidth / (float) 2) - (mLineInitWidth / 2));
        if(mOrientation==ORIENTATION_HORIZONTAL){ //如果是横向的时候，直接Left就等于起始的默认偏移量
            left = (int) lineDefaultLeft;
        }


      if(mLine!=null){
          if(mOrientation == ORIENTATION_HORIZONTAL){ //横向的时候是居中的
              top = getMeasuredHeight() / 2 - mLineInitHeight / 2;
          }else{
              top = (int) lineDefaultTop;
          }
          // The track's length is the scroll range on its own axis, and its thickness keeps its
          // initial size.
          bottom = top + ((mOrientation==ORIENTATION_HORIZONTAL ? mLineInitHeight:ScrollHeight));
          right = left + ((mOrientation==ORIENTATION_HORIZONTAL ? ScrollWidth:mLineInitWidth));
          mLine.layout(left, top, right, bottom);
      }


        top = getMeasuredHeight() - mIndicatorInitHeight;

        // With the horizontal numbers above and valueX 50, left = 380 / 100 * 50 + 10 = 200, and
        // top centers the indicator vertically.
        left = (int) (mOrientation==ORIENTATION_VERTICAL? (lineDefaultLeft+ (ScrollWidth / (float) 2) - (mIndicatorInitWidthHalf))   : (ScrollWidth / xMax * valueX + paddings[1]));
        top = mOrientation == ORIENTATION_HORIZONTAL ? (top / 2) : (int) (ScrollHeight / yMax * valueY + paddings[2]);
        right = left + mIndicatorInitWidth;
        bottom = top + mIndicatorInitHeight;
        mIndicator.layout(left, top, right, bottom);


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The touch point is taken relative to the track start, turned into a fraction of the
        // range and clamped to 0..1; x = 250 gives px = 0.5, then valueX = 50, which puts the
        // indicator's center back under the finger.
        float x = event.getX() - lineDefaultLeft;
        float y = event.getY() - lineDefaultTop;
        float px = x / ScrollWidth;
        float py = y / ScrollHeight;
        if (px > 1)
            px = 1;
        if (py > 1)
            py = 1;
        if (py < 0)
            py = 0;
        if (px < 0)
            px = 0;

        valueX = (int) (px * xMax);
        valueY = (int) (py * yMax);

        // The locked axis is zeroed, so a horizontal bar always reports Y as yMax.
        if(mOrientation == ORIENTATION_HORIZONTAL)
            valueY = 0;

        if(mOrientation == ORIENTATION_VERTICAL)
            valueX = 0;


        //通知监听器当前值（Y值反向）
        switch (event.getAction()) {
            // DOWN and MOVE only report OnChange, and UP reports OnChange and then OnChanged;
            // other actions change the values without notifying anyone.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (changeListener != null) changeListener.OnChange(this, valueX, (int) (yMax - valueY));

                break;
            case MotionEvent.ACTION_UP:
                if (changeListener != null) {
                    changeListener.OnChange(this, valueX, (int) (yMax - valueY));
                    changeListener.OnChanged(this, valueX, (int) (yMax - valueY));
                }
                break;


        }


        if (mIndicator != null) {
            // Setting the same params again requests a layout, so onLayout moves the indicator to
            // the new value.
            LayoutParams parm = (LayoutParams) mIndicator.getLayoutParams();
            mIndicator.setLayoutParams(parm);
        }


        // Returning true on DOWN keeps the following MOVE and UP events coming to this view.
        return (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE);
    }


    /**
     * y uses the listener's bottom-up scale, so with yMax 100, y = 30 gives valueY 70; nothing is
     * clamped and no listener is called.
     */
    public void setSelection(int x, int y) {
        valueX = x;

        valueY = (int) (yMax - y);

        if (mIndicator != null) {
            LayoutParams parm = (LayoutParams) mIndicator.getLayoutParams();
            mIndicator.setLayoutParams(parm);
        }

    }


    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }





    /**
     * Only one listener is kept; each call replaces the last, and null stops all callbacks.
     */
    public void setOnChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private OnChangeListener changeListener;

    /**
     * OnChange fires during a drag, and OnChanged fires once when the touch is released.
     */
    public interface OnChangeListener {
        void OnChange(CustomSeekbar seekbar, int progressX, int progressY);

        void OnChanged(CustomSeekbar seekbar, int progressX, int progressY);
    }


}
