/*
 * Holds the executor, scheduler, cache, dispatcher and handler passed to its constructor in final
 * fields, each set once and never reassigned. The logger is named after LogTag's class rather than
 * this class, so its messages share that logger.
 */
package app.cache.wiring;

import dispatch.Dispatcher;
import handling.Handler2;
import runtime.LogTag;
import scheduling.Scheduler;
import storage.Cache;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class PageCache implements PageCacheComponent {
    private static final Logger LOGGER = Logger.getLogger(LogTag.class.getName());
    private final Executor executor;
    private final Scheduler options;
    private final Cache store;
    private final Dispatcher dispatcher;
    private final Handler2 handler;

    public PageCache(Executor executor, Scheduler options, Cache store, Dispatcher dispatcher, Handler2 handler) {
        this.executor = executor;
        this.options = options;
        this.store = store;
        this.dispatcher = dispatcher;
        this.handler = handler;
    }
}
