// Stand-in for FFmpegKit's Log: one line of ffmpeg/ffprobe output.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    public Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
