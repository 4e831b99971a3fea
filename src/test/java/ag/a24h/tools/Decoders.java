package ag.a24h.tools;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part of playback: a TV's platform offers hardware decoders; Robolectric has none. This registers,
 * with ShadowMediaCodecList and ShadowMediaCodec, the decoders the backend stand-in's clip needs (H.264 video,
 * AAC audio) so that media3 finds them, configures them and plays: video samples are handed on as they are,
 * audio frames become silence of their length (no pictures or sound are made). {@link AppDriver#launch()} calls it, so the console and every test have them.
 */
public final class Decoders {
    private static final int BUFFER = 256 * 1024;

    private Decoders() {
    }

    public static void register() {
        add("c2.tv.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[]{
                level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51),
                level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51),
                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)},
                new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible});
        add("c2.tv.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[0], new int[0], new Aac());
    }

    /** An AAC frame holds 1024 samples per channel: each gives that much 16-bit silence, so audio time runs true. */
    private static final class Aac implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            if (!in.hasRemaining()) return;
            in.position(in.limit());
            out.put(new byte[1024 * 2 * channels]);
        }
    }

    private static void add(String name, String mime, CodecProfileLevel[] levels, int[] colors) {
        add(name, mime, levels, colors, (in, out) -> out.put(in));
    }

    private static void add(String name, String mime, CodecProfileLevel[] levels, int[] colors,
                            ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(false);
        if (levels.length > 0) caps.setProfileLevels(levels);
        if (colors.length > 0) caps.setColorFormats(colors);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(true)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, codec));
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel p = new CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }
}
