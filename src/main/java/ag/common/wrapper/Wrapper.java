package ag.common.wrapper;

/**
 * Base of the static wrappers over outside SDKs and platform services.
 */
public abstract class Wrapper {
}
