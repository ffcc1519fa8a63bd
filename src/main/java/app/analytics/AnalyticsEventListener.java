/*
 * Forwards analytics events to an EventRelay in one of two ways, chosen by kind. For kind 0 the
 * target is a PreviewLoader that pairs a set of watched names with a relay, and a watched name is
 * sent under code 2 after mapping. Any other kind treats the target as a ChannelRegistrar holding
 * the relay, and sends the name, timestamp and params under code 3.
 */
package app.analytics;

import relay.EventRelay;

import channel.ChannelRegistrar;

import android.os.Bundle;

import app.contacts.EventNameMapper;
import app.contacts.EventObserver;

import java.util.HashSet;

import collect.EventNameSet;

import app.video.PreviewLoader;

public final class AnalyticsEventListener implements EventObserver {
  public final int kind;
  public final Object target;

  public AnalyticsEventListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onEvent(long timestampMillis, Bundle bundle, String scope, String name) {
    int i = this.kind;
    Object obj = this.target;
    switch (i) {
      case 0:
        PreviewLoader previewLoader = (PreviewLoader) obj;
        HashSet<String> hashSet = (HashSet) previewLoader.first;
        if (hashSet.contains(name)) {
          Bundle bundle2 = new Bundle();
          EventNameSet reservedEvents = AnalyticsNames.reservedEvents;
          // A null from the mapper falls back to the raw name.
          String mapped = EventNameMapper.map(name, EventNameMapper.fromNames, EventNameMapper.toNames);
          bundle2.putString("events", mapped != null ? mapped : name);
          ((EventRelay) previewLoader.second).send(2, bundle2);
          return;
        }
        return;
      default:
        // Events without a scope are dropped, and so are reserved names.
        if (scope != null && !AnalyticsNames.reservedEvents.contains(name)) {
          Bundle bundle3 = new Bundle();
          bundle3.putString("name", name);
          bundle3.putLong("timestampInMillis", timestampMillis);
          bundle3.putBundle("params", bundle);
          ((EventRelay) ((ChannelRegistrar) obj).value).send(3, bundle3);
          return;
        }
        return;
    }
  }
}
