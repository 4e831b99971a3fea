/*
 * Stand-in for a class of a forked media3 HLS extractor (not served): the error raised when a
 * stream's video parameters cannot be played. Nothing in this build throws it.
 */
package androidx.media3.exoplayer.hls24tv.extractor;

import java.io.IOException;

public class VideoStreamParametersError extends IOException {
    public VideoStreamParametersError(String message) {
        super(message);
    }
}
