/*
 * Builds PageCache objects from five providers, one per constructor argument. The factory keeps
 * the providers themselves rather than their values, so every get resolves each provider again and
 * constructs a new PageCache. The static create wraps a set of providers, and the static
 * newInstance skips providers altogether.
 */
package app.cache.wiring;

import dispatch.Dispatcher;
import handling.Handler2;
import injection.Factory;
import providers.Provider;
import scheduling.Scheduler;
import storage.Cache;

import java.util.concurrent.Executor;

public final class PageCacheFactory implements Factory<PageCache> {
    private final Provider<Executor> executorProvider;

    private final Provider<Scheduler> optionsProvider;

    private final Provider<Cache> storeProvider;

    private final Provider<Dispatcher> dispatcherProvider;

    private final Provider<Handler2> handlerProvider;

    public PageCacheFactory(Provider<Executor> executorProvider,
                            Provider<Scheduler> optionsProvider,
                            Provider<Cache> storeProvider,
                            Provider<Dispatcher> dispatcherProvider,
                            Provider<Handler2> handlerProvider) {
        this.executorProvider = executorProvider;
        this.optionsProvider = optionsProvider;
        this.storeProvider = storeProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.handlerProvider = handlerProvider;
    }

    @Override
    public PageCache get() {
        // Providers are read in constructor order (executor, options, store, dispatcher, handler),
        // and whatever each returns at this moment is passed on.
        return newInstance(executorProvider.get(), optionsProvider.get(), storeProvider.get(), dispatcherProvider.get(), handlerProvider.get());
    }

    /**
     * Same as calling the constructor; no provider is read until get is called.
     */
    public static PageCacheFactory create(Provider<Executor> executorProvider,
                                          Provider<Scheduler> optionsProvider,
                                          Provider<Cache> storeProvider,
                                          Provider<Dispatcher> dispatcherProvider,
                                          Provider<Handler2> handlerProvider) {
        return new PageCacheFactory(executorProvider, optionsProvider, storeProvider, dispatcherProvider, handlerProvider);
    }

    /**
     * Lets callers that already hold the five objects build a PageCache directly; get also goes
     * through here.
     */
    public static PageCache newInstance(Executor executor, Scheduler options, Cache store,
                                        Dispatcher dispatcher, Handler2 handler) {
        return new PageCache(executor, options, store, dispatcher, handler);
    }
}
