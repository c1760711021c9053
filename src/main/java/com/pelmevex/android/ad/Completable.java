package com.pelmevex.android.ad;

/**
 * Provides a thunk that can be called when the operation is complete
 * 
 */
public interface Completable {
	/**
	 * Performs the continuation from the previous job.
	 */
	void complete();
}
