package ag.a24h.settings2.models;

import ag.common.data.DataObject;
import ag.common.tools.WinTools;

/**
 * One row of a settings menu: its id (also the settings page it opens), the preference key it
 * stands for, its title and description and how it is shown.
 */
public class SettingsTypeMenu extends DataObject {

    public enum MenuType {
        SELECT, ATTENTION, CHECKBOX, TITLE, MORE
    }

    public int id;
    public String key;
    public int titleId;
    public int descriptionId;
    public String description;
    public MenuType type;
    public String value;
    // The row text of a menu list: the title, then the value line.
    public String title;

    public SettingsTypeMenu(int id, String key, int titleId, int descriptionId, MenuType type) {
        this.id = id;
        this.key = key;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
        this.type = type;
        this.value = "";
    }

    public SettingsTypeMenu(int id, String key, int titleId, String description, MenuType type, String value) {
        this(id, key, titleId, 0, type);
        this.description = description;
        this.value = value == null ? "" : value;
        this.title = getName() + (this.value.isEmpty() ? "" : "\n" + this.value);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return titleId == 0 ? "" : WinTools.getString(titleId);
    }

    public String getDescription() {
        if (description != null && !description.isEmpty()) return description;
        return descriptionId == 0 ? "" : WinTools.getString(descriptionId);
    }
}
