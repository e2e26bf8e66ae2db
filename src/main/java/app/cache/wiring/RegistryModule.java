/*
 * Creates the configuration holder from the given settings through ConfigHolder.create.
 */
package app.cache.wiring;

import config.Settings;
import storage.ConfigHolder;

public abstract class RegistryModule {
    static ConfigHolder provideRegistry(Settings settings) {
        return ConfigHolder.create(settings);
    }

}
