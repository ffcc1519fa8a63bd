// Stand-in for datatransport's CctBackendFactory: builds a backend from its creation context.
package com.google.android.datatransport.cct;

import app.transport.Backend;
import app.transport.BackendContext;

public class CctBackendFactory {
    public Backend create(BackendContext context) {
        // The returned backend cannot upload anything.
        return new Backend(context);
    }
}
