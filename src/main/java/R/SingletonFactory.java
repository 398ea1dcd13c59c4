/*
 * Provider whose get() picks what to build from providerId, always using holder.target as the
 * Android Context. holder.target must be a Context, or the cast throws ClassCastException. Each
 * call builds a fresh object.
 */
package R;

import app.core.AppSupport;
import app.editor.ActivityBridge;


import app.util.ParcelZipUtil;

import storage.EventDatabase;

import di.ScopedFactory;

import android.content.Context;

import java.util.Objects;

public final class SingletonFactory implements ScopedFactory {
    public final int providerId;
    public final ActivityBridge holder;

    public SingletonFactory(ActivityBridge holder, int providerId) {
        this.providerId = providerId;
        this.holder = holder;
    }

    @Override
    public final Object get() {
        switch(this.providerId) {
            case 0:
                // AppSupport fills the uptime slot and ParcelZipUtil the wall-clock slot, by
                // constructor position.
                return new ContextWithClocks((Context)this.holder.target, new AppSupport(), new ParcelZipUtil());
            case 1:
                String packageName = ((Context)this.holder.target).getPackageName();
                // A null package name fails here with NullPointerException rather than being
                // passed on.
                Objects.requireNonNull(packageName, "Cannot return null from a non-@Nullable @Provides method");
                return packageName;
            default:
                // Any id other than 0 or 1 lands here and builds an EventStore with
                // EventDatabase.defaultCapacity and the fixed name string.
                Context context = (Context)this.holder.target;
                int capacity = Integer.valueOf(EventDatabase.defaultCapacity);
                return new EventDatabase(capacity, context, "com.google.android.datatransport.events");
        }
    }
}
