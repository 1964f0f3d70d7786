/*
 * Pairs a success callback and a failure callback so async code can take one argument and settle
 * either way; each method forwards straight through, with no guard against settling twice.
 */
package com.fenroren.tsugunai;

public class Promise {
    private final ResolveCallback resolve;
    private final RejectCallback reject;

    public Promise(ResolveCallback resolve, RejectCallback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    public void resolve(Object data) {
        resolve.invoke(data);
    }

    public void reject(String errorCode, String errorMessage, Object nativeError) {
        reject.invoke(errorCode, errorMessage, nativeError);
    }
}
