// Stand-in for FFmpegKit's FFprobeSession: one ffprobe run; only the members this project calls.
package com.arthenica.ffmpegkit;

public class FFprobeSession {
    private volatile ReturnCode returnCode;

    FFprobeSession() {
    }

    /** The exit status, or null while the run has not ended. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void setReturnCode(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }
}
