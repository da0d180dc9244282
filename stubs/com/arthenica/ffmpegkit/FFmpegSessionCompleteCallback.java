// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback: called once the ffmpeg run ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
