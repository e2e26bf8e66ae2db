/*
 * Creates a DiskCache from the context, dispatcher and registry; the settings argument is accepted
 * but left out of the DiskCache.
 */
package app.cache.wiring;

import android.content.Context;

import config.Settings;
import dispatch.Dispatcher;
import storage.Cache;
import storage.ConfigHolder;
import storage.DiskCache;

public abstract class StoreModule {
    static Cache provideStore(Context context, Dispatcher dispatcher, ConfigHolder registry, Settings settings) {
        return new DiskCache(context, dispatcher, registry);
    }
}
