/*
 * Stand-in for the AvatarImageView of a library served only by JitPack, which no registry here
 * reaches. It has just what this app uses: the constructors that layout inflation needs and
 * setText, drawn as a solid circle with the text centred on it.
 */
package com.github.abdularis.civ;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarImageView extends ImageView
{
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String      text        = "";

    public AvatarImageView(Context context)
    {
        this(context, null);
    }

    public AvatarImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        circlePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text)
    {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
        textPaint.setTextSize(radius);
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
