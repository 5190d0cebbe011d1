package com.google.common.util.concurrent;

import org.jspecify.annotations.Nullable;

/** A future that is done from the start with its value (Guava's ImmediateFuture). */
final class k_2<V extends @Nullable Object> extends ImmediateFuture<V> {
    /** The one done future whose value is null. */
    static final ListenableFuture<?> b = ImmediateFuture.NULL;

    k_2(V value) {
        super(value);
    }
}
