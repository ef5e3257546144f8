/*
 * A base loader that caches the result a subclass hands to setData and delivers it straight back
 * on each start instead of loading again.
 */
package se.obvonia.android.helpers;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that keeps the result it loaded: started again, it delivers the kept result, until
 * clearData(). It loads only when forceLoad() asks it to.
 */
public abstract class ASyncLoader<T> extends AsyncTaskLoader<T> {

    private T data;

    public ASyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // With no cached data nothing is delivered, so the caller must call forceLoad to get a
        // first result.
        if (hasValidData()) {
            deliverResult(data);
        }
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean hasValidData() {
        return data != null;
    }

    public void clearData() {
        data = null;
    }
}
