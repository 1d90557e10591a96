/*
 * Callback pair for a text load: the text on success, no detail on failure.
 */
package com.renravel.adslib;

/**
 * Receives a text file loaded by AdMediaCache.
 */
public interface AdTextfileListener {

	void onTextLoadSuccess(String text);

	void onTextLoadFail();
}
