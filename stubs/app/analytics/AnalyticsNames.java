// Stand-in for the Firebase Analytics connector's constants: the event names listeners must not forward.
package app.analytics;

import collect.EventNameSet;

public final class AnalyticsNames {
    public static final EventNameSet reservedEvents = new EventNameSet(
        "_in", "_xa", "_xu", "_aq", "_aa", "_ai", "_ac", "campaign_details", "_ug", "_iapx",
        "_exp_set", "_exp_clear", "_exp_activate", "_exp_timeout", "_exp_expire");
}
