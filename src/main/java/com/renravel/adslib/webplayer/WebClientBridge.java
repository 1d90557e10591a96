/*
 * Receives calls from page JavaScript and turns each one into a reflective method call on a
 * Command class. exec notifies the optional interaction listener and wraps the text in a
 * CommandRequest. executeCommand then resolves the class from WebPlayer's static package prefix,
 * caches it by name, builds a fresh instance bound to the activity and web view, and invokes the
 * named method with the request's HashMap arguments. After each non-empty command the page queue
 * is reset through ClientToWebRequest, whether or not the command worked.
 */
package com.renravel.adslib.webplayer;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.renravel.killerbunny.webplayer.ClientToWebRequest;
import com.renravel.killerbunny.webplayer.OnPageInteractionListener;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.CommandRequest;

import java.lang.reflect.Method;
import java.util.HashMap;

public class WebClientBridge {
	private static final String TAG = "WebClientBridge";
	private final WebView mWebView;
	private final Activity mActivity;
	/**
	 * Maps a class name from the request to its loaded Command class, so Class.forName runs once
	 * per name; only classes that passed the Command check are stored.
	 */
	private HashMap<String, Class<Command>> mCommandCache;
	private OnPageInteractionListener mListener;
	
	public WebClientBridge(final WebView webView, final Activity activity) {
		Log.d(TAG, "WebClientBridge");
		
		mWebView = webView;
		mActivity = activity;
		mCommandCache = new HashMap<String, Class<Command>>();
	}

	public void exec(String command, String params) {
		Log.d(TAG, "WebClientBridge: " + command + "(" + params + ")");
		
		// The listener hears every call, including null or empty commands that are dropped just
		// below.
		if (mListener != null) {
			mListener.onBridgeExec(command, params);
		}
		
		if(command == null || "".equals(command))
			return;
		
		try {
			CommandRequest commandRequest = new CommandRequest(command, params);
			executeCommand(commandRequest);
		} catch (Exception e) {
			Log.w(TAG, "Error executing command " + TAG + ": " + command + "(" + params + ")", e);
		}
		// Runs after a command that succeeded or threw, but not after the early return for an
		// empty command.
		ClientToWebRequest.resetWebQueue(mWebView);
	}

	public void exec(String command) {
		Log.d(TAG, "WebClientBridge: " + command);
		
		if (mListener != null) {
			mListener.onBridgeExec(command);
		}
		
		if(command == null || "".equals(command))
			return;
		
		try {
			CommandRequest commandRequest = new CommandRequest(command);
			executeCommand(commandRequest);
		} catch (Exception e) {
			// Failures inside executeCommand are caught and logged there, so this catch mostly
			// sees errors from building the CommandRequest.
			Log.w(TAG, "Error executing command " + TAG + ": " + command, e);
		}
		ClientToWebRequest.resetWebQueue(mWebView);
	}
	
	private void executeCommand(CommandRequest commandRequest) {
		Log.d(TAG, "executeCommand: " + commandRequest.getClassName()+"."+commandRequest.getMethodName()+
				"' with arguments '"+commandRequest.getArguments());
		
		try {
			Class<Command> cmdClass = mCommandCache.get(commandRequest.getClassName());
			
			//Behavior: Create a fresh instance of the class every time its exec function is called.
			if (cmdClass == null) {
				// The name is appended to the prefix as is, so with the default prefix "Foo" loads
				// "com.renravel.webplayer.commands.Foo".
				Class<?> loadedClass = Class.forName(WebPlayer.getDefaultPackageLocation() + commandRequest.getClassName());
				if (!Command.class.isAssignableFrom(loadedClass)) {
					Log.w(TAG, "Class '" + commandRequest.getClassName() + "' is not a command.");
					return;
				}
				cmdClass = (Class<Command>) loadedClass;
				mCommandCache.put(commandRequest.getClassName(), cmdClass);
			}
			
			// A new instance per call means commands keep no state between calls, and the class
			// needs a public no-argument constructor.
			Command cmdInstance = cmdClass.newInstance();
			cmdInstance.setActivity(mActivity);
			cmdInstance.setWebView(mWebView);
			
			Class[] classlist = new Class[1];
			classlist[0] = HashMap.class;
			// Only public methods that take exactly one HashMap are found; any other signature
			// throws and is logged below.
			Method cmdMethod = cmdInstance.getClass().getMethod(commandRequest.getMethodName(), classlist);
			// Rejects a matching method declared on a type that is not a Command, so page scripts
			// can reach only command methods.
			if (!Command.class.isAssignableFrom(cmdMethod.getDeclaringClass())) {
				Log.w(TAG, "Method '" + commandRequest.getMethodName() + "' is not a command method.");
				return;
			}
			cmdMethod.invoke(cmdInstance, commandRequest.getArguments());
		} catch(Exception e) {
			Log.w(TAG, "Error executing command '"+commandRequest.getClassName()+"."+commandRequest.getMethodName()+
					"' with arguments '"+commandRequest.getArguments()+"'.", e);
		}
	}
	
	public void setOnPageInteractionListener(OnPageInteractionListener listener) {
		mListener = listener;
	}
	
	public OnPageInteractionListener getOnPageInteractionListener() {
		return mListener;
	}
}
