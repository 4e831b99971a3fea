package ag.a24h.api.drm;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** One DRM variant of a stream (keys hls_widevine, dash_widevine, dash_playready): media url and licence server. */
public class DRMStream implements Serializable {
    @SerializedName("url")
    public String url;
    @SerializedName("license")
    public String license;
}
