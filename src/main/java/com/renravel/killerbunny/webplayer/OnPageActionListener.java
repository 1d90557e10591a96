/*
 * Callback for page load lifecycle events, which WebPlayerWebViewClient forwards after its own
 * handling of each event.
 */
package com.renravel.killerbunny.webplayer;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface OnPageActionListener
{
	void onPageFinished(WebView webView, String url);
	void onPageStarted(WebView webView, String url, Bitmap favicon);
	void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);
}
