package ag.a24h.api.models.interfaces;

/**
 * A settings menu row with the title line only.
 */
public class SettingsSelectSingleLineMenu extends SettingsMenu {
    public SettingsSelectSingleLineMenu(int id, String key, int titleId, String description, MenuType type) {
        super(id, key, titleId, description, type, "");
    }
}
