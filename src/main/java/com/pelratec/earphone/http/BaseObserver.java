package com.pelratec.earphone.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer for one API call. Every parsed body reaches onSuccess, including a server error
 * envelope (errNo != 0), which callers check and pass on with its errMsg; a failed connection, an
 * HTTP error status or an unparsable body reaches onFailure.
 */
public abstract class BaseObserver<T> implements Observer<T> {

    /**
     * The Disposable is dropped, so the call cannot be cancelled from here and runs to its end.
     */
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }

    /**
     * Nothing to do here, because each response has already gone to onSuccess.
     */
    @Override
    public void onComplete() {
    }

    public abstract void onSuccess(T t);

    public abstract void onFailure(Throwable e);
}
