/*
 * Draws a 24-hour clock face centred in the view, with an hour pointer riding the inner ring and a
 * minute pointer riding the outer ring, and lets the user drag either pointer around its ring.
 * Each pointer keeps a radian angle in screen coordinates, so −π/2 is straight up, plus a progress
 * value on a shared 0–1440 scale: hours as minutes of the day, and minutes multiplied by 24.
 * setTime turns an hour and minute into progress and angles. onTouchEvent turns finger positions
 * into angles with atan2, then into progress with angleTodata. onDraw places the pointers from the
 * angles and, when a listener is set, reports progress to the OnChangeListener as an hour and a
 * minute. The centre offset and both ring radii used by drawing and touch come from onMeasure.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavenix.robinmanage.R;

public class CircleClock extends View
{
    private static final String STATE_PARENT = "parent";
    private static final String STATE_ANGLE = "angle";

    //圆心位置，圆心位置的左上角为画布圆点（0，0）
    private float mTranslationOffset;
    //圆环的粗细 默认2px
    private int mColorWheelThickness = 2;
    //圆环半径 (其中包括指针部分的半径) 默认160px
    private int mColorWheelRadius = 160;
    //圆环颜色
    private int mColorWheelColor = Color.GRAY;
    //用户设置的圆环半径，在计算完宽高后，会重新计算mColorWheelRadius
    private int mPreferredColorWheelRadius;
    //指针halo半径
    private int mColorPointerHaloRadius = 18;
    private Paint mPointerHaloPaint;

    private int mColorPointerHaloColor = Color.BLACK;//指针的一部分
    private int mColorPointerRadius = 17;//指针半径
    private int mColorPointerColor = Color.GREEN;
    private Paint mPointerColor;

    private int mColorTextColor = Color.GRAY;
    private Paint mTextPaint;

    /**
     * Radians clockwise from the positive x axis on screen; dragging keeps values in −π..π, while
     * setTime can store values below −π that land on the same point of the circle.
     */
    private volatile float mAngle_hour;//hour角度
    private volatile float mAngle_minute;//minute角度

    private int mColorWheelAddColor = Color.BLUE;//颜色2
    private CircleAlarmPart circleAlarmPart;
    /**
     * Offset from the hour pointer's centre to the finger at ACTION_DOWN; ACTION_MOVE subtracts it
     * so the pointer keeps its grip point instead of snapping its centre under the finger.
     */
    private float mSlopX_hour;//位置
    private float mSlopY_hour;//位置

    /**
     * Same grip offset for the minute pointer, recorded only when its halo is pressed.
     */
    private float mSlopX_minute;//位置
    private float mSlopY_minute;//位置
    private Context context;

    /**
     * Radius of the inner ring that carries the hour pointer; onMeasure replaces this start value
     * with mRingLineRadius minus five ring-line thicknesses.
     */
    private int mInsideRadius = 100;
    private int mRingLineThickness = 25;

    private int mRingLineColor = Color.GRAY;
    private int mRingLineAddColor = Color.WHITE;

    private int mRingLineRadius = 120;

    private final Paint mBorderPaint = new Paint();

    /**
     * Full-turn value shared by both pointers: 1440 minutes of a day for the hour pointer, and 60
     * minutes times 24 for the minute pointer.
     */
    private float mTotalProgress = 24 * 60;
    private volatile float mProgress_hour = 0;//时针进度
    private volatile float mProgress_minute = 0;//分针进度
    private volatile int value_last = 0;
    private int mColorBackGroundColor;//时钟背景
    private Paint mRingLinePaint = new Paint();

    /**
     * When false, ACTION_DOWN returns false and gives the gesture back to the parent, so neither
     * pointer can be moved.
     */
    private boolean can_touch = true;
    //根据此值确定是否是点击中了转盘
    private boolean mUserIsMovingPointer_hour = false;
    private boolean mUserIsMovingPointer_minute = false;

    /**
     * Lets a press on the inner or outer ring band start a drag, not just a press on a pointer
     * halo.
     */
    private boolean mTouchAnywhereOnColorWheelEnabled = true;

    public CircleClock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init(attrs, 0);
    }

    public CircleClock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs, defStyle);
    }

    public CircleClock(Context context)
    {
        super(context);
        this.context = context;
        init(null, 0);
    }

    public void addCircleAlarmPart(CircleAlarmPart circleAlarmPart)
    {
        this.circleAlarmPart = circleAlarmPart;
    }

    private OnChangeListener mOnChangeListener;

    /**
     * 设置change listener
     *
     * @param listener
     */
    public void setOnChangeListener(OnChangeListener listener)
    {
        this.mOnChangeListener = listener;
    }

    /**
     * 设置时间发生了改变
     *
     * @param h 点钟
     * @param m 分钟
     */
    public void setTime(int h, int m)
    {
        // Hours become minutes of the day, e.g. h = 3 gives 180 of 1440.
        mProgress_hour = h * 60;

        // Maps progress to an angle where 0 is up (−π/2), 360 is right (0), 720 is down (π/2) and
        // 1080 is left (−π). Only progress of 0 or less takes this first branch, so 180 (h = 3)
        // falls to the last one: π·((180 − 1080)/720 − 1) = −2.25π, the same point on the circle
        // as −0.25π.
        if (mProgress_hour <= 0
                && mProgress_hour < (mTotalProgress / 4))
            mAngle_hour = (float) (Math.PI * (((mProgress_hour / (mTotalProgress / 2)) - 0.5)));
        else if (mProgress_hour >= (mTotalProgress / 4)
                && mProgress_hour < (3 * mTotalProgress / 4))
            mAngle_hour = (float) (Math.PI * ((mProgress_hour - (mTotalProgress / 4)) / (mTotalProgress / 2)));
        else
            mAngle_hour = (float) (Math.PI * (((mProgress_hour - (3 * mTotalProgress / 4)) / (mTotalProgress / 2)) - 1));

        // Minutes use the same 1440 scale by multiplying by 24, so m = 15 gives 360, a quarter
        // turn to the right, and m = 30 gives 720, straight down.
        mProgress_minute = m * 24;

        if (mProgress_minute <= 0
                && mProgress_minute < (mTotalProgress / 4))
            mAngle_minute = (float) (Math.PI * (((mProgress_minute / (mTotalProgress / 2)) - 0.5)));
        else if (mProgress_minute >= (mTotalProgress / 4)
                && mProgress_minute < (3 * mTotalProgress / 4))
            mAngle_minute = (float) (Math.PI * ((mProgress_minute - (mTotalProgress / 4)) / (mTotalProgress / 2)));
        else
            mAngle_minute = (float) (Math.PI * (((mProgress_minute - (3 * mTotalProgress / 4)) / (mTotalProgress / 2)) - 1));

        invalidate();
    }

    /**
     * 初始化
     *
     * @param attrs
     * @param defStyle
     */
    private void init(AttributeSet attrs, int defStyle)
    {
        // Reads the CircleAlarm styleable; each lookup falls back to the field's current value
        // when the attribute is absent.
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.CircleAlarm, defStyle, 0);

        final Resources res = getContext().getResources();

        mColorWheelThickness = a.getDimensionPixelSize(R.styleable.CircleAlarm_clock_colorWheelThickness, mColorWheelThickness);

        mColorWheelRadius = a.getDimensionPixelSize(R.styleable.CircleAlarm_clock_colorWheelRadius, mColorWheelRadius);

        // Keeps the requested radius for onMeasure, which sizes the view from it before
        // overwriting mColorWheelRadius with the radius that actually fits.
        mPreferredColorWheelRadius = mColorWheelRadius;

        mColorPointerRadius = a.getDimensionPixelSize(R.styleable.CircleAlarm_clock_colorPointerRadius, mColorPointerRadius);

        mColorPointerHaloRadius = a.getDimensionPixelSize(R.styleable.CircleAlarm_clock_colorPointerHaloRadius, mColorPointerHaloRadius);

        mColorWheelColor = a.getColor(R.styleable.CircleAlarm_clock_colorWheelColor, mColorWheelColor);

        mColorWheelAddColor = a.getColor(R.styleable.CircleAlarm_clock_colorWheelAddColor, mColorWheelAddColor);

        mColorPointerColor = a.getColor(R.styleable.CircleAlarm_clock_colorPointerColor, mColorPointerColor);

        mColorTextColor = a.getColor(R.styleable.CircleAlarm_Text_Color, mColorTextColor);

        mColorPointerHaloColor = a.getColor(R.styleable.CircleAlarm_clock_colorPointerHaloColor, mColorPointerHaloColor);

        mColorBackGroundColor = a.getColor(R.styleable.CircleAlarm_clock_back_groundcolor, res.getColor(R.color.main_bk_white));

        mRingLineThickness = a.getDimensionPixelSize(R.styleable.CircleAlarm_clock_ringLineThickness, mRingLineThickness);

        mRingLineRadius = a.getDimensionPixelSize(R.styleable.CircleAlarm_clock_ringLineRadius, mRingLineRadius);

        mRingLineColor = a.getColor(R.styleable.CircleAlarm_clock_RingLineColor, mRingLineColor);

        mRingLineAddColor = a.getColor(R.styleable.CircleAlarm_clock_ringLineAddColor, mRingLineAddColor);
        a.recycle();

        // Both pointers start at −π/2, straight up, which angleTodata maps to progress 0.
        mAngle_hour = (float) (-Math.PI / 2);
        mAngle_minute = (float) (-Math.PI / 2);

    }

    public void setCanTouchflag(boolean value)
    {
        can_touch = value;
    }

    public void setmColorBackGroundColor(int value)
    {
        mColorBackGroundColor = value;
        invalidate();
    }

    public void setmColorPointerColor(int value)
    {
        mColorPointerColor = value;
        invalidate();
    }

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            }
            super.handleMessage(msg);

        }
    };

    @Override
    protected void onDraw(Canvas canvas)
    {
        //时钟中心位置
        canvas.translate(mTranslationOffset, mTranslationOffset);
        // The canvas has just been translated so (0,0) is the view centre; every shape below is
        // placed in these centred coordinates.
        final RectF oval = new RectF();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);

        mBorderPaint.setColor(mColorWheelAddColor);// 边框颜色

        mBorderPaint.setStrokeWidth(mColorWheelThickness);

        oval.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius, mColorWheelRadius);

        // Arc angles are degrees clockwise from 3 o'clock, so −90 starts at the top; a 360° sweep
        // draws the whole outer ring on which the minute pointer sits.
        canvas.drawArc(oval, -90, 360, false, mBorderPaint); // 画外环

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);

        mBorderPaint.setColor(mColorWheelAddColor);// 边框颜色

        mBorderPaint.setStrokeWidth(mColorWheelThickness);

        oval.set(-mInsideRadius, -mInsideRadius, mInsideRadius, mInsideRadius);

        canvas.drawArc(oval, -90, 360, false, mBorderPaint); // 画内环


        mRingLinePaint.setStyle(Paint.Style.STROKE);
        mRingLinePaint.setAntiAlias(true);
        mRingLinePaint.setColor(mRingLineColor);
        mRingLinePaint.setStrokeWidth(mRingLineThickness);

        // The four tick marks are 1° arcs drawn 5 px inside the inner ring, at top, right, bottom
        // and left, each as thick as mRingLineThickness.
        float clockflagRadis = mInsideRadius - 5;
        oval.set(-clockflagRadis, -clockflagRadis, clockflagRadis, clockflagRadis);

        float startangle = -90;
        canvas.drawArc(oval, startangle, 1, false, mRingLinePaint);
        canvas.drawArc(oval, startangle + 90, 1, false, mRingLinePaint);
        canvas.drawArc(oval, startangle + 180, 1, false, mRingLinePaint);
        canvas.drawArc(oval, startangle + 270, 1, false, mRingLinePaint);

        // Pointer centres come from the current angles and the ring radii set in onMeasure.
        float[] pointerPosition_hour = calculatePointerPosition_hour(mAngle_hour);
        float[] pointerPosition_minute = calculatePointerPosition_minute(mAngle_minute);

        // The connector line reuses the ring-line paint at 1 px width.
        mRingLinePaint.setStrokeWidth(1);

        // Start of the connector: the point on the minute ray pulled inward by the halo radius
        // plus 6, which lies on the edge of the minute pointer's blanking disc drawn below.
        float temp_x = pointerPosition_minute[0] - (float) ((mColorPointerHaloRadius + 6) * Math.cos(mAngle_minute));
        float temp_y = pointerPosition_minute[1] - (float) ((mColorPointerHaloRadius + 6) * Math.sin(mAngle_minute));


        float Select_x = 0;
        float Select_y = 0;
        // End of the connector: where the minute ray crosses the inner ring.
        Select_x = (float) (mInsideRadius * Math.cos(mAngle_minute));
        Select_y = (float) (mInsideRadius * Math.sin(mAngle_minute));

        // 从分针连线到内环
        canvas.drawLine(temp_x, temp_y, Select_x, Select_y, mRingLinePaint);


        // Fires on every draw, not only when a value changes; the cast binds before the division,
        // so progress 1260 and 180 report 21 h and 7 min (180 / 24 = 7.5, truncated).
        if (mOnChangeListener != null)
        {
            mOnChangeListener.change((int) mProgress_hour / 60, (int) mProgress_minute / 24);
        }

        // 画指针底部halo
        mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Background-coloured discs 6 px wider than each halo are drawn first, so they blank out
        // the rings, ticks and connector under the pointers.
        mPointerHaloPaint.setColor(mColorBackGroundColor);
        canvas.drawCircle(pointerPosition_hour[0], pointerPosition_hour[1], mColorPointerHaloRadius + 6,
                mPointerHaloPaint);

        canvas.drawCircle(pointerPosition_minute[0], pointerPosition_minute[1], mColorPointerHaloRadius + 6,
                mPointerHaloPaint);

        // Draw order sets the layering: halos over the blanking discs, then pointer cores on top;
        // the hour halo uses a fixed resource colour and the minute halo uses
        // mColorPointerHaloColor.
        mPointerHaloPaint.setColor(context.getResources().getColor(R.color.main_bk_blue));
        canvas.drawCircle(pointerPosition_hour[0], pointerPosition_hour[1], mColorPointerHaloRadius,
                mPointerHaloPaint);
        mPointerHaloPaint.setColor(mColorPointerHaloColor);
        canvas.drawCircle(pointerPosition_minute[0], pointerPosition_minute[1], mColorPointerHaloRadius,
                mPointerHaloPaint);

        // 画指针颜色
        mPointerColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerColor.setColor(mColorPointerColor);

        canvas.drawCircle(pointerPosition_hour[0], pointerPosition_hour[1], mColorPointerRadius, mPointerColor);
        canvas.drawCircle(pointerPosition_minute[0], pointerPosition_minute[1], mColorPointerRadius, mPointerColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 用户选择的颜色半径加上指针半径
        int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);

        // 看看父视角希望我们用多少空间
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 我们使用整个可用空间
        int width;
        // EXACTLY takes the parent's size, AT_MOST caps the intrinsic size by it, and UNSPECIFIED
        // uses the intrinsic size, which is the requested ring radius plus the halo radius,
        // doubled.
        if (widthMode == MeasureSpec.EXACTLY)
        {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST)
        {
            width = Math.min(intrinsicSize, widthSize);
        } else
        {
            width = intrinsicSize;
        }

        int height;
        if (heightMode == MeasureSpec.EXACTLY)
        {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST)
        {
            height = Math.min(intrinsicSize, heightSize);
        } else
        {
            height = intrinsicSize;
        }

        // The smaller side wins so the view is square and the clock fits both ways, e.g. EXACTLY
        // 400 × 300 measures 300 × 300.
        int chosenWidth = Math.min(width, height);
        setMeasuredDimension(chosenWidth, chosenWidth);
        // Drawing and touch both treat this half side as the centre.
        mTranslationOffset = chosenWidth * 0.5f;
        // 重新计算以适应用户输入的宽和高
        mColorWheelRadius = chosenWidth / 2 - mColorWheelThickness - mColorPointerHaloRadius;

        // The outer radius above leaves room for the ring stroke and a halo at the edge: with a
        // 356 px side, 2 px ring and 18 px halo it is 178 − 2 − 18 = 158. The inner radius here
        // depends only on the ring-line settings, not on the measured size.
        mInsideRadius = mRingLineRadius - mRingLineThickness * 5;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Stops the parent from intercepting while a pointer may be dragged; each branch that
        // declines the gesture undoes this before returning false.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Touch coordinates shifted to the clock centre, matching onDraw's translated canvas.
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;
        // 指针的触摸判定半径
        float touchRadius = mColorPointerHaloRadius + 10;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                if (!can_touch)
                {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                // 检查是否按在指针上

                float[] pointerPosition_hour = calculatePointerPosition_hour(mAngle_hour);
                float[] pointerPosition_minute = calculatePointerPosition_minute(mAngle_minute);

                // Hit tests run in a fixed order: hour halo, inner ring band, minute halo, outer
                // ring band. Where areas overlap, the earlier test wins. Halo tests use a square
                // of side 2·touchRadius around the pointer centre; ring tests use a band of
                // ±touchRadius around the ring radius.
                if (x >= (pointerPosition_hour[0] - touchRadius) && x <= (pointerPosition_hour[0] + touchRadius)
                        && y >= (pointerPosition_hour[1] - touchRadius) && y <= (pointerPosition_hour[1] + touchRadius))
                {
                    // 按在了时针Halo
                    mSlopX_hour = x - pointerPosition_hour[0];
                    mSlopY_hour = y - pointerPosition_hour[1];
                    // 移动了指针
                    mUserIsMovingPointer_hour = true;

                    // Progress is recomputed from the unchanged angle; the pointer itself only
                    // moves on ACTION_MOVE.
                    mProgress_hour = angleTodata(mAngle_hour);
                    invalidate();
                }
                // 如果没有按在指针上 就检查按在了哪
                else if (Math.sqrt((x * x) + (y * y)) <= mInsideRadius + touchRadius
                        && Math.sqrt((x * x) + (y * y)) >= mInsideRadius - touchRadius
                        && mTouchAnywhereOnColorWheelEnabled)
                { // 按在了内环上
                    // 移动了指针
                    mUserIsMovingPointer_hour = true;
                    // A press on the ring band starts a hour drag without recording a new grip
                    // offset; the pointer keeps its angle until the first ACTION_MOVE.
                    mProgress_hour = angleTodata(mAngle_hour);
                    // 更新指针位置
                    invalidate();
                }
                else if (x >= (pointerPosition_minute[0] - touchRadius) && x <= (pointerPosition_minute[0] + touchRadius)
                        && y >= (pointerPosition_minute[1] - touchRadius) && y <= (pointerPosition_minute[1] + touchRadius))
                {
                    // 按在了分针Halo
                    mSlopX_minute = x - pointerPosition_minute[0];
                    mSlopY_minute = y - pointerPosition_minute[1];

                    // 移动了指针
                    mUserIsMovingPointer_minute = true;

                    mProgress_minute = angleTodata(mAngle_minute);

                    // 更新指针位置
                    invalidate();
                }
                else if (Math.sqrt((x * x) + (y * y)) <= mColorWheelRadius + touchRadius
                        && Math.sqrt((x * x) + (y * y)) >= mColorWheelRadius - touchRadius
                        && mTouchAnywhereOnColorWheelEnabled)
                { // 按在了外环上
                    // 移动了指针
                    mUserIsMovingPointer_minute = true;

                    mProgress_minute = angleTodata(mAngle_minute);


                    // 更新指针位置
                    invalidate();
                }
                else
                { // 没有按到圆环上面 关闭listener
                    // A press outside all four targets is declined so the parent can handle it.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only the pointer picked on ACTION_DOWN follows the finger. Its new angle is
                // atan2 of the finger minus the grip offset, e.g. a finger straight below the
                // centre with zero offset gives π/2 and progress 720.
                if (mUserIsMovingPointer_hour)
                {
                    mAngle_hour = (float) (Math.atan2(y - mSlopY_hour, x - mSlopX_hour));
                    mProgress_hour = angleTodata(mAngle_hour);
                    // 重绘
                    invalidate();
                }
                else if (mUserIsMovingPointer_minute)
                {
                    mAngle_minute = (float) (Math.atan2(y - mSlopY_minute, x - mSlopX_minute));
                    mProgress_minute = angleTodata(mAngle_minute);
                    invalidate();
                }
                else
                { // 没有按到圆环上面 关闭listener
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }

                break;

            case MotionEvent.ACTION_UP:
                // Releasing clears both drag flags; angles and progress stay where the drag left
                // them.
                mUserIsMovingPointer_hour = false;
                mUserIsMovingPointer_minute = false;
                invalidate();

                break;
        }

        // Returning true keeps ACTION_MOVE and ACTION_UP coming to this view for an accepted
        // gesture.
        return true;
    }

    /**
     * 任意角度转化为data
     *
     * @param radAngle
     * @return
     */
    private float angleTodata(float radAngle)
    {
        // Works on the angle as a multiple of π, in three arcs that invert setTime's mapping. From
        // −0.5 to 0 (top to right) gives 0..360. At 0 and above it gives 360 plus 720 per π, e.g.
        // 0.5 → 720 and 1 → 1080. Below −0.5 it gives 1080 plus 720 per π past −1, e.g. −0.75 →
        // 1260. Values below −1 from setTime fold back too: −2.25 gives −900 + 1080 = 180.
        float Angle = (float) (radAngle / Math.PI);
        float mdata;
        if (Angle >= -0.5 && Angle < 0)
            mdata = ((int) ((Angle + 0.5) * (mTotalProgress / 2)));
        else if (Angle >= 0)
            mdata = (int) (mTotalProgress / 2 * Angle) + mTotalProgress / 4;
        else
            mdata = (int) (((Angle + 1) * (mTotalProgress / 2))) + 3 * mTotalProgress / 4;

        return mdata;
    }

    /**
     * 分钟指针角度转坐标
     */
    private float[] calculatePointerPosition_minute(float angle)
    {

        // Polar to Cartesian around the centre; with y pointing down, angle −π/2 gives (0,
        // −mColorWheelRadius), the top of the outer ring.
        float Select_x;
        float Select_y;
        // Minute positions lie on the outer ring; the angle is in radians.
        Select_x = (float) (mColorWheelRadius * Math.cos(angle));
        Select_y = (float) (mColorWheelRadius * Math.sin(angle));

        return new float[]{Select_x, Select_y};
    }

    /**
     * 时指针角度转坐标
     */
    private float[] calculatePointerPosition_hour(float angle)
    {
        float Select_x;
        float Select_y;
        // Same conversion on mInsideRadius, so the hour pointer rides the inner ring.
        Select_x = (float) (mInsideRadius * Math.cos(angle));
        Select_y = (float) (mInsideRadius * Math.sin(angle));

        return new float[]{Select_x, Select_y};
    }

    /**
     * 改变change回调方法
     */
    public interface OnChangeListener
    {
        /**
         * 时间发生了改变
         *
         * @param hour   点钟
         * @param minute 分钟
         */
        public void change(int hour, int minute);
    }

    /**
     * 设置是否可以在圆环任意位置按下移动指针
     *
     * @param touchAnywhereOnColorWheelEnabled
     */
    public void setTouchAnywhereOnColorWheelEnabled(boolean
                                                            touchAnywhereOnColorWheelEnabled)
    {
        mTouchAnywhereOnColorWheelEnabled = touchAnywhereOnColorWheelEnabled;
    }

    /**
     * 获取是否可以在圆环任意位置按下移动指针
     */
    public boolean getTouchAnywhereOnColorWheel()
    {
        return mTouchAnywhereOnColorWheelEnabled;
    }

}
