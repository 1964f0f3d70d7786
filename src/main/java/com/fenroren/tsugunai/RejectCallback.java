/*
 * Failure callback carrying a short error code, a readable message and the underlying error
 * object, which may be null.
 */
package com.fenroren.tsugunai;

public interface RejectCallback {
    void invoke(String errorCode, String errorMessage, Object nativeError);
}
