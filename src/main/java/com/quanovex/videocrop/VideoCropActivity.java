/*
 * Plays a local or remote video inside a scrollable frame and lets the user pick a time range and
 * a framing, then re-encodes that part with FFmpegKit and returns the output path to the caller.
 * Intent extras drive almost everything: source size, frame ratio, output size, codec, quality,
 * bitrate, time limit, colours and icons. Wide sources (width over height above 1) use a
 * horizontal scroller and its texture views; all others use a vertical scroller. Fill mode scales
 * the video to fit the output and pads it with black, while crop mode scales one side and crops at
 * the on-screen scroll offset. The shared croping flag locks playback toggling, scrolling, mode
 * switching and confirming while an encode runs. A failed first attempt with the built-in
 * MediaCodec encoder is retried once with libx264.
 */
package com.quanovex.videocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCropActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Screen size read in onCreate before fillMode or cropMode first run; both methods size the
     * scroll container from the width.
     */
    private int displayWidth;
    private int displayHeight;

    /**
     * For wide sources this is repointed to the texture view inside the horizontal scroller, so
     * the surface listener, tap handler and layout code all act on whichever view it holds.
     */
    private TextureView mTextureView;
    private MediaPlayer mediaPlayer;
    /**
     * Handed to the seek bar together with the video path. It is swapped the same way as
     * mTextureView and always receives the same LayoutParams object as that view.
     */
    private TextureView video_view2;
    private TextureView video_view3;
    private TextureView mTextureView2;
    private ScrollView scrollView;
    private HorizontalScrollView horizontalscrollView;
    /**
     * Supplies the chosen start and end in milliseconds, receives the media player once prepared,
     * and is polled every 10 ms through updateProgressRunnable.
     */
    private ClippingRangeView clippingRangeView;
    private TextView durationText;

    private VideoSliceSeekBar videoSliceSeekBar;
    private CircularProgressView progressView;
    private Handler handler;
    /**
     * Reposts itself after each run, so it keeps polling on the main thread until onDestroy
     * removes it.
     */
    private Runnable updateProgressRunnable;

    /**
     * Source dimensions from the intent, defaulting to 0. They feed videoScale and every aspect
     * calculation in the layout methods.
     */
    private int originalHeight;
    private int originalWidth;
    private String uri;
    /**
     * Frame ratio as "w/h". Fill mode maps unknown values, including "", to the source aspect.
     * Crop mode turns "" into "9/16" permanently. cropVideo splits the value on "/" to derive
     * output sizes.
     */
    private String ratio = "1/1";
    /**
     * When empty, crop mode derives one output side from ratio instead of using outWidth and
     * outHeight as given.
     */
    private String resolution = "";
    /**
     * Chooses which filter chain cropVideo builds, pad or crop. It is flipped by the mode tab and
     * by the "mode" extra.
     */
    private int modeType = 0;//0 适应模式 1 平铺模式

    private Bitmap modeCropIcon;
    private Bitmap modeFullIcon;

    /**
     * Source width divided by height: above 1 is wide, below 1 is tall, exactly 1 takes the square
     * branches. With both sizes 0 the result is NaN, which compares false both ways and so follows
     * the square and vertical paths.
     */
    private float videoScale = 0;

    /**
     * Set true only after a command is built and cleared only on final failure. While true,
     * scroller touches are consumed, taps and the mode tab and confirm button do nothing, onResume
     * skips playback and onDestroy cancels FFmpegKit.
     */
    private boolean croping = false;

    /**
     * Starts at 1 on each confirm. The failure callback sets it to 2, which makes cropVideo force
     * codecs to 1 on its next run.
     */
    private int cropNum = 1;//裁剪尝试次数
    /**
     * Created when the texture becomes available and released when it is destroyed.
     */
    private Surface mSurface;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setStatusBarColor(Color.parseColor("#00000000"));

        // setSystemUiVisibility replaces the whole flag set, so these flags are the ones in effect
        // after onCreate.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_video_crop);

        mTextureView = findViewById(R.id.video_view);
        mTextureView2 = findViewById(R.id.video_view4);
        scrollView = findViewById(R.id.scrollView);
        horizontalscrollView = findViewById(R.id.horizontalscrollView);
        videoSliceSeekBar = findViewById(R.id.videoSliceSeekBar);
        video_view2 = findViewById(R.id.video_view2);
        video_view3 = findViewById(R.id.video_view3);
        durationText = findViewById(R.id.durationText);
        progressView = findViewById(R.id.progressView);
        clippingRangeView = findViewById(R.id.clippingRangeView);
        originalHeight = getIntent().getIntExtra("originalHeight",0);
        originalWidth = getIntent().getIntExtra("originalWidth",0);
        String cropFrameColor = getIntent().getStringExtra("setCropFrameColor");
        clippingRangeView.setCropFrameColor(cropFrameColor);
        // Example: a 1920x1080 source gives 1.78, so the horizontal scroller is used.
        videoScale =  originalWidth /(float) originalHeight;
        // Normalised to "" so the equals checks and isEmpty tests later never see null.
        ratio = getIntent().getStringExtra("ratio");
        if (ratio == null) {
            ratio = "";
        }
        resolution = getIntent().getStringExtra("resolution");

        // The view swap must happen before the surface listener, tap handler, seek bar and layout
        // code use these fields, since they all bind to whatever the fields point to at that
        // moment.
        if(videoScale > 1){
            horizontalscrollView.setVisibility(View.VISIBLE);
            mTextureView = mTextureView2;
            video_view2 = video_view3;
        }else{
            scrollView.setVisibility(View.VISIBLE);
        }
        RelativeLayout BoxView = findViewById(R.id.BoxView);
        String backgroundColor = getIntent().getStringExtra("backgroundColor");
        // The colour is only applied when the extra is non-empty and contains '#'; otherwise the
        // layout's own background stays.
        if (!TextUtils.isEmpty(backgroundColor) && backgroundColor.contains("#")) {
            BoxView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        String modeCropIconPath = getIntent().getStringExtra("modeCropIcon");
        String modeFullIconPath = getIntent().getStringExtra("modeFullIcon");
        // Custom mode icons are decoded only when the file exists; a null bitmap later falls back
        // to the bundled cut_ratio or cut_normal drawables.
        if (!TextUtils.isEmpty(modeCropIconPath) && new File(modeCropIconPath).exists()) {
            modeCropIcon = BitmapFactory.decodeFile(modeCropIconPath);
        }
        if (!TextUtils.isEmpty(modeFullIconPath) && new File(modeFullIconPath).exists()) {
            modeFullIcon = BitmapFactory.decodeFile(modeFullIconPath);
        }

        mediaPlayer = new MediaPlayer();
        // The player has no output until the texture exists; it draws once this callback hands it
        // a Surface built on the SurfaceTexture.
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int i, int i1) {
                mSurface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(mSurface);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                mSurface.release();
                // Returning true tells TextureView it may release the SurfaceTexture itself after
                // this callback.
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // A tap toggles play and pause, except during an encode.
        mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (croping) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();


        // The "url" extra is both played here and passed to FFmpeg as its input. prepare() runs
        // synchronously, so the player is ready or has failed before the listeners below are set.
        uri = getIntent().getStringExtra("url");
        Uri videoUri = Uri.parse(uri);
        try {
            mediaPlayer.setDataSource(this, videoUri);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // 视频无法播放：提示后按取消关闭
            String errorTipText = getIntent().getStringExtra("errorTipText");
            Toast.makeText(this, TextUtils.isEmpty(errorTipText) ? "~裁剪视频出错了~" : errorTipText, Toast.LENGTH_SHORT).show();
            // Unplayable input ends the screen with an empty outpath, the same result the cancel
            // button gives. The early return skips handler setup, so handler stays null.
            Intent intent = new Intent();
            intent.putExtra("outpath", "");
            setResult(10023, intent);
            finish();
            return;
        }
        // Fills the duration label only if it is still blank, using at most two decimals, for
        // example 8500 ms becomes "8.5s". It then gives the player to the range view and starts
        // playback.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (TextUtils.isEmpty(durationText.getText())) {
                    DecimalFormat df = new DecimalFormat("#.##");
                    String duration = df.format(mediaPlayer.getDuration() / 1000f);
                    durationText.setText(duration + "s");
                }
                clippingRangeView.setMediaPlayer(mediaPlayer, durationText);
                mediaPlayer.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        // The range view reads its own settings from the same intent. The seek bar gets the path
        // and the thumbnail texture view chosen above.
        clippingRangeView.setIntentData(getIntent());
        videoSliceSeekBar.setVideoPath(uri, video_view2);  // 设置video_view2

        // INVISIBLE rather than GONE keeps the tab's space in the layout.
        if (!getIntent().getBooleanExtra("showModeButton",true)) {
            findViewById(R.id.tabMode).setVisibility(View.INVISIBLE);
        }

        // With no "mode" extra, fill layout is applied and the tab icon is left as in the layout.
        // "scale", in any letter case, selects crop mode. Any other value selects fill mode.
        String mode = getIntent().getStringExtra("mode");
        if (TextUtils.isEmpty(mode)) {
            fillMode();
        } else {
            ImageView tabMode = findViewById(R.id.tabMode);
            if (mode.toLowerCase().equals("scale")) {
                if(modeCropIcon != null) {
                    tabMode.setImageBitmap(modeCropIcon);
                } else {
                    tabMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_ratio));
                }
                modeType = 1;
                cropMode();
            } else {
                if(modeFullIcon != null) {
                    tabMode.setImageBitmap(modeFullIcon);
                } else {
                    tabMode.setImageDrawable(getResources().getDrawable(R.drawable.cut_normal));
                }
                modeType = 0;
                fillMode();
            }
        }

        // 初始化Handler和Runnable
        handler = new Handler(Looper.getMainLooper());
        // Every 10 ms the range view is asked to refresh its playback position.
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                // 确保在更新UI后重新调度
                handler.postDelayed(this, 10);
            }
        };
        // 首次启动
        handler.post(updateProgressRunnable);

        // Returning croping means a running encode consumes every touch, so the visible window
        // cannot scroll away while the command it was built from runs.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return croping;
            }
        });
        horizontalscrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return croping;
            }
        });
        ImageView cancel = findViewById(R.id.cancel);
        ImageView check = findViewById(R.id.check);

        String cancelIcon = getIntent().getStringExtra("cancelIcon");
        String confirmIcon = getIntent().getStringExtra("confirmIcon");

        // Cancel and confirm icons are replaced only when the given file exists.
        if (cancelIcon != null && new File(cancelIcon).exists()) {
            cancel.setImageBitmap(BitmapFactory.decodeFile(cancelIcon));
        }
        if (confirmIcon != null && new File(confirmIcon).exists()) {
            check.setImageBitmap(BitmapFactory.decodeFile(confirmIcon));
        }

        findViewById(R.id.tabMode).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.check).setOnClickListener(this);
    }

    /**
     * 更新进度（在主线程中调用）
     */
    private void updateProgress() {
        clippingRangeView.updateProgress();
    }

    /**
     * Lays out fill mode so the whole video fits inside a container as wide as the screen. The
     * container height comes from ratio, for example "9/16" on a 1080-wide screen gives 1920, and
     * unknown ratios use the source aspect. A wide video is sized to the screen width, so
     * 1920x1080 on 1080 becomes 1080x607. A tall video takes the container height with width by
     * aspect, so a 1080x1920 source in a 1920-high container is 1080 wide. The same LayoutParams
     * object is mutated and set on both texture views.
     */
    private void fillMode(){
        RelativeLayout.LayoutParams scrollviewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollviewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        scrollviewParam.width = displayWidth;
        RelativeLayout.LayoutParams videoParam = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        videoParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        if(ratio.equals("1/1")){
            scrollviewParam.height = displayWidth;
        } else if (ratio.equals("3/4")) {
            scrollviewParam.height = (int) (displayWidth * 4f/3f);
        } else if (ratio.equals("9/16")) {
            scrollviewParam.height = (int) (displayWidth * 16f/9f);
        } else if (ratio.equals("4/3")) {
            scrollviewParam.height = (int) (displayWidth * 3f/4f);
        } else if (ratio.equals("16/9")) {
            scrollviewParam.height = (int) (displayWidth * 9f/16f);
        } else{
            scrollviewParam.height = (int) ((originalHeight / (float)originalWidth) * displayWidth);
        }

        if(videoScale > 1){
            horizontalscrollView.setLayoutParams(scrollviewParam);
            videoParam.height = (int) ((originalHeight / (float)originalWidth) * displayWidth);
            videoParam.width = displayWidth;
        }else{
            scrollView.setLayoutParams(scrollviewParam);
            float scrollW = (originalWidth / (float)originalHeight) * scrollviewParam.height;
            videoParam.height = scrollviewParam.height;
            videoParam.width = (int) scrollW;
        }

        mTextureView.setLayoutParams(videoParam);
        video_view2.setLayoutParams(videoParam);
    }

    @Override
    public void onClick(final View v) {
        // Cancel sets an empty outpath as the result before finishing.
        if (v.getId() == R.id.cancel) {
            Intent intent = new Intent();
            intent.putExtra("outpath", "");
            setResult(10023, intent);
            finish();
        } else if (v.getId() == R.id.tabMode) {
            if (croping) {
                return;
            } else {
                // Each press swaps to the other mode, shows that mode's icon, and re-lays out the
                // scroller and video.
                ImageView tabImage = (ImageView) v;
                if (modeType == 0) {
                    if(modeCropIcon != null) {
                        tabImage.setImageBitmap(modeCropIcon);
                    } else  {
                        tabImage.setImageDrawable(getResources().getDrawable(R.drawable.cut_ratio));
                    }
                    modeType = 1;
                    cropMode();
                } else {
                    if(modeFullIcon != null) {
                        tabImage.setImageBitmap(modeFullIcon);
                    } else  {
                        tabImage.setImageDrawable(getResources().getDrawable(R.drawable.cut_normal));
                    }
                    modeType = 0;
                    fillMode();
                }
            }
        } else if (v.getId() == R.id.check) {
            if (croping) {
                return;
            }
            // The confirm button is disabled before the encode starts; cropVideo enables it again
            // on a time-limit rejection or a final failure.
            cropNum = 1;  // 重置尝试次数
            findViewById(R.id.check).setEnabled(false);
            cropVideo();
        }
    }

    /**
     * Builds an FFmpeg command from the chosen range, the current mode, the scroll offset and the
     * intent settings, then runs it with FFmpegKit. It is re-entered from the failure callback
     * once, with cropNum at 2, to retry with libx264.
     */
    private void cropVideo() {
        long start = clippingRangeView.getStartTime();
        long end = clippingRangeView.getEndTime();
        // start, end and count are in milliseconds; they are divided by 1000f when written to -ss
        // and -t.
        long count = end - start;
        long maxtime = getIntent().getIntExtra("maxtime", 0);
        String maxTimeTip = getIntent().getStringExtra("maxTimeTip");
        if (TextUtils.isEmpty(maxTimeTip)) {
            maxTimeTip = "裁剪视频时间最大不能超过" + maxtime + "秒";
        }

        // maxtime is in seconds, and 0 turns the check off. Example: with maxtime 15, a 16000 ms
        // range exceeds 15000 and is rejected with the tip.
        if (count > maxtime * 1000 && maxtime > 0) {
            Toast.makeText(VideoCropActivity.this, maxTimeTip, Toast.LENGTH_SHORT).show();
            findViewById(R.id.check).setEnabled(true);
            return;
        }
        mediaPlayer.pause();
        int outHeight = getIntent().getIntExtra("outHeight", 0);
        int outWidth = getIntent().getIntExtra("outWidth", 0);
        // A zero or negative framerate falls back to 25.
        int framerate = getIntent().getIntExtra("framerate", 25);
        if (framerate <= 0) framerate = 25;
        int gop = getIntent().getIntExtra("gop", 5);
        // 1 selects libx264 and 2 selects libx265. Any other value leaves codecsValue empty and
        // takes the h264_mediacodec branch.
        int codecs = getIntent().getIntExtra("codecs", 0);
        int crf = getIntent().getIntExtra("crf", 23);  // 使用默认CRF值23（中等质量）
        String quality = getIntent().getStringExtra("quality");
        if (quality == null) {
            quality = "";
        }
        String outpath = getIntent().getStringExtra("outVideoPath");

        // 第二次尝试时改用 libx264 编码器
        if (cropNum == 2) {
            codecs = 1;
        }
        String codecsValue = "";
        if (codecs == 1) {
            codecsValue = "libx264";
        } else if(codecs == 2) {
            codecsValue = "libx265";
        }

        // 根据quality参数设置默认的CRF值（如果没有指定自定义CRF）
        int defaultCrf = 23; // 默认中等质量
        // This switch would throw on null, which is why quality was normalised to "" above.
        // defaultCrf matters only when the crf extra is outside 1 to 99, for example crf 0 with
        // quality "hd" gives 18.
        switch (quality) {
            case "hd":
                defaultCrf = 18; // 高质量
                break;
            case "sd":
                defaultCrf = 23; // 中等质量
                break;
            case "ld":
                defaultCrf = 28; // 低质量
                break;
            case "ssd":
                defaultCrf = 15; // 超高质量
                break;
        }
        
        // CRF值不在 1-99 之间时使用默认值
        if (crf <= 0 || crf >= 100) {
            crf = defaultCrf;
        }

        // 裁剪 | 平铺
        if (modeType == 0) {
            // 适应
            int newHeight = 0;
            int newWidth = 0;
            
            if (videoScale > 1) {
                // 宽视频
                newWidth = outWidth;
                newHeight = -1;  // -1 表示保持宽高比
            } else if (videoScale < 1) {
                // 高视频
                newHeight = outHeight;
                newWidth = -1;  // -1 表示保持宽高比
            } else {
                // 1:1的宽高比
                newHeight = outHeight;
                newWidth = outWidth;
            }
            
            // 构建FFmpeg命令
            if (TextUtils.isEmpty(codecsValue)) {
                // 使用Android内置的Mediacodec编码器
                String videoBitrate = getIntent().getStringExtra("bitrate");
                if (TextUtils.isEmpty(videoBitrate)) {
                    switch (quality) {
                        case "ssd":
                            videoBitrate = "-b:v 8000k";
                            break;
                        case "hd":
                            videoBitrate = "-b:v 4000k";
                            break;
                        case "sd":
                            videoBitrate = "-b:v 2500k";
                            break;
                        case "ld":
                            videoBitrate = "-b:v 1200k";
                            break;
                    }
                } else {
                    videoBitrate = "-b:v " + videoBitrate;
                }
                // -i comes before -ss, so FFmpeg seeks on the output side. Audio is copied without
                // re-encoding, and -y overwrites an existing outpath. Locale.US keeps %f using a
                // dot, since a comma locale would print 1,500000 and break the command.
                ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"";
                ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, framerate, gop, videoBitrate, outpath);
            } else {
                // 使用第三方编码器
                String videoBitrate = getIntent().getStringExtra("bitrate");
                if (TextUtils.isEmpty(videoBitrate)) {
                    // libx265 需要附加 hvc1 标签
                    if (codecsValue.equals("libx265")) {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, framerate, gop, codecsValue, crf, outpath);
                    } else {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, framerate, gop, codecsValue, crf, outpath);
                    }
                } else {
                    // 使用自定义码率
                    String bitrateOption = "-b:v " + videoBitrate;
                    if (codecsValue.equals("libx265")) {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, framerate, gop, codecsValue, bitrateOption, outpath);
                    } else {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, framerate, gop, codecsValue, bitrateOption, outpath);
                    }
                }
            }
        } else {
            // 平铺
            int newHeight = 0;
            int newWidth = 0;
            int newx = 0;
            int newy = 0;
            
            if (videoScale > 1) {
                // 宽视频
                newx = horizontalscrollView.getScrollX();
                newHeight = outHeight;
                newWidth = -1;  // -1 表示保持宽高比
            } else if (videoScale < 1) {
                // 高视频
                newy = scrollView.getScrollY();
                newWidth = outWidth;
                newHeight = -1;  // -1 表示保持宽高比
            } else {
                // 1:1的宽高比
                newHeight = outHeight;
                newWidth = outWidth;
            }
            
            // 未固定分辨率时，通过ratio计算输出尺寸
            if(TextUtils.isEmpty(resolution) && !TextUtils.isEmpty(ratio)){
                String[] ratios = ratio.split("/");
                float widthRatio = Float.parseFloat(ratios[0]);
                float heightRatio = Float.parseFloat(ratios[1]);
                if(videoScale < 1){  // 高视频
                    outHeight = (int)(outWidth / (widthRatio / heightRatio));
                } else  if(videoScale > 1){  // 宽视频
                    outWidth = (int)(outHeight * (widthRatio / heightRatio));
                } else {  // 1:1的宽高比
                    outHeight = outWidth;
                }
            }
            
            // 计算缩放因子
            float newwScale = 1;
            float newhScale = 1;
            if(newHeight > 0){
                newhScale = (float) newHeight / mTextureView.getHeight();
                newx = (int) (newhScale * newx);
            }
            if(newWidth > 0){
                newwScale = (float) newWidth / mTextureView.getWidth();
                newy = (int) (newwScale * newy);
            }
            
            // 构建FFmpeg命令
            if (TextUtils.isEmpty(codecsValue)) {
                // 使用Android内置的Mediacodec编码器
                String videoBitrate = getIntent().getStringExtra("bitrate");
                if (TextUtils.isEmpty(videoBitrate)) {
                    switch (quality) {
                        case "ssd":
                            videoBitrate = "-b:v 8000k";
                            break;
                        case "hd":
                            videoBitrate = "-b:v 4000k";
                            break;
                        case "sd":
                            videoBitrate = "-b:v 2500k";
                            break;
                        case "ld":
                            videoBitrate = "-b:v 1200k";
                            break;
                    }
                } else {
                    videoBitrate = "-b:v " + videoBitrate;
                }
                ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"";
                ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, newx, newy, framerate, gop, videoBitrate, outpath);
            } else {
                // 使用第三方编码器
                String videoBitrate = getIntent().getStringExtra("bitrate");
                if (TextUtils.isEmpty(videoBitrate)) {
                    // libx265 需要附加 hvc1 标签
                    if (codecsValue.equals("libx265")) {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, newx, newy, framerate, gop, codecsValue, crf, outpath);
                    } else {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, newx, newy, framerate, gop, codecsValue, crf, outpath);
                    }
                } else {
                    // 使用自定义码率
                    String bitrateOption = "-b:v " + videoBitrate;
                    if (codecsValue.equals("libx265")) {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, newx, newy, framerate, gop, codecsValue, bitrateOption, outpath);
                    } else {
                        ffmpegCommand = "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"";
                        ffmpegCommand = String.format(Locale.US, ffmpegCommand, uri, start / 1000f, count / 1000f, newWidth, newHeight, outWidth, outHeight, newx, newy, framerate, gop, codecsValue, bitrateOption, outpath);
                    }
                }
            }
        }
        // The progress ring starts at 5 so it is visible before FFmpeg prints any time.
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(5);
        croping = true;
        clippingRangeView.setDisable(true);
        
        // 定义变量供回调使用
        final int outHeightFinal = outHeight;
        final int outWidthFinal = outWidth;
        final int codecsFinal = codecs;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FFmpegKit.executeAsync(ffmpegCommand, new FFmpegSessionCompleteCallback() {
                        @Override
                        public void apply(FFmpegSession session) {
                            // On success the result carries the output path, the clip length in ms
                            // and the final output size, and the activity finishes.
                            if (session.getReturnCode().getValue() == ReturnCode.SUCCESS) {
                                // 裁剪成功
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setProgress(100);
                                    }
                                });
                                Intent intent = new Intent();
                                intent.putExtra("outpath", outpath);
                                intent.putExtra("duration", count);
                                intent.putExtra("outHeight", outHeightFinal);
                                intent.putExtra("outWidth", outWidthFinal);
                                setResult(10023, intent);
                                finish();
                            } else {
                                // 裁剪失败，检查是否需要尝试其他编码器
                                if (cropNum == 1 && codecsFinal == 0) {
                                    // 尝试使用libx264编码器
                                    cropNum = 2;
                                    // 重新调用裁剪方法（在主线程）
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cropVideo();
                                        }
                                    });
                                    return;
                                } else {
                                    // A final failure shows the error tip and returns the screen
                                    // to an editable state, with croping cleared and the range
                                    // view and confirm button enabled.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String errorTipText = getIntent().getStringExtra("errorTipText");
                                            if(!TextUtils.isEmpty(errorTipText)){
                                                Toast.makeText(VideoCropActivity.this, errorTipText, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(VideoCropActivity.this, "~裁剪视频出错了~", Toast.LENGTH_SHORT).show();
                                            }
                                            progressView.setVisibility(View.GONE);
                                            croping = false;
                                            clippingRangeView.setDisable(false);
                                            findViewById(R.id.check).setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }
                    }, new LogCallback() {
                        @Override
                        public void apply(Log log) {
                            // Every FFmpeg log line goes through getTime, measured against the
                            // clip length.
                            getTime(log.getMessage(), count);
                        }
                    }, new StatisticsCallback() {
                        @Override
                        public void apply(Statistics statistics) {
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Only FFmpeg progress lines qualify: they must contain "frame=", contain "time=" somewhere
     * after the first character, and not contain "N/A". The UI update is posted to the main
     * thread.
     */
    private void getTime(String info,long count){
        if(info.indexOf("frame=") >= 0 && info.indexOf("time=") > 0){
            if(info.indexOf("N/A") < 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // frame=   82 fps=0.0 q=28.0 size=     896kB time=00:00:02.73 bitrate=2685.1kbits/s speed=5.45x
                        String time = extractTime(info);
                        if (time == null) {
                            return; // 如 time= 为负数
                        }
                        // Progress is encoded time over clip length plus one second. Example: time
                        // 00:00:02.73 with count 9000 gives 2730 / 10000 * 100 = 27. The extra
                        // 1000 ms also prevents division by zero when count is 0.
                        int progress = (int)((convertTimeToSeconds(time) * 1000) / (count + 1000) * 100);
                        if(progress > 100){
                            progress = 100;
                        }
                        progressView.setProgress(progress);
                    }
                });
            }
        }
    }

    // 从FFmpeg日志中提取time
    private static String extractTime(String ffmpegLog) {
        // Captures the first run of digits, colons and dots after "time=". A value starting with
        // '-' gives no match and so returns null.
        String regex = "time=([0-9:.]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ffmpegLog);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    // 将时间转换为秒数
    private static double convertTimeToSeconds(String timeStr) {
        // Expects FFmpeg's hours:minutes:seconds form. For example, "00:01:02.50" gives 62.5.
        String[] parts = timeStr.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Lays out crop mode so the video overfills the container along one axis and can be scrolled
     * to pick the window. For a wide source with ratio "1/1" on a 1080 screen, the container is
     * 1080x1080 and the video 1920x1080, leaving 840 px of horizontal scroll. A tall source is
     * sized to the screen width and grows taller than the container. The ratio default set here
     * persists in the field and is later used by cropVideo.
     */
    private void cropMode(){
        RelativeLayout.LayoutParams scrollviewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollviewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        scrollviewParam.width = displayWidth;
        RelativeLayout.LayoutParams videoParam = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        videoParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        if(TextUtils.isEmpty(ratio)) {
            ratio = "9/16";
        }
        if(ratio.equals("1/1")){
            scrollviewParam.height = displayWidth;
        } else if (ratio.equals("3/4")) {
            scrollviewParam.height = (int) (displayWidth * 4f/3f);
        } else if (ratio.equals("9/16")) {
            scrollviewParam.height = (int) (displayWidth * 16f/9f);
        } else if (ratio.equals("4/3")) {
            scrollviewParam.height = (int) (displayWidth * 3f/4f);
        } else if (ratio.equals("16/9")) {
            scrollviewParam.height = (int) (displayWidth * 9f/16f);
        } else{
            scrollviewParam.height = (int) ((originalHeight / (float)originalWidth) * displayWidth);
        }

        if(videoScale > 1){
            horizontalscrollView.setLayoutParams(scrollviewParam);
            float scrollW = (originalWidth / (float)originalHeight) * scrollviewParam.height;
            videoParam.height = scrollviewParam.height;
            videoParam.width = (int) scrollW;
        }else{
            scrollView.setLayoutParams(scrollviewParam);
            videoParam.height = (int) ((originalHeight / (float)originalWidth) * displayWidth);
            videoParam.width = displayWidth;
        }


        mTextureView.setLayoutParams(videoParam);
        video_view2.setLayoutParams(videoParam);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback stays paused while an encode runs, because cropVideo paused it.
        if (croping == false) {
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
        // Stops FFmpegKit work when the screen closes mid-encode.
        if (croping) {
            FFmpegKit.cancel();
        }

        // 清理Handler（onCreate 提前关闭时 handler 为 null）
        if (handler != null) {
            handler.removeCallbacks(updateProgressRunnable);
        }

        // The player is released here, so no MediaPlayer call may run after onDestroy.
        mediaPlayer.pause();
        mediaPlayer.release();
        videoSliceSeekBar.onDestroy(); 
    }

    /**
     * The body is empty, so the screen can only close through cancel, confirm, or the early exit
     * on an unplayable source.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * Rebuilt on every cropVideo run, including the retry, and read by the worker thread that
     * starts FFmpegKit.
     */
    private String ffmpegCommand = "";  // 作为类的成员变量
}
