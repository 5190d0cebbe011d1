package com.google.common.util.concurrent;

import org.jspecify.annotations.Nullable;

/** A future that is done from the start with its value (Guava's ImmediateFuture). */
final class ImmediateSuccessfulFuture<V extends @Nullable Object> extends ImmediateFuture<V> {
    ImmediateSuccessfulFuture(V value) {
        super(value);
    }
}
