/*
 * Builds a JSON array describing every decoder in the full codec list. Each entry is an object
 * with its name, its supported MIME types and, on API 29 and later, whether it is hardware
 * accelerated.
 */
package ag.tools;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Describes the device's decoders (sent once as the device's codec_structure). */
public class MediaCodecManager {
    private static final String TAG = MediaCodecManager.class.getSimpleName();

    /** JSON list of decoders {name, types, hardware}; "" when none can be read. */
    public static String info() {
        try {
            List<Map<String, Object>> list = new ArrayList<>();
            // ALL_CODECS also includes codecs not suited to regular playback, unlike the
            // REGULAR_CODECS list.
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", codec.getName());
                item.put("types", codec.getSupportedTypes());
                // isHardwareAccelerated exists only from API 29, so older devices give objects
                // without the hardware key.
                if (android.os.Build.VERSION.SDK_INT >= 29) item.put("hardware", codec.isHardwareAccelerated());
                list.add(item);
            }
            return list.isEmpty() ? "" : new Gson().toJson(list);
        } catch (RuntimeException | NoSuchMethodError e) {
            Log.i(TAG, "info", e);
            return "";
        }
    }
}
