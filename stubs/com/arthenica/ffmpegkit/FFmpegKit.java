// Stand-in for FFmpegKit's FFmpegKit: runs the system's /usr/bin/ffmpeg; only the members this
// project calls.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    private static final String FFMPEG = "/usr/bin/ffmpeg";

    private FFmpegKit() {
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return executeAsync(command, completeCallback, null, null);
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
            LogCallback logCallback, StatisticsCallback statisticsCallback) {
        return executeWithArgumentsAsync(ProcessRunner.splitCommand(command), completeCallback, logCallback,
                statisticsCallback);
    }

    /** Runs ffmpeg in a background thread. statisticsCallback is accepted but never called. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
            final FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();
        ProcessRunner.runAsync(FFMPEG, arguments, true, logCallback, returnCode -> {
            session.setReturnCode(returnCode);
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }

    /** Ends every running ffmpeg process; their sessions complete with ReturnCode.CANCEL. */
    public static void cancel() {
        ProcessRunner.cancelAll();
    }
}
