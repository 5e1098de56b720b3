/*
 * Draws a one-minute countdown dial and runs its countdown: progress is kept in 1200 units (20 per
 * second) and shown as a coloured arc, a seconds number and a draggable pointer whose angle is
 * derived from the progress. Progress changes in four ways: dragging the pointer, setProgress (an
 * immediate jump), setAlarm (a background thread that steps one unit at a time toward a target),
 * and the Mrunnable countdown thread, which removes one unit every 50 ms. A finished drag, a
 * nonzero setProgress call and a finished setAlarm move each start the countdown unless one is
 * already registered in mrunnable; that check is made under the view's own lock. When the
 * countdown reaches zero, a message to handler calls the completion listener, and each draw
 * forwards a 0–120 value to an attached CircleAlarmPart.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavenix.robinmanage.R;

/**
 * 闹钟
 */
public class CircleAlarm extends View
{
	/**
	 * PUBLIC INTERFACE
	 */

	public interface OnCompleteListener
	{
		/**
		 * Called through handler on the looper thread that created the view, and only when the
		 * countdown thread's own decrement brings progress to zero.
		 */
		void complete();//计时完成调用
	}

	public interface OnAlarmStartListener
	{
		/**
		 * The argument is in whole seconds, rounded down, not in progress units; it is called from
		 * setProgress, from the end of a setAlarm move (on that background thread) and on release
		 * of a drag.
		 */
		void alarmstart(int mProgress);//计时时候调用
	}

	/**
	 * Keeps a single receiver and replaces any earlier one; onDraw pushes the scaled progress to
	 * it, and null stops the updates.
	 */
	public void addCircleAlarmPart(CircleAlarmPart circleAlarmPart)
	{
		this.circleAlarmPart = circleAlarmPart;
	}

	private CircleAlarmPart circleAlarmPart;
	private OnCompleteListener mCompleteListener;

	/**
	 * 计时完成监听
	 */
	public void setOnCompleteListener(OnCompleteListener l)
	{
		this.mCompleteListener = l;
	}

	private OnAlarmStartListener mAlarmStartListener;

	/**
	 * 计时时候监听
	 */
	public void setOnAlarmStartListener(OnAlarmStartListener l)
	{
		this.mAlarmStartListener = l;
	}

	private Context context;

	public CircleAlarm(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init(attrs, defStyle);
	}

	public CircleAlarm(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init(attrs, 0);
	}

	public CircleAlarm(Context context)
	{
		super(context);
		this.context = context;
		init(null, 0);
	}

	/**
	 * Defaults used when the layout supplies no attribute; init replaces them with styled values,
	 * with sizes in pixels.
	 */
	private int mColorWheelThickness = 2;
	private int mColorWheelRadius = 160;
	private int mColorWheelColor = Color.GRAY;

	private int mColorWheelAddColor = Color.BLUE;
	private int mColorPointerHaloRadius = 18;
	private int mColorPointerHaloColor = Color.BLACK;
	private int mColorPointerRadius = 17;
	private int mColorPointerColor = Color.GREEN;
	private int mColorTextColor = Color.GRAY;
	private int mColorBackGroundColor;
	private final Paint mBorderPaint = new Paint();
	/**
	 * Holds the radius read in init, because onMeasure overwrites mColorWheelRadius but still
	 * needs the preferred value for the intrinsic size.
	 */
	private int mPreferredColorWheelRadius;
	/**
	 * 总的刻度,360度
	 * */
	private int mTotalProgress = 1200;
	/**
	 * Scale used for circleAlarmPart: 120 per full ring, so one step per 10 progress units.
	 */
	private float mTotalProgress_num = 120;
	/**
	 * 倒计时刷新时间:ms
	 */
	private int changeTime = 60 * 1000 / mTotalProgress;

