/*
 * Lets a Kotlin two-argument function serve as an RxJava BiFunction by forwarding both arguments
 * to invoke and returning its result unchanged.
 */
package com.nortafen.sdk.common.compatibility.network;

import io.reactivex.functions.BiFunction;

import kotlin.jvm.functions.Function2;

final class Function2Adapter implements BiFunction{
    private final Function2 function2;

    Function2Adapter(Function2 function2){
        this.function2 = function2;
    }

    @Override
    public Object apply(Object o, Object o2) {
        return function2.invoke(o, o2);
    }
}
