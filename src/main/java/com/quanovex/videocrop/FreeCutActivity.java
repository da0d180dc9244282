/*
 * Shows a video on a TextureView with a crop frame over it and a trim bar below, then turns the
 * chosen range and frame into FFmpeg arguments and encodes them. onCreate reads the intent's
 * styling, ratio and paths and prepares a MediaPlayer synchronously. Once the player is prepared,
 * the video and overlay are sized after layout, and a 10 ms tick starts driving the trim bar.
 * Confirm calls cropVideo, which either returns the range and frame in video pixels or runs
 * FFmpegKit asynchronously, moving the progress ring from its log and finishing with the output
 * path. The croping flag, held from the start of an encode until it fails, locks playback and
 * confirm.
 */
package com.quanovex.videocrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Free cut screen of UIStyle 1: the same crop and encode as FreeCutActivity2, with
 * HorizontalListView as the trim bar. The result contract is the same, so
 * VideoCropPlug.onActivityResult serves both screens.
 */
public class FreeCutActivity extends AppCompatActivity {

    private TextureView mTextureView;
    private TextView durationText;
    private MediaPlayer mediaPlayer;
    private HorizontalListView horizontalListView; //裁剪条
    private VideoSliceSeekBar videoSliceSeekBar;
    private CropOverlayView cropOverlayView;
    /**
     * True from the start of an encode until it fails; it blocks the overlay's play toggle,
     * confirm and the playback resume in onResume, and makes cancel stop FFmpeg.
     */
    private boolean croping = false;
    /**
     * From the isHideCrop extra: hides the overlay and makes cropVideo keep the whole frame.
     */
    private boolean isHideCrop = false;
    private Handler handler;
    private Runnable updateProgressRunnable;