	/**
	 * Written by the UI thread (touch, setProgress) and by background threads (setAlarm,
	 * countdown); the background increments and decrements run under the view's lock so that their
	 * read-modify-write steps do not interleave.
	 */
	private volatile int mProgress = 0;
	/**
	 * Last value sent to circleAlarmPart, so repeated draws at the same progress send nothing.
	 */
	private volatile int value_last = 0;
	/**
	 * Non-null while a countdown thread is registered; every starter checks and sets it under the
	 * view's lock, so a second countdown is not started beside a registered one.
	 */
	private Mrunnable mrunnable;
	/**
	 * Half the measured side; shifts the canvas and the touch coordinates so that the dial centre
	 * is the origin.
	 */
	private float mTranslationOffset;
	/**
	 * Pointer angle in radians in canvas terms: 0 at three o'clock, growing clockwise because y
	 * points down, and -π/2 at the top for progress 0.
	 */
	private volatile float mAngle;
	/**
	 * 是否可以触摸改表盘
	 */
	private boolean can_touch = true;
	/**
	 * Set by an ACTION_DOWN that hits the pointer or the ring, and cleared on ACTION_UP.
	 */
	private boolean mUserIsMovingPointer = false;
	/**
	 * Offset between the finger and the pointer centre at ACTION_DOWN; MOVE subtracts it so that
	 * grabbing the pointer off-centre does not make it jump.
	 */
	private float mSlopX;
	private float mSlopY;
	private Paint mTextPaint;
	private Paint mPointerHaloPaint;
	private Paint mPointerColor;

	private boolean mTouchAnywhereOnColorWheelEnabled = true;

	/**
	 * Wrap guards: start_flag is set while progress is below 100 units, end_flag while it is
	 * within 100 of the total, and MOVE uses them to refuse a drag across the top in either
	 * direction.
	 */
	private boolean start_flag = false;
	private boolean end_flag = false;
	private float a_last = 0;

	/**
	 * When false, ACTION_DOWN is declined so the dial cannot be dragged; setProgress and setAlarm
	 * still change it.
	 */
	public void setCanTouchflag(boolean value)
	{
		this.can_touch = value;
	}

	public void setmColorBackGroundColor(int mColorBackGroundColor)
	{
		this.mColorBackGroundColor = mColorBackGroundColor;
		invalidate();
	}

	public void setmColorPointerColor(int mColorPointerColor)
	{
		this.mColorPointerColor = mColorPointerColor;
		invalidate();
	}

	/**
	 * The pointer starts at -π/2, the top, which matches progress 0.
	 */
	private void init(AttributeSet attrs, int defStyle)
	{
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CircleAlarm, defStyle, 0);

		mColorWheelThickness = a.getDimensionPixelSize(
				R.styleable.CircleAlarm_colorWheelThickness,
				mColorWheelThickness);
		mColorWheelRadius = a.getDimensionPixelSize(
				R.styleable.CircleAlarm_colorWheelRadius, mColorWheelRadius);
		mPreferredColorWheelRadius = mColorWheelRadius;

		mColorPointerRadius = a.getDimensionPixelSize(
				R.styleable.CircleAlarm_colorPointerRadius,
				mColorPointerRadius);
		mColorPointerHaloRadius = a
				.getDimensionPixelSize(
						R.styleable.CircleAlarm_colorPointerHaloRadius,
						mColorPointerHaloRadius);
		mColorWheelColor = a.getColor(R.styleable.CircleAlarm_colorWheelColor,
				mColorWheelColor);
		mColorWheelAddColor = a.getColor(R.styleable.CircleAlarm_colorWheelAddColor,
				mColorWheelAddColor);
		mColorPointerColor = a.getColor(
				R.styleable.CircleAlarm_colorPointerColor, mColorPointerColor);
		mColorTextColor = a.getColor(R.styleable.CircleAlarm_colorTextColor,
				mColorTextColor);
		mColorPointerHaloColor = a.getColor(
				R.styleable.CircleAlarm_colorPointerHaloColor,
				mColorPointerHaloColor);
		mColorBackGroundColor = a.getColor(
				R.styleable.CircleAlarm_colorBackGroundColor,
				getContext().getResources().getColor(R.color.main_bk_white));

