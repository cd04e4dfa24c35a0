/*
 * The network code calls this pair of callbacks once per request: on success, or on error or
 * cancellation.
 */
package com.solvelin.Solvelin.engine.network;

/**
 * Watches for successful or unsuccessful network operations.
 */
public abstract class NetworkRequestObserver<T> {
    public abstract void requestComplete(T request);

    public abstract void requestError(T request);
}
