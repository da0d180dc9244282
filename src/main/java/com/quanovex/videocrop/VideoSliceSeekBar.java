/*
 * A strip of eight video thumbnails drawn side by side across the view. setVideoPath takes a
 * TextureView out of its parent and starts a background thread that reads frames with
 * MediaMetadataRetriever, adding each to a synchronized list and requesting a redraw after every
 * frame, so the strip fills in as frames arrive. onDraw scales each frame to fit its slot and
 * centers it vertically; onDestroy recycles the bitmaps and empties the list under its lock.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSliceSeekBar extends View {
    private int widthPixels; //裁剪可滑动的X轴的最大宽度

    public VideoSliceSeekBar(Context context) {
        super(context);
        init();
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init(){
        widthPixels = getResources().getDisplayMetrics().widthPixels;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        // The list index fixes each frame's slot, so a null frame leaves an empty gap rather than
        // shifting later frames left.
        for (int i = 0; i < listBitmap.size(); i++) {
            if(listBitmap.get(i)!=null){
                Bitmap bitmap = listBitmap.get(i);
                float f = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                Bitmap  scaledBitmap;
                // Landscape frames are scaled to the view height, portrait frames to an eighth of
                // the view width.
                if (f >= 1) {
                    scaledBitmap = DensityUtil.setBitmapHeightSize(bitmap, getHeight());
                } else {
                    scaledBitmap = DensityUtil.setBitmapWidthSize(bitmap, getWidth() / 8);
                }
                if(scaledBitmap!=null){
                    // A negative offset centers the frame vertically and crops what overhangs: a
                    // 120 px scaled frame in an 80 px view is drawn at y = −20.
                    float v = (scaledBitmap.getHeight() - getHeight()) / 2f;
                    if (f >= 1) {
                        // The slot width uses integer division, so with a width not divisible by
                        // eight the frames end a few pixels short of the right edge.
                        canvas.drawBitmap(scaledBitmap, getWidth() / 8 * i, -v, paint); //绘制缩略图
                    } else {
                        canvas.drawBitmap(scaledBitmap, scaledBitmap.getWidth() * i, -v, paint); //绘制缩略图
                    }
                }
            }
        }
    }
    // filled by the extracting thread while the main thread draws and destroys, so synchronized
    private List<Bitmap> listBitmap=Collections.synchronizedList(new ArrayList<>());
    public void setVideoPath(final String videoPath, final TextureView textureView){
        ViewGroup parent = (ViewGroup) textureView.getParent();
        if(parent!=null){
            parent.removeView(textureView);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                extractThumbnails(videoPath,null);
            }
        }).start();
    }

    /** 获取视频缩略图 **/
    private void extractThumbnails(String videoPath, TextureView textureView) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            float duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); //duration是ms
            // Dividing by seven and taking eight frames puts the first at 0 and the last at the
            // full duration, e.g. every 2000 ms for a 14000 ms video; the time is multiplied by
            // 1000 because getFrameAtTime expects microseconds.
            float frameTime=duration/7;
            for (int i=0;i<8;i++){
                Bitmap bitmap = mmr.getFrameAtTime((long) (frameTime*i*1000),MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                listBitmap.add(bitmap);
                // Redrawing after each frame lets the strip fill in progressively from the
                // background thread.
                postInvalidate();
            }
        } catch (RuntimeException e) {
            // a video that can't be opened, or has no duration, leaves the strip empty
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
     // Holding the list's own lock keeps the extraction thread from adding a frame between
     // recycling and clearing.
     synchronized (listBitmap) {
     for(int i=0;i<listBitmap.size();i++){
         if(listBitmap.get(i)!=null){
             listBitmap.get(i).recycle();
         }
     }
        listBitmap.clear();
     }
    }
}
