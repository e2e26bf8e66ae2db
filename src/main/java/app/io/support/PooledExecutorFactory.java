/*
 * Supplies a new single-thread executor on each call, built with PooledThreadFactory's shared
 * instance and registered with ExecutorRegistry before it is returned.
 */
package app.io.support;

import executors.ExecutorRegistry;
import executors.ExecutorSupplier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PooledExecutorFactory implements ExecutorSupplier {
  @Override
  public final Object get() {
    ExecutorService executorService = Executors.newSingleThreadExecutor(PooledThreadFactory.INSTANCE);
    ExecutorRegistry.register(executorService);

    return executorService;
  }
}
