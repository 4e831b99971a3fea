package ag.a24h.api;

import ag.common.tools.GlobalVar;

import java.util.Random;

/**
 * A/B test group of this installation: chosen once at random and kept in the preference "ab_test";
 * metrics send it with every event.
 */
public class AbTest {
    private static final String[] GROUPS = {"a", "b"};

    public static String getStatisticValue() {
        String group = GlobalVar.GlobalVars().getPrefStr("ab_test", "");
        return group == null ? "" : group;
    }

    /** Makes sure a group is chosen, tells the screens ("ab_load") and continues. */
    public static void start(Runnable done) {
        if (getStatisticValue().isEmpty())
            GlobalVar.GlobalVars().setPrefStr("ab_test", GROUPS[new Random().nextInt(GROUPS.length)]);
        GlobalVar.GlobalVars().action("ab_load", 0);
        if (done != null) done.run();
    }
}
