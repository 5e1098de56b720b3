/*
 * Draws two layers of a ring: a full faint track and a white arc sized by mProgress out of
 * mTotalProgress. Both are centred in the view with a 3 dp stroke. setProgress clamps the step,
 * stores it and asks for a redraw; onDraw recomputes the geometry from the view size every time.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown part of the delay-off dial: a ring whose arc runs clockwise from the top over
 * mProgress of mTotalProgress steps. CircleAlarm sets the progress from its own onDraw, one step
 * per half minute of the dial.
 */
public class CircleAlarmPart extends View
{
	/**
	 * 总的步数
	 */
	private int mTotalProgress = 120;
	/**
	 * volatile, so a value stored from another thread is seen by onDraw.
	 */
	private volatile int mProgress = 0;

	private int mColorWheelColor = 0x40FFFFFF;
	private int mColorWheelAddColor = Color.WHITE;
	private final Paint mBorderPaint = new Paint();
	private final RectF oval = new RectF();

	public CircleAlarmPart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Called from CircleAlarm.onDraw on the UI thread, so it only stores and redraws.
	 */
	public void setProgress(int progress)
	{
		// Out-of-range steps are clamped, so -5 draws no arc and 130 draws a full ring.
		if (progress < 0)
		{
			progress = 0;
		}
		else if (progress > mTotalProgress)
		{
			progress = mTotalProgress;
		}
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float thickness = 3 * getResources().getDisplayMetrics().density;
		// The ring is pulled inward by half the stroke width so the stroke stays within the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - thickness / 2;
		// A view too small for the stroke draws nothing.
		if (radius <= 0)
		{
			return;
		}
		float mXCenter = getWidth() / 2f;
		float mYCenter = getHeight() / 2f;
		oval.set(mXCenter - radius, mYCenter - radius, mXCenter + radius,
				mYCenter + radius);

		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStrokeWidth(thickness);
		// The faint track covers the whole ring, the countdown arc is drawn over it.
		mBorderPaint.setColor(mColorWheelColor);
		// -90 degrees is twelve o'clock, because Canvas angles start at three o'clock and run
		// clockwise.
		canvas.drawArc(oval, -90, 360, false, mBorderPaint);
		mBorderPaint.setColor(mColorWheelAddColor);
		// 30 of 120 steps sweeps 360 × 0.25 = 90 degrees, a quarter ring.
		canvas.drawArc(oval, -90,
				360 * ((float) mProgress / (float) mTotalProgress), false,
				mBorderPaint);
	}
}
