/*
 * Exposes JavaScript-callable methods that open native video-cropping screens, transcode a video
 * with FFmpeg from JSON options, read video metadata, clear the default output folder, and run raw
 * FFmpeg or FFprobe commands. openCrop and openFreeCut check the path, fill in option defaults,
 * work out the output size and start an activity. onActivityResult turns the returned extras into
 * one JSON reply, saves a thumbnail and can copy the video to the album. videoToZip builds one
 * FFmpeg command and runs it in the background, sending progress parsed from log lines; dealwith
 * then grabs a frame and sends the final result. Calls share _jsCallback and saveToAlbum, which
 * the latest call overwrites, and the busy flags croping, executing and isdelete, which turn away
 * a new request while a job of the same kind is still running.
 */
package com.quanovex.videocrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Size;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-module state that outlives a single JS call, because results come back later through
 * onActivityResult or FFmpeg callbacks.
 */
public class VideoCropPlug extends WXModule {
    /**
     * Set by openFreeCut, openCrop and videoToZip, and read by onActivityResult, the FFmpeg
     * callbacks and dealwith, so a newer call changes where any pending result is delivered.
     */
    private JSCallback _jsCallback;
    /**
     * Request code for VideoCropActivity; onActivityResult only treats a result as an openCrop
     * reply when this code comes back together with result code 10023.
     */
    private final int CROP_CODE = 10012;
    /**
     * True from just before a videoToZip job starts until its completion callback runs; videoToZip
     * answers -4 while it is set, and cancel does nothing unless it is set.
     */
    private boolean croping = false;
    /**
     * Lets deleteCache ignore a second request while a background delete is still running.
     */
    private boolean isdelete =false;
    /**
     * Written by each open or transcode call and read only when that call's result arrives, so it
     * reflects the most recent request rather than the one that produced the file.
     */
    private boolean saveToAlbum;
    /**
     * Shared busy flag for FFprobe and FFmpeg, so a running command of either kind makes the other
     * return without starting anything.
     */
    private boolean executing =false;
    /**
     * Checks the source path, fills in option defaults and starts the free-cut screen with request
     * code 10036; the outcome comes back through onActivityResult rather than to this call, which
     * only invokes the callback itself on validation errors.
     */
    @JSMethod(uiThread = true)
    public void openFreeCut(JSONObject params, JSCallback jsCallback) {
        _jsCallback = jsCallback;
        String url = params.getString("url");
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            jsonObject.put("code", "-1");
            jsonObject.put("msg", "url视频路径不能为空");
            jsCallback.invoke(jsonObject);
            return;
        }
        url = url.replace("file://", "");
        boolean fileExists = fileIsExists(url);
        if (!fileExists) {
            jsonObject.put("code", "-2");
            jsonObject.put("msg", "视频文件不存在");
            jsCallback.invoke(jsonObject);
            return;
        }
        // Lower-cased only when present, so a missing resolution reaches the activity as null.
        String resolution = params.getString("resolution"); //分辨率
        if (!TextUtils.isEmpty(resolution)) {
            resolution = resolution.toLowerCase();
        }
        String quality = params.getString("quality");  // 视频质量
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        } else {
            // An absent quality falls back to "hd".
            quality = "hd";
        }
        String ratio = params.getString("ratio");  // 裁剪比例
        // getIntValue returns 0 for a missing key, and here these zeros go to the activity
        // unchanged; openCrop, by contrast, replaces a missing mintime with 2000.
        int mintime = params.getIntValue("mintime");  //最小时间
        int maxtime = params.getIntValue("maxtime"); //最大时间
        int codecs = params.getIntValue("codecs");  // 视频格式  1.H264   2.H265
        int gop = params.getIntValue("gop");
        int fps = params.getIntValue("fps");
        int crf = params.getIntValue("crf");
        String maxTimeTip = params.getString("maxTimeTip"); //超过最大时长提示
        String saveDirectory = params.getString("saveDirectory");// 自定义视频保存目录
        String setCropFrameColor = params.getString("setCropFrameColor"); //裁剪框颜色
        boolean isHideCropFrame = params.getBooleanValue("isHideCropFrame");//是否隐藏裁剪框选择
        JSONObject cropFrameParam = params.getJSONObject("cropFrameParam");// 裁剪框自定义样式
        String errorTipText = params.getString("errorTipText");// 提示文案
        // The default frame style applies only when cropFrameParam is missing altogether; a
        // partial object supplied by the caller is forwarded as it is, without defaults merged in.
        if(cropFrameParam ==null){
            cropFrameParam =new JSONObject();
            cropFrameParam.put("isShowGrid" ,true);
            cropFrameParam.put("gridNumber" ,3);
            cropFrameParam.put("dragBlockColor" ,"#ffffff");
            cropFrameParam.put("dragBlockStyle" ,0);
            cropFrameParam.put("dragBlock4or8" ,false);
        }
        // Kept in a field because it is only acted on later, in onActivityResult, after the
        // activity returns.
        saveToAlbum = params.getBooleanValue("saveToAlbum"); //存入相册
        String bitrate = params.getString("bitrate"); //比特率
        if(TextUtils.isEmpty(setCropFrameColor)){
            setCropFrameColor ="#e63c5b";
        }
        String backgroundColor = params.getString("backgroundColor");// 背景颜色
        String bottomBoxColor = params.getString("bottomBoxColor"); //底部区域颜色
        String cancelIcon = params.getString("cancelIcon"); //取消图标
        String confirmIcon = params.getString("confirmIcon"); //确定图标

        // FreeCutActivity2 is the default screen; only UIStyle 1 switches to FreeCutActivity.
        Intent intent = new Intent(this.mWXSDKInstance.getContext(), FreeCutActivity2.class);
        int uIStyle = params.getIntValue("UIStyle"); //  默认 FreeCutActivity2，1：FreeCutActivity
        if (uIStyle==1 ) {
            intent = new Intent(this.mWXSDKInstance.getContext(), FreeCutActivity.class);
        }
        intent.putExtra("videoPath", url);
        intent.putExtra("mintime", mintime);
        intent.putExtra("maxtime", maxtime);
        intent.putExtra("maxTimeTip", maxTimeTip);
        intent.putExtra("framerate", fps);
        intent.putExtra("quality", quality.toLowerCase());
        intent.putExtra("resolution", resolution);
        intent.putExtra("ratio", ratio);
        intent.putExtra("codecs", codecs);
        intent.putExtra("gop", gop);
        intent.putExtra("crf", crf);
        // getOutVideoPath creates the output folders now and returns a new timestamped .mp4 path
        // for the activity.
        intent.putExtra("outVideoPath", getOutVideoPath(saveDirectory));
        intent.putExtra("bitrate",bitrate);
        intent.putExtra("setCropFrameColor",setCropFrameColor);
        intent.putExtra("isCrop",params.getBoolean("isCrop"));
        intent.putExtra("isHideCrop",isHideCropFrame);
        // The crop-frame style travels as a JSON string because Intent extras cannot carry a
        // JSONObject directly.
        intent.putExtra("cropFrameParam",cropFrameParam.toJSONString());
        intent.putExtra("errorTipText",errorTipText);
        // Icon names are turned into absolute paths under the app bundle's www folder by getPath.
        intent.putExtra("confirmIcon",getPath(confirmIcon));
        intent.putExtra("cancelIcon",getPath(cancelIcon));
        intent.putExtra("backgroundColor",backgroundColor);
        intent.putExtra("bottomBoxColor",bottomBoxColor);
        ((Activity) this.mWXSDKInstance.getContext()).startActivityForResult(intent, 10036);
    }

    private String getPath(String icon) {
        String bundleUrl = this.mWXSDKInstance.getBundleUrl();
        return bundleUrl.substring(0,bundleUrl.indexOf("www")+3).replace("file://","")+"/"+icon;
    }

    /**
     * Same validation as openFreeCut, but it also reads the source size and computes the output
     * width and height before starting VideoCropActivity with CROP_CODE.
     */
    @JSMethod(uiThread = true)
    public void openCrop(JSONObject params, JSCallback jsCallback) {
        _jsCallback = jsCallback;
        String url = params.getString("url");
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            jsonObject.put("code", "-1");
            jsonObject.put("msg", "url视频路径不能为空");
            jsCallback.invoke(jsonObject);
            return;
        }
        url = url.replace("file://", "");
        boolean fileExists = fileIsExists(url);
        if (!fileExists) {
            jsonObject.put("code", "-2");
            jsonObject.put("msg", "视频文件不存在");
            jsCallback.invoke(jsonObject);
            return;
        }
        String resolution = params.getString("resolution"); //分辨率
        if (!TextUtils.isEmpty(resolution)) {
            resolution = resolution.toLowerCase();
        }
        String resolutionMax = params.getString("resolutionMax");
        if (!TextUtils.isEmpty(resolutionMax)) {
            resolutionMax = resolutionMax.toLowerCase();
        }
        String mode = params.getString("mode"); // 默认设置的模式
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();
        }
        String quality = params.getString("quality");  // 视频质量
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        } else {
            quality = "hd";
        }
        String ratio = params.getString("ratio");  // 裁剪比例
        int mintime = params.getIntValue("mintime");  //最小时间，默认为2s
        int maxtime = params.getIntValue("maxtime"); //最大时间
        int codecs = params.getIntValue("codecs");  // 视频格式  1.H264   2.H265
        int gop = params.getIntValue("gop");
        int fps = params.getIntValue("fps");
        int crf = params.getIntValue("crf");
        String maxTimeTip = params.getString("maxTimeTip"); //超过最大时长提示
        String saveDirectory = params.getString("saveDirectory");// 自定义视频地址保存
        String setCropFrameColor = params.getString("setCropFrameColor"); //裁剪框颜色
        saveToAlbum = params.getBooleanValue("saveToAlbum"); //存入相册
        String errorTipText = params.getString("errorTipText");// 提示文案
        String bitrate = params.getString("bitrate"); //比特率  启用后  取消 quality

        // Duration is not needed here, so it is skipped; a null result means the retriever could
        // not open the file or its size metadata was missing.
        int[] videoSize = readVideoSize(url, false);
        if (videoSize == null) { // 不是可读取的视频
            jsonObject.put("code", "-3");
            jsonObject.put("msg", "视频处理错误");
            jsCallback.invoke(jsonObject);
            return;
        }
        // Slot 0 is height and slot 1 is width, already swapped by readVideoSize for 90 or 270
        // degree rotation, so these are the dimensions as displayed.
        int orgin_height = videoSize[0];
        int orgin_width = videoSize[1];
        Size outSize;
        // Empty ratio and resolution become "" instead of null because setHeight switches on the
        // ratio, and a Java switch on a null String throws, and because resolution.toLowerCase()
        // is called further down.
        if(TextUtils.isEmpty(ratio)){ //未设置裁剪比例
            ratio = "";
        }
        if(TextUtils.isEmpty(resolution)){
            resolution ="";
        }

        // Picks the output size: an explicit resolution preset always wins; otherwise
        // resolutionMax applies only when it does not exceed the source width; otherwise the
        // source size is kept.
        if (TextUtils.isEmpty(resolution)) {
            if(!TextUtils.isEmpty(resolutionMax)){
                // "720p" becomes 720 once the "p" is removed; the number is compared with the
                // width even for portrait sources, and a value that is not numeric throws
                // NumberFormatException.
                if(Integer.parseInt(resolutionMax.replace("p",""))>orgin_width){ // 用户设置输出的分辨率大于源视频宽度  不生效
                    outSize = new Size(orgin_width, orgin_height);
                }else{
                    // setResolution gives the preset width and a height derived from the ratio, or
                    // height 0 when the ratio is empty or unknown.
                    outSize =setResolution(resolutionMax,ratio);  // 调用方法设置分辨率
                    // Height 0 means no usable ratio, so the height follows the source aspect: a
                    // 1920-wide, 1080-high source at 720p gives 1080/1920*720 = 405, which is then
                    // rounded up to 406.
                    if (outSize.getHeight() == 0) {
                        int outHeight = Math.round((float)orgin_height/(float)orgin_width *outSize.getWidth());
                        // Rounds an odd height up to the next even number, since 4:2:0 video
                        // encoders need even dimensions.
                        if(outHeight%2!=0){
                            outHeight+=1;
                        }
                        outSize = new Size(outSize.getWidth(), outHeight);
                    }
                }
            }else{
                outSize = new Size(orgin_width, orgin_height);
            }
        } else {
            // A resolution outside the five presets gives width 0, so the derived height is 0 too
            // and the activity receives a 0x0 size.
            outSize =setResolution(resolution,ratio);  // 调用方法设置分辨率
            if (outSize.getHeight() == 0) {
                int outHeight = Math.round((float)orgin_height/(float)orgin_width *outSize.getWidth());
                if(outHeight%2!=0){
                    outHeight+=1;
                }
                outSize = new Size(outSize.getWidth(), outHeight);
            }
        }

        // With no ratio there is no crop shape to switch to, so the mode toggle is hidden and mode
        // is forced to "fill"; the flag is written into params so the showModeButton extra further
        // down reads it back.
        if(TextUtils.isEmpty(ratio)){ //未设置裁剪比例
            params.put("showModeButton" ,false);
            mode ="fill";
        }
        // A missing or non-positive minimum length becomes 2000 ms.
        if(mintime<=0){
            mintime=2000;
        }

        String backgroundColor = params.getString("backgroundColor");// 背景颜色
        String cancelIcon = params.getString("cancelIcon");// 取消图标
        String confirmIcon = params.getString("confirmIcon");// 完成图标
        String modeCropIcon = params.getString("modeCropIcon");  // 裁剪模式切换图标
        String modeFullIcon = params.getString("modeFullIcon"); //完整模式切换图标

        Intent intent = new Intent(this.mWXSDKInstance.getContext(), VideoCropActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("originalHeight", orgin_height);
        intent.putExtra("originalWidth", orgin_width);
        intent.putExtra("mintime", mintime);
        intent.putExtra("maxtime", maxtime);
        intent.putExtra("maxTimeTip", maxTimeTip);
        intent.putExtra("framerate", fps);
        intent.putExtra("quality", quality); // 视频质量
        // When a ratio was given, this is whatever the caller sent, which may be absent.
        intent.putExtra("showModeButton",params.getBoolean("showModeButton"));
        intent.putExtra("mode", mode);
        intent.putExtra("resolution", resolution.toLowerCase()); //输出文件分辨率
        intent.putExtra("ratio", ratio);
        intent.putExtra("outHeight", outSize.getHeight());
        intent.putExtra("outWidth", outSize.getWidth());
        intent.putExtra("codecs", codecs);
        intent.putExtra("gop", gop);
        intent.putExtra("crf", crf);
        intent.putExtra("saveDirectory",saveDirectory);
        intent.putExtra("resolutionMax",resolutionMax);
        intent.putExtra("outVideoPath", getOutVideoPath(saveDirectory));
        intent.putExtra("bitrate",bitrate);
        intent.putExtra("backgroundColor",backgroundColor);

        intent.putExtra("confirmIcon",getPath(confirmIcon));  //确认图标
        intent.putExtra("cancelIcon",getPath(cancelIcon));// 取消图标
        intent.putExtra("modeCropIcon",getPath(modeCropIcon));  // 裁剪模式切换图标
        intent.putExtra("modeFullIcon",getPath(modeFullIcon)); //完整模式切换图标

        // The crop frame colour defaults to "#e63c5b" when the caller gives none, matching
        // openFreeCut.
        setCropFrameColor =TextUtils.isEmpty(setCropFrameColor)?"#e63c5b":setCropFrameColor;

        intent.putExtra("setCropFrameColor",setCropFrameColor);
        intent.putExtra("errorTipText",errorTipText);
        ((Activity) this.mWXSDKInstance.getContext()).startActivityForResult(intent, CROP_CODE);
    }

    /**
     * Handles the two screen flows: request CROP_CODE with result 10023 from openCrop, and request
     * 10036 with RESULT_OK from openFreeCut; any other combination sends nothing to the waiting
     * callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reply codes shared by both flows: 0 means a finished video, 1 means the user cancelled,
        // 2 means crop parameters only.
        Integer success = 0;
        Integer cancel = 1;
        Integer startCrop =2;
        if (requestCode==CROP_CODE && resultCode==10023){ // openCrop 返回
            // The crop screen signals cancellation by returning no outpath, which leads to the
            // else branch below.
            String outpath = data.getStringExtra("outpath"); //输出路径
            int outHeight = data.getIntExtra("outHeight", 0);
            int outWidth = data.getIntExtra("outWidth", 0);
            long duration = data.getLongExtra("duration",0);
            if(!TextUtils.isEmpty(outpath)){
                // The thumbnail sits next to the video with "mp4" replaced by "jpg", so
                // "/x/cropVideo/1700.mp4" becomes "/x/cropVideo/1700.jpg".
                String imagePath = outpath.replace("mp4", "jpg");
                try {
                    // Takes the sync frame nearest to 200 ms; when no frame can be read, no image
                    // file is written.
                    Bitmap bitmap = getVideoFrame(outpath, 200);
                    if (bitmap != null) {
                        File mFile = new File(imagePath);
                        FileOutputStream fos = new FileOutputStream(mFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    }
                } catch (IOException e) {
                    // An IOException from creating, writing or closing the JPEG stream clears the
                    // image path in the reply.
                    imagePath = ""; // not written
                }
                File ffile = new File(outpath);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", success);
                jsonObject.put("msg", "裁剪视频成功");
                jsonObject.put("image", imagePath);
                jsonObject.put("mp4", outpath);
                // File.length() gives the size in bytes, or 0 if the file is not there.
                jsonObject.put("size", ffile.length());  //byte
                jsonObject.put("height", outHeight);
                jsonObject.put("width", outWidth);
                // Integer division truncates milliseconds to whole seconds, so 5900 becomes 5.
                jsonObject.put("duration", duration/1000); //s
                _jsCallback.invoke(jsonObject);

                if (saveToAlbum) {
                    outpath = outpath.replace("file://", "");
                    SaveUtils.saveVideoToAlbum((this.mWXSDKInstance.getContext()), outpath);
                }

            }else{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", cancel);
                jsonObject.put("msg", "用户取消操作");
                _jsCallback.invoke(jsonObject);
            }
        }else if (requestCode==10036 && resultCode==Activity.RESULT_OK){ // openFreeCut 返回
            String outpath = data.getStringExtra("outpath"); //输出路径
            int outHeight = data.getIntExtra("outHeight", 0);
            int outWidth = data.getIntExtra("outWidth", 0);
            long duration = data.getLongExtra("duration",0);
            int type = data.getIntExtra("type", -1);  // 1: 取消裁剪   0:裁剪完成   2:裁剪参数
            if(type ==1){  //取消裁剪
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", cancel);
                jsonObject.put("msg", "用户取消操作");
                _jsCallback.invoke(jsonObject);
            }else if(type ==0){
                // Same thumbnail, reply and album steps as the openCrop branch above, applied to
                // the free-cut output.
                String imagePath = outpath.replace("mp4", "jpg");
                try {
                    Bitmap bitmap = getVideoFrame(outpath, 200);
                    if (bitmap != null) {
                        File mFile = new File(imagePath);
                        FileOutputStream fos = new FileOutputStream(mFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    }
                } catch (IOException e) {
                    imagePath = ""; // not written
                }
                File ffile = new File(outpath);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", success);
                jsonObject.put("msg", "裁剪视频成功");
                jsonObject.put("image", imagePath);
                jsonObject.put("mp4", outpath);
                jsonObject.put("size", ffile.length());  //byte
                jsonObject.put("height", outHeight);
                jsonObject.put("width", outWidth);
                jsonObject.put("duration", duration/1000); //s
                _jsCallback.invoke(jsonObject);
                if (saveToAlbum) {
                    outpath = outpath.replace("file://", "");
                    SaveUtils.saveVideoToAlbum((this.mWXSDKInstance.getContext()), outpath);
                }

            }else if(type ==2){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", startCrop);
                jsonObject.put("msg", "裁剪参数回调");
                jsonObject.put("startTime", data.getLongExtra("startTime",0));
                jsonObject.put("endTime", data.getLongExtra("endTime",0));
                jsonObject.put("width", data.getIntExtra("width",0));
                jsonObject.put("height", data.getIntExtra("height",0));
                jsonObject.put("left", data.getIntExtra("left",0));
                jsonObject.put("top", data.getIntExtra("top",0));
                jsonObject.put("duration", data.getLongExtra("duration",0));
                _jsCallback.invoke(jsonObject);
            }
        }
    }

    /**
     * 读取视频高、宽（旋转 90/270 度时互换）和时长（withDuration 为 false 时为 0）。
     * 不是可读取的视频时返回 null。
     */
    private static int[] readVideoSize(String url, boolean withDuration) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws an IllegalArgumentException, which is a RuntimeException, for a
            // path it cannot open, and that ends in the null return below.
            retriever.setDataSource(url);
            //视频高度
            int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            //视频宽度
            int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            //视频时长
            int duration = withDuration ? Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) : 0;
            //视频旋转角度， 0，90  180 270
            String degreesString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // For a rotated stream the stored frame is sideways, so the slots are swapped: a
            // 1920x1080 stream tagged 90 returns height 1920 and width 1080.
            if ("90".equals(degreesString) || "270".equals(degreesString)) {
                return new int[]{width, height, duration};
            }
            return new int[]{height, width, duration};
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release() is declared to throw IOException on newer API levels; a failure while
                // releasing is ignored so the computed result still returns.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the frame at the sync frame nearest to the given millisecond time, or null when the
     * file cannot be opened, the frame cannot be decoded, or any exception occurs.
     */
    public static Bitmap getVideoFrame(String uri, long frameTimeMillis) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(uri);

            // getFrameAtTime takes microseconds, so 200 ms becomes 200000.
            return retriever.getFrameAtTime(frameTimeMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                retriever.release();
            } catch (IOException e) {

            }

        }

        return null;

    }

    /**
     * FFmpegKit.cancel() with no session id stops every running FFmpeg session, including one
     * started by FFmpeg(); the videoToZip completion callback then reports code 2.
     */
    @JSMethod(uiThread = false)
    public void cancel() {//FFMPEG取消裁剪事件
        if (croping) {
            FFmpegKit.cancel();
        }
    }

    /**
     * Turns JSON options into one FFmpeg command that scales and pads, or scales and crops, with
     * optional trimming, then runs it asynchronously; progress, final result and thumbnail are all
     * delivered through _jsCallback.
     */
    @JSMethod(uiThread = false)
    public void videoToZip(JSONObject params,JSCallback jsCallback) {  //FFMPEG裁剪方法
        // The busy reply uses invokeAndKeepAlive and leaves _jsCallback untouched, so the running
        // job keeps reporting to its original caller.
        if (croping) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "-4");
            jsonObject.put("msg", "视频正在处理中,请稍等或取消后再操作");
            jsCallback.invokeAndKeepAlive(jsonObject);
            return;
        }
        _jsCallback = jsCallback;
        String url = params.getString("url");
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            jsonObject.put("code", "-1");
            jsonObject.put("msg", "url视频路径不能为空");
            jsCallback.invoke(jsonObject);
            return;
        }
        url = url.replace("file://", "");
        boolean fileExists = fileIsExists(url);
        if (!fileExists) {
            jsonObject.put("code", "-2");
            jsonObject.put("msg", "视频文件不存在");
            jsCallback.invoke(jsonObject);
            return;
        }
        String resolution = params.getString("resolution"); //分辨率
        if (!TextUtils.isEmpty(resolution)) {
            resolution = resolution.toLowerCase();
        }
        String resolutionMax = params.getString("resolutionMax");
        if (!TextUtils.isEmpty(resolutionMax)) {
            resolutionMax = resolutionMax.toLowerCase();
        }
        String mode = params.getString("mode"); // 默认设置的模式
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toLowerCase();
        }
        String quality = params.getString("quality");  // 视频质量
        if (!TextUtils.isEmpty(quality)) {
            quality = quality.toLowerCase();
        } else {
            quality = "hd";
        }

        String ratio = params.getString("ratio");  // 裁剪比例
        if(TextUtils.isEmpty(ratio)){ //未设置裁剪比例
            ratio = "";
        }
        if(TextUtils.isEmpty(resolution)){
            resolution ="";
        }

        // Times are in milliseconds and trimming only happens when both are positive, so a range
        // that starts at 0 falls into the untrimmed branch.
        int startTime = params.getIntValue("startTime");
        int endTime = params.getIntValue("endTime");
        int codecs = params.getIntValue("codecs");  // 视频格式  1.H264   2.H265
        int gop = params.getIntValue("gop");
        int fps = params.getIntValue("fps");
        // A missing or non-positive frame rate becomes 25 before it is written into "-r".
        if (fps <= 0) fps = 25;
        int crf = params.getIntValue("crf");
        // Optional crop rectangle; it is only read in the scale-and-crop branch.
        JSONObject cropRect = params.getJSONObject("cropRect"); //剪切框的参数
        String saveDirectory = params.getString("saveDirectory");// 自定义视频地址保存
        saveToAlbum = params.getBooleanValue("saveToAlbum"); //存入相册
        String bitrate = params.getString("bitrate"); //比特率  启用后  取消 quality
        // The duration is needed to turn FFmpeg's time= log values into percentages in getTime.
        int[] videoSize = readVideoSize(url, true);
        if (videoSize == null) { // 不是可读取的视频
            jsonObject.put("code", "-3");
            jsonObject.put("msg", "视频处理错误");
            jsCallback.invoke(jsonObject);
            return;
        }
        int orgin_height = videoSize[0];
        int orgin_width = videoSize[1];
        int duration = videoSize[2];
        int outHeight;
        int outWidth;
        // Source aspect as width divided by height: above 1 is landscape, below 1 is portrait, and
        // exactly 1 is square; it decides which side is fixed in the scale filter.
        float ratios= (float) orgin_width / orgin_height;
        Size outSize;
        // Same size rules as openCrop, except the chosen width and height are also kept in
        // outWidth and outHeight for the filter strings.
        if (TextUtils.isEmpty(resolution)) {
            if(!TextUtils.isEmpty(resolutionMax)){
                if(Integer.parseInt(resolutionMax.replace("p",""))>orgin_width){ // 用户设置输出的分辨率大于源视频宽度  不生效
                    outSize = new Size(orgin_width, orgin_height);
                    outHeight = orgin_height;
                    outWidth = orgin_width;
                }else{
                    outSize =setResolution(resolutionMax,ratio);  // 调用方法设置分辨率
                    if (outSize.getHeight() == 0) {
                        outHeight = Math.round((float)orgin_height/(float)orgin_width *outSize.getWidth());
                        if(outHeight%2!=0){
                            outHeight+=1;
                        }
                        outSize = new Size(outSize.getWidth(), outHeight);
                    }
                    outHeight= outSize.getHeight();
                    outWidth= outSize.getWidth();
                }
            }else{
                outSize = new Size(orgin_width, orgin_height);
                outHeight = orgin_height;
                outWidth = orgin_width;
            }
        } else {
            outSize =setResolution(resolution,ratio);  // 调用方法设置分辨率
            if (outSize.getHeight() == 0) {
                outHeight = Math.round((float)orgin_height/(float)orgin_width *outSize.getWidth());
                if(outHeight%2!=0){
                    outHeight+=1;
                }
                outSize = new Size(outSize.getWidth(), outHeight);
            }
            outHeight= outSize.getHeight();
            outWidth= outSize.getWidth();
        }

        String command ="";
        String algorithm="";
        // Any codecs value other than 1 or 2 leaves algorithm empty, which selects the
        // h264_mediacodec branches, where quality maps to a bitrate instead of a CRF.
        if(codecs ==1){  // H264
            algorithm = "libx264";
        }else if(codecs ==2){ //H265
            algorithm = "libx265";
        }

        // CRF for software encoding, chosen from quality; an unknown quality keeps 23.
        int crfs=23;// 默认视频质量
        switch (quality) {
            case "sd": // 标清
                crfs =23;
                break;
            case "hd": // 高清
                crfs =18;
                break;
            case "ssd": //超清
                crfs =15;
                break;
            case "ld": // 流畅
                crfs =28;
                break;
        }

        // An explicit crf from 1 to 99 overrides the quality mapping; it is only used with libx264
        // or libx265 and no bitrate.
        if(crf>0 && crf<100){
            crfs = crf; // 有效范围 1-99
        }

        // mode "scale" selects the scale-then-crop branch; any other or missing mode selects the
        // scale-then-pad branch.
        boolean isScale =false;  // 是否原视频缩放
        if(!TextUtils.isEmpty(mode)){
            if(mode.equals("scale")){
                isScale =true;
            }
        }

        // Created before the command is built because the same path goes into the command and is
        // later passed to dealwith.
        String outpath =getOutVideoPath(saveDirectory);

        // Pad branch: the longer side is scaled to fit and the other is given -1 so FFmpeg keeps
        // the aspect; pad then centres the picture on a black outWidth x outHeight canvas. For
        // example, a 1920x1080 source into 720x1280 scales to 720x405 and adds black bars above
        // and below.
        if(!isScale){
            float trueWidth;
            float trueHeight;
            if (ratios > 1) {  //横向
                trueWidth = outWidth;
                trueHeight = -1;
            } else if (ratios < 1) { //竖向
                trueWidth = -1;
                trueHeight = outHeight;
            } else {  //方形
                trueWidth = outWidth;
                trueHeight = outHeight;
            }
            // -ss and -t follow -i, so they act as output options: FFmpeg decodes from the start
            // and drops frames before startTime; duration becomes the trimmed length, so progress
            // is measured against it.
            if(startTime>0 && endTime>0){
                duration = endTime-startTime;
                // For the hardware encoder, a missing bitrate is taken from quality (ld 1200k, sd
                // 2500k, hd 4000k, ssd 8000k); a caller value such as "3000k" is prefixed to
                // become "-b:v 3000k".
                if(TextUtils.isEmpty(algorithm)){// 未指定编码器，使用 h264_mediacodec
                    if(TextUtils.isEmpty(bitrate)){
                        switch (quality) {
                            case "ld":
                                bitrate ="-b:v 1200k";
                                break;
                            case "sd":
                                bitrate ="-b:v 2500k";
                                break;
                            case "hd":
                                bitrate ="-b:v 4000k";
                                break;
                            case "ssd":
                                bitrate ="-b:v 8000k";
                                break;
                        }
                    }else{
                        bitrate ="-b:v "+bitrate;
                    }
                    // Locale.US keeps "." as the decimal separator in the %f seconds (1500 ms
                    // becomes 1.500000); audio is copied without re-encoding and -y overwrites an
                    // existing output.
                    command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"",
                            url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,bitrate, outpath);
                }else{
                    // Without a bitrate, the software encoders run at constant quality with -crf;
                    // with one, -b:v replaces -crf.
                    if(TextUtils.isEmpty(bitrate)){
                        if(algorithm.equals("libx265")){ // h265
                            // libx265 output gets the hvc1 sample tag, which some players require
                            // before they will play HEVC in an MP4.
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,crfs,outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,crfs,outpath);
                        }
                    }else{
                        // Here bitrate is still the caller's raw value, so the "-b:v " prefix is
                        // added inline rather than earlier as in the hardware branch.
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }
                    }
                }
            }else{
                // Untrimmed pad branch: same encoder choices without -ss or -t, so progress is
                // measured against the full duration read from metadata.
                if(TextUtils.isEmpty(algorithm)){// 未指定编码器，使用 h264_mediacodec
                    if(TextUtils.isEmpty(bitrate)){
                        switch (quality) {
                            case "ld":
                                bitrate ="-b:v 1200k";
                                break;
                            case "sd":
                                bitrate ="-b:v 2500k";
                                break;
                            case "hd":
                                bitrate ="-b:v 4000k";
                                break;
                            case "ssd":
                                bitrate ="-b:v 8000k";
                                break;
                        }
                    }else{
                        bitrate ="-b:v "+bitrate;
                    }
                    command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"",
                            url,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,bitrate, outpath);
                }else{
                    if(TextUtils.isEmpty(bitrate)){
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,crfs,outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,crfs,outpath);
                        }
                    }else{
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,outWidth,outHeight,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }
                    }
                }

            }
        }else{ // 裁剪
            // Crop branch: the shorter side is scaled to the output so the frame covers it, then
            // crop cuts it out. For example, 1920x1080 into 720x1280 gives scale=-1:1280, about
            // 2276x1280.
            float trueWidth;
            float trueHeight;
            if (ratios > 1) {  //横向
                trueWidth = -1;
                trueHeight = outHeight;
            } else if (ratios < 1) { //竖向
                trueWidth = outWidth;
                trueHeight = -1;
            } else {
                trueWidth = outWidth;
                trueHeight = outHeight;
            }
            int offsetX=0;  // 偏移距离
            int offsetY=0; // 偏移距离
            int rectWidth=outWidth; // 剪切宽度
            int rectHeight=outHeight; // 剪切高度
            // Offsets and size are in pixels of the scaled frame because crop follows scale in the
            // filter chain; without cropRect it cuts outWidth x outHeight from the top-left
            // corner. Each of the four keys must be present, since getInteger returns null for a
            // missing key and unboxing null throws.
            if(cropRect !=null){
                offsetX =cropRect.getInteger("offsetX"); // 横向偏移距离
                offsetY =cropRect.getInteger("offsetY"); // 纵向偏移距离
                rectWidth =cropRect.getInteger("width"); // 剪切框宽度
                rectHeight =cropRect.getInteger("height"); // 剪切框高度
            }

            // Same trimming rules as the pad branch; the crop filter takes its arguments as width,
            // height, x, y.
            if(startTime>0 && endTime>0){
                duration =endTime-startTime;
                if(TextUtils.isEmpty(algorithm)){// 未指定编码器，使用 h264_mediacodec
                    if(TextUtils.isEmpty(bitrate)){
                        switch (quality) {
                            case "ld":
                                bitrate ="-b:v 1200k";
                                break;
                            case "sd":
                                bitrate ="-b:v 2500k";
                                break;
                            case "hd":
                                bitrate ="-b:v 4000k";
                                break;
                            case "ssd":
                                bitrate ="-b:v 8000k";
                                break;
                        }
                    }else{
                        bitrate ="-b:v "+bitrate;
                    }
                    command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"",
                            url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,bitrate, outpath);
                }else{
                    if(TextUtils.isEmpty(bitrate)){
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,crfs,outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,crfs,outpath);
                        }
                    }else{
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"",
                                    url,(float)startTime/1000,(float)duration/1000,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }
                    }
                }
            }else{
                // Untrimmed crop branch with the same encoder and bitrate choices as above.
                if(TextUtils.isEmpty(algorithm)){// 未指定编码器，使用 h264_mediacodec
                    if(TextUtils.isEmpty(bitrate)){
                        switch (quality) {
                            case "ld":
                                bitrate ="-b:v 1200k";
                                break;
                            case "sd":
                                bitrate ="-b:v 2500k";
                                break;
                            case "hd":
                                bitrate ="-b:v 4000k";
                                break;
                            case "ssd":
                                bitrate ="-b:v 8000k";
                                break;
                        }
                    }else{
                        bitrate ="-b:v "+bitrate;
                    }
                    command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v h264_mediacodec %s -c:a copy -y \"%s\"",
                            url,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,bitrate, outpath);
                }else{
                    if(TextUtils.isEmpty(bitrate)){
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,crfs,outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,crfs,outpath);
                        }
                    }else{
                        if(algorithm.equals("libx265")){ // h265
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -tag:v hvc1 -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }else{
                            command=String.format(Locale.US, "-i \"%s\" -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s %s -c:a copy -y \"%s\"",
                                    url,(int)trueWidth,(int)trueHeight,rectWidth,rectHeight,offsetX,offsetY,fps,gop,algorithm,("-b:v "+bitrate),outpath);
                        }
                    }
                }
            }
        }
        // Effectively final copies so the anonymous callback classes can capture the command and
        // duration.
        String finalCommand = command;
        int finalDuration =duration;

        // Set before the thread starts so that a second videoToZip arriving straight away is
        // turned down.
        croping = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                // executeAsync returns at once and calls the completion, log and statistics
                // callbacks later from FFmpegKit's own threads.
                FFmpegKit.executeAsync(finalCommand, new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {
                        ReturnCode returnCode = session.getReturnCode();
                        // On success a final 100% progress is sent first, then dealwith extracts
                        // the thumbnail and sends the code 0 result.
                        if (returnCode.getValue() == ReturnCode.SUCCESS) {
                            JSONObject json = new JSONObject();
                            json.put("code", 1);
                            json.put("progress", 100);
                            json.put("msg", "视频处理进度百分比");
                            _jsCallback.invokeAndKeepAlive(json);
                            dealwith(outpath,finalDuration);

                        } else if (returnCode.getValue() == ReturnCode.CANCEL) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 2);
                            jsonObject.put("msg", "取消成功");
                            if (_jsCallback != null)
                                _jsCallback.invokeAndKeepAlive(jsonObject);
                        } else {
                            // Any other return code is reported as -3 along with FFmpeg's numeric
                            // return code.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", -3);
                            jsonObject.put("errorCode", returnCode.getValue());
                            jsonObject.put("msg", "视频处理错误");
                            if (_jsCallback != null) {
                                _jsCallback.invokeAndKeepAlive(jsonObject);
                            }
                        }
                        // Cleared after every outcome; on success this happens while dealwith's
                        // frame extraction is still running.
                        croping = false;

                    }
                }, new LogCallback() {
                    @Override
                    public void apply(Log log) {
                        // Each log line goes to getTime, which only reacts to lines that report
                        // encoding progress.
                        getTime(log.getMessage(),finalDuration);

                    }
                }, new StatisticsCallback() {
                    @Override
                    public void apply(Statistics statistics) {

                    }
                });

            }
        }).start();

    }

    /**
     * Runs a second FFmpeg job that writes one JPEG frame from 0.2 s, then sends the final code 0
     * reply whenever the video file exists, with an empty image path if the frame job failed; if
     * the file is missing, no reply is sent.
     */
    private void dealwith(String outpath ,int duration) { // 视频截帧

        String imagePath = outpath.replace("mp4", "jpg");

        // -vframes 1 stops after a single frame and -y overwrites an older JPEG with the same
        // name.
        String command = "-i \"" + outpath + "\" -ss 0.2 -vframes 1 -y \"" + imagePath + "\"";
        FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                ReturnCode returnCode = session.getReturnCode();
                File file = new File(outpath);
                // the video is made either way; only the image needs the frame
                if (file.exists()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 0);
                    jsonObject.put("msg", "视频处理完成");
                    jsonObject.put("image", returnCode.getValue() == ReturnCode.SUCCESS ? imagePath : "");
                    jsonObject.put("mp4", outpath);
                    jsonObject.put("size", file.length()); //byte
                    // finalDuration is in milliseconds; integer division gives whole seconds.
                    jsonObject.put("duration", duration/1000);
                    _jsCallback.invoke(jsonObject);
                    if (saveToAlbum) {
                        String albumPath = outpath.replace("file://","");
                        SaveUtils.saveVideoToAlbum((mWXSDKInstance.getContext()), albumPath);
                    }
                }
            }
        });

    }

    /**
     * Turns FFmpeg's time= value into a percentage of the expected duration, only for progress
     * lines, which contain both "frame=" and "time=".
     */
    private  void getTime(String message,long duration) {
        if (message.indexOf("frame=") >= 0 && message.indexOf("time=") > 0) {
            // Lines showing N/A have no usable timestamp yet; extractTime returns null without a
            // match, and TextUtils.isEmpty treats that the same as "".
            String time = message.indexOf("N/A") < 0 ? extractTime(message) : "";
            if (!TextUtils.isEmpty(time)) {

                // Seconds are turned into milliseconds and divided by the duration in ms:
                // time=00:00:05.00 with duration 20000 gives 5000/20000*100 = 25. With duration 0
                // the double division gives Infinity, the int cast gives Integer.MAX_VALUE, and
                // the cap below brings it to 100.
                int percent = (int) (convertTimeToSeconds(time) * 1000 / duration * 100);
                if (percent > 100) {
                    percent = 100;
                }
                JSONObject json = new JSONObject();
                json.put("code", 1);
                json.put("progress", percent);
                json.put("msg", "视频处理进度百分比");
                if (_jsCallback != null)
                    _jsCallback.invokeAndKeepAlive(json);
            }
        }
    }

    /**
     * Returns the first time= value made of digits, colons and dots, for example "00:01:02.50", or
     * null when there is none.
     */
    private static String extractTime(String message) {
        Pattern pattern = Pattern.compile("time=([0-9:.]+)");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Expects FFmpeg's HH:MM:SS.xx form; "01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5. A string
     * with fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    private static double convertTimeToSeconds(String timeString) {
        String[] timeParts = timeString.split(":");
        int hours = Integer.parseInt(timeParts[0]);
        int minutes = Integer.parseInt(timeParts[1]);
        double seconds = Double.parseDouble(timeParts[2]);

        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Output goes to <base>/cropVideo/<current millis>.mp4, where base is the app's external cache
     * folder or the caller's folder; the folders are created here, and two calls in the same
     * millisecond get the same name.
     */
    private String getOutVideoPath(String saveDirectory) {
        String path;
        if (TextUtils.isEmpty(saveDirectory)) {
            path = this.mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
        } else {
            // Removes one trailing slash so "/sdcard/out/" becomes "/sdcard/out/cropVideo/" rather
            // than containing a double slash.
            if(saveDirectory.lastIndexOf("/") == saveDirectory.length() - 1){ // 尾部有/
                saveDirectory =saveDirectory.substring(0, saveDirectory.lastIndexOf("/"));
            }
            File saveFile =new File(saveDirectory);
            if(!saveFile.exists()){
                saveFile.mkdirs();
            }
            path = saveDirectory  + "/cropVideo/";
        }
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        long time = System.currentTimeMillis();
        path = path + time + ".mp4";
        return path;
    }

    /**
     * True when the path exists, as a file or a folder; any exception while checking counts as not
     * existing.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Maps a lower-case preset (1080p, 720p, 540p, 480p, 360p) to the output width and asks
     * setHeight for the height; any other string gives 0x0.
     */
    private Size setResolution(String resolution, String ratio) {
        int outHeight = 0;
        int outWidth = 0;
        if (!TextUtils.isEmpty(resolution)) {
            switch (resolution) {
                case "1080p":
                    outWidth = 1080;
                    outHeight = setHeight(ratio, 1080);
                    break;
                case "720p":
                    outWidth = 720;
                    outHeight = setHeight(ratio, 720);
                    break;
                case "540p":
                    outWidth = 540;
                    outHeight = setHeight(ratio, 540);
                    break;
                case "480p":
                    outWidth = 480;
                    outHeight = setHeight(ratio, 480);
                    break;
                case "360p":
                    outWidth = 360;
                    outHeight = setHeight(ratio, 360);
                    break;
            }
        }
        return new Size(outWidth, outHeight);
    }

    /**
     * Reads ratio as width/height and returns the height rounded up, then made even; for example
     * 720 at "16/9" gives (6480+15)/16 = 405, which becomes 406. A ratio outside the five cases,
     * including "", returns 0, and callers then derive the height from the source aspect.
     */
    private int setHeight(String ratio, int width) {
        int height = 0;
        // 按比例向上取整
        switch (ratio) {
            case "9/16":
                // (w*16+8)/9 is the integer ceiling of w*16/9, so 1080 gives 1920.
                height = (width * 16 + 8) / 9;
                break;
            case "3/4":
                height = (width * 4 + 2) / 3;
                break;
            case "1/1":
                height = width;
                break;
            case "16/9":
                height = (width * 9 + 15) / 16;
                break;
            case "4/3":
                height = (width * 3 + 3) / 4;
                break;
        }
        // 高度取偶数
        if (height % 2 != 0) {
            // An odd result is bumped up by one to keep encoder dimensions even.
            height += 1;
        }
        return height;
    }


    /**
     * Deletes the regular files directly inside the default cache cropVideo folder on a background
     * thread and reports nothing back; subfolders and files under a custom saveDirectory are left
     * alone.
     */
    @JSMethod(uiThread = false)
    public void deleteCache() {//裁剪视频缓存目录 删除
        if(isdelete){
            return;
        }
        isdelete =true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            // 判断是否为文件
                            files[i].delete();// 删除文件
                        }
                    }
                }
                // Reset only after the loop finishes, so requests arriving during the delete are
                // ignored rather than queued.
                isdelete =false;
            }
        }).start();
    }

    /**
     * Replies with the displayed height and width, duration in ms, formatted duration and readable
     * file size; only the error replies carry a code field.
     */
    @JSMethod(uiThread = false)
    public void getVideoInfo(JSONObject params,JSCallback callback) {
        String url = params.getString("url");
        url = url.replace("file://","");
        if (!fileIsExists(url)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "-2");
            jsonObject.put("msg", "视频文件不存在");
            callback.invoke(jsonObject);
            return;
        }
        // Rotation is applied here as in the other callers, so width and height describe the
        // picture as shown.
        int[] videoSize = readVideoSize(url, true);
        if (videoSize == null) { // 不是可读取的视频
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "-3");
            jsonObject.put("msg", "视频处理错误");
            callback.invoke(jsonObject);
            return;
        }
        int orgin_height = videoSize[0];
        int orgin_width = videoSize[1];
        int duration = videoSize[2];

        String fileSize =getFileSize(url);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("height", orgin_height);
        jsonObject.put("width", orgin_width);
        jsonObject.put("duration", duration);
        jsonObject.put("formatDuration", formatDuration(duration));
        jsonObject.put("fileSize", fileSize);
        callback.invoke(jsonObject);
    }

    /**
     * Whole seconds shown as MM:SS, or HH:MM:SS once there is at least an hour: 125000 ms gives
     * "02:05" and 3725000 ms gives "01:02:05".
     */
    private String formatDuration(long durationMillis) {
        long seconds = durationMillis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
        } else {
            return String.format("%02d:%02d", minutes, remainingSeconds);
        }
    }

    /**
     * Uses 1024-based units and picks the largest unit that is at least 1; "#.##" keeps up to two
     * decimals and drops trailing zeros, so 1572864 bytes gives "1.5 MB". A missing, empty or
     * unreadable file gives "0 B".
     */
    private String getFileSize(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return "0 B";
            }

            long size = file.length();
            if (size <= 0) {
                return "0 B";
            }

            DecimalFormat df = new DecimalFormat("#.##");

            double kb = size / 1024.0;
            double mb = kb / 1024.0;
            double gb = mb / 1024.0;

            if (gb >= 1) {
                return df.format(gb) + " GB";
            } else if (mb >= 1) {
                return df.format(mb) + " MB";
            } else if (kb >= 1) {
                return df.format(kb) + " KB";
            } else {
                return size + " B";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0 B";
        }
    }


    /**
     * Runs a caller-supplied FFprobe command in the background, streaming every log line and then
     * one status string to msgCallback; while executing is set it returns without any reply.
     */
    @JSMethod(uiThread = false)
    public void FFprobe(JSONObject params,JSCallback msgCallback) { //FFprobe 命令
        final String command = params.getString("command");
        if(TextUtils.isEmpty(command)){
            msgCallback.invokeAndKeepAlive("FFprobe 命令不能为空，请填写FFprobe 相关执行命令");
            return;
        }
        // Removes every occurrence of either spelling, not only a leading one, so "ffprobe -i
        // a.mp4" is passed on as "-i a.mp4".
        final String arguments = command.replace("ffprobe","").trim().replace("FFprobe","").trim();
      // The empty-command check comes before the busy check, so an empty command always gets a
      // reply even while another command is running.
      if(executing){
          return;
      }
      executing=true;
      new Thread(new Runnable() {
          @Override
          public void run() {
              FFprobeKit.executeAsync(arguments, new FFprobeSessionCompleteCallback() {
                  @Override
                  public void apply(FFprobeSession session) {
                      ReturnCode returnCode = session.getReturnCode();
                      if (returnCode.getValue() == ReturnCode.SUCCESS) {
                          msgCallback.invokeAndKeepAlive("执行完成:OK");
                      } else if (returnCode.getValue() == ReturnCode.CANCEL) {
                          msgCallback.invokeAndKeepAlive("执行取消:CANCEL");
                      } else {
                          msgCallback.invokeAndKeepAlive("执行错误:ERROR");
                      }
                      executing =false;
                  }
              }, new LogCallback() {
                  @Override
                  public void apply(Log log) {
                      msgCallback.invokeAndKeepAlive(log.getMessage());
                  }
              });
          }
      }).start();
    }

    /**
     * Runs a caller-supplied FFmpeg command: log lines and the empty-command message go to
     * msgCallback, and the final JSON with code 0, 1 or -1 goes to applyCallback; a busy call
     * returns with no reply on either callback.
     */
    @JSMethod(uiThread = false)
    public void FFmpeg(JSONObject params,JSCallback msgCallback,JSCallback applyCallback) { //FFmpeg 命令
        final  String command = params.getString("command");

        if(TextUtils.isEmpty(command)){
            msgCallback.invokeAndKeepAlive("FFmpeg 命令不能为空，请填写FFmpeg 相关执行命令");
            return;
        }
        // Both spellings are removed wherever they appear, in the opposite order to FFprobe, and
        // the remainder is trimmed.
        String arguments = command.replace("FFmpeg","").trim().replace("ffmpeg","").trim();

        if(executing){
            return;
        }
        executing=true;
        // Unlike FFprobe, this starts the asynchronous session directly without an extra thread,
        // since executeAsync already returns at once.
        FFmpegKit.executeAsync(arguments,new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                ReturnCode returnCode = session.getReturnCode();
                if (returnCode.getValue() == ReturnCode.SUCCESS) {
                    JSONObject retuenJSON = new JSONObject();
                    retuenJSON.put("code", 0);
                    retuenJSON.put("msg", "任务执行完成");
                    applyCallback.invokeAndKeepAlive(retuenJSON);
                } else if (returnCode.getValue() == ReturnCode.CANCEL) {
                    JSONObject retuenJSON = new JSONObject();
                    retuenJSON.put("code", 1);
                    retuenJSON.put("msg", "任务取消");
                    applyCallback.invokeAndKeepAlive(retuenJSON);
                } else {
                    JSONObject retuenJSON = new JSONObject();
                    retuenJSON.put("code", -1);
                    retuenJSON.put("msg", "任务出错");
                    applyCallback.invokeAndKeepAlive(retuenJSON);
                }
                // Cleared for every return code, so the next FFmpeg or FFprobe call is accepted
                // once this callback runs.
                executing = false;
            }
        }, new LogCallback() {
            @Override
            public void apply(Log log) {
                msgCallback.invokeAndKeepAlive(log.getMessage());
            }
        }, new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {

            }
        });

    }

    /**
     * Clears executing straight away, so a new FFmpeg or FFprobe call is accepted without waiting
     * for the cancelled session's completion callback; the cancel reaches every running FFmpeg
     * session, including a videoToZip job.
     */
    @JSMethod(uiThread = false)
    public void ffmpegCancel() {  //FFmpeg 停止命令
        executing = false;
        FFmpegKit.cancel();
    }

}
