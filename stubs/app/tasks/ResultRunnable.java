// Stand-in for androidx.core's posted "typeface retrieved" delivery (kind 16 of an obfuscated lambda class).
package app.tasks;

import android.graphics.Typeface;

import app.deps.Dependency;

public final class ResultRunnable implements Runnable {
    private final Dependency callback;
    private final Typeface typeface;

    public ResultRunnable(Dependency callback, int kind, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        callback.onTypefaceRetrieved(typeface);
    }
}
