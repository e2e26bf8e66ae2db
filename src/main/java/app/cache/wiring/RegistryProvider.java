/*
 * Supplies a ConfigHolder by reading the settings provider on every get and handing that value to
 * RegistryModule.provideRegistry.
 */
package app.cache.wiring;

import config.Settings;
import injection.Factory;
import injection.Preconditions;
import providers.Provider;
import storage.ConfigHolder;

public final class RegistryProvider implements Factory<ConfigHolder> {
    private final Provider<Settings> settingsProvider;

    public RegistryProvider(Provider<Settings> settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    @Override
    public ConfigHolder get() {
        return provideRegistry(settingsProvider.get());
    }

    public static RegistryProvider create(Provider<Settings> settingsProvider) {
        return new RegistryProvider(settingsProvider);
    }

    public static ConfigHolder provideRegistry(Settings settings) {
        // The module's result passes through Preconditions.checkNotNull before it is returned,
        // with a message stating that a null result is not allowed.
        return Preconditions.checkNotNull(RegistryModule.provideRegistry(settings), "Cannot return null from a non-@Nullable @Provides method");
    }
}
