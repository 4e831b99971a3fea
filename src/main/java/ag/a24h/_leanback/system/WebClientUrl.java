package ag.a24h._leanback.system;

/**
 * Gets told by WebClient about every URL the web view goes to and every page that finished.
 */
public interface WebClientUrl {
    void checkUrl(String url);

    void checkPage();
}
