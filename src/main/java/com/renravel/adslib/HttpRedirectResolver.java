/*
 * Resolves a URI's redirect chain off the main thread by sending HEAD requests with automatic
 * redirects turned off and reading each Location header in turn. doInBackground walks the chain
 * and stops when a hop has no Location, repeats an earlier URI, uses rtsp, throws, or the task is
 * cancelled. onPostExecute hands the last URI reached to the optional listener on the main thread.
 * Both completion paths shut down the shared client's connection manager.
 */
package com.renravel.adslib;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRedirectResolver extends AsyncTask<Void, Integer, Uri> {
	public interface OnRedirectListener {
		public void onRedirect(Uri uri);
	}
	
	public final static String LOCATION_HEADER = "location";
	public final static String USER_AGENT_HEADER = "User-Agent";
	public final static String RTSP_PROTOCOL = "rtsp";
	public final static int RTSP_PORT = 554;
	
	private static final String TAG = "HttpRedirectResolver";
	
	private DefaultHttpClient client;
	private String userAgent;
	private Uri uri;
	
	private OnRedirectListener listener;

	/**
	 * Registers rtsp on port 554 with plain sockets so the client accepts rtsp URIs; no User-Agent
	 * header is sent.
	 */
	public HttpRedirectResolver(Uri uri) {
		Log.d(TAG, "setting user agent for redirect resolver to null");
		this.userAgent = null;
		client = new DefaultHttpClient();
		Scheme scheme = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(scheme);
		this.uri = uri;
	}
	
	public HttpRedirectResolver(Uri uri, String userAgent) {
		Log.d(TAG, "setting user agent for redirect resolver to " + userAgent);
		this.userAgent = userAgent;
		client = new DefaultHttpClient();
		Scheme scheme = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(scheme);
		this.uri = uri;
	}
	
	public void setOnRedirectListener(OnRedirectListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Uri doInBackground(Void...params) {
		Uri resolvedUri = null;
		if (uri != null) {
			Log.d(TAG, "resolving uri: " + uri);
			resolvedUri = uri;
			HashSet<Uri> visited = new HashSet<Uri>();
			visited.add(uri);
			// Each pass replaces uri with the next Location target; the loop ends when a hop has
			// none or points back to a URI already reached, leaving resolvedUri at the last URI
			// reached.
			while (uri != null) {
				if (isCancelled())
					return null;
				try {
					uri = getRedirectLocation(uri);
				}
				catch (Exception e) {
					Log.d(TAG, "could not get redirect for uri: " + uri, e);
					// The URI whose request failed is returned as the result rather than null.
					return uri;
				}
				// HashSet.add returns false for a repeated URI, so a redirect cycle such as A to B
				// to A ends the loop with resolvedUri at B.
				if (uri != null && !visited.add(uri))
					uri = null;
				if (uri != null) {
					Log.d(TAG, "found redirect: " + uri);
					resolvedUri = uri;
				}
			}
			// Cancellation during the last request yields null rather than a partial result.
			if (isCancelled())
				resolvedUri = null;
		}
		return resolvedUri;
	}
	
	@Override
	protected void onPostExecute(Uri uri) {
		// Runs on the main thread; the listener gets null when the starting URI was null.
		client.getConnectionManager().shutdown();
		if (listener != null)
			listener.onRedirect(uri);
	}

	@Override
	protected void onCancelled(Uri uri) {
		client.getConnectionManager().shutdown();
	}

	private Uri getRedirectLocation(Uri uri) throws URISyntaxException, IOException {
		Uri redirect = null;
		// rtsp URIs are not requested and return null, so an rtsp hop ends the chain.
		if (!uri.getScheme().equals(RTSP_PROTOCOL)) {
			HttpHead head = new HttpHead(uri.toString());
			if (userAgent != null)
				head.setHeader(USER_AGENT_HEADER, userAgent);
			// Automatic following is disabled so each hop's Location header comes back to the
			// loop.
			HttpClientParams.setRedirecting(head.getParams(), false);
			HttpResponse res = client.execute(head);
			Header header = res.getFirstHeader(LOCATION_HEADER);
			if (header != null)
				redirect = Uri.parse(header.getValue()); 
			// A relative Location, such as "/next", is resolved against the URI that gave it.
			if (redirect != null && redirect.isRelative())
				redirect = Uri.parse(new URI(uri.toString()).resolve(header.getValue()).toString());
		}
		return redirect;
	}
}
