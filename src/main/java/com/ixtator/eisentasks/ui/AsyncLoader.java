/*
 * A base loader for UI data. deliverResult caches every delivered result in data, and
 * onStartLoading sends that cache back at once and loads again if needed. onReset cancels any
 * running load and drops the cache.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its last result, delivers it again on restart, and loads anew when there is
 * none yet or the content changed. Subclasses implement loadInBackground().
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

	private D data;

	public AsyncLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		// A reset loader keeps and delivers nothing.
		if (isReset()) {
			return;
		}
		this.data = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		// With a cached result and no content change, the cached result is delivered and nothing
		// more. If the content has changed, the cached result is delivered first and then a fresh
		// load is forced.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Cleared after the cancel, so the next start must load again.
		data = null;
	}
}
