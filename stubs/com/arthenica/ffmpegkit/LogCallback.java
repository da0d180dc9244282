// Stand-in for FFmpegKit's LogCallback: receives each output line.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
