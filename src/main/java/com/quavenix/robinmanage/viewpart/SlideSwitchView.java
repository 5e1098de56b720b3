/*
 * Draws a two-state switch and turns touches into state changes. onTouchEvent uses the touch slop
 * to tell a tap from a slide. A tap goes through performClick and flips the state, while a slide
 * sets the state by its direction. Both reach changeByUser, which alone calls the listener, and
 * only on a real change. onMeasure sizes the view, and onDraw paints the track and the knob from
 * mChecked.
 */
package com.quavenix.robinmanage.viewpart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * An on/off slide switch: a rounded track with a round knob, on the right in the on colour when
 * checked, on the left in the off colour when not. A tap flips it and a sideways slide moves it to
 * the side slid to; either way the listener hears of a user change. setChecked only shows a state
 * and never calls the listener.
 */
public class SlideSwitchView extends View {

	public interface OnSwitchChangedListener {
		void onSwitchChange(SlideSwitchView switchView, boolean isChecked);
	}

	/**
	 * ARGB colours of the track when on, the track when off, and the knob.
	 */
	private static final int COLOR_ON = 0xFF00838F;
	private static final int COLOR_OFF = 0xFFBDBDBD;
	private static final int COLOR_KNOB = Color.WHITE;
	/** Size used for wrap_content, in dp. */
	private static final int DEFAULT_WIDTH_DP = 50;
	private static final int DEFAULT_HEIGHT_DP = 28;

	private boolean mChecked = false;
	private OnSwitchChangedListener mOnSwitchChangedListener;

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mTrackRect = new RectF();

	/**
	 * How far, in pixels, a finger must move sideways before the gesture counts as a slide.
	 */
	private int mTouchSlop;
	private float mDownX;
	private boolean mSliding;

	public SlideSwitchView(Context context) {
		super(context);
		init(context);
	}

	public SlideSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mKnobPaint.setColor(COLOR_KNOB);
		setClickable(true);
		// Inside a list row the switch must not take focus, or the row stops getting item clicks.
		setFocusable(false);
	}

	/** Shows the state without calling the listener. */
	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public void setOnChangeListener(OnSwitchChangedListener listener) {
		mOnSwitchChangedListener = listener;
	}

	/** A user change: store, redraw and tell the listener. */
	private void changeByUser(boolean checked) {
		// A slide toward the side already shown changes nothing and calls no listener.
		if (mChecked == checked) {
			return;
		}
		mChecked = checked;
		invalidate();
		if (mOnSwitchChangedListener != null) {
			mOnSwitchChangedListener.onSwitchChange(this, mChecked);
		}
	}

	@Override
	public boolean performClick() {
		// super.performClick lets any OnClickListener and accessibility services see the click
		// before the state flips.
		super.performClick();
		changeByUser(!mChecked);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets a disabled switch pass the touch on.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mSliding = false;
			// Keeps a parent such as the pager or a list from taking over the gesture once the
			// finger moves.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once past the slop the gesture stays a slide, even if the finger comes back.
			if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
				mSliding = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (mSliding) {
				// Ending right of the down point turns the switch on; ending left turns it off.
				changeByUser(event.getX() > mDownX);
			} else {
				performClick();
			}
			break;
		// A cancelled gesture changes nothing.
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps an exact size, uses the default for wrap_content and caps it by an
		// at-most size; at density 2 the default is 100 × 56 px.
		int width = resolveSize((int) (DEFAULT_WIDTH_DP * density + 0.5f), widthMeasureSpec);
		int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density + 0.5f), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		// The track is at most twice as wide as high and sits in the middle of the view.
		float height = bottom - top;
		// With 200 × 56 px of content the track is 112 px wide and centred, leaving 44 px on each
		// side.
		float width = Math.min(right - left, height * 2);
		float centerX = (left + right) / 2;
		mTrackRect.set(centerX - width / 2, top, centerX + width / 2, bottom);
		float radius = height / 2;

		mTrackPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mTrackRect, radius, radius, mTrackPaint);

		// The knob sits inside the track with a small margin, at the right end when checked.
		float margin = height / 10;
		float knobRadius = radius - margin;
		// The knob centre sits one track radius in from the end, so the knob is concentric with
		// the rounded end cap.
		float knobX = mChecked ? mTrackRect.right - radius : mTrackRect.left + radius;
		canvas.drawCircle(knobX, mTrackRect.centerY(), knobRadius, mKnobPaint);
	}
}
