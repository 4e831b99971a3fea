package ag.a24h._leanback.models;

/**
 * A menu entry drawn with its own focus state (programme info side buttons).
 */
public class IconMenuFocus extends IconMenu {
    public IconMenuFocus(long id, String name, int icon) {
        super(id, name, icon);
    }
}
