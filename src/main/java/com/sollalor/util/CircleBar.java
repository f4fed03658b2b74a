/*
 * Draws a square countdown view. Each step stretches one drawable from aBG, chosen by countdwon,
 * over the canvas, and can add a pie wedge that grows clockwise from the top while a one-second
 * BarAnimation runs. startCustomAnimation sets the index to the last entry. Each animation end
 * decrements it and restarts the animation, so frames run from the end of the array down to index
 * 0. After index 0 finishes, the sequence starts again from the end if looping is on; otherwise it
 * stops and notifies the registered CircleBarListeners.
 */
package com.sollalor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.sollalor.screenstreamer.R;

import java.util.ArrayList;
import java.util.List;

public class CircleBar extends View {
	
	/**
	 * Angle the wedge reaches at the end of each step; 360 unless setSweepAngle changes it.
	 */
	private float mSweepAngle;
	/**
	 * Current wedge angle, written on each animation frame and read by onDraw.
	 */
	private float mSweepAnglePer;
	private float mColorWheelRadius;
	private final RectF mColorWheelRectangle = new RectF();
	private Paint mColorWheelPaint;
	
	
	/**
	 * Index into aBG of the frame being drawn; onDraw indexes aBG directly, so it must stay within
	 * the array.
	 */
	private int countdwon = 0;
	private boolean bWithCircle = false;
	
	/**
	 * Indices 0 and 1 both show countdown_1.
	 */
	private int[] aBG = { R.drawable.countdown_1, R.drawable.countdown_1, R.drawable.countdown_2, R.drawable.countdown_3, R.drawable.countdown_4, R.drawable.countdown_5 };

	private boolean bInfinity = false;
	BarAnimation anim;
	private final List<CircleBarListener> registeredCircleBarListener = new ArrayList<CircleBarListener>();
	
	public CircleBar(Context context) {
		super(context);
		init(null, 0);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CircleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Initialize the control. This code is in a separate method so that it can
	 * be called from all constructors.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorWheelPaint.setColor(getResources().getColor(R.color.circle_bar_wheel_color));
		mColorWheelPaint.setStyle(Paint.Style.FILL);
		mColorWheelPaint.setStrokeWidth(0);
		mSweepAngle = 360;
		
		anim = new BarAnimation();
		anim.setDuration(1000);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
					// Example with six entries: the frames go 5, 4, 3, 2, 1, 0, and the next
					// decrement to -1 leads to a loop or the finish.
					countdwon--;
					if (countdwon < 0) {
						if (bInfinity) {
							countdwon = aBG.length - 1;
							continueCustomAnimation(countdwon);
						} else {
							// stopCustomAnimation puts the index back to 0 before listeners are
							// told, so the view rests on the first frame.
							stopCustomAnimation();
							onCircleBarStateChange();
						}

					} else {
						continueCustomAnimation(countdwon);
					}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable is looked up again on every draw.
		Drawable cdBG = ContextCompat.getDrawable(getContext(), aBG[countdwon]);
		if(cdBG != null) {
			cdBG.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			cdBG.draw(canvas);
		}

		if (bWithCircle)// Draw the BG ring
		{
			// The sweep starts at -90 degrees (12 o'clock) and includes the center, so it fills as
			// a pie slice.
			canvas.drawArc(mColorWheelRectangle, -90, mSweepAnglePer, true, mColorWheelPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Forces a square using the smaller of the two measured sides.
		final int min = Math.min(width, height);
		setMeasuredDimension(min, min);

		// Holds the full side length, not half, so the wedge's bounding rectangle covers the whole
		// view.
		mColorWheelRadius = min;
		mColorWheelRectangle.set(0, 0, mColorWheelRadius, mColorWheelRadius);
	}

	public void startCustomAnimation() {
		countdwon = aBG.length-1;
		startAnimation(anim);
	}
	
	private void continueCustomAnimation(int index) {
		countdwon = index;
		startAnimation(anim);
	}

	public void stopCustomAnimation() {
		bInfinity = false;
		countdwon = 0;
		// Looping is switched off here, so a later start runs once unless setLoop is called again.
		clearAnimation();
	}
	
	public void setSweepAngle(float Degree) {
		mSweepAngle = Degree;
	}
	
	public void resetCountDown() {
		// Only moves the index to the last frame; it does not start the animation.
		countdwon = aBG.length-1;
	}
	
	public void setCircleBarAnim(boolean value)
	{
		bWithCircle = value;
	}

	public class BarAnimation extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// At the end the angle is set to exactly mSweepAngle rather than an interpolated
			// value.
			if (interpolatedTime < 1.0f) {
				mSweepAnglePer = interpolatedTime * mSweepAngle;
			} else {
				mSweepAnglePer = mSweepAngle;
			}
			// Requests a redraw so onDraw picks up the new angle.
			postInvalidate();
		}
	}
	
	public void registerCircleBarStateCallback(final CircleBarListener circleBarListener) {
		registeredCircleBarListener.add(circleBarListener);
	}
	
	public void unregisterCircleBarStateCallback() {
		// Removes every registered listener, not just one.
		registeredCircleBarListener.clear();
	}
	
	private void onCircleBarStateChange() {
		for (final CircleBarListener listener : registeredCircleBarListener) {
			listener.onCountDownFinish();
		}
	}
	
	public void setCircleBar(int[] circleBarDraw)
	{
		// countdwon is kept as it is, so it must be a valid index into the new array before the
		// next draw.
		this.aBG = circleBarDraw;
	}
	public void setLoop(boolean value)
	{
		bInfinity = value;
	}
}
