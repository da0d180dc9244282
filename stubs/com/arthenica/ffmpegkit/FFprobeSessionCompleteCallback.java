// Stand-in for FFmpegKit's FFprobeSessionCompleteCallback: called once the ffprobe run ends.
package com.arthenica.ffmpegkit;

public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession session);
}
