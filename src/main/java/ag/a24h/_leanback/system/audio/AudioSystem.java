package ag.a24h._leanback.system.audio;

import android.media.AudioDeviceInfo;

import java.util.ArrayList;

import ag.common.data.DataObject;

/**
 * The app's other sound sources (promo/ad previews...) register here; muteAll() silences them before the player
 * starts, so only one plays. OutputDevice is an audio output the user can send the player to ("output_device").
 */
public class AudioSystem {
    private static AudioSystem instance;
    private final ArrayList<Runnable> mutes = new ArrayList<>();

    public static AudioSystem getInstance() {
        if (instance == null) instance = new AudioSystem();
        return instance;
    }

    public void register(Runnable mute) {
        if (!mutes.contains(mute)) mutes.add(mute);
    }

    public void unregister(Runnable mute) {
        mutes.remove(mute);
    }

    public void muteAll() {
        for (Runnable mute : new ArrayList<>(mutes)) mute.run();
    }

    public static class OutputDevice extends DataObject {
        public transient AudioDeviceInfo audioDeviceInfo;
        public String name;

        public OutputDevice(AudioDeviceInfo audioDeviceInfo, String name) {
            this.audioDeviceInfo = audioDeviceInfo;
            this.name = name;
        }

        @Override
        public long getId() {
            return audioDeviceInfo == null ? 0 : audioDeviceInfo.getId();
        }
    }
}
