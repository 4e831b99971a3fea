package ag.a24h._leanback.dialog.callback;

/** Outcome of a parental code prompt. */
public interface ParentControlCallback {
    void success();

    void cancel();
}
