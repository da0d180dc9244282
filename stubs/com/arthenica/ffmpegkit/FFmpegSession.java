// Stand-in for FFmpegKit's FFmpegSession: one ffmpeg run; only the members this project calls.
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private volatile ReturnCode returnCode;

    FFmpegSession() {
    }

    /** The exit status, or null while the run has not ended. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }
}
