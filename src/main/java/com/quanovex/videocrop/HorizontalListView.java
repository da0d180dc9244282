/*
 * A video-trim bar drawn over a strip of thumbnails: two handle bitmaps mark the start and end of
 * the kept range, everything outside them is dimmed, and a marker bitmap shows the playback
 * position. Dragging a handle in onTouchEvent moves it, turns its X into a time in milliseconds,
 * and hands that to the private seekTo, which pauses playback, hides the marker, sets startTime or
 * endTime and posts a delayed player seek. setMediaPlayer must be called before any drag, because
 * seekTo uses the player without a null check; each later call moves the marker and loops playback
 * back to startTime once it reaches endTime.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class HorizontalListView extends View {
    private Bitmap lefticon; //像左边滑动的
    private Bitmap rigthicon;//像右边滑动的
    private Bitmap progressicon;//进度条图标
    private float initialX;//上一次触摸点的X值
    private float leftX =0.0f; //left需要像右边滑动的距离
    private float rigthX=0.0f; //rigth需要像左边滑动的距离
    private float progressX=0.0f; //progress在滑动时距离左边的值
    private boolean isprogressShow = true; //进度条在滑动时是否显示
    private float progressMin; // 进度条在最小值时X轴的位置
    private float progressMax;// 进度条在最大值时X轴的位置
    private MediaPlayer mediaPlayer;
    private long duration;  //获取视频时长
    private int widthPixels; //裁剪可滑动的X轴的最大宽度
    private Handler seekHandler; //延迟执行seekTo，快速滑动时只执行最后一次
    private Runnable seekRunnable;
    private TextView mDurationText;
    private long startTime;//裁剪开始时间
    private long endTime;//裁剪结束时间
    private Paint bgPaint;
    private int maxtime,mintime;
    private boolean croping =false;   //是否正在执行裁剪


    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init(){
        // Handle positions and the seek mapping are in screen pixels, so the bar is meant to span
        // the full display width.
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        lefticon = BitmapFactory.decodeResource(getResources(), R.drawable.cut_sweep_left);
        // Every icon is scaled to a 50dp height so the handles and marker line up with each other
        // at the top edge.
        lefticon=DensityUtil.setBitmapHeightSize(lefticon, DensityUtil.dpToPx(getContext(),50f));
        rigthicon = BitmapFactory.decodeResource(getResources(), R.drawable.cut_sweep_right);
        rigthicon=DensityUtil.setBitmapHeightSize(rigthicon,DensityUtil.dpToPx(getContext(),50f));
        progressicon = BitmapFactory.decodeResource(getResources(), R.drawable.cut_progress);
        progressicon=DensityUtil.setBitmapHeightSize(progressicon,DensityUtil.dpToPx(getContext(),50f));
        // The marker's center sits on the inner edge of each handle; for example, with 60 px
        // handles, a 20 px marker and a 1080 px screen, progressMin is 50 and progressMax is 1010.
        progressMin= (lefticon.getWidth() - (progressicon.getWidth()/2));
        progressMax=widthPixels-(lefticon.getWidth()+progressicon.getWidth()/2);
        progressX=progressMin;
        // The right handle starts flush with the right edge, so the initial range covers the whole
        // video.
        rigthX=widthPixels-rigthicon.getWidth();
        bgPaint=new Paint();
        bgPaint.setColor(Color.BLACK);
        // An alpha of 153 out of 255 draws the outside regions at about 60% black.
        bgPaint.setAlpha(153);
        endTime=0;
        startTime=0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The overlays are drawn after super.draw so they sit on top of whatever the view draws
        // itself.
        canvas.drawRect(0, 0, leftX, getHeight(), bgPaint); //绘制左边黑色透明区域
        canvas.drawRect(rigthX, 0, rigthX + getWidth(), getHeight(), bgPaint); //绘制右边黑色透明区域
        if (isprogressShow) {
            canvas.drawBitmap(progressicon, progressX, 0, null); //绘制进度条
        }
        canvas.drawBitmap(lefticon, leftX, 0, null);
        canvas.drawBitmap(rigthicon, rigthX, 0, null);
    }

    private boolean isLeftMove=false;
    private boolean isRigthMove=false;
    public void setIntentData(Intent intent){
        mintime=intent.getIntExtra("mintime",0);
        maxtime=intent.getIntExtra("maxtime",0);
    }
    /**获取剪切后的开始时间 **/
    public long getStartTime(){
        return startTime;
    }
    /**获取剪切后的结束时间 **/
    public long getEndTime(){
        return endTime;
    }

    public void setMediaPlayer(MediaPlayer mPlayer,TextView durationText){
        mediaPlayer=mPlayer;
        mDurationText=durationText;
        // The marker is placed along the track between the two handles: at 5000 of 20000 ms on a
        // 1080 px screen with 60 px handles, v is 0.25 × 960 = 240 and progressX becomes 290.
        duration = mediaPlayer.getDuration();
        long currentPosition = mediaPlayer.getCurrentPosition();
        float v1 = (float) (mediaPlayer.getCurrentPosition()) / duration;
        float v = v1 * (widthPixels - lefticon.getWidth() * 2);
        // The first call makes the end of the range the full video length.
        if(endTime<=0){
            endTime=mediaPlayer.getDuration();
        }
        // Playback loops inside the kept range, but not while a handle is held, so the seek from a
        // drag is not overridden.
        if(currentPosition>=endTime&&!isLeftMove&&!isRigthMove){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                mediaPlayer.seekTo(startTime, MediaPlayer.SEEK_CLOSEST);
            }else{
                mediaPlayer.seekTo((int) startTime);
            }
            mediaPlayer.start();
        }
        progressX=v+progressMin;
        invalidate();
    }

    public void setCropState(boolean b) {
        croping=b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                // A touch counts as grabbing a handle within 20 px on either side of its bitmap;
                // if both handles are hit, ACTION_MOVE moves only the left one.
                if (initialX < leftX + lefticon.getWidth() +  20 && initialX > leftX-20 && !croping) {
                    isLeftMove = true;
                }
                if (initialX < rigthX + rigthicon.getWidth() +  20 && initialX > rigthX-20 && !croping) {
                    isRigthMove = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float finalX = event.getX();
                float distanceX = finalX - initialX;
                if (Math.abs(distanceX) > 0 && isLeftMove) {
                    float lastLeftX = leftX;
                    leftX+=distanceX;
                    if (leftX <  0) {
                        leftX =  0;
                    } else if (leftX >= widthPixels - lefticon.getWidth()) {
                        leftX =  widthPixels - lefticon.getWidth();
                    }
                    // The X position is mapped proportionally onto the video: leftX 255 on a 1080
                    // px screen with a 60 px handle gives 255 / 1020 × 20000 = 5000 ms.
                    long seekTime= (long) (leftX / (widthPixels - lefticon.getWidth()) * duration);
                    // When the range would drop to mintime or below, the handle goes back to where
                    // it was and the start time stays.
                    if(endTime-seekTime<=mintime){
                        leftX = lastLeftX;
                    }else{
                        seekTo(0, seekTime);
                    }
                    invalidate();
                } else if(Math.abs(distanceX) > 0&& isRigthMove) {
                    float lastRigthX = rigthX;
                    rigthX+=distanceX;

                    if (rigthX >=  widthPixels - rigthicon.getWidth()) {
                        rigthX =  widthPixels - rigthicon.getWidth();
                    }else if(rigthX <0){
                        rigthX = 0;
                    }
                    long seekTime = (long) (rigthX / (widthPixels - lefticon.getWidth()) * duration);
                    // The same minimum-length rule as for the left handle, measured from the
                    // current start time.
                    if(seekTime-startTime<=mintime){
                        rigthX = lastRigthX;
                    }else{
                        seekTo(1,seekTime);
                    }
                    invalidate();
                }
                // Resetting the reference point makes each move event's distance relative to the
                // previous event, not to the touch-down point.
                initialX = finalX;
            break;
            // Releasing, or a gesture the system cancels, ends both drags, shows the marker again
            // and resumes playback unless a crop is running.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isLeftMove =  false;
                isRigthMove =  false;
                isprogressShow=true;
                if (!croping) {
                    play();
                }

                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }



    private void pause(){
        if(mediaPlayer!=null){
            mediaPlayer.pause();
        }
    }
    private void play(){
        if(mediaPlayer!=null){
            mediaPlayer.start();
        }
    }
    private void seekTo(int i,long seek){
        // Pausing and hiding the marker keep playback from moving the marker while a handle is
        // being dragged.
        mediaPlayer.pause();
        isprogressShow=false;
        if(seekHandler==null){
            seekHandler=new Handler(Looper.getMainLooper());
        }else{
           // Dropping the pending seek before posting a new one means only the last position of a
           // fast drag reaches the player, 100 ms after it stops changing.
           seekHandler.removeCallbacks(seekRunnable);
        }
        seekRunnable=new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    mediaPlayer.seekTo(seek, MediaPlayer.SEEK_CLOSEST);
                }else{
                    mediaPlayer.seekTo((int) seek);
                }
            }
        };
        seekHandler.postDelayed(seekRunnable,100);
        // The index selects which bound the seek updates: 0 is the start, anything else the end.
        if(i==0){
            startTime=seek;
        }else{
            endTime=seek;
        }
        if(mDurationText!=null){
            DecimalFormat df=new DecimalFormat("#.##");
            // The label shows the kept length in seconds with up to two decimals, for example 7500
            // − 2000 ms gives "5.5s".
            float v1 = (endTime - startTime) / 1000f;
            String v = df.format(v1);
            mDurationText.setText(v+"s");
        }
    }

}
