/*
 * Wraps a single settable future by forwarding every Future and listener call to one delegate. d
 * sets a value on the delegate and f sets an exception. Each reports through ServiceRegistry
 * whenever the delegate's set call returns false.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.ParametersAreNonnullByDefault;

import services.ServiceRegistry;

@ParametersAreNonnullByDefault
public class oo0 implements sl3 {
    /**
     * Created once per instance from bm3.D(); all of the future's state lives in this delegate.
     */
    private final bm3 e = bm3.D();

    /**
     * Returns the flag unchanged; when it is false, an IllegalStateException tagged SettableFuture
     * goes to the error reporter, and nothing is thrown.
     */
    private static final boolean b(boolean wasSet) {
        if (!wasSet) {
            ServiceRegistry.getErrorReporter().reportException(new IllegalStateException("Provided SettableFuture with multiple values."), "SettableFuture");
        }
        return wasSet;
    }

    @Override
    public final void c(Runnable runnable, Executor executor) {
        this.e.c(runnable, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return this.e.cancel(mayInterruptIfRunning);
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return this.e.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.e.get(timeout, unit);
    }

    @Override
    public final boolean isCancelled() {
        return this.e.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return this.e.isDone();
    }

    /**
     * Returns the delegate's flag after b has reported a false one; f does the same for an
     * exception.
     */
    public final boolean d(Object value) {
        boolean set = this.e.h(value);
        b(set);
        return set;
    }

    public final boolean f(Throwable throwable) {
        boolean set = this.e.i(throwable);
        b(set);
        return set;
    }
}
