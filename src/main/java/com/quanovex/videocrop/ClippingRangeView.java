/*
 * Draws a video trim bar with two draggable handles and maps each handle's pixel position linearly
 * onto the media player's duration. The track is the view width minus one handleWidth on each
 * side. leftX and rightX are the shared state; getStartTime and getEndTime turn them into
 * milliseconds, and seekTo caches the results in startTime and endTime. Dragging a handle pauses
 * the player, schedules a seek to the dragged edge and refreshes the duration label, while
 * updateProgress moves the playhead line and loops playback inside the range. setIntentData must
 * run before setMediaPlayer, whose background thread reads mintime and maxtime, and setMediaPlayer
 * must run before any touch or time query, since those use mMediaPlayer.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;

public class ClippingRangeView extends View {
    private Paint paint;
    private float handleWidth = 40f;
    private float cornerRadius = 30f;  // Rounded corner radius

    private float leftX;
    private float rightX;
    /**
     * Used until the background thread in setMediaPlayer replaces it with a width derived from
     * mintime.
     */
    private float minClipWidth = 100f; // Minimum clip width in pixels
    /**
     * Zero means no upper limit; touch handling only applies this limit when it is greater than 0.
     */
    private float maxClipWidth = 0; // Maximum clip width in pixels, 0 if unlimited
    private boolean isDraggingLeft = false;
    private boolean isDraggingRight = false;
    private float lastTouchX;
    private float progress = 0;
    private Paint borderPaint;
    private String cropFrameColor = "#5d9dfe";

    private long endTime;
    private boolean mDisable;

    private MediaPlayer mMediaPlayer;

    private boolean isprogressShow = true;
    private TextView durationText;

    public ClippingRangeView(Context context) {
        super(context);
        init();
    }

    public ClippingRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClippingRangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#FF6200EE"));
        paint.setStyle(Paint.Style.FILL);

        // Border Paint
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(10f);
    }

    public void setCropFrameColor(String color) {
        this.cropFrameColor = color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each size change puts the handles back at both ends of the track, so any earlier
        // selection is lost.
        leftX = handleWidth;
        rightX = w - handleWidth;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 20 dp at density 2.625 gives 52.5 + 0.5 = 53
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True from the first drag move until 150 ms after release; while set, the playhead is hidden
     * and tap-to-seek is skipped.
     */
    private boolean onTheMove = false;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int margin = 20; // margin in dp
        float top = dpToPx(getContext(), margin);
        float bottom = getHeight() - dpToPx(getContext(), margin) + top;

        RectF leftHandle = new RectF(leftX - handleWidth, top, leftX, bottom);
        // Path.addRoundRect reads these as x/y radius pairs for the top-left, top-right,
        // bottom-right and bottom-left corners, so only the left side is rounded here.
        float[] leftCorners = new float[]{
                cornerRadius, cornerRadius,
                0, 0,
                0, 0,
                cornerRadius, cornerRadius
        } ;

        RectF rightHandle = new RectF(rightX, top, rightX + handleWidth, bottom);
        // The mirror of leftCorners: only the top-right and bottom-right corners are rounded.
        float[] rightCorners = new float[]{
                0, 0,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                0, 0
        } ;

        // Draw Rounded Rectangle Background
        Path path = new Path();
        RectF rectF = new RectF(handleWidth, top, 0, bottom);
        path.addRoundRect(rectF, leftCorners, Path.Direction.CW);
        paint.setColor(Color.parseColor("#3e3e3e"));
        canvas.drawPath(path, paint);

        borderPaint.setColor(Color.parseColor("#3e3e3e"));
        canvas.drawRect(new RectF(handleWidth, top + 5, getWidth() - handleWidth, bottom - 5), borderPaint);

        //======LEFT-DRAG-BLACK-BACKGROUND=========
        Path fillPath = new Path();
        // Dims everything left of the start handle, from the view edge up to leftX.
        RectF fillRect = new RectF(0, top, leftX, bottom);
        fillPath.addRoundRect(fillRect, leftCorners, Path.Direction.CW);
        paint.setColor(Color.argb(100, 0, 0, 0));
        canvas.drawPath(fillPath, paint);
        //===================

        paint.setColor(Color.parseColor("#3e3e3e"));

        //======RIGHT-DRAG-BACKGROUND=========
        Path rfillPath = new Path();
        RectF rfillRect = new RectF(getWidth() - handleWidth, top, getWidth(), bottom);
        rfillPath.addRoundRect(rfillRect, rightCorners, Path.Direction.CW);
        canvas.drawPath(rfillPath, paint);
        //=======================================================================

        paint.setColor(Color.parseColor(cropFrameColor));
        // Draw Left Handle with Rounded Corners

        Path leftRect = new Path();
        leftRect.addRoundRect(leftHandle, leftCorners, Path.Direction.CW);
        canvas.drawPath(leftRect, paint);

        // Dim the area right of the right handle
        Path rightDimPath = new Path();
        // Dims everything from the right handle to the view edge, mirroring the left dim area.
        RectF rightDimRect = new RectF(rightX, top, getWidth(), bottom);
        rightDimPath.addRoundRect(rightDimRect, rightCorners, Path.Direction.CW);
        paint.setColor(Color.argb(100, 0, 0, 0));
        canvas.drawPath(rightDimPath, paint);

        paint.setColor(Color.parseColor(cropFrameColor));

        // Draw Right Handle with Rounded Corners

        Path rightRect = new Path();
        rightRect.addRoundRect(rightHandle, rightCorners, Path.Direction.CW);
        canvas.drawPath(rightRect, paint);

        // Draw Progress Line
        if (!onTheMove) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4f);
            // progress is measured from the track start, so handleWidth plus a fixed 12 px offset
            // places the line in view coordinates.
            canvas.drawLine(handleWidth + progress + 12, top + 10, handleWidth + progress + 12, bottom - 10, paint);
        }
        // Draw border around clipping area
        borderPaint.setColor(Color.parseColor(cropFrameColor));
        canvas.drawRect(new RectF(leftX, top + 5, rightX, bottom - 5), borderPaint);
        //========================================================================
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6f);

        // Short white grip marks, 10 px outside each selection edge, drawn over the handles.
        canvas.drawLine(leftX - 10, top + 50, leftX - 10, bottom - 50, paint);
        canvas.drawLine(rightX + 10, top + 50, rightX + 10, bottom - 50, paint);

        // While the left handle is dragged, a 100 px wide bubble at the top of the view shows the
        // start time as mm:ss, with a short tick pointing down to the handle.
        if (isDraggingLeft) {
            Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bubblePaint.setColor(Color.WHITE);
            bubblePaint.setStyle(Paint.Style.FILL);

            float bubbleLeft = leftX - handleWidth;
            float bubbleRight = leftX - handleWidth + 100;

            // Draw the white rounded rectangle (speech bubble)
            canvas.drawRoundRect(
                    new RectF(bubbleLeft, 0, bubbleRight, 50),
                    25, 25,
                    bubblePaint
            );

            // Draw the time text inside the bubble
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setTextSize(28);
            bubblePaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(
                    formatTimeMMSS(getStartTime()),
                    bubbleLeft + (bubbleRight - bubbleLeft) / 2f,
                    35,
                    bubblePaint
            );

            bubblePaint.setColor(Color.WHITE);
            bubblePaint.setStrokeWidth(4f);

            // small line pointing down
            canvas.drawLine(
                    bubbleLeft + 50,
                    50,
                    bubbleLeft + 50,
                    60,
                    bubblePaint
            );
        }

        if(isDraggingRight) {
            Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bubblePaint.setColor(Color.WHITE);
            bubblePaint.setStyle(Paint.Style.FILL);

            // The bubble is shifted 20 px further left than the handle's inner edge, so it sits
            // over the right handle.
            float bubbleLeft = (rightX - handleWidth) - 20;
            float bubbleRight = (rightX - handleWidth + 100) - 20;

            // Draw the white rounded rectangle (speech bubble)
            canvas.drawRoundRect(
                    new RectF(bubbleLeft, 0, bubbleRight, 50),
                    25, 25,
                    bubblePaint
            );

            // Draw the time text inside the bubble
            bubblePaint.setColor(Color.BLACK);
            bubblePaint.setTextSize(28);
            bubblePaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(
                    formatTimeMMSS(getEndTime()),
                    bubbleLeft + (bubbleRight - bubbleLeft) / 2f,
                    35,
                    bubblePaint
            );

            bubblePaint.setColor(Color.WHITE);
            bubblePaint.setStrokeWidth(4f);

            // small line pointing down
            canvas.drawLine(
                    bubbleLeft + 50,
                    50,
                    bubbleLeft + 50,
                    60,
                    bubblePaint
            );
        }
    }

    /**
     * Truncates to whole seconds and does not wrap minutes into hours. For example, 125400 ms
     * gives 02:05 and 3700000 ms gives 61:40.
     */
    public static String formatTimeMMSS(long millis) {
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    public void setMediaPlayer(final MediaPlayer player, TextView durationText) {
        this.mMediaPlayer = player;
        this.durationText = durationText;
        // This is a provisional value; the background thread recomputes it once the view has a
        // width.
        endTime = getEndTime();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polling runs off the UI thread, so it does not block layout or playback while
                // the player prepares.
                int duration = mMediaPlayer.getDuration();
                // Polls every 200 ms until the player reports a duration of at least 100 ms and the
                // view is laid out, since a duration or width that is not ready would give a
                // meaningless scale.
                while (mMediaPlayer.getDuration() < 100 || getWidth() == 0) {    //duration or width not ready
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {
                    }
                }
                duration = mMediaPlayer.getDuration();
                endTime = getEndTime();
                // f is pixels per millisecond. For a 1080 px view with 40 px handles and a 20000
                // ms video, f = 1000 / 20000 = 0.05.
                float f = (getWidth() - handleWidth * 2f) / duration;
                // mintime is in milliseconds and is raised to at least one second.
                if(mintime < 1000) {
                    mintime = 1000;
                }
                // A video shorter than that keeps its whole length, so the handles stay on the track.
                if(mintime > duration) {
                    mintime = duration;
                }
                // Continuing the example, a mintime of 3000 ms gives a minimum clip of 150 px.
                minClipWidth = f * mintime;
                // maxtime is in seconds, so it is scaled by 1000. It only takes effect when it is
                // not shorter than the minimum; for example, maxtime 10 gives 10000 × 0.05 = 500
                // px.
                if(maxtime > 0 && (maxtime*1000) >= mintime) {
                    maxClipWidth = f * maxtime * 1000f;
                }
            }
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, every event is consumed, so neither the handles nor tap-to-seek react.
        if(mDisable) {
            return true;
        }
        float touchX = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = touchX;
                // The left hit zone spans the handle itself plus 20 px into the selection. The
                // right zone is checked only if the left one misses, so the left handle wins
                // wherever the two overlap.
                if (touchX >= leftX - handleWidth && touchX <= leftX + 20f) {
                    isDraggingLeft = true;

                } else if (touchX >= rightX - 20f && touchX <= rightX + handleWidth) {
                    isDraggingRight = true;
                }

                // The down position and time are kept so ACTION_UP can tell a tap from a drag.
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();

                break;

            case MotionEvent.ACTION_MOVE:
                // Movement is applied as a delta from the previous event, so the handle keeps its
                // offset from the finger instead of jumping to it.
                float dx = touchX - lastTouchX;
                lastTouchX = touchX;

                if (isDraggingLeft) {
                    onTheMove = true;
                    leftX += dx;
                    if (leftX < handleWidth) leftX = handleWidth;
                    // The minimum and maximum widths are checked after the edge clamp; neither is
                    // wider than the track, so leftX stays on it.
                    if (rightX - leftX < minClipWidth) leftX = rightX - minClipWidth;
                    if (maxClipWidth > 0 && rightX - leftX > maxClipWidth) leftX = rightX - maxClipWidth;
                    // Get duration and scrub video
                    seekTo(0, getStartTime());
                    invalidate();
                } else if (isDraggingRight) {
                    onTheMove = true;
                    rightX += dx;
                    // Clamps the handle to the right end of the track first, then enforces the
                    // minimum and maximum clip width against leftX.
                    if (rightX > getWidth() - handleWidth) rightX = getWidth() - handleWidth;
                    if (rightX - leftX < minClipWidth) rightX = leftX + minClipWidth;
                    if (maxClipWidth > 0 && rightX - leftX > maxClipWidth) rightX = leftX + maxClipWidth;
                    seekTo(1, getEndTime());
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDraggingLeft = false;
                isDraggingRight = false;
                isprogressShow = true;

                // Tap handler
                long upTime = System.currentTimeMillis();
                float upX = event.getX();
                float upY = event.getY();

                // A tap means the finger was down for under 200 ms and moved less than 20 px. Only
                // a tap inside the selection, with no drag in progress, seeks there.
                if (upTime - downTime < 200 && distance(downX, downY, upX, upY) < 20) {
                    if(!onTheMove) {
                        if (leftX < upX && upX < rightX) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int duration = mMediaPlayer.getDuration();
                                    // Maps the tap position through the same linear scale as
                                    // getStartTime. For example, upX 540 on a 1080 px view with a
                                    // 20000 ms video gives 500 / 1000 × 20000 = 10000 ms.
                                    long scrubTime = (long) ((upX - handleWidth) / (getWidth() - handleWidth * 2f) * duration);
                                    // SEEK_CLOSEST, from API 26, seeks to the exact frame; older
                                    // versions use the int-millisecond seekTo.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        mMediaPlayer.seekTo(scrubTime, MediaPlayer.SEEK_CLOSEST);
                                    } else {
                                        mMediaPlayer.seekTo((int) scrubTime);
                                    }
                                    mMediaPlayer.start();
                                }
                            }, 150);
                        }
                    }
                }
                // After either handle is dragged, playback restarts from the start of the range.
                // onTheMove is cleared only inside this delayed runnable, so the playhead stays
                // hidden until then.
                if(onTheMove) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mMediaPlayer.seekTo(getStartTime(), MediaPlayer.SEEK_CLOSEST);
                            } else {
                                mMediaPlayer.seekTo((int) getStartTime());
                            }
                            mMediaPlayer.start();

                            onTheMove = false;
                        }
                    }, 150);
                }
                break;
        }
        return true;
    }

    public void setDisable(boolean disable) {
        this.mDisable = disable;
    }

    private float downX, downY;
    private long downTime;

    /**
     * Euclidean distance in pixels between the down point and the up point.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * mintime is in milliseconds and maxtime is in seconds, matching how setMediaPlayer scales
     * them. A missing extra reads as 0.
     */
    private int mintime, maxtime;
    public void setIntentData(Intent i) {
        mintime = i.getIntExtra("mintime", 0);
        maxtime = i.getIntExtra("maxtime", 0);
    }

    private Handler seekHandler;
    private Runnable seekRunnable;
    private long startTime = 0;

    /**
     * durType 0 marks the start handle; any other value marks the end. The player is paused at
     * once, but the actual seek runs 30 ms later on the main looper, and each new call cancels the
     * previous pending one.
     */
    private void seekTo(final int durType, final long seek) {
        mMediaPlayer.pause();
        // Cancel previous scheduled seek
        isprogressShow = false;
        if (seekHandler == null) {
            seekHandler = new Handler(Looper.getMainLooper());
        } else {
            seekHandler.removeCallbacks(seekRunnable);
        }
        // Schedule new seek
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.seekTo(seek, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mMediaPlayer.seekTo((int) seek);
                }
            }
        };
        seekHandler.postDelayed(seekRunnable, 30);

        // Only the edge being dragged is updated, so startTime stays 0 until the left handle has
        // been moved.
        if (durType == 0) {
            startTime = seek;
        } else {
            endTime = seek;
        }

        if(durationText != null) {
            // "#.##" drops trailing zeros. For example, an end of 12000 ms and a start of 2000 ms
            // show "10s", while 10340 and 2000 show "8.34s".
            DecimalFormat df = new DecimalFormat("#.##");
            String seconds = df.format((endTime - startTime) / 1000f);
            durationText.setText(seconds + "s");
        }
    }

    public void updateProgress() {
        int duration = mMediaPlayer.getDuration();
        int position = mMediaPlayer.getCurrentPosition();
        float f = (float) position / duration;
        // Within 50 ms of the range end, playback jumps back to startTime and keeps playing,
        // looping the selection. This is skipped during a drag so the scrub is not interrupted.
        if (position >= (endTime - 50) && !isDraggingLeft && !isDraggingRight && !onTheMove) {
            // Seek back to the start point
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mMediaPlayer.seekTo(startTime, MediaPlayer.SEEK_CLOSEST);
            } else {
                mMediaPlayer.seekTo((int) startTime);
            }
            mMediaPlayer.start();
        } else {
            // progress is the playhead offset in pixels from the track start, scaled by the played
            // fraction over the width minus both handles and 22 px.
            progress = (getWidth() - 22 - handleWidth * 2f) * f;
        }
        // postInvalidate queues the redraw on the UI thread, so this method can be called from
        // another thread.
        this.postInvalidate();
    }


    public long getStartTime() {
        int duration = mMediaPlayer.getDuration();
        // This is the linear pixel-to-time mapping. For example, leftX 290 with 40 px handles, a
        // 1080 px view and a 20000 ms video gives 250 / 1000 × 20000 = 5000 ms.
        return (long) ((leftX - handleWidth) / (getWidth() - handleWidth * 2f) * duration);
    }

    public long getEndTime() {
        int duration = mMediaPlayer.getDuration();
        // This is the same mapping applied to rightX; rightX at the track end gives the full
        // duration.
        return (long) ((rightX - handleWidth) / (getWidth() - handleWidth * 2f) * duration);
    }

}
