/*
 * Draws a contact's placeholder avatar itself: a filled circle as wide as the view's shorter side,
 * centred, with one letter centred inside it. Each setter calls invalidate, so the next frame
 * redraws with the new value. Until a setter is called, the circle is gray and the letter is
 * empty.
 */
package com.nortevia.contactremover.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A contact without a photo: a filled circle in the contact's colour with its first letter.
 */
public class ContactImageView extends View {

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String firstLetter = "";

	public ContactImageView(Context context) {
		this(context, null);
	}

	public ContactImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setColor(Color.GRAY);
		letterPaint.setColor(Color.WHITE);
		letterPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter.toUpperCase();
		invalidate();
	}

	public void setCircleColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float centerX = getWidth() / 2f, centerY = getHeight() / 2f;

		canvas.drawCircle(centerX, centerY, size / 2f, circlePaint);

		letterPaint.setTextSize(size / 2f);
		// Centres the glyph box vertically. Ascent is negative, so with ascent -40 and descent 10
		// the sum is -30, and the baseline sits 15 below the centre.
		float baseline = centerY - (letterPaint.descent() + letterPaint.ascent()) / 2f;
		canvas.drawText(firstLetter, centerX, baseline, letterPaint);
	}
}
