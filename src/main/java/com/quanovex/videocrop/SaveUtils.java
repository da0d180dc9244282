/*
 * Copies a video into the shared Movies directory under its own file name, then asks the media
 * scanner to index the copy so gallery apps can see it. A null path returns silently; a missing
 * source, a directory that cannot be created or a failed copy logs an error and returns, and
 * nothing is thrown to the caller.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SaveUtils {
    private static final String TAG = "SaveUtils";

    /**
     * 把视频复制到公共 Movies 目录（同名文件），并通知媒体库扫描，使其出现在相册中。
     */
    public static void saveVideoToAlbum(Context context, String path) {
        if (path == null) {
            return;
        }
        File src = new File(path);
        if (!src.isFile()) {
            Log.e(TAG, "video not found: " + path);
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        // Two sources with the same name map to the same destination; REPLACE_EXISTING makes the
        // later copy overwrite the earlier one instead of failing.
        File dest = new File(dir, src.getName());
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e(TAG, "copy failed", e);
            return;
        }
        // 通知媒体库扫描
        MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
    }
}
