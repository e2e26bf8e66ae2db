/*
 * Supplies the Cache by reading four providers and passing their values to
 * StoreModule.provideStore. The result goes through Preconditions.checkNotNull before it is
 * returned. Providers are resolved again on every get, so each call yields a new DiskCache. The
 * settings value is fetched and forwarded, although the module leaves it out of the DiskCache it
 * builds.
 */
package app.cache.wiring;

import android.content.Context;

import config.Settings;
import dispatch.Dispatcher;
import injection.Factory;
import injection.Preconditions;
import providers.Provider;
import storage.Cache;
import storage.ConfigHolder;

public final class StoreProvider implements Factory<Cache> {
    private final Provider<Context> contextProvider;

    private final Provider<Dispatcher> dispatcherProvider;

    private final Provider<ConfigHolder> registryProvider;

    private final Provider<Settings> settingsProvider;

    public StoreProvider(Provider<Context> contextProvider,
                         Provider<Dispatcher> dispatcherProvider,
                         Provider<ConfigHolder> registryProvider,
                         Provider<Settings> settingsProvider) {
        this.contextProvider = contextProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.registryProvider = registryProvider;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public Cache get() {
        // Argument order must match provideStore: context, dispatcher, registry, settings.
        return provideStore(contextProvider.get(), dispatcherProvider.get(), registryProvider.get(), settingsProvider.get());
    }

    public static StoreProvider create(Provider<Context> contextProvider,
                                       Provider<Dispatcher> dispatcherProvider,
                                       Provider<ConfigHolder> registryProvider,
                                       Provider<Settings> settingsProvider) {
        return new StoreProvider(contextProvider, dispatcherProvider, registryProvider, settingsProvider);
    }

    /**
     * Static, so callers that already hold the four values can bypass the providers; a null from
     * StoreModule goes to checkNotNull with a message stating the non-null rule.
     */
    public static Cache provideStore(Context context, Dispatcher dispatcher, ConfigHolder registry,
                                      Settings settings) {
        return Preconditions.checkNotNull(StoreModule.provideStore(context, dispatcher, registry, settings), "Cannot return null from a non-@Nullable @Provides method");
    }
}
