/*
 * Lets the user pick a time range and a crop rectangle on a playing video, then cuts the video
 * with FFmpeg and returns the result to the calling activity. Settings arrive as intent extras,
 * and onCreate wires a MediaPlayer to a TextureView, sizes the view and the crop overlay to the
 * video's aspect, and starts a 10 ms timer that refreshes the range view. The confirm button calls
 * cropVideo, which maps the overlay rectangle from view pixels to video pixels, builds the FFmpeg
 * argument list and runs it asynchronously, feeding log lines through getTime to the circular
 * progress view. The croping flag is shared state: while it is set, taps on the overlay, the
 * confirm button and resuming playback are ignored. The result intent's type extra is 0 for an
 * encoded file, 1 for cancel or an unplayable video, and 2 when only the crop parameters are
 * returned.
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FreeCutActivity2 extends AppCompatActivity {

    private TextureView mTextureView;
    private TextView durationText;
    private MediaPlayer mediaPlayer;
    private ClippingRangeView clippingRangeView;
    private VideoSliceSeekBar videoSliceSeekBar;
    private CropOverlayView cropOverlayView;
    /**
     * True from the moment an FFmpeg run starts until it fails for good; it stays true across the
     * automatic retry.
     */
    private boolean croping = false;
    /**
     * When set from the intent, the crop overlay is hidden and the whole frame is encoded,
     * optionally scaled.
     */
    private boolean isHideCrop = false;
    private Handler handler;
    private Runnable updateProgressRunnable;

    private int displayHeight;
    private int displayWidth;
    /**
     * Counts encoding attempts for one confirm tap; the confirm button resets it to 1 and a first
     * hardware-encoder failure sets it to 2, so only one retry happens.
     */
    private int cropNum =1;
    private CircularProgressView circularProgressView;
    private Surface mSurface;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setSystemUiVisibility replaces the flags rather than adding to them, so the second call
        // further down holds the flags that stay in effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setStatusBarColor(Color.parseColor("#00000000"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_video_free_cut2);
        isHideCrop = getIntent().getBooleanExtra("isHideCrop", false);

        clippingRangeView = findViewById(R.id.clippingRangeView);
        String setCropFrameColor = getIntent().getStringExtra("setCropFrameColor");
        clippingRangeView.setCropFrameColor(setCropFrameColor);

        RelativeLayout boxView = findViewById(R.id.BoxView);
        String backgroundColor = getIntent().getStringExtra("backgroundColor");
        // Only strings containing '#' are parsed as colors; anything else leaves the layout's own
        // background.
        if (!TextUtils.isEmpty(backgroundColor)&&backgroundColor.contains("#")){
            boxView.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        mTextureView = findViewById(R.id.video_view);
        durationText = findViewById(R.id.durationText);
        videoSliceSeekBar = findViewById(R.id.videoSliceSeekBar);
        cropOverlayView = findViewById(R.id.cropOverlayView);
        String cropFrameParam = getIntent().getStringExtra("cropFrameParam");

        circularProgressView = findViewById(R.id.progressView);

        String ratio = getIntent().getStringExtra("ratio");
        if (TextUtils.isEmpty(ratio)){
            cropOverlayView.setAspectRatioMode(CropOverlayView.AspectRatioMode.FREE, null);
        }else{
            // A ratio such as "16/9" becomes a fixed aspect of 16 / 9 ≈ 1.78; indexOf must be
            // above 0, so a string that starts with '/' or has no '/' falls to the free mode.
            if (ratio.indexOf("/")>0) {
                String[] split = ratio.split("/");
                float a = Float.parseFloat(split[0]);
                float b = Float.parseFloat(split[1]);
                cropOverlayView.setAspectRatioMode(CropOverlayView.AspectRatioMode.FIXED, a / b);
            }else{
                cropOverlayView.setAspectRatioMode(CropOverlayView.AspectRatioMode.FREE, 16 / 9f);
            }
        }

        String videoPath = getIntent().getStringExtra("videoPath");
        // Display width is read once here and later used as the TextureView width for landscape
        // videos.
        Display disp = getWindowManager().getDefaultDisplay();
        displayWidth = disp.getWidth();
        displayHeight = disp.getHeight();

        mediaPlayer = new MediaPlayer();
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The Surface wraps the TextureView's texture so the MediaPlayer draws its frames
                // into the view.
                mSurface = new Surface(surface);
                mediaPlayer.setSurface(mSurface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself after the
                // wrapping Surface is released here.
                mSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        cropOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps toggle play and pause only while no encoding is running.
                if (croping)return;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        });

        Uri uri = Uri.parse(videoPath);
        try {
            mediaPlayer.setDataSource(this, uri);
            // prepare() is synchronous, so it completes here. The prepared listener is registered
            // afterwards, below.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A video that can't be opened ends the screen at once with a toast and a type 1
            // result, before the handler and buttons are set up.
            closeUnplayable(this);
            return;
        }
        clippingRangeView.setIntentData(getIntent());
        videoSliceSeekBar.setVideoPath(videoPath, new TextureView(this));
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration text is written only while empty; for example 12340 ms is formatted
                // as "12.34s".
                if (TextUtils.isEmpty(durationText.getText())){
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    String result = decimalFormat.format(mp.getDuration() / 1000F);
                    durationText.setText(result+"s");
                }
                clippingRangeView.setMediaPlayer(mp, durationText);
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

                        if (videoWidth < videoHeight) {
                            // Portrait video fills the parent's height and takes a proportional
                            // width; for example a 1080x1920 video in a 1600 px tall parent gets a
                            // width of 1080/1920*1600 = 900.
                            float v = ((float) videoWidth / videoHeight) * ((View) mTextureView.getParent()).getHeight();
                            layoutParams.height = ((View) mTextureView.getParent()).getHeight();
                            layoutParams.width = (int) v;
                        } else {
                            // 设置TextureView的大小为屏幕宽度和相应比例的视频高度
                            layoutParams.height = (int) (((float) videoHeight / videoWidth) * displayWidth); // 按比例计算高度
                            layoutParams.width = displayWidth;
                        }
                        mTextureView.setLayoutParams(layoutParams);
                        // The overlay gets the same LayoutParams object as the TextureView, so its
                        // crop rectangle is in the same pixel space that cropVideo later scales by
                        // the TextureView's size.
                        cropOverlayView.setLayoutParams(layoutParams);
                        // The crop frame settings from the intent are applied only after the
                        // overlay has its final size.
                        JSONObject cropFrameParamJson = JSONObject.parseObject(cropFrameParam);
                        cropOverlayView.setCropFrameParam(cropFrameParamJson);
                        cropOverlayView.updateLay();
                    }
                });
                if (isHideCrop){
                    cropOverlayView.setVisibility(View.GONE);
                }else{
                    cropOverlayView.setVisibility(View.VISIBLE);
                }
                mp.start();
            }
        });

        handler = new Handler(Looper.getMainLooper());
        // Reposts itself every 10 ms on the main thread for the life of the activity; onDestroy
        // removes it.
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                handler.postDelayed(this, 10);
            }
        };
        handler.post(updateProgressRunnable);

        ImageView cancel = findViewById(R.id.cancel);
        ImageView check = findViewById(R.id.check);
        String cancelIcon = getIntent().getStringExtra("cancelIcon");
        String confirmIcon = getIntent().getStringExtra("confirmIcon");
        // Custom icons are loaded from file paths only when the file exists; otherwise the
        // layout's default images remain.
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
                mediaPlayer.pause();
                // FFmpegKit.cancel() with no session id cancels every running session, which makes
                // the completion callback report CANCEL and do nothing.
                if (croping){
                    FFmpegKit.cancel();
                }
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                FreeCutActivity2.this.setResult(Activity.RESULT_OK, intent);
                FreeCutActivity2.this.finish();
            }
        });
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (croping)return;
                mediaPlayer.pause();
                // Each confirm tap starts with the hardware-encoder attempt counter reset, so one
                // retry is allowed per tap.
                cropNum=1;
                int codecs = getIntent().getIntExtra("codecs", 0);
                cropVideo(videoPath, codecs);
            }
        });

    }

    /**
     * Builds and runs one FFmpeg cut for the current range and crop; codecs 1 means libx264, 2
     * means libx265, any other value the Android hardware H.264 encoder with one automatic
     * fallback to libx264.
     */
    private void cropVideo(String videoPath,int codecs){
        
        long startTime = clippingRangeView.getStartTime();
        long endTime = clippingRangeView.getEndTime();
        RectF cropRect = cropOverlayView.getCropRect();
        long duration = endTime- startTime;

        // maxtime is in seconds while the range is in milliseconds; a value of 0 disables the
        // limit.
        long maxTime = getIntent().getIntExtra("maxtime",0);
        String maxTimeTip = getIntent().getStringExtra("maxTimeTip");
        if (TextUtils.isEmpty(maxTimeTip)){
            maxTimeTip="裁剪视频时间最大不能超过"+maxTime+"秒";
        }
        // For example maxtime 60 and a 61000 ms range give 61000 > 60000, so a toast is shown and
        // nothing is encoded.
        if (duration > maxTime*1000 && maxTime>0) {
            Toast.makeText(FreeCutActivity2.this, maxTimeTip, Toast.LENGTH_SHORT).show();
            return;
        }
        String outVideoPath = getIntent().getStringExtra("outVideoPath");

        // Converts overlay coordinates, measured in TextureView pixels, to video pixels; for
        // example a 1920 px wide video in a 1080 px wide view gives a ratio of about 1.78.
        float widthRatio = (float) mediaPlayer.getVideoWidth() / (float) mTextureView.getWidth();
        float heightRatio = (float) mediaPlayer.getVideoHeight() / (float) mTextureView.getHeight();
        // The mask clears the lowest bit, rounding the offset down to an even number; for example
        // a left of 177 becomes 176.
        int left = (int) (cropRect.left * widthRatio) &0xFFFFFFFE;
        int top = (int) (cropRect.top * heightRatio)&0xFFFFFFFE;
         int width= (int) ((cropRect.right - cropRect.left) * widthRatio);
         int height= (int) ((cropRect.bottom - cropRect.top) * heightRatio);
        // Width and height are rounded up to even values instead, so a 301 px wide crop becomes
        // 302.
        if (width%2!=0)width=width+1;
        if (height%2!=0)height=height+1;
        String resolution = getIntent().getStringExtra("resolution");
        String scaleFilter="";
        // size of the output video, reported back on success
        int outWidth = width;
        int outHeight = height;
        if (!TextUtils.isEmpty(resolution)) {
            // A resolution such as "720p" sets the output width to 720 (made even) and the height
            // keeps the crop's aspect; for example a 400x300 crop gives round(720*0.75) = 540, so
            // the filter becomes ",scale=720:540,setsar=1:1".
            int scaleWidth = Integer.parseInt(resolution.replace("p", ""))&0xFFFFFFFE;
            int scaleHeight = Math.round(scaleWidth * ((float)height / (float)width))&0xFFFFFFFE;
            scaleFilter= String.format(",scale=%d:%d,setsar=1:1", scaleWidth, scaleHeight);
            outHeight=scaleHeight;
            outWidth=scaleWidth;
        }
        // Zero, the default when the extra is absent, means the keyframe interval falls back to 25
        // frames and the frame rate to 24.
        int gop = getIntent().getIntExtra("gop",0);
        if (gop==0)gop=25;
        int framerate = getIntent().getIntExtra("framerate", 0);
        if (framerate==0)framerate=24;
        String bitrate = getIntent().getStringExtra("bitrate");
        String quality = getIntent().getStringExtra("quality");
        if (quality==null)quality="";
        // rate option for the hardware encoder
        String[] bitrateArg = new String[0];
        // An explicit bitrate extra wins over the quality preset for the hardware encoder; with
        // neither, the hardware encoder gets no rate option.
        if (TextUtils.isEmpty(bitrate)){
            // A missing quality is read as "", which adds no rate option.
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

        // The quality preset also picks a constant rate factor for the software encoders; lower
        // values mean higher quality, and an unknown or empty quality keeps 23.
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
        // Software encoders use -crf only when no bitrate extra is given; otherwise they get the
        // same -b:v option as the hardware encoder.
        if (TextUtils.isEmpty(bitrate)){
            rateArg=new String[]{"-crf", crf};
        }
        List<String> cmd = new ArrayList<>();
        cmd.add("-i");
        cmd.add(videoPath);
        // The -ss and -t options follow -i, so FFmpeg applies them to the output: for example
        // startTime 2500 ms and a 4000 ms range give "-ss 2.500000 -t 4.000000".
        cmd.add("-ss");
        // Locale.US keeps the decimal point FFmpeg expects in any locale
        cmd.add(String.format(Locale.US, "%f", startTime / 1000F));
        cmd.add("-t");
        cmd.add(String.format(Locale.US, "%f", duration / 1000F));
        if (!isHideCrop){
            cmd.add("-vf");
            // The crop filter uses FFmpeg's order of width, height, x, y, followed by the optional
            // scale filter from the resolution extra.
            cmd.add(String.format("crop=%d:%d:%d:%d%s", width, height, left, top, scaleFilter));
        }else{
            String fullFrameScale="";
            // the whole frame is kept, so that is the output size
            outWidth=mediaPlayer.getVideoWidth();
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
                // Without a crop filter in front, the leading comma of the scale string is dropped
                // so the filter chain starts with "scale=".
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
            addRateArg(cmd, rateArg);
        } else if (codecs == 2) {
            cmd.add("libx265");
            addRateArg(cmd, rateArg);
            // The hvc1 tag marks the HEVC stream in the way many players, such as Apple's, expect
            // inside MP4 files.
            cmd.add("-tag:v");
            cmd.add("hvc1");
        } else {
            cmd.add("h264_mediacodec");
            // The hardware encoder gets bitrateArg, never the -crf option.
            addRateArg(cmd, bitrateArg);
        }
        cmd.add("-c:a");
        // Audio is copied as is, so only the video stream is re-encoded.
        cmd.add("copy");
        cmd.add("-y");
        cmd.add(outVideoPath);

        // With isCrop false and the overlay shown, no encoding runs: the range in milliseconds and
        // the crop rectangle in video pixels are returned as a type 2 result.
        if (!getIntent().getBooleanExtra("isCrop",true)&&!isHideCrop){
            Intent intent = new Intent();
            intent.putExtra("type", 2);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra("left", left);
            intent.putExtra("top", top);
            intent.putExtra("duration", duration);
            FreeCutActivity2.this.setResult(Activity.RESULT_OK, intent);
            FreeCutActivity2.this.finish();
            return;
        }else{
            croping=true;
            // While encoding, the range view is disabled and the overlay is hidden; the failure
            // path below restores both.
            clippingRangeView.setDisable(true);

            circularProgressView.setVisibility(View.VISIBLE);
            // Progress starts at 1 so the indicator is visible before the first FFmpeg log line
            // arrives.
            circularProgressView.setProgress(1);
            cropOverlayView.setVisibility(View.GONE);

            // Copies of the output size for the callbacks below, which need variables that no
            // longer change.
            int finalWidth = outWidth;
            int finalHeight = outHeight;
            try {
                FFmpegKit.executeWithArgumentsAsync(cmd.toArray(new String[0]), new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(final FFmpegSession session) {

                        // The callback runs off the main thread, so every view change and the
                        // retry are posted to the UI thread.
                        if (session.getReturnCode().getValue() == ReturnCode.SUCCESS) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    circularProgressView.setProgress(100);
                                }
                            });
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The result is delivered 500 ms after progress reaches 100, so the
                            // full indicator is seen before the screen closes.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", 0);
                                    intent.putExtra("outpath", outVideoPath);
                                    intent.putExtra("outHeight", finalHeight);
                                    intent.putExtra("outWidth", finalWidth);
                                    intent.putExtra("duration", duration);
                                    FreeCutActivity2.this.setResult(Activity.RESULT_OK, intent);
                                    FreeCutActivity2.this.finish();
                                }
                            },500);
                        } else if (session.getReturnCode().getValue() == ReturnCode.CANCEL) {
                            // cancelled by the user, nothing to do
                        } else {
                            // the hardware encoder failed once: retry with libx264
                            if (cropNum==1&&codecs==0){
                                cropNum=2;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The retry runs cropVideo again from the start on the UI
                                        // thread with codecs 1, while croping is still true.
                                        cropVideo(videoPath,1);
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errorTipText = getIntent().getStringExtra("errorTipText");
                                        if (!TextUtils.isEmpty(errorTipText)) {
                                            Toast.makeText(FreeCutActivity2.this, errorTipText, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(FreeCutActivity2.this, "~裁剪视频出错了~", Toast.LENGTH_SHORT).show();
                                        }
                                        circularProgressView.setVisibility(View.GONE);
                                        cropOverlayView.setVisibility(View.VISIBLE);
                                        clippingRangeView.setDisable(false);
                                        croping = false;
                                    }
                                });
                            }
                        }
                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {
                        // Every FFmpeg log line passes through getTime, which picks out the
                        // progress lines.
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


    /** The video can't be played: says so and closes the free-cut screen as cancelled (type 1). */
    static void closeUnplayable(Activity activity) {
        // Static so it needs only the activity; the error text extra overrides the built-in
        // message.
        String errorTipText = activity.getIntent().getStringExtra("errorTipText");
        Toast.makeText(activity, TextUtils.isEmpty(errorTipText) ? "~裁剪视频出错了~" : errorTipText, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Appends each non-null option in order; an empty array adds nothing to the command.
     */
    static void addRateArg(List<String> cmd, String[] rateArg) {
        for (String arg : rateArg) {
            if (arg != null) {
                Collections.addAll(cmd, arg);
            }
        }
    }

    // 根据 FFmpeg 日志中的 time= 更新进度
    private void getTime(String message, long duration) {
        // Only FFmpeg progress lines with a numeric time= value are used. Lines reporting N/A are
        // skipped, and so is a time= the pattern can't read, such as a negative one.
        if (message.indexOf("frame=")>=0) {
            if (message.indexOf("time=")>0){
           if (message.indexOf("N/A")<0){
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // 提取时间信息
                       String timeString = extractTime(message);
                       if (timeString==null)return;
                       // Progress is elapsed encoded milliseconds over the range plus 1000 ms; for
                       // example time=00:00:05.00 with a 10000 ms range gives 5000/11000*100 = 45,
                       // and the value is capped at 100.
                       int i = (int)((convertTimeToSeconds(timeString)*1000/(duration+1000))*100);

                       if (i>100)i=100;
                       circularProgressView.setProgress(i);
                   }
               });

           }
            }
        }
    }

    /**
     * Returns the first run of digits, colons and dots after "time="; for example "frame= 120
     * fps=30 time=00:00:04.80 bitrate=..." gives "00:00:04.80", and null when there is no match.
     */
    static String extractTime(String input) {
        Pattern pattern = Pattern.compile("time=([0-9:.]+)");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Expects exactly hours:minutes:seconds; for example "01:02:03.50" gives 3600 + 120 + 3.5 =
     * 3723.5 seconds.
     */
    static double convertTimeToSeconds(String timeString) {
        String[] parts = timeString.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        return hours * 3600 + minutes * 60 + seconds;
    }

    private void updateProgress() {
        // Called every 10 ms by updateProgressRunnable.
        clippingRangeView.updateProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes on return to the screen only while no encoding is running, so the video
        // stays paused during a cut.
        if (!croping) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handler is null when onCreate closed the screen before making it
        if (handler!=null)handler.removeCallbacks(updateProgressRunnable);
        // The player is released after the timer is stopped, so no further updateProgress call
        // runs once the screen is gone.
        mediaPlayer.release();
        videoSliceSeekBar.onDestroy();
    }

    @Override
    public void onBackPressed() {

    }
}
