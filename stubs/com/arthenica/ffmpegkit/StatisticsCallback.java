// Stand-in for FFmpegKit's StatisticsCallback: accepted by FFmpegKit but never called.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
