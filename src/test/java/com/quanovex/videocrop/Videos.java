package com.quanovex.videocrop;

import java.io.File;

/** Test videos made with ffmpeg's test source, so that no binary test data is committed. */
final class Videos {
    private Videos() {
    }

    static String make(int width, int height, int seconds) throws Exception {
        File file = new File("target/test-videos/testsrc-" + width + "x" + height + "-" + seconds + ".mp4").getAbsoluteFile();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                    "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=25",
                    "-pix_fmt", "yuv420p", "-y", file.getPath()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg could not make " + file);
            }
        }
        return file.getPath();
    }
}
