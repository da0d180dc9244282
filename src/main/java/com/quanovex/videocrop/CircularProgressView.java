/*
 * Draws an encode-progress ring: a grey full circle, a blue rounded arc for the stored percentage,
 * and that percentage as centered text. setProgress clamps the value and invalidates; onDraw works
 * only from the stored value and the view's current size.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 编码进度环：背景圆环 + 进度圆弧 + 中间的百分比文字。
 */
public class CircularProgressView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress = 0; // 0..100

    public CircularProgressView(Context context) {
        super(context);
        init();
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Sizes are in dp scaled by density: at density 3 the stroke is 12 px and the text 42 px.
        float d = getResources().getDisplayMetrics().density;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f * d);
        ringPaint.setColor(Color.parseColor("#555555")); // 背景环

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4f * d);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#5d9dfe")); // 进度弧

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * d);
    }

    // 设置进度(0..100)并重绘，需在UI线程调用
    public void setProgress(int progress) {
        // Clamped, so 150 draws a full ring labelled 100% and -5 an empty one labelled 0%.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // A 100 px square view with an 8 px stroke gives radius 42, which keeps the ring inside
        // the bounds.
        float radius = size / 2f - stroke;
        // Nothing is drawn before layout (zero size) or when the view is too small for the stroke.
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        canvas.drawCircle(cx, cy, radius, ringPaint);

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Starts at -90°, the top, and runs clockwise: progress 25 sweeps 90°, ending at three
        // o'clock.
        canvas.drawArc(arcRect, -90f, 360f * progress / 100f, false, arcPaint);

        // 文字垂直居中
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", cx, baseline, textPaint);
    }
}
