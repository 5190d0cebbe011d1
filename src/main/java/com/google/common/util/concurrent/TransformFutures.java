package com.google.common.util.concurrent;

import com.google.common.base.Function;

/** Transform futures: TransformFuture sets its value to the function applied to the input future's value. */
final class TransformFutures {
    /** Read before a transform is built, so that this class is loaded first. */
    static final Object LOAD_MARKER = new Object();

    private TransformFutures() {
    }

    static final class TransformFuture<I, O> extends AbstractTransformFuture<I, O, Function<? super I, ? extends O>, O> {
        TransformFuture(ListenableFuture<? extends I> input, Function<? super I, ? extends O> function) {
            super(input, function);
        }

        @Override
        O doTransform(Function<? super I, ? extends O> function, I result) {
            return function.apply(result);
        }

        @Override
        void setResult(O result) {
            set(result);
        }
    }
}
