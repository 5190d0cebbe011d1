package com.google.common.util.concurrent;

import com.google.common.base.Function;

/** Transform futures: a_3 sets its value to the function applied to the input future's value. */
final class a_2 {
    /** Read before a transform is built, so that this class is loaded first. */
    static final Object j = new Object();

    private a_2() {
    }

    static final class a_3<I, O> extends AbstractTransformFuture<I, O, Function<? super I, ? extends O>, O> {
        a_3(ListenableFuture<? extends I> input, Function<? super I, ? extends O> function) {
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
