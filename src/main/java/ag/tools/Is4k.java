/*
 * Scans the platform's regular decoder list for one that accepts 3840x2160 frames, trying HEVC
 * first and then AVC. The answer is cached for the life of the process.
 */
package ag.tools;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/** Whether the device decodes 2160p video (HEVC or AVC), so a 4K channel may use the local stream type. */
public class Is4k {
    private static Boolean support;

    public static boolean isSupport() {
        // Computed once. The AVC scan runs only if no HEVC decoder qualifies.
        if (support == null) support = check(MediaFormat.MIMETYPE_VIDEO_HEVC) || check(MediaFormat.MIMETYPE_VIDEO_AVC);
        return support;
    }

    private static boolean check(String mime) {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mime)) continue;
                    MediaCodecInfo.VideoCapabilities v = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (v != null && v.isSizeSupported(3840, 2160)) return true;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }
}
