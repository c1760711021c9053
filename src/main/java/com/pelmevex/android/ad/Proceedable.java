package com.pelmevex.android.ad;

/**
 * Provides a Proceedable contract. Called once the operation is done.
 * 
 *
 */
public interface Proceedable {
	/**
	 * Performs the continuation from the previous job.
	 */
	void proceed();
}
