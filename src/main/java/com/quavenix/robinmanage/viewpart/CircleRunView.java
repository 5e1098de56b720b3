/*
 * Draws a round progress indicator on top of ImageView: a filled disc, a ring split into a
 * progress arc and a remaining arc, and a text label in the centre. Progress and label can be set
 * directly, or animated by setRunProgress. setRunProgress switches the scale to 360 and runs a
 * background thread that steps the shown progress one unit at a time toward the latest target,
 * writing the label as a percentage. setRunProgress and the thread share the target, the current
 * progress and the runnable reference. Starting and ending the animation both lock the view's own
 * monitor.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavenix.robinmanage.R;

public class CircleRunView extends ImageView
{
    private int mBorderWidth = 0;

    private Context context;
    // 填充颜色
    private int mFillColor = Color.GRAY;
    // 正在运行的环形颜色
    private int mBorderColor = Color.WHITE;
    // border背景颜色
    private int mBorderBackgroundColor;
    // 文字大小
    private int mTextsize;
    // 文字颜色
    private int mTextColor;
    private float mFillRadius;
    private float mBorderRadius;

    private float mTxtWidth;
    private float mTxtHeight;

    private static final int DEFAULT_FILL_COLOR = Color.GRAY;
    private static final int DEFAULT_BORDER_COLOR = Color.WHITE;
    private static final int DEFAULT_BORDER_WIDTH = 0;
    private static final int DEFAULT_TEXT_SIZE = 50;

    private final RectF mBorderRect = new RectF();
    private final Paint mFillPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private Paint mTextPaint;
    /**
     * Full-circle value for the arcs; 225 until setRunProgress switches it to 360, after which
     * progress reads as degrees.
     */
    private int mTotalProgress = 225;
    /**
     * Shown progress, written by the setters and by the animation thread.
     */
    private volatile int mProgress = 0;
    /**
     * Label drawn in the centre; the animation overwrites it with a percentage.
     */
    private String mProgressValue = "180";

    public boolean is_selected = false;

    public CircleRunView(Context context)
    {
        // Delegates through the two-argument constructor to the three-argument one with defStyle
        // 0.
        this(context, null);
    }

    public CircleRunView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        this.context = context;
    }

    public CircleRunView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        // Reads colours, border width and text size from the CircleButton styleable, falling back
        // to the constants above or a resource colour.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.CircleButton, defStyle, 0);

        mFillColor = ta.getColor(R.styleable.CircleButton_cb_fillColor, DEFAULT_FILL_COLOR);
        mBorderColor = ta.getColor(R.styleable.CircleButton_cb_selectColor, DEFAULT_BORDER_COLOR);
        mBorderWidth = ta.getDimensionPixelSize(R.styleable.CircleButton_cb_borderWidth, DEFAULT_BORDER_WIDTH);

        mTextColor = ta.getColor(R.styleable.CircleButton_cb_textcolor, context.getResources().getColor(R.color.font_color_lightgray));
        mBorderBackgroundColor = ta.getColor(R.styleable.CircleButton_cb_bordercolor, context.getResources().getColor(R.color.font_color_lightgray));
        mTextsize = ta.getDimensionPixelSize(R.styleable.CircleButton_cb_textsize, DEFAULT_TEXT_SIZE);
        ta.recycle();
    }

    public void setProgress_InThread(int progress, String value)
    {
        // Uses postInvalidate, so it may be called from a worker thread; setProgress below uses
        // invalidate and belongs on the UI thread.
        mProgress = progress;
        mProgressValue = value;
        postInvalidate();
    }

    public void setProgress(int progress, String value)
    {
        mProgress = progress;
        mProgressValue = value;
        invalidate();
    }

    public void setSelected(int progress, String value, int bordercolor, int textcolor, boolean is_sele)
    {
        mProgress = progress;
        mProgressValue = value;
        // Both ring colours get the same value, so the progress and remaining arcs look like one
        // ring.
        mBorderBackgroundColor = bordercolor;
        mBorderColor = bordercolor;
        mTextColor = textcolor;
        is_selected = is_sele;
        invalidate();
    }

    /**
     * Target the animation moves toward; setRunProgress may change it while the thread runs, and
     * the loop follows the new value.
     */
    private volatile int deskvalue;

    /**
     * Locks the view, the same monitor the thread takes when it finishes. A call therefore either
     * starts a thread or finds one running that will reach the new target.
     */
    public synchronized void setRunProgress(int value)
    {
        mTotalProgress = 360;
        deskvalue = value;
        if (mrunnable == null)
        {
            mrunnable = new Mrunnable();
            Thread mThread = new Thread(mrunnable);
            mThread.start();
        }
    }

    private Mrunnable mrunnable;// 进度动画线程

    private class Mrunnable implements Runnable
    {

        @Override
        public void run()
        {
            try
            {
                if (deskvalue > mProgress)
                {
                    // Sleep per step shrinks as the gap grows, with integer division: a gap of 360
                    // gives 11 − 10 = 1 ms, a gap of 36 gives 10 ms, and any gap under 36 gives 11
                    // ms. It stays fixed for the whole run even if the target changes.
                    long mtime = 11 - (deskvalue - mProgress) / 36;
                    // 继续旋转
                    while (true)
                    {
                        // Each pass steps one unit toward the current target, in either direction,
                        // so a target that moves during the run is still reached.
                        if (deskvalue == mProgress)
                        {
                            break;
                        }
                        if (deskvalue > mProgress)
                        {
                            mProgress += 1;
                        } else
                        {
                            mProgress -= 1;
                        }

                        // Percentage of a full 360 turn, truncated: 180 gives 50 and 359 gives 99.
                        int mProgress_Per = (int) (mProgress / 3.6);
                        mProgressValue = mProgress_Per + "%";
                        // postInvalidate is used because this runs off the UI thread.
                        Thread.sleep(mtime);
                        postInvalidate();
                    }// while
                } else if (deskvalue == mProgress)
                {
                    // Already at the target: only the label is refreshed.
                    int mProgress_Per = (int) (mProgress / 3.6);
                    mProgressValue = mProgress_Per + "%";
                    postInvalidate();
                } else
                {

                    // Mirror of the rising branch, for a target below the current progress.
                    long mtime = 11 - (mProgress - deskvalue) / 36;
                    while (true)
                    {
                        if (deskvalue == mProgress)
                        {
                            break;
                        }
                        if (deskvalue > mProgress)
                        {
                            mProgress += 1;
                        } else
                        {
                            mProgress -= 1;
                        }

                        int mProgress_Per = (int) (mProgress / 3.6);
                        mProgressValue = mProgress_Per + "%";
                        Thread.sleep(mtime);
                        postInvalidate();
                    }// while
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // This is cleared when the animation ends, including after an exception, so the next
            // setRunProgress can start a new thread; a target set since the loop ended is animated
            // to by a new one at once.
            synchronized (CircleRunView.this)
            {
                if (deskvalue != mProgress)
                {
                    new Thread(this).start();
                }
                else
                {
                    mrunnable = null;
                }
            }

        }
    }

    public void setFillColor(int color)
    {
        mFillColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(mFillColor);

        // Largest circle that fits, from integer halves of width and height, e.g. 201 × 150 gives
        // 75.
        mFillRadius = Math.min(getHeight() / 2, getWidth() / 2);

        // 绘制填充背景
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mFillRadius,
                mFillPaint);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);

        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);

        // The stroke is centred on the arc path, so shrinking by half the border width keeps the
        // ring inside the fill circle's edge.
        mFillRadius = mFillRadius - (mBorderWidth / 2);

        int mXCenter = getWidth() / 2;
        int mYCenter = getHeight() / 2;
        RectF oval = new RectF();
        oval.left = mXCenter - mFillRadius;
        oval.top = mYCenter - mFillRadius;
        // Equals mXCenter + mFillRadius; the oval is the square around the centre.
        oval.right = mXCenter - mFillRadius + 2 * mFillRadius;
        oval.bottom = mYCenter - mFillRadius + 2 * mFillRadius;

        // 绘制正在运行的环形
        canvas.drawArc(oval, -90,
                360 * ((float) mProgress / (float) mTotalProgress),
                false, mBorderPaint);

        // The remaining part runs from the top counter-clockwise (negative sweep), so the two arcs
        // close the ring: progress 90 of 360 draws 90° clockwise in mBorderColor and 270° the
        // other way in mBorderBackgroundColor.
        mBorderPaint.setColor(mBorderBackgroundColor);// 边框颜色
        mBorderPaint.setStrokeWidth(mBorderWidth);
        // 填充边框背景色
        canvas.drawArc(
                oval,
                -90,
                -360
                        * ((float) (mTotalProgress - mProgress) / (float) mTotalProgress),
                false, mBorderPaint);

        // 绘制文字
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextsize);

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        // Line height from the font metrics; the baseline sits a quarter of it below the centre to
        // roughly centre the text vertically, and x subtracts half the measured width to centre it
        // horizontally.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        String text = mProgressValue;
        mTxtWidth = mTextPaint.measureText(text, 0, text.length());
        canvas.drawText(text, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight
                / 4, mTextPaint);

    }
}
