package ag.a24h._leanback.models;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObject;

/**
 * An entry of a button or sub menu (content card, programme info): id, label, icon and an optional
 * object it stands for (a person, a season, a server button). Named entries use MenuType indexes,
 * which start at 100 so that they never meet the server buttons' ids (2..n).
 */
public class IconMenu extends DataObject {
    public enum MenuType {
        none(0, "none"), same(101, "similar"), seasons(102, "seasons"), season(103, "season"),
        actors(104, "actor_direct"), library(105, "play"), schedule(106, "play"), fav(107, "favorite"),
        description(108, "description"), trailer(109, "trailer"), pay(110, "pay"), info(111, "info");

        private final int index;
        private final String metrics;

        MenuType(int index, String metrics) {
            this.index = index;
            this.metrics = metrics;
        }

        public int index() {
            return index;
        }

        public String metrics() {
            return metrics;
        }

        public static MenuType getValue(long index) {
            for (MenuType type : values())
                if (type.index == index) return type;
            return none;
        }
    }

    protected long id;
    public String name;
    public int icon;
    /** The object the entry stands for (People, Content, Content.Metadata.Button...), or null. */
    public Object content;

    public IconMenu() {
        this(0, "", 0);
    }

    public IconMenu(long id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public IconMenu(long id, String name, Object content) {
        this.id = id;
        this.name = name;
        this.content = content;
    }

    /** A server button of the content metadata as menu entry number `number`. */
    public static IconMenu from(int number, Content.Metadata.Button button) {
        IconMenu menu = new IconMenu(number, button.caption, (Object) button);
        menu.icon = R.drawable.menu_play_button;
        return menu;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /** Metrics name: the named entry's, else a server button's type. */
    public String metrics() {
        MenuType type = MenuType.getValue(id);
        if (type == MenuType.none && content instanceof Content.Metadata.Button && ((Content.Metadata.Button) content).buttonType != null)
            return ((Content.Metadata.Button) content).buttonType;
        return type.metrics();
    }
}
