package com.quanovex.videocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.example.HostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The module's jobs, called as the host calls them, on videos made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoCropPlugTest {
    private final HostExample h = new HostExample();
    private String video;

    @Before
    public void setUp() throws Exception {
        video = Videos.make(640, 360, 4);
        h.start();
        HostExample.tellFacts(video);
    }

    private JSONObject params(Object... pairs) {
        JSONObject params = new JSONObject();
        params.put("url", video);
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static void assertFileMatches(JSONObject result) throws Exception {
        JSONObject facts = HostExample.probe(result.getString("mp4"));
        assertEquals(result.getIntValue("width"), facts.getIntValue("width"));
        assertEquals(result.getIntValue("height"), facts.getIntValue("height"));
        assertEquals(result.getLongValue("size"), new File(result.getString("mp4")).length());
    }

    @Test
    public void openCropWithoutQualityOrFpsEncodesAndSavesToAlbum() throws Exception {
        h.plug.openCrop(params("saveToAlbum", true), h.callback("openCrop"));
        h.playScreen("confirm");
        JSONObject result = h.await(0, 1);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(4, result.getIntValue("duration"));
        assertEquals(640, result.getIntValue("width"));
        assertFileMatches(result);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        assertTrue(new File(movies, new File(result.getString("mp4")).getName()).exists());
    }

    @Test
    public void openCropScaleModeCropsToTheRatio() throws Exception {
        h.plug.openCrop(params("ratio", "1/1", "codecs", 1), h.callback("openCrop"));
        Activity screen = h.openScreen();
        screen.findViewById(R.id.tabMode).performClick();
        screen.findViewById(R.id.check).performClick();
        assertTrue(h.finishScreen(60000));
        JSONObject result = h.await(0, 1);
        assertEquals(360, result.getIntValue("width"));
        assertEquals(360, result.getIntValue("height"));
        assertFileMatches(result);
    }

    @Test
    public void openCropErrorsAndCancel() throws Exception {
        h.plug.openCrop(params("url", ""), h.callback("openCrop"));
        assertEquals(-1, h.await(-1).getIntValue("code"));
        h.plug.openCrop(params("url", "file:///no/such.mp4"), h.callback("openCrop"));
        assertEquals(-2, h.await(-2).getIntValue("code"));
        h.plug.openCrop(params(), h.callback("openCrop"));
        h.playScreen("cancel");
        assertEquals(1, h.await(0, 1).getIntValue("code"));
    }

    @Test
    public void screensRefuseAClipLongerThanMaxtime() throws Exception {
        h.plug.openCrop(params("maxtime", 1), h.callback("openCrop"));
        h.openScreen().findViewById(R.id.check).performClick();
        assertFalse(h.finishScreen(1000));
        assertEquals("裁剪视频时间最大不能超过1秒", ShadowToast.getTextOfLatestToast());
        for (int uiStyle = 0; uiStyle <= 1; uiStyle++) {
            ShadowToast.reset();
            h.plug.openFreeCut(params("maxtime", 2, "maxTimeTip", "too long", "UIStyle", uiStyle), h.callback("openFreeCut"));
            h.openScreen().findViewById(R.id.check).performClick();
            assertFalse(h.finishScreen(1000));
            assertEquals("too long", ShadowToast.getTextOfLatestToast());
        }
    }

    private static String awaitToast() throws Exception {
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            HostExample.runLooper(Duration.ofMillis(50));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void screensToastAnEncodeErrorAfterTheRetryAndStay() throws Exception {
        h.plug.openCrop(params("bitrate", "x", "errorTipText", "failed"), h.callback("openCrop"));
        Activity screen = h.openScreen();
        screen.findViewById(R.id.check).performClick();
        assertEquals("failed", awaitToast());
        assertTrue(screen.findViewById(R.id.check).isEnabled());
        assertFalse(h.finishScreen(100));
        ShadowToast.reset();
        h.plug.openFreeCut(params("bitrate", "x"), h.callback("openFreeCut"));
        h.openScreen().findViewById(R.id.check).performClick();
        assertEquals("~裁剪视频出错了~", awaitToast());
        assertFalse(h.finishScreen(100));
    }

    @Test
    public void openCropOutputSizeRules() throws Exception {
        Object[][] cases = {
                {"resolution", "720P", "ratio", "9/16", 720, 1280},
                {"resolution", "540p", "ratio", "", 540, 304},
                {"resolution", "360p", "ratio", "16/9", 360, 204},
                {"resolutionMax", "1080p", "ratio", "1/1", 640, 360},
                {"resolutionMax", "360p", "ratio", "4/3", 360, 270},
                {"resolutionMax", "480p", "ratio", "", 480, 270},
        };
        for (Object[] c : cases) {
            h.plug.openCrop(params(c[0], c[1], c[2], c[3]), h.callback("openCrop"));
            Intent intent = shadowOf(h.host).getNextStartedActivityForResult().intent;
            String name = c[1] + " " + c[3];
            assertEquals(name, c[4], intent.getIntExtra("outWidth", 0));
            assertEquals(name, c[5], intent.getIntExtra("outHeight", 0));
        }
    }

    @Test
    public void openFreeCutCropsTheFrameToTheRatio() throws Exception {
        h.plug.openFreeCut(params("ratio", "1/1"), h.callback("openFreeCut"));
        h.playScreen("confirm");
        JSONObject result = h.await(0, 1);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(result.getIntValue("width"), result.getIntValue("height"));
        assertFileMatches(result);
    }

    @Test
    public void openFreeCutWithoutCropReturnsTheFrameAndCancelReturnsOne() throws Exception {
        h.plug.openFreeCut(params("ratio", "16/9", "isCrop", false), h.callback("openFreeCut"));
        h.playScreen("confirm");
        JSONObject frame = h.await(2);
        assertEquals(0, frame.getLongValue("startTime"));
        assertEquals(4000, frame.getLongValue("endTime"));
        assertTrue(frame.getIntValue("left") + frame.getIntValue("width") <= 640);
        assertTrue(frame.getIntValue("top") + frame.getIntValue("height") <= 360);
        assertEquals(16 / 9f, frame.getIntValue("width") / (float) frame.getIntValue("height"), 0.05);
        h.plug.openFreeCut(params(), h.callback("openFreeCut"));
        h.playScreen("cancel");
        assertEquals(1, h.await(0, 1, 2).getIntValue("code"));
    }

    @Test
    public void openFreeCutWithHiddenFrameKeepsTheWholeFrame() throws Exception {
        h.plug.openFreeCut(params("isHideCropFrame", true, "codecs", 1), h.callback("openFreeCut"));
        h.playScreen("confirm");
        JSONObject result = h.await(0, 1);
        assertEquals(640, result.getIntValue("width"));
        assertEquals(360, result.getIntValue("height"));
        assertFileMatches(result);
    }

    @Test
    public void freeCutScreensCentreTheFrameOnAPortraitVideo() throws Exception {
        video = Videos.make(360, 640, 2);
        HostExample.tellFacts(video);
        for (int uiStyle = 0; uiStyle <= 1; uiStyle++) {
            h.plug.openFreeCut(params("ratio", "1/1", "isCrop", false, "UIStyle", uiStyle), h.callback("openFreeCut"));
            h.playScreen("confirm");
            JSONObject frame = h.await(2);
            assertEquals(320, frame.getIntValue("width"), 2);
            assertEquals(320, frame.getIntValue("height"), 2);
            assertEquals(19, frame.getIntValue("left"), 1);
            assertEquals(159, frame.getIntValue("top"), 1);
            h.plug.openFreeCut(params("ratio", "1/1", "UIStyle", uiStyle), h.callback("openFreeCut"));
            h.playScreen("confirm");
            JSONObject result = h.await(0, 1);
            assertEquals(0, result.getIntValue("code"));
            assertFileMatches(result);
        }
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void freeCutTrimBarPlaysTheWholeRangeAndKeepsMintimeAndMaxtime() throws Exception {
        h.plug.openFreeCut(params("mintime", 2000, "maxtime", 3, "isCrop", false), h.callback("openFreeCut"));
        Activity screen = h.openScreen();
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        int furthest = 0;
        for (int i = 0; i < 30; i++) {
            HostExample.runLooper(Duration.ofMillis(100));
            furthest = Math.max(furthest, player.getCurrentPosition());
        }
        assertTrue("played to " + furthest, furthest > 2500);

        ClippingRangeView bar = screen.findViewById(R.id.clippingRangeView);
        float track = bar.getWidth() - 80; // 40 px handles on each side
        drag(bar, 40, bar.getWidth() - 20);
        assertEquals(2000, bar.getEndTime() - bar.getStartTime(), 2);
        drag(bar, 40 + track / 2, 0);
        assertEquals(3000, bar.getEndTime() - bar.getStartTime(), 2);
        screen.findViewById(R.id.check).performClick();
        assertTrue(h.finishScreen(1000));
        JSONObject frame = h.await(2);
        assertEquals(1000, frame.getLongValue("startTime"), 2);
        assertEquals(4000, frame.getLongValue("endTime"), 2);
    }

    @Test
    public void jobsEndCleanlyOnAFileThatIsNoVideo() throws Exception {
        File text = new File("target/test-videos/not-a-video.mp4").getAbsoluteFile();
        Files.write(text.toPath(), "not a video".getBytes());
        HostExample.tellFacts(text.getPath());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (int uiStyle = 0; uiStyle <= 1; uiStyle++) {
                ShadowToast.reset();
                h.plug.openFreeCut(params("url", text.getPath(), "UIStyle", uiStyle), h.callback("openFreeCut"));
                h.openScreen();
                assertTrue(h.finishScreen(1000));
                assertEquals(1, h.await(0, 1, 2).getIntValue("code"));
                assertEquals("~裁剪视频出错了~", ShadowToast.getTextOfLatestToast());
            }
            h.plug.openCrop(params("url", text.getPath()), h.callback("openCrop"));
            assertEquals(-3, h.await(-3, 0, 1).getIntValue("code"));
            h.plug.videoToZip(params("url", text.getPath()), h.callback("videoToZip"));
            assertEquals(-3, h.await(-3, 0).getIntValue("code"));
            h.plug.getVideoInfo(params("url", text.getPath()), h.callback("getVideoInfo"));
            assertEquals(-3, ((JSONObject) h.payloads.poll()).getIntValue("code"));
            // a video whose size the module reads but that the player can't prepare
            ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IOException("Prepare failed."));
            h.plug.openCrop(params(), h.callback("openCrop"));
            h.openScreen();
            assertTrue(h.finishScreen(1000));
            assertEquals(1, h.await(0, 1).getIntValue("code"));
            Thread.sleep(300); // the thumbnail threads
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void encodersWriteTimesWithAPointInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            h.plug.openCrop(params("codecs", 1), h.callback("openCrop"));
            h.playScreen("confirm");
            assertEquals(0, h.await(0, 1).getIntValue("code"));
            h.plug.openFreeCut(params("codecs", 1), h.callback("openFreeCut"));
            h.playScreen("confirm");
            assertEquals(0, h.await(0, 1).getIntValue("code"));
            h.plug.videoToZip(params("codecs", 1, "startTime", 500, "endTime", 2500), h.callback("videoToZip"));
            JSONObject result = h.await(0, -3);
            assertEquals(0, result.getIntValue("code"));
            assertEquals(2.0, HostExample.probe(result.getString("mp4")).getDoubleValue("duration"), 0.2);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void freeCutUiStyle1CutsTheTrimmedRange() throws Exception {
        h.plug.openFreeCut(params("UIStyle", 1, "ratio", "1/1"), h.callback("openFreeCut"));
        Activity screen = h.openScreen();
        View bar = screen.findViewById(R.id.aliyun_list_layout);
        float travel = bar.getResources().getDisplayMetrics().widthPixels - 10; // the handle is 10 px wide
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + travel / 2, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + travel / 2, 20, 0));
        screen.findViewById(R.id.check).performClick();
        assertTrue(h.finishScreen(60000));
        JSONObject result = h.await(0, 1);
        assertEquals(2, result.getIntValue("duration"));
        assertEquals(result.getIntValue("width"), result.getIntValue("height"));
        assertFileMatches(result);
        assertEquals(2.0, HostExample.probe(result.getString("mp4")).getDoubleValue("duration"), 0.2);
    }

    @Test
    public void freeCutUiStyle1WithoutCropAndCancel() throws Exception {
        h.plug.openFreeCut(params("UIStyle", 1, "isCrop", false), h.callback("openFreeCut"));
        h.playScreen("confirm");
        JSONObject frame = h.await(2);
        assertEquals(4000, frame.getLongValue("endTime"));
        assertTrue(frame.getIntValue("left") + frame.getIntValue("width") <= 640);
        h.plug.openFreeCut(params("UIStyle", 1), h.callback("openFreeCut"));
        h.playScreen("cancel");
        assertEquals(1, h.await(0, 1, 2).getIntValue("code"));
    }

    @Test
    public void videoToZipWithoutQualityOrFpsReportsProgressThenTheFile() throws Exception {
        h.plug.videoToZip(params("codecs", 1, "resolution", "360p"), h.callback("videoToZip"));
        JSONObject result = h.await(0, -3);
        assertEquals(0, result.getIntValue("code"));
        int last = -1;
        for (Object p : h.seen) {
            JSONObject json = (JSONObject) p;
            if (json.containsKey("progress")) {
                assertTrue(json.getIntValue("progress") >= 0 && json.getIntValue("progress") <= 100);
                last = json.getIntValue("progress");
            }
        }
        assertEquals(100, last);
        JSONObject facts = HostExample.probe(result.getString("mp4"));
        assertEquals(360, facts.getIntValue("width"));
        assertEquals(204, facts.getIntValue("height"));
        assertTrue(new File(result.getString("image")).length() > 0);
    }

    @Test
    public void videoToZipErrors() throws Exception {
        h.plug.videoToZip(params("url", null), h.callback("videoToZip"));
        assertEquals(-1, h.await(-1).getIntValue("code"));
        h.plug.videoToZip(params("url", "/no/such.mp4"), h.callback("videoToZip"));
        assertEquals(-2, h.await(-2).getIntValue("code"));
        // no codec given: h264_mediacodec, which this machine's ffmpeg lacks
        h.plug.videoToZip(params(), h.callback("videoToZip"));
        h.plug.videoToZip(params(), h.callback("busy"));
        assertEquals(-4, h.await(-4).getIntValue("code"));
        assertEquals(-3, h.await(-3).getIntValue("code"));
    }

    @Test
    public void cancelStopsARunningVideoToZip() throws Exception {
        video = Videos.make(640, 360, 30);
        HostExample.tellFacts(video);
        h.plug.videoToZip(params("codecs", 2), h.callback("videoToZip"));
        h.payloads.poll(60, TimeUnit.SECONDS);
        h.plug.cancel();
        assertEquals(2, h.await(0, 2, -3).getIntValue("code"));
    }

    @Test
    public void deleteCacheEmptiesCropVideo() throws Exception {
        File dir = new File(h.host.getExternalCacheDir(), "cropVideo");
        dir.mkdirs();
        assertTrue(new File(dir, "old.mp4").createNewFile());
        h.plug.deleteCache();
        for (int i = 0; i < 100 && dir.list().length > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, dir.list().length);
    }

    @Test
    public void getVideoInfoFormatsDurationAndSize() throws Exception {
        h.plug.getVideoInfo(params("url", "file://" + video), h.callback("getVideoInfo"));
        JSONObject info = (JSONObject) h.payloads.poll();
        assertEquals(640, info.getIntValue("width"));
        assertEquals(4000, info.getIntValue("duration"));
        assertEquals("00:04", info.getString("formatDuration"));
        assertTrue(info.getString("fileSize"), info.getString("fileSize").matches("\\d+(\\.\\d{1,2})? KB"));
        // an hour-long 1.5 MB file, as the decoder would tell it
        File big = new File("target/test-videos/long.mp4").getAbsoluteFile();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(1536 * 1024);
        }
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT}) {
            ShadowMediaMetadataRetriever.addMetadata(big.getPath(), key, "100");
        }
        ShadowMediaMetadataRetriever.addMetadata(big.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        h.plug.getVideoInfo(params("url", big.getPath()), h.callback("getVideoInfo"));
        info = (JSONObject) h.payloads.poll();
        assertEquals("01:02:05", info.getString("formatDuration"));
        assertEquals("1.5 MB", info.getString("fileSize"));
        h.plug.getVideoInfo(params("url", "/no/such.mp4"), h.callback("getVideoInfo"));
        assertEquals(-2, ((JSONObject) h.payloads.poll()).getIntValue("code"));
    }

    @Test
    public void ffprobeLogsThenOk() throws Exception {
        JSONObject params = new JSONObject();
        params.put("command", "ffprobe -v error -show_entries format=duration \"" + video + "\"");
        h.plug.FFprobe(params, h.callback("FFprobe"));
        h.awaitLine("执行完成:OK");
        assertTrue(h.seen.contains("duration=4.000000"));
        params.put("command", "");
        h.plug.FFprobe(params, h.callback("FFprobe"));
        assertTrue(h.awaitLine("FFprobe 命令不能为空") != null);
    }

    @Test
    public void ffmpegRunsTheCommandAndReportsItsCode() throws Exception {
        File out = new File("target/test-videos/cut-out.mp4").getAbsoluteFile();
        out.delete();
        JSONObject params = new JSONObject();
        params.put("command", "ffmpeg -i " + video + " -t 1 -y " + out);
        h.plug.FFmpeg(params, h.callback("log"), h.callback("apply"));
        assertEquals(0, h.await(0, 1, -1).getIntValue("code"));
        assertEquals(1.0, HostExample.probe(out.getPath()).getDoubleValue("duration"), 0.1);
        params.put("command", "-i /no/such.mp4 -y " + out);
        h.plug.FFmpeg(params, h.callback("log"), h.callback("apply"));
        assertEquals(-1, h.await(0, 1, -1).getIntValue("code"));
    }

    @Test
    public void ffmpegCancelStopsTheCommand() throws Exception {
        JSONObject params = new JSONObject();
        params.put("command", "-re -i " + Videos.make(640, 360, 30) + " -y target/test-videos/cancelled.mp4");
        h.plug.FFmpeg(params, h.callback("log"), h.callback("apply"));
        h.payloads.poll(60, TimeUnit.SECONDS);
        HostExample.runLooper(Duration.ofMillis(300));
        h.plug.ffmpegCancel();
        assertEquals(1, h.await(0, 1, -1).getIntValue("code"));
    }
}