    /**
     * Screen width in pixels, read once in onCreate; landscape videos are sized to it.
     */
    private int displayWidth;
    /**
     * Attempt counter for the encoder fallback: 1 on each confirm, 2 once the hardware encoder has
     * failed and libx264 is being tried.
     */
    private int cropNum =1;
    private CircularProgressView circularProgressView;
    /**
     * Wraps the TextureView's SurfaceTexture as the player's video output; released when the
     * texture is destroyed.
     */
    private Surface mSurface;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent status bar plus these flags let the layout run under the status and
        // navigation bars, with navigation hidden and shown only briefly on a swipe (immersive
        // sticky).
        getWindow().setStatusBarColor(Color.parseColor("#00000000"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_video_free_cut);
        isHideCrop = getIntent().getBooleanExtra("isHideCrop", false);

        RelativeLayout boxView = findViewById(R.id.BoxView);
        String backgroundColor = getIntent().getStringExtra("backgroundColor");
        // A color is applied only when the extra is non-empty and contains '#'; otherwise the
        // layout's own color stays.
        if (!TextUtils.isEmpty(backgroundColor)&&backgroundColor.contains("#")){
            boxView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        // 底部区域颜色
        View bottomBox = findViewById(R.id.bottomBoxColor);
        String bottomBoxColor = getIntent().getStringExtra("bottomBoxColor");
        // Same rule as the background color.
        if (!TextUtils.isEmpty(bottomBoxColor)&&bottomBoxColor.contains("#")){
            bottomBox.setBackgroundColor(Color.parseColor(bottomBoxColor));
        }

        mTextureView = findViewById(R.id.video_view);
        durationText = findViewById(R.id.durationText);
        videoSliceSeekBar = findViewById(R.id.videoSliceSeekBar);
        horizontalListView = findViewById(R.id.aliyun_list_layout);
        cropOverlayView = findViewById(R.id.cropOverlayView);
        // Kept as a string and parsed only after the video is sized, once the overlay has its
        // final layout params.
        String cropFrameParam = getIntent().getStringExtra("cropFrameParam");

        circularProgressView = findViewById(R.id.progressView);

        String ratio = getIntent().getStringExtra("ratio");
        if (TextUtils.isEmpty(ratio)){
            cropOverlayView.setAspectRatioMode(CropOverlayView.AspectRatioMode.FREE, null);
        }else{
            // "4/3" fixes the crop aspect ratio; any other value leaves cropping free.
            if (ratio.indexOf("/")>0) {
                // '16/9' gives FIXED with about 1.78; a slash at index 0 such as '/9', or no slash
                // as in '3:4', takes the else branch below.
                String[] split = ratio.split("/");
                float a = Float.parseFloat(split[0]);
                float b = Float.parseFloat(split[1]);
                cropOverlayView.setAspectRatioMode(CropOverlayView.AspectRatioMode.FIXED, a / b);
            }else{
                // This FREE call passes 16/9 as its ratio argument, while the FREE call for an
                // empty ratio passes null.
                cropOverlayView.setAspectRatioMode(CropOverlayView.AspectRatioMode.FREE, 16 / 9f);
            }
        }

        String videoPath = getIntent().getStringExtra("videoPath");
        Display disp = getWindowManager().getDefaultDisplay();
        // Pixel width of the default display, read once at creation and not updated on rotation in
        // this class.
        displayWidth = disp.getWidth();

        // The player is created before its surface exists; it has no video output until
        // onSurfaceTextureAvailable hands it mSurface.
        mediaPlayer = new MediaPlayer();
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurface = new Surface(surface);
                mediaPlayer.setSurface(mSurface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mSurface.release();
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        cropOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While encoding, taps on the frame neither start nor pause playback.
                if (croping)return;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        });

        // Every 10 ms the trim bar moves its marker and loops the kept range. The ticks start
        // once the player is prepared, so the bar never reads an unprepared player.
        handler = new Handler(Looper.getMainLooper());
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                horizontalListView.setMediaPlayer(mediaPlayer, durationText);
                handler.postDelayed(this, 10);
            }
        };

        // The trim bar is handed the launch intent; cropVideo later reads the kept range from this
        // bar through getStartTime and getEndTime.
        horizontalListView.setIntentData(getIntent());
        // The slice bar gets the path and a TextureView that is never added to this layout.
        videoSliceSeekBar.setVideoPath(videoPath, new TextureView(this));
        // Registered before prepare(), so the listener also sees a prepare that completes
        // synchronously.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set only while the text is still empty; a video of 8500 ms shows '8.5s'.
                if (TextUtils.isEmpty(durationText.getText())){
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    String result = decimalFormat.format(mp.getDuration() / 1000F);
                    durationText.setText(result+"s");
                }
                // 获取视频的宽度和高度
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // 设置 TextureView 的宽度和高度，保持与视频相同的长宽比
                // The parent's height is 0 until the first layout, which comes after onPrepared, so
                // the sizing waits for it.
                ((View) mTextureView.getParent()).post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // Portrait video fills the parent height, landscape video the display width. The
                        // overlay gets the same layout params, so crop coordinates match the video shown.
                        if (videoWidth < videoHeight) {
                            // Portrait example: a 1080x1920 video in a 1600 px tall parent is
                            // shown at 900x1600.
                            float v = ((float) videoWidth / videoHeight) * ((View) mTextureView.getParent()).getHeight();
                            layoutParams.height = ((View) mTextureView.getParent()).getHeight();
                            layoutParams.width = (int) v;
                        } else {
                            // 设置TextureView的大小为屏幕宽度和相应比例的视频高度
                            layoutParams.height = (int) (((float) videoHeight / videoWidth) * displayWidth); // 按比例计算高度
                            layoutParams.width = displayWidth;
                        }
                        mTextureView.setLayoutParams(layoutParams);
                        cropOverlayView.setLayoutParams(layoutParams);
                        JSONObject cropFrameParamJson = JSONObject.parseObject(cropFrameParam);
                        // The frame settings are applied only after the overlay has taken the
                        // video's layout params.
                        cropOverlayView.setCropFrameParam(cropFrameParamJson);
                        cropOverlayView.updateLay();
                    }
                });
                // Decided on each prepare; with isHideCrop the overlay is gone, so it also takes
                // no play/pause taps.
                if (isHideCrop){
                    cropOverlayView.setVisibility(View.GONE);
                }else{
                    cropOverlayView.setVisibility(View.VISIBLE);
                }
                mp.start();
                handler.post(updateProgressRunnable);
            }
        });
        Uri uri = Uri.parse(videoPath);
        try {
            mediaPlayer.setDataSource(this, uri);
            // Synchronous prepare: an unreadable or unsupported file throws IOException here.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, onCreate returns before cancel and confirm get listeners; the handling
            // of the screen is left to FreeCutActivity2.closeUnplayable.
            FreeCutActivity2.closeUnplayable(this);
            return;
        }

        ImageView cancel = findViewById(R.id.cancel);
        ImageView check = findViewById(R.id.check);
        String cancelIcon = getIntent().getStringExtra("cancelIcon");
        String confirmIcon = getIntent().getStringExtra("confirmIcon");
        // Custom icons are file paths; a null path or a missing file keeps the layout's drawables.
        if (cancelIcon!=null&&new File(cancelIcon).exists()){
            Bitmap cancelImg = BitmapFactory.decodeFile(cancelIcon);
            cancel.setImageBitmap(cancelImg);
        }
        if (confirmIcon!=null&&new File(confirmIcon).exists()){
            Bitmap confirmImg = BitmapFactory.decodeFile(confirmIcon);
            check.setImageBitmap(confirmImg);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still reports RESULT_OK; the type extra tells the caller it was a cancel,
                // and a running encode is cancelled first.
                mediaPlayer.pause();
                if (croping){
                    FFmpegKit.cancel();
                }
                Intent intent = new Intent();
                // 0: encoded file, 1: cancelled, 2: crop parameters only
                intent.putExtra("type", 1);
                FreeCutActivity.this.setResult(Activity.RESULT_OK, intent);
                FreeCutActivity.this.finish();
            }
        });
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while an encode runs, so a second tap cannot start a parallel FFmpeg
                // session.
                if (croping)return;
                mediaPlayer.pause();
                // Each confirm starts with one fallback attempt available.
                cropNum=1;
                // 1 picks libx264, 2 picks libx265, and any other value, including the default 0,
                // picks the hardware h264_mediacodec.
                int codecs = getIntent().getIntExtra("codecs", 0);
                cropVideo(videoPath, codecs);
            }
        });

    }

    /**
     * Checks the kept range against maxtime, turns the overlay rectangle into even video-pixel
     * coordinates and builds the FFmpeg arguments. It then either returns crop parameters without
     * encoding or starts an async encode. Called from confirm with the intent's codecs, and again
     * from the failure callback with codecs 1.
     */
    private void cropVideo(String videoPath,int codecs){

        long startTime = horizontalListView.getStartTime();
        long endTime = horizontalListView.getEndTime();
        RectF cropRect = cropOverlayView.getCropRect();
        // Times are in milliseconds: a range from 2000 to 9500 gives 7500.
        long duration = endTime- startTime;

        long maxTime = getIntent().getIntExtra("maxtime",0);
        String maxTimeTip = getIntent().getStringExtra("maxTimeTip");
        if (TextUtils.isEmpty(maxTimeTip)){
            maxTimeTip="裁剪视频时间最大不能超过"+maxTime+"秒";
        }
        // maxtime is in seconds, 0 or less means no limit
        if (duration > maxTime*1000 && maxTime>0) {
            Toast.makeText(FreeCutActivity.this, maxTimeTip, Toast.LENGTH_SHORT).show();
            return;
        }
        String outVideoPath = getIntent().getStringExtra("outVideoPath");

        // View pixels to video pixels; offsets rounded down to even, sizes up to even.
        float widthRatio = (float) mediaPlayer.getVideoWidth() / (float) mTextureView.getWidth();
        float heightRatio = (float) mediaPlayer.getVideoHeight() / (float) mTextureView.getHeight();
        int left = (int) (cropRect.left * widthRatio) &0xFFFFFFFE;
        int top = (int) (cropRect.top * heightRatio)&0xFFFFFFFE;
        // Sizes are truncated first and an odd value is then raised by one: 563.2 becomes 563,
        // then 564.
        int width= (int) ((cropRect.right - cropRect.left) * widthRatio);
        int height= (int) ((cropRect.bottom - cropRect.top) * heightRatio);
        if (width%2!=0)width=width+1;
        if (height%2!=0)height=height+1;
        String resolution = getIntent().getStringExtra("resolution");
        String scaleFilter="";
        // size of the output video, reported back on success
        int outWidth = width;
        int outHeight = height;
        if (!TextUtils.isEmpty(resolution)) {
            // "720p" is the target width; the height follows the crop, both even
            int scaleWidth = Integer.parseInt(resolution.replace("p", ""))&0xFFFFFFFE;
            // A 1000x562 crop at '720p' gives 720 * 0.562 = 404.64, rounded to 405 and masked to
            // 404.
            int scaleHeight = Math.round(scaleWidth * ((float)height / (float)width))&0xFFFFFFFE;
            // setsar=1:1 sets square pixels, so the output displays at exactly scaleWidth by
            // scaleHeight.
            scaleFilter= String.format(",scale=%d:%d,setsar=1:1", scaleWidth, scaleHeight);
            outHeight=scaleHeight;
            outWidth=scaleWidth;
        }
        int gop = getIntent().getIntExtra("gop",0);
        // Zero or absent gop and framerate fall back to 25 and 24; they feed -g and -r below.
        if (gop==0)gop=25;
        int framerate = getIntent().getIntExtra("framerate", 0);
        if (framerate==0)framerate=24;
        String bitrate = getIntent().getStringExtra("bitrate");
        String quality = getIntent().getStringExtra("quality");
        // A null quality becomes empty because a switch on a null String throws
        // NullPointerException.
        if (quality==null)quality="";
        // rate option for the hardware encoder
        String[] bitrateArg = new String[0];
        // An explicit bitrate wins over quality; with neither, bitrateArg stays empty and the
        // hardware encoder gets no rate option.
        if (TextUtils.isEmpty(bitrate)){
            switch (quality){
                case "sd":
                    bitrateArg=new String[]{"-b:v", "2500k"};
                    break;
                case "ld":
                    bitrateArg=new String[]{"-b:v", "1200k"};
                    break;
                case "hd":
                    bitrateArg=new String[]{"-b:v", "4000k"};
                    break;
                case "ssd":
                    bitrateArg=new String[]{"-b:v", "8000k"};
                    break;
            }
        }else{
            bitrateArg=new String[]{"-b:v", bitrate};
        }

        // crf stays 23 for an empty or unknown quality; lower values mean higher quality for x264
        // and x265.
        String crf="23";
        switch (quality){
            case "sd":
                crf = "23";
                break;
            case "ld":
                crf = "28";
                break;
            case "hd":
                crf = "18";
                break;
            case "ssd":
                crf = "15";
                break;
        }
        // rate option for the software encoders: crf unless a bitrate is given
        String[] rateArg = bitrateArg;
        if (TextUtils.isEmpty(bitrate)){
            rateArg=new String[]{"-crf", crf};
        }
        List<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(videoPath);
        // -ss and -t come after -i, so they act on the output: FFmpeg decodes from the beginning
        // and drops everything before startTime.
        cmd.add("-ss");
        // Locale.US keeps the decimal point FFmpeg expects in any locale
        cmd.add(String.format(Locale.US, "%f", startTime / 1000F));
        cmd.add("-t");
        // -t is a length, not an end time: 7500 ms becomes 7.500000.
        cmd.add(String.format(Locale.US, "%f", duration / 1000F));
        if (!isHideCrop){
            cmd.add("-vf");
            // FFmpeg's crop takes w:h:x:y; with a resolution, the scale filter is appended to the
            // same chain.
            cmd.add(String.format("crop=%d:%d:%d:%d%s", width, height, left, top, scaleFilter));
        }else{
            // Crop hidden: full frame, scaled only when a resolution is given, after the source
            // aspect ratio.
            String fullFrameScale="";
            // the whole frame is kept, so that is the output size
            outWidth=mediaPlayer.getVideoWidth();
            // The source size serves as the output size unless a resolution rescales it below.
            outHeight=mediaPlayer.getVideoHeight();
            if (!TextUtils.isEmpty(resolution)) {
                int scaleWidth = Integer.parseInt(resolution.replace("p", ""))&0xFFFFFFFE;
                int scaleHeight = Math.round(scaleWidth * ((float) mediaPlayer.getVideoHeight() / (float)mediaPlayer.getVideoWidth()))&0xFFFFFFFE;
                fullFrameScale= String.format(",scale=%d:%d,setsar=1:1", scaleWidth, scaleHeight);
                outHeight=scaleHeight;
                outWidth=scaleWidth;
            }
            if (!TextUtils.isEmpty(fullFrameScale)){
                cmd.add("-vf");
                // substring(1) drops the leading comma, since scale is the first filter in this
                // chain.
                cmd.add(fullFrameScale.substring(1,fullFrameScale.length()));
            }
        }
        cmd.add("-r");
        cmd.add(String.format("%d", framerate));
        cmd.add("-g");
        cmd.add(String.format("%d", gop));
        cmd.add("-c:v");
        if (codecs == 1) {
            cmd.add("libx264");
            FreeCutActivity2.addRateArg(cmd, rateArg);
        } else if (codecs == 2) {
            cmd.add("libx265");
            FreeCutActivity2.addRateArg(cmd, rateArg);
            // Tags the HEVC track hvc1 instead of FFmpeg's default hev1, the tag Apple's players
            // accept.
            cmd.add("-tag:v");
            cmd.add("hvc1");
        } else {
            cmd.add("h264_mediacodec");
            // The hardware encoder only ever gets bitrateArg, never crf.
            FreeCutActivity2.addRateArg(cmd, bitrateArg);
        }
        cmd.add("-c:a");
        // Audio is copied without re-encoding; -y overwrites an existing output file.
        cmd.add("copy");
        cmd.add("-y");
        cmd.add(outVideoPath);

        // isCrop false: no encoding, the caller gets the range and the crop in video pixels
        if (!getIntent().getBooleanExtra("isCrop",true)&&!isHideCrop){
            // Reached only when the crop is shown, since with isHideCrop an encode runs whatever
            // isCrop says; width, height, left and top are the even video-pixel values computed
            // above.
            Intent intent = new Intent();
            intent.putExtra("type", 2);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra("left", left);
            intent.putExtra("top", top);
            intent.putExtra("duration", duration);
            FreeCutActivity.this.setResult(Activity.RESULT_OK, intent);
            FreeCutActivity.this.finish();
            return;
        }else{
            // 正在裁剪: playback, confirm and the trim handles are locked until an error
            croping=true;
            horizontalListView.setCropState(true);

            // The ring appears at 1% at once, so the encode shows as started before the first log
            // line; the overlay is hidden in the meantime.
            circularProgressView.setVisibility(View.VISIBLE);
            circularProgressView.setProgress(1);
            cropOverlayView.setVisibility(View.GONE);

            // Final copies for the callbacks, since outWidth and outHeight are reassigned above.
            int finalWidth = outWidth;
            int finalHeight = outHeight;
            try {
                // Returns at once; completion, each log line and statistics (unused here) arrive
                // as callbacks on FFmpegKit's threads.
                FFmpegKit.executeWithArgumentsAsync(cmd.toArray(new String[0]), new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(final FFmpegSession session) {
                        // FFmpegKit worker thread: view changes go to the main thread
                        if (session.getReturnCode().getValue() == ReturnCode.SUCCESS) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    circularProgressView.setProgress(100);
                                }
                            });
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The 500 ms delay lets the ring show 100% before the screen finishes
                            // with type 0, the output size and the clip duration.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", 0);
                                    intent.putExtra("outpath", outVideoPath);
                                    intent.putExtra("outHeight", finalHeight);
                                    intent.putExtra("outWidth", finalWidth);
                                    intent.putExtra("duration", duration);
                                    FreeCutActivity.this.setResult(Activity.RESULT_OK, intent);
                                    FreeCutActivity.this.finish();
                                }
                            },500);
                        } else if (session.getReturnCode().getValue() == ReturnCode.CANCEL) {
                            // cancelled by the user, nothing to do
                        } else {
                            // the hardware encoder failed once: retry with libx264
                            if (cropNum==1&&codecs==0){
                                // cropNum becomes 2 before the retry, so a second failure, now
                                // with codecs 1, shows the error instead of retrying again;
                                // croping stays true throughout.
                                cropNum=2;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cropVideo(videoPath,1);
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // errorTipText replaces the default message when it is
                                        // non-empty.
                                        String errorTipText = getIntent().getStringExtra("errorTipText");
                                        if (!TextUtils.isEmpty(errorTipText)) {
                                            Toast.makeText(FreeCutActivity.this, errorTipText, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(FreeCutActivity.this, "~裁剪视频出错了~", Toast.LENGTH_SHORT).show();
                                        }
                                        // Failure restores the editing state: ring hidden, overlay
                                        // and trim bar back, and confirm allowed again.
                                        circularProgressView.setVisibility(View.GONE);
                                        cropOverlayView.setVisibility(View.VISIBLE);
                                        horizontalListView.setCropState(false);
                                        croping = false;
                                    }
                                });
                            }
                        }
                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {
                        // Every FFmpeg log line passes through getTime; duration is the clip
                        // length in ms.
                        getTime(log.getMessage(), duration);
                    }
                }, new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {
                    }
                });
            } catch (Exception e) {
            }
        }
    }


    // 根据 FFmpeg 日志中的 time= 更新进度
    private void getTime(String message, long duration) {
        // Only status lines qualify: they contain frame= and time= (time= not at position 0), and
        // any line with N/A is skipped.
        if (message.indexOf("frame=")>=0&&message.indexOf("time=")>0&&message.indexOf("N/A")<0) {
            // Parsing and the ring update both run on the main thread, one posted runnable per
            // matching line.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // encoded time over clip length plus 1 s, so it stays below 100 until done
                    String timeString = FreeCutActivity2.extractTime(message);
                    if (timeString==null)return; // e.g. a negative time=
                    int i = (int)((FreeCutActivity2.convertTimeToSeconds(timeString)*1000/(duration+1000))*100);
                    if (i>100)i=100;
                    circularProgressView.setProgress(i);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen resumes playback unless an encode is running.
        if (!croping) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paused but not released, so onResume continues from the same position.
        mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The 10 ms tick is removed before release, so no queued tick runs against a released
        // player.
        handler.removeCallbacks(updateProgressRunnable);
        mediaPlayer.release();
        videoSliceSeekBar.onDestroy();
    }

    /** Back is swallowed: the screen is left through cancel or confirm, which set a result. */
    @Override
    public void onBackPressed() {

    }
}
