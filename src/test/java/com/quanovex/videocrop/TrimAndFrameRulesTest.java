/*
 * Robolectric tests that drive CropOverlayView, ClippingRangeView and HorizontalListView with
 * synthetic touch drags and check the crop rectangle or trim times that result. Each view is
 * attached to a FrameLayout set as the content of a freshly built Activity, and the main looper is
 * idled so layout has run before geometry is read. The trim tests use a MediaPlayer whose shadow
 * reports a 20 000 ms duration, so handle positions translate into expected times by plain
 * proportion.
 */
package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules the screens rest on: the crop frame, and the trim bars' time mapping and minimum range. */
@RunWith(RobolectricTestRunner.class)
public class TrimAndFrameRulesTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Idling the main looper runs the pending measure and layout passes, without which the views
     * would report zero sizes.
     */
    private <V extends View> V attach(V view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * One down, one move and one up at the target, so the view sees a single jump from start to
     * end rather than a gradual path.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A prepared player of a 20 s video, as the device's decoder would report it. */
    private static MediaPlayer player() throws Exception {
        // Registers the path with the shadow so the prepared player reports 20 000 ms; the second
        // MediaInfo argument is the preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/video.mp4"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("/video.mp4");
        player.prepare();
        return player;
    }

    @Test
    public void cropFrameKeepsFixedRatioBoundsAndMinimumSize() {
        CropOverlayView view = attach(new CropOverlayView(activity), 320, 180);
        view.setAspectRatioMode(CropOverlayView.AspectRatioMode.FIXED, 1f);
        view.updateLay();
        shadowOf(Looper.getMainLooper()).idle();
        RectF frame = view.getCropRect();
        // The expected side, 126 px, is 0.7 of the view's 180 px height.
        assertEquals(126, frame.height(), 0.5);
        assertEquals(frame.height(), frame.width(), 0.5);

        // Dragging the bottom-right corner mostly sideways (40 px right, 5 px down) must still
        // leave a square, so the fixed ratio wins over the uneven movement.
        drag(view, frame.right, frame.bottom, frame.right + 40, frame.bottom + 5);
        frame = view.getCropRect();
        assertEquals(frame.height(), frame.width(), 0.5);
        // A 200 px pull on the right edge would run past the 320 x 180 view, so the frame must
        // stay square and inside the bounds together.
        drag(view, frame.right, frame.centerY(), frame.right + 200, frame.centerY());
        frame = view.getCropRect();
        assertEquals(frame.height(), frame.width(), 0.5);
        assertTrue(frame.left >= 0 && frame.top >= 0 && frame.right <= 320 && frame.bottom <= 180);

        // A drag from the center moves the whole frame; a 1000 px move up and left must stop at
        // the top-left corner with its size unchanged.
        drag(view, frame.centerX(), frame.centerY(), frame.centerX() - 1000, frame.centerY() - 1000);
        RectF moved = view.getCropRect();
        assertEquals(0, moved.left, 0.01);
        assertEquals(0, moved.top, 0.01);
        assertEquals(frame.width(), moved.width(), 0.01);

        // Pulling the top-left corner 500 px past the opposite side must shrink the frame only to
        // 40 dp in pixels each way, not invert it.
        drag(view, moved.left, moved.top, moved.left + 500, moved.top + 500);
        float minimum = 40 * activity.getResources().getDisplayMetrics().density;
        assertEquals(minimum, view.getCropRect().width(), 0.5);
        assertEquals(minimum, view.getCropRect().height(), 0.5);
    }

    @Test
    public void cropFrameGridHasNumberMinusOneLinesEachWay() {
        CropOverlayView view = attach(new CropOverlayView(activity), 320, 180);
        // gridNumber 3 should give 2 vertical and 2 horizontal lines.
        view.setCropFrameParam(JSONObject.parseObject("{\"isShowGrid\":true,\"gridNumber\":3}"));
        view.updateLay();
        shadowOf(Looper.getMainLooper()).idle();
        int[] paths = {0};
        // The anonymous Canvas counts drawPath calls, so the expected 4 also means the grid lines
        // are the only paths the view draws.
        view.draw(new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                paths[0]++;
            }
        });
        assertEquals(4, paths[0]);
    }

    @Test
    public void clippingRangeMapsHandlesToTimeAndKeepsTheMinimum() throws Exception {
        ClippingRangeView view = attach(new ClippingRangeView(activity), 1080, 200);
        view.setIntentData(new Intent().putExtra("mintime", 2000));
        TextView duration = new TextView(activity);
        view.setMediaPlayer(player(), duration);
        Thread.sleep(500); // the minimum width is worked out on a thread of the view's
        assertEquals(0, view.getStartTime());
        assertEquals(20000, view.getEndTime());

        // Moving the left handle from x 40 to x 540 in a 1080 px view should start the clip at 10
        // 000 ms, half of 20 000, with the 10 s that remain shown in the label.
        drag(view, 40, 100, 540, 100);
        assertEquals(10000, view.getStartTime());
        assertEquals("10s", duration.getText().toString());
        // Dropping the right handle at x 560, 20 px past the left one, must be held back: 10 000
        // ms start plus the 2000 ms minimum gives the expected 12 000 ms end.
        drag(view, 1050, 100, 560, 100);
        assertEquals(12000, view.getEndTime());
    }

    @Test
    public void horizontalListMapsHandlesToTimeAndKeepsTheMinimum() throws Exception {
        HorizontalListView view = attach(new HorizontalListView(activity), ViewGroup.LayoutParams.MATCH_PARENT, 50);
        view.setIntentData(new Intent().putExtra("mintime", 1000));
        TextView duration = new TextView(activity);
        view.setMediaPlayer(player(), duration);
        // With x = 5 + fraction * travel, a handle position maps to fraction * 20 000 ms.
        int travel = activity.getResources().getDisplayMetrics().widthPixels - 10; // the handle is 10 px wide
        assertEquals(20000, view.getEndTime());

        drag(view, 5, 20, 5 + travel / 2f, 20);
        assertEquals(10000, view.getStartTime());
        // Dropping the right handle near 52% of travel would leave about 400 ms after the 10 000
        // ms start, under the 1000 ms minimum, so the move is rejected and the end stays at 20 000
        // ms.
        drag(view, travel + 5, 20, travel * 0.52f, 20);
        assertEquals(20000, view.getEndTime());
        drag(view, travel + 5, 20, -2000, 20); // past the left edge: the handle stays where it was
        assertEquals(20000, view.getEndTime());
        // Three quarters of travel gives an end of 15 000 ms within 1 ms, and the label shows the
        // 5 s between start and end.
        drag(view, travel + 5, 20, travel * 0.75f + 5, 20);
        assertEquals(15000, view.getEndTime(), 1);
        assertEquals("5s", duration.getText().toString());
    }
}
