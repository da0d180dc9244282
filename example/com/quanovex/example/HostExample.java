package com.quanovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.videocrop.R;
import com.quanovex.videocrop.VideoCropPlug;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the JS app host (uni-app) for VideoCropPlug under Robolectric, Android's
 * stand-in here. It makes the module, calls one @JSMethod with the params JSON, prints every
 * callback payload, plays the user on the screen the module starts and hands its result to
 * onActivityResult. Robolectric's MediaPlayer and MediaMetadataRetriever decode nothing, so it
 * tells them the video's facts, read with ffprobe, as the device's decoder would.
 *
 * For the picker (job getPicture) it plays the host and the media store through PickerHost.
 *
 * mvn -q test -Dtest=HostExample -Djob=openCrop -Dparams='{"url":"/tmp/in.mp4","ratio":"1/1"}' [-Daction=cancel]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Every payload a callback got, in order: await takes them, seen keeps them. */
    public final BlockingQueue<Object> payloads = new LinkedBlockingQueue<>();
    /**
     * seen keeps every payload, including those await and awaitLine take and drop.
     */
    public final List<Object> seen = new CopyOnWriteArrayList<>();
    public Activity host;
    public VideoCropPlug plug;
    private ShadowActivity.IntentForResult started;
    private ActivityController<? extends Activity> screen;
    private boolean shown;

    @Test
    public void run() throws Exception {
        // With no -Dparams this is an empty object, so url and command read as null and the jobs
        // below skip their waits.
        JSONObject params = JSON.parseObject(System.getProperty("params", "{}"));
        String action = System.getProperty("action", "confirm");
        start();
        if (params.getString("url") != null) {
            tellFacts(params.getString("url").replace("file://", ""));
        }
        // several jobs, comma-separated, run one after the other on one module
        for (String job : System.getProperty("job", "getVideoInfo").split(",")) {
            // Every job gets its own callback but all feed one queue, so a later await can take a
            // payload left over from an earlier job.
            run(job, params, action);
        }
    }

    private void run(String job, JSONObject params, String action) throws Exception {
        JSCallback callback = callback(job);
        // A command counts only when it is non-empty; FFprobe and FFmpeg wait for output only
        // then.
        boolean command = params.getString("command") != null && !params.getString("command").isEmpty();
        switch (job) {
            case "openCrop":
                plug.openCrop(params, callback);
                playScreen(action);
                break;
            case "openFreeCut":
                plug.openFreeCut(params, callback);
                playScreen(action);
                break;
            case "videoToZip":
                plug.videoToZip(params, callback);
                if (action.equals("cancel")) {
                    // Waits up to 60 s for the first payload of any kind, so the job has started
                    // before it is cancelled.
                    payloads.poll(60, TimeUnit.SECONDS);
                    plug.cancel();
                }
                // Progress payloads are skipped; the wait ends on the first payload carrying one
                // of these codes.
                await(0, 2, -1, -2, -3, -4);
                break;
            case "deleteCache":
                File cache = new File(host.getExternalCacheDir(), "cropVideo");
                System.out.println("files in cropVideo/: " + (cache.exists() ? cache.list().length : 0));
                plug.deleteCache();
                // Gives deleteCache half a second before the files are counted again.
                Thread.sleep(500);
                System.out.println("files left in cropVideo/: " + (cache.exists() ? cache.list().length : 0));
                break;
            case "getVideoInfo":
                plug.getVideoInfo(params, callback);
                break;
            case "FFprobe":
                plug.FFprobe(params, callback);
                if (command) {
                    awaitLine("执行");
                }
                break;
            case "FFmpeg":
                // Log lines are printed as "FFmpeg log" and the result under the job name; both
                // land in the same queue.
                plug.FFmpeg(params, callback("FFmpeg log"), callback);
                if (action.equals("cancel")) {
                    // 300 ms lets the command start before ffmpegCancel is called.
                    Thread.sleep(300);
                    plug.ffmpegCancel();
                }
                if (command) {
                    await(0, 1, -1);
                }
                break;
            case "getPicture":
                // The number of items to tick comes from -Dcount and defaults to 2.
                UTSJSONObject result = PickerHost.pick(uts(params), Integer.getInteger("count", 2));
                System.out.println("getPictureByJs: mediaArray=" + result.get("mediaArray"));
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /** The options object as the host's Kotlin runtime hands it on. */
    public static UTSJSONObject uts(JSONObject json) {
        UTSJSONObject options = new UTSJSONObject();
        // Only nested JSONObjects are converted recursively; arrays and all other values are
        // passed on as they are.
        json.forEach((key, value) -> options.set(key, value instanceof JSONObject ? uts((JSONObject) value) : value));
        return options;
    }

    /** The host's side: an activity, and the module made with a page instance on it. */
    public void start() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        plug = new VideoCropPlug();
        // Set before any job runs, as the host does for every module it creates.
        plug.mWXSDKInstance = new WXSDKInstance(host, "file:///storage/apps/__UNI__/www/app-service.js");
    }

    public JSCallback callback(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                // One-shot and kept-alive invocations are recorded the same way.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + ": " + data);
                payloads.add(data);
                seen.add(data);
            }
        };
    }

    /** A video's duration, width, height and rotation, read with ffprobe. */
    public static JSONObject probe(String path) throws Exception {
        // Output lines look like "width=1920", "rotation=-90" or "duration=12.345000".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_side_data=rotation:format=duration", "-of", "default=nw=1", path)
                .redirectErrorStream(true).start();
        JSONObject facts = new JSONObject();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Each line is split at the first "=" only, so a value may itself contain "=".
                String[] kv = line.split("=", 2);
                if (kv.length == 2) {
                    facts.put(kv[0], kv[1]);
                }
            }
        }
        // Called only after all output has been read, so the process cannot block on a full pipe.
        p.waitFor();
        return facts;
    }

    /** Tells Robolectric's decoders a file's duration, size and rotation, as the device's decoder would. */
    public static void tellFacts(String path) throws Exception {
        if (!new File(path).exists()) {
            return;
        }
        JSONObject facts = probe(path);
        // The IOException makes prepare() fail, which the crop screens answer by closing.
        if (facts.getString("duration") == null) { // not a video: the device's player can't prepare it
            ShadowMediaPlayer.addException(DataSource.toDataSource(Uri.parse(path).toString()), new IOException("Prepare failed."));
            return;
        }
        // Seconds become whole milliseconds, truncated: "12.345678" gives 12345.
        int duration = (int) (Double.parseDouble(facts.getString("duration")) * 1000);
        int width = facts.getIntValue("width");
        int height = facts.getIntValue("height");
        // Brought into 0..359: -90 gives 270. A missing rotation reads as 0.
        int rotation = (facts.getIntValue("rotation") % 360 + 360) % 360;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "" + rotation);
        // The player reports this duration and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.parse(path).toString()),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The player reports the displayed size, so a 1920x1080 stream rotated by 90 gives 1080
        // wide and 1920 high. The metadata above keeps the coded size and the rotation separately.
        boolean turned = rotation == 90 || rotation == 270;
        // A single static listener: the last tellFacts call sets the size for every player created
        // afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", turned ? height : width);
            ReflectionHelpers.setField(shadow, "videoHeight", turned ? width : height);
        });
    }

    /**
     * Starts the screen the module asked for, taps confirm (or cancel), runs the main looper until
     * the screen finishes and hands its result to the module, as the host does.
     */
    public Activity playScreen(String action) throws Exception {
        Activity activity = openScreen();
        if (activity != null) {
            // Any action other than "cancel" taps confirm.
            activity.findViewById(action.equals("cancel") ? R.id.cancel : R.id.check).performClick();
            // Allows 60 s of wall time, enough for an encode to finish.
            finishScreen(60000);
        }
        return activity;
    }

    /** Starts the screen the module asked for and lets it settle: prepared, laid out. */
    public Activity openScreen() throws Exception {
        // Null when the module started no screen; the job then ends without any tap.
        started = shadowOf(host).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        Class<? extends Activity> screenClass =
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // as on a device, a screen that finishes in onCreate is destroyed without being shown
        screen = Robolectric.buildActivity(screenClass, started.intent).create();
        // shown records whether the screen got past create, so finishScreen pauses and stops only
        // a screen that was started.
        shown = !screen.get().isFinishing();
        if (shown) {
            screen.start().postCreate(null).resume().visible();
        }
        // 500 ms lets the synchronous prepare finish and the posted layout run.
        runLooper(Duration.ofMillis(500));
        return screen.get();
    }

    /** Runs the main looper until the screen finishes, at most that long, and hands on its result. */
    public boolean finishScreen(long millis) throws Exception {
        Activity activity = screen.get();
        // The FFmpeg worker posts its result to the main looper, which only runs inside runLooper,
        // so the looper is advanced in 50 ms slices until the screen finishes or wall time runs
        // out.
        for (long end = System.currentTimeMillis() + millis; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            runLooper(Duration.ofMillis(50));
        }
        if (!activity.isFinishing()) {
            return false;
        }
        ShadowActivity shadow = shadowOf(activity);
        // Uses the request code of the original start, so the module can match the result to its
        // request.
        plug.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        if (shown) {
            // A screen that finished in onCreate was never started, so it goes straight to
            // destroy.
            screen.pause().stop();
        }
        screen.destroy();
        return true;
    }

    /** Lets the main looper run for that long on Robolectric's clock, with real time for the workers. */
    public static void runLooper(Duration time) throws InterruptedException {
        // Each step sleeps 10 ms of real time for worker threads, then advances the looper clock
        // by 10 ms. 55 ms runs 6 steps (60 ms); anything under 10 ms runs none.
        for (long step = 0; step < time.toMillis(); step += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits for a payload, other than progress, whose code is one of the given ones, and returns it. */
    public JSONObject await(int... codes) throws Exception {
        // Each poll waits up to 60 s, so null means 60 s of silence, not a total deadline.
        // Payloads that don't match are consumed here and remain only in seen.
        for (Object p; (p = payloads.poll(60, TimeUnit.SECONDS)) != null; ) {
            // Progress payloads are skipped even when their code matches.
            if (p instanceof JSONObject && !((JSONObject) p).containsKey("progress")) {
                for (int code : codes) {
                    if (((JSONObject) p).getIntValue("code") == code) {
                        return (JSONObject) p;
                    }
                }
            }
        }
        return null;
    }

    /** Waits for a text payload that starts with the given words. */
    public String awaitLine(String start) throws Exception {
        // Payloads of any type are compared through toString.
        for (Object p; (p = payloads.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (p.toString().startsWith(start)) {
                return p.toString();
            }
        }
        return null;
    }
}
