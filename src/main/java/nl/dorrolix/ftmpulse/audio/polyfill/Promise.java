/*
 * Pairs a success callback with a failure callback so asynchronous code can report its outcome.
 * Each resolve or reject call forwards directly to the matching callback.
 */
package nl.dorrolix.ftmpulse.audio.polyfill;

public class Promise {

    private static final String TAG = "app/promise";

    private OnResolveType onResolve;
    private final OnRejectType onReject;


    public Promise(OnResolveType onResolve, OnRejectType onReject)
    {
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    /**
     * The no-argument forms pass null to the callback.
     */
    public void resolve() {
        this.onResolve.resolve(null);
    }


    public void resolve(Object data) {
        this.onResolve.resolve(data);
    }

    public void reject() {
        this.onReject.reject(null);
    }

    public void reject(Object data) {
        this.onReject.reject(data);
    }
}
