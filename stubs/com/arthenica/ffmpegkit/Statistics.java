// Stand-in for FFmpegKit's Statistics: this project reads nothing from it.
package com.arthenica.ffmpegkit;

public class Statistics {
}
