// Stand-in for FFmpegKit's FFprobeKit: runs the system's /usr/bin/ffprobe; only the members this
// project calls.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    private static final String FFPROBE = "/usr/bin/ffprobe";

    private FFprobeKit() {
    }

    /** Runs ffprobe in a background thread. FFmpegKit.cancel() does not end it. */
    public static FFprobeSession executeAsync(String command, final FFprobeSessionCompleteCallback completeCallback,
            LogCallback logCallback) {
        final FFprobeSession session = new FFprobeSession();
        ProcessRunner.runAsync(FFPROBE, ProcessRunner.splitCommand(command), false, logCallback, returnCode -> {
            session.setReturnCode(returnCode);
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        });
        return session;
    }
}
