package ag.a24h.api.models.system.property;

/** Result of a playback start request. */
public enum StartType {
    ok, age, ad, error, guest, already, access, auth_error, blackOur
}
