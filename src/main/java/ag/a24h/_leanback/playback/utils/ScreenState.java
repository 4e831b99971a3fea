package ag.a24h._leanback.playback.utils;

/** Whether the player fills the screen (vs the preview window), and whether the next start is meant to. */
public class ScreenState {
    private static boolean fullScreen = false;
    private static boolean willFullScreen = false;

    public static boolean isFullScreen() {
        return fullScreen;
    }

    public static void setFullScreen(boolean value) {
        fullScreen = value;
        willFullScreen = false;
    }

    public static void setWillFullScreen() {
        setWillFullScreen(true);
    }

    public static void setWillFullScreen(boolean value) {
        willFullScreen = value;
    }
}