		// The TypedArray has to be recycled once every attribute is read.
		a.recycle();
		mAngle = (float) (-Math.PI / 2);

	}

	/**
	 * Takes seconds and jumps there without animation. Setting 0 while a countdown runs only
	 * redraws, and the countdown then stops within one 50 ms tick without calling the completion
	 * listener, because it finds progress already at zero.
	 */
	public synchronized void setProgress(int value)
	{
		// Each second is 1200 / 60 = 20 units, so 15 seconds → 300, which is three o'clock.
		mProgress = (mTotalProgress / 60) * value;
		// The first branch holds only for progress 0 and below (0 gives -π/2). Values 300..899 map
		// to (p-300)/600·π, so 300 gives 0 and 600 gives π/2. Everything else uses the last
		// branch, where 900 gives -π and 1200 gives -π/2; 150 gives -2.25π, which is the same
		// point as -π/4 because calculatePointerPosition only uses cos and sin.
		if ((mProgress <= 0) && (mProgress < mTotalProgress * (0.25)))
		{
			mAngle = (float) (((float) mProgress / (mTotalProgress * 0.5) - 0.5) * Math.PI);
		}
		else if ((mProgress >= mTotalProgress * (0.25))
				&& (mProgress < mTotalProgress * (0.75)))
		{
			mAngle = (float) (((float) mProgress - mTotalProgress * (0.25))
					/ (mTotalProgress * 0.5) * Math.PI);
		}
		else
		{
			mAngle = (float) ((((float) mProgress - mTotalProgress * (0.75))
					/ (mTotalProgress * 0.5) - 1) * Math.PI);
		}
		invalidate();
		// A zero value only redraws; any other value starts the countdown and reports it.
		if (value != 0)
		{
			if (mrunnable == null)
			{
				mrunnable = new Mrunnable();
				Thread thread = new Thread(mrunnable);
				thread.start();
			}
			if (mAlarmStartListener != null)
			{
				// The listener receives whole seconds: progress / 20, rounded down.
				mAlarmStartListener.alarmstart(mProgress * 60 / mTotalProgress);
			}
		}
	}

	/**
	 * 设置闹钟
	 * 
	 * @param value
	 *            /秒
	 */
	public void setAlarm(final int value)
	{
		// The target is in progress units, 20 per second. For example, 7 seconds → 8400 / 60 =
		// 140.
		final float data = mTotalProgress * value / 60;
		// A target equal to the current progress takes the second branch, which makes no steps but
		// still starts the countdown and reports the target.
		if (data > mProgress)
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					// Step time in nanoseconds: 2 ms per unit, so a 10-second move (200 units)
					// takes about 0.4 s.
					long sleep_time = 2000000;
					int time_dis;
					// When the move spans more than 10 seconds (200 units), each step is
					// shortened. For a 30-second move, time_dis is 30 and the step is 2 ms / 3 ≈
					// 0.67 ms, so 600 steps take about 0.4 s. time_dis / 10 is always at least 1
					// here.
					if (((data - mProgress) / (mTotalProgress / 60)) > 10)
					{
						time_dis = (int) (data - mProgress)
								/ (mTotalProgress / 60);
						sleep_time = sleep_time / (time_dis / 10);
					}
					// One unit per step, with the angle recomputed by the same mapping as
					// setProgress; postInvalidate is used because this runs off the UI thread.
					while (data > mProgress)
					{
						try
						{
							// Thread.sleep(ms, ns) receives the nanosecond count split into whole
							// milliseconds and the remainder.
							Thread.sleep(sleep_time / 1000000,
									(int) (sleep_time % 1000000));
							synchronized (CircleAlarm.this) { mProgress++; }
							if ((mProgress <= 0)
									&& (mProgress < mTotalProgress * (0.25)))
							{
								mAngle = (float) (((float) mProgress / (mTotalProgress * 0.5) - 0.5) * Math.PI);
							}
							else if ((mProgress >= mTotalProgress * (0.25))
									&& (mProgress < mTotalProgress * (0.75)))
							{
								mAngle = (float) (((float) mProgress - mTotalProgress
										* (0.25))
										/ (mTotalProgress * 0.5) * Math.PI);
							}
							else
							{
								mAngle = (float) ((((float) mProgress - mTotalProgress
										* (0.75))
										/ (mTotalProgress * 0.5) - 1) * Math.PI);
							}
							postInvalidate();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Once the target is reached, the countdown starts under the lock unless one
					// is already registered.
					synchronized (CircleAlarm.this)
					{
						if (mrunnable == null)
						{
							mrunnable = new Mrunnable();
							Thread thread = new Thread(mrunnable);
							thread.start();
						}
					}
					// Reports the target rather than the current progress; this listener call runs
					// on this background thread.
					if (mAlarmStartListener != null)
					{
						mAlarmStartListener
								.alarmstart((int) (data * 60 / mTotalProgress));
					}

				}

			};
			thread.start();
		}
		else
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					long sleep_time = 2000000;
					int time_dis;
					// Mirrors the upward case: moves longer than 10 seconds get proportionally
					// shorter steps.
					if (((mProgress - data) / (mTotalProgress / 60)) > 10)
					{
						time_dis = (int) (mProgress - data)
								/ (mTotalProgress / 60);
						sleep_time = sleep_time / (time_dis / 10);
					}
					while (data < mProgress)
					{
						try
						{
							Thread.sleep(sleep_time / 1000000,
									(int) (sleep_time % 1000000));
							synchronized (CircleAlarm.this) { mProgress--; }
							if ((mProgress <= 0)
									&& (mProgress < mTotalProgress * (0.25)))
							{
								mAngle = (float) (((float) mProgress / (mTotalProgress * 0.5) - 0.5) * Math.PI);
							}
							else if ((mProgress >= mTotalProgress * (0.25))
									&& (mProgress < mTotalProgress * (0.75)))
							{
								mAngle = (float) (((float) mProgress - mTotalProgress
										* (0.25))
										/ (mTotalProgress * 0.5) * Math.PI);
							}
							else
							{
								mAngle = (float) ((((float) mProgress - mTotalProgress
										* (0.75))
										/ (mTotalProgress * 0.5) - 1) * Math.PI);
							}
							postInvalidate();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					synchronized (CircleAlarm.this)
					{
						if (mrunnable == null)
						{
							mrunnable = new Mrunnable();
							Thread thread = new Thread(mrunnable);
							thread.start();
						}
					}
					if (mAlarmStartListener != null)
					{
						mAlarmStartListener
								.alarmstart((int) (data * 60 / mTotalProgress));
					}

				}

			};
			thread.start();
		}

	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the view; complete() runs there instead of on the countdown thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// What 1 is sent only by Mrunnable when its decrement reaches zero.
			case 1:
				if (mCompleteListener != null)
				{
					mCompleteListener.complete();

				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDraw(Canvas canvas)
	{

		// Draw the color wheel.
		canvas.translate(mTranslationOffset, mTranslationOffset);
		// One paint is reused for both arcs. The progress arc starts at the top (-90°) and sweeps
		// clockwise, for example 90° at progress 300; the second arc sweeps the remainder
		// counterclockwise from the top (-270° at 300), so together they close the ring.
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(mColorWheelAddColor);
		mBorderPaint.setStrokeWidth(mColorWheelThickness);
		// Centred on the origin because the canvas was already translated to the dial centre.
		RectF oval = new RectF();
		oval.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius,
				mColorWheelRadius);
		canvas.drawArc(oval, -90,
				360 * ((float) mProgress / (float) mTotalProgress), false,
				mBorderPaint);
		mBorderPaint.setColor(mColorWheelColor);
		mBorderPaint.setStrokeWidth(mColorWheelThickness);
		canvas.drawArc(
				oval,
				-90,
				360 * -((float) (mTotalProgress - mProgress) / (float) mTotalProgress),
				false, mBorderPaint);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true); // 消除文字锯齿
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(mColorTextColor);
		mTextPaint.setTypeface(Typeface.DEFAULT);
		// The halves use integer division; a 400 × 400 view gives 200 / 2.5 = 80 px text.
		mTextPaint.setTextSize(Math.min(getHeight() / 2, getWidth() / 2) / 2.5f); // 字体大小
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Placing the baseline a quarter of the text height below the centre puts the digits near
		// the vertical middle.
		float mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
		String txt;
		if (mProgress == 0)
		{
			txt = "0";
		}
		else
		{
			// A partial second counts as a whole one: progress 1..20 shows "1" and progress 21 shows
			// "2", so an exact value shows itself.
			txt = ((mProgress * 60 + mTotalProgress - 1) / mTotalProgress) + "";
		}

		// Subtracting half the measured width centres the text horizontally on the origin.
		float mTxtWidth = mTextPaint.measureText(txt, 0, txt.length());
		canvas.drawText(txt, -mTxtWidth / 2, mTxtHeight / 4, mTextPaint);
		// Draw the pointer's "halo"
		final float[] pointerPosition = calculatePointerPosition(mAngle);
		// A background-coloured disc 6 px wider than the halo is drawn first to cover the arc
		// beneath, then the halo, then the pointer on top.
		mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointerHaloPaint.setColor(mColorBackGroundColor);
		canvas.drawCircle(pointerPosition[0], pointerPosition[1],
				mColorPointerHaloRadius + 6, mPointerHaloPaint);
		mPointerHaloPaint.setColor(mColorPointerHaloColor);
		canvas.drawCircle(pointerPosition[0], pointerPosition[1],
				mColorPointerHaloRadius, mPointerHaloPaint);

		// Draw the pointer.
		mPointerColor = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointerColor.setColor(mColorPointerColor);
		canvas.drawCircle(pointerPosition[0], pointerPosition[1],
				mColorPointerRadius, mPointerColor);
		// value_now is progress / 10 (0..120), for example 155 gives 15. While value_last is 0,
		// setProgress(0) is sent on every draw; otherwise a value is sent only when it changes.
		if (circleAlarmPart != null)
		{
			int value_now = (int) (mProgress * mTotalProgress_num / mTotalProgress);

			if (value_last == 0)
			{
				circleAlarmPart.setProgress(0);
			}
			if (value_now != value_last)
			{
				circleAlarmPart.setProgress(value_now);
			}
			value_last = value_now;

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The intrinsic side covers the ring plus the halo on both sides; the defaults give 2 ×
		// (160 + 18) = 356 px.
		int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// EXACTLY takes the given size, AT_MOST caps the intrinsic size at it, and UNSPECIFIED
		// uses the intrinsic size.
		if (widthMode == MeasureSpec.EXACTLY)
		{
			width = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST)
		{
			width = Math.min(intrinsicSize, widthSize);
		}
		else
		{
			width = intrinsicSize;
		}

		if (heightMode == MeasureSpec.EXACTLY)
		{
			height = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST)
		{
			height = Math.min(intrinsicSize, heightSize);
		}
		else
		{
			height = intrinsicSize;
		}

		// The view is made square from the smaller side, and the radius shrinks so that the ring
		// and halo fit. A side of 400 with thickness 2 and halo 18 gives radius 180 around a
		// centre at 200.
		int min = Math.min(width, height);
		setMeasuredDimension(min, min);
		mTranslationOffset = min * 0.5f;
		mColorWheelRadius = min / 2 - mColorWheelThickness
				- mColorPointerHaloRadius;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event)
	{
		// Stops the parent from intercepting the gesture; every path that declines the touch
		// releases this request again.
		getParent().requestDisallowInterceptTouchEvent(true);
		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;

		// The hit tolerance reaches 10 px beyond the halo.
		float bigPointerHaloRadius = mColorPointerHaloRadius + 10;

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (!can_touch)
			{
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			float[] pointerPosition = calculatePointerPosition(mAngle);

			// Square hit box around the pointer centre; the slop stores where inside it the finger
			// landed.
			if (x >= pointerPosition[0] - bigPointerHaloRadius
					&& x <= pointerPosition[0] + bigPointerHaloRadius
					&& y >= pointerPosition[1] - bigPointerHaloRadius
					&& y <= pointerPosition[1] + bigPointerHaloRadius)
			{
				mSlopX = x - pointerPosition[0];
				mSlopY = y - pointerPosition[1];
				mUserIsMovingPointer = true;
				invalidate();
			}
			else if (Math.sqrt((x * x) + (y * y)) <= mColorWheelRadius
					+ bigPointerHaloRadius
					&& Math.sqrt((x * x) + (y * y)) >= mColorWheelRadius
							- bigPointerHaloRadius
					&& mTouchAnywhereOnColorWheelEnabled)
			{
				// The ring band is hit when the distance from the centre lies within the radius ±
				// the tolerance. Zero slop makes the pointer snap to the finger on the first MOVE;
				// progress does not change until then.
				mSlopX = 0;
				mSlopY = 0;
				mUserIsMovingPointer = true;
				invalidate();
			}
			else
			{
				// Touches elsewhere are declined so the parent can handle them.
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mUserIsMovingPointer)
			{
				// Saved so a rejected move can restore the previous state.
				float mAngle_copy = mAngle;
				int mProgress_copy = mProgress;
				// 计算该点的弧度
				mAngle = (float) Math.atan2((y - mSlopY), x - mSlopX);
				// angleRatio lies in (-1, 1] and maps clockwise from the top: -0.5 gives 0, 0
				// gives 300, 0.5 gives 600, ±1 gives 900, and values just below -0.5 give nearly
				// 1200.
				float angleRatio = (float) (mAngle / Math.PI);
				// Near zero, a finger moving into the upper-left quadrant would jump progress to
				// nearly 1200; near full, a finger moving past the top into the upper-right would
				// jump it to nearly 0. Both moves are refused.
				if (start_flag && angleRatio < -0.5)
				{
					mAngle = mAngle_copy;
					mProgress = mProgress_copy;
					getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
				if (end_flag && angleRatio > -0.5 && angleRatio < 0)
				{
					mAngle = mAngle_copy;
					mProgress = mProgress_copy;
					getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
				if ((angleRatio >= -0.5) && (angleRatio < 0))
				{
					mProgress = (int) ((angleRatio + 0.5) * (mTotalProgress * 0.5));
				}
				else if (angleRatio >= 0)
				{
					mProgress = (int) (angleRatio * (mTotalProgress * 0.5))
							+ (int) (mTotalProgress * (0.25));
				}
				else
				{
					mProgress = (int) ((1 + angleRatio) * (mTotalProgress * 0.5))
							+ (int) (mTotalProgress * (0.75));
				}
				// 100 units is 5 seconds, or 30°, of the ring. Only one guard flag is set at a
				// time, and both are cleared on ACTION_UP.
				if ((mTotalProgress - mProgress) < 100)
				{
					end_flag = true;
					start_flag = false;
				}
				else if (mProgress < 100)
				{
					start_flag = true;
					end_flag = false;
				}
				else
				{
					start_flag = false;
					end_flag = false;
				}
				a_last = angleRatio;
				invalidate();
			}
			else
			{
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
			break;

		case MotionEvent.ACTION_UP:
			// Only a real drag starts the countdown. The listener gets floor seconds, for example
			// 155 gives 7 while the dial text shows 8.
			if (mUserIsMovingPointer)
			{
				if (mrunnable == null)
				{
					mrunnable = new Mrunnable();
					Thread thread = new Thread(mrunnable);
					thread.start();
				}
				if (mAlarmStartListener != null)
				{
					mAlarmStartListener.alarmstart(mProgress * 60
							/ mTotalProgress);
				}

			}
			// Cleared for every gesture so the next one starts with no wrap guard.
			mUserIsMovingPointer = false;
			start_flag = false;
			end_flag = false;
			invalidate();

			break;
		}

		return true;
	}

	/**
	 * Gives coordinates relative to the dial centre at the current radius; angles outside ±π still
	 * give the right point.
	 */
	private float[] calculatePointerPosition(float angle)
	{
		float x = (float) (mColorWheelRadius * Math.cos(angle));
		float y = (float) (mColorWheelRadius * Math.sin(angle));

		return new float[]
		{ x, y };
	}

	/**
	 * Countdown loop: one unit every changeTime ms until progress reaches zero; it reuses the same
	 * instance when restarted.
	 */
	private class Mrunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				while (mProgress > 0)
				{
					// Each tick takes 50 ms (60 000 / 1200) and removes one unit. A second on the
					// dial is 20 units, so it drains in 20 × 50 ms = 1 s, and a full ring of 1200
					// units drains in 60 s.
					Thread.sleep(changeTime);
					// Checks again after sleeping, because touch, setProgress or setAlarm may have
					// changed the progress in the meantime. The lock keeps their changes and starts
					// from being lost.
					synchronized (CircleAlarm.this)
					{
						if (mProgress > 0)
						{
							mProgress--;
						}
						else
						{
							mrunnable = null;
							return;
						}
					}
					// Progress is read again after the locked decrement, so the completion message
					// is sent once per drain to zero by this thread.
					if (mProgress == 0)
					{
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
					// Same angle mapping as setProgress; postInvalidate because this runs off the
					// UI thread.
					if ((mProgress <= 0)
							&& (mProgress < mTotalProgress * (0.25)))
					{
						mAngle = (float) (((float) mProgress / (mTotalProgress * 0.5) - 0.5) * Math.PI);
					}
					else if ((mProgress >= mTotalProgress * (0.25))
							&& (mProgress < mTotalProgress * (0.75)))
					{
						mAngle = (float) (((float) mProgress - mTotalProgress
								* (0.25)) / (mTotalProgress * 0.5) * Math.PI);
					}
					else
					{
						mAngle = (float) ((((float) mProgress - mTotalProgress
								* (0.75)) / (mTotalProgress * 0.5) - 1) * Math.PI);
					}
					postInvalidate();
				}
			}
			catch (Exception e)
			{
				// An exception thrown by the sleep ends the loop; the check below then either
				// restarts the countdown or clears the registration.
				e.printStackTrace();
			}
			// Clearing the field lets the next start create a new countdown thread; a value set
			// since the loop ended is counted down by a new one at once.
			synchronized (CircleAlarm.this)
			{
				if (mProgress > 0)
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

	/**
	 * When false, a drag can only start on the pointer itself, not anywhere on the ring band.
	 */
	public void setTouchAnywhereOnColorWheelEnabled(
			boolean TouchAnywhereOnColorWheelEnabled)
	{
		mTouchAnywhereOnColorWheelEnabled = TouchAnywhereOnColorWheelEnabled;
	}

	public boolean getTouchAnywhereOnColorWheel()
	{
		return mTouchAnywhereOnColorWheelEnabled;
	}
}
