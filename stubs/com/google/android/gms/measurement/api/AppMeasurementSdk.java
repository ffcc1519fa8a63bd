// Stand-in for the measurement SDK's AppMeasurementSdk: a() is registerOnMeasurementEventListener.
package com.google.android.gms.measurement.api;

import app.contacts.EventObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurementSdk {
    public final List<EventObserver> listeners = new CopyOnWriteArrayList<>();

    public void a(EventObserver listener) {
        listeners.add(listener);
    }
}
