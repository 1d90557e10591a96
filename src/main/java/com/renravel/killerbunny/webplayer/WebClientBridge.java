/*
 * Receives calls from page JavaScript, registered by WebPlayer under the name WebClientBridge, and
 * runs them as native commands by reflection. A CommandRequest built from each call supplies the
 * class name, method name and arguments. The class is first looked up under WebPlayer's default
 * command package, and if loading or invoking there throws, it is looked up under the library
 * command package. Command instances are created once per class, bound to the activity and
 * WebView, and cached for the life of the bridge. After every call with a non-empty name, the
 * page's queue is reset.
 */
package com.renravel.killerbunny.webplayer;

import android.util.Log;
import android.webkit.WebView;

import com.renravel.killerbunny.KBWebActivity;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.CommandRequest;

import java.lang.reflect.Method;
import java.util.HashMap;

public class WebClientBridge
{
	private static final String TAG = "WebHelper-WebClientBridge";
	private final WebView mWebView;
	private final KBWebActivity mActivity;
	private OnPageInteractionListener mListener;

	/**
	 * Keyed by fully qualified class name and holding one shared Command per class, so any state a
	 * command keeps persists across calls.
	 */
	private HashMap<String, Command> mCommandCache;

	public WebClientBridge(WebView webView, KBWebActivity activity)
	{
		mWebView = webView;
		mActivity = activity;

		mCommandCache = new HashMap<String, Command>();
	}

	/**
	 * Entry point for page calls with parameters. The listener is told first, even for a null or
	 * empty name, in which case nothing else runs. A command failure is only logged, and
	 * resetWebQueue runs whether or not the command worked.
	 */
	public void exec(String methodName, String parameters)
	{
		Log.d(TAG, "WebHelper-WebClientBridge: " + methodName + "(" + parameters + ")");

		// Interface method call
		if(mListener != null)
		{
			mListener.onBridgeExec(methodName, parameters);
		}

		if(methodName != null && !"".equals(methodName))
		{
			try
			{
				CommandRequest cmdReq = new CommandRequest(methodName, parameters);
				executeCommand(cmdReq);
			}
			catch(Exception e)
			{
				Log.w(
						TAG,
						"Error executing command " + TAG + ": " +
								methodName + "(" + parameters + ")", e);
			}

			try
			{
				ClientToWebRequest.resetWebQueue(mWebView);
			}
			catch(Exception e)
			{
				Log.w(TAG, "Failed ClientToWebRequest.resetWebQueue call: " + e.getMessage());
			}
		}
	}

	/**
	 * Same flow as the two-argument exec, for calls that carry no parameters.
	 */
	public void exec(String methodName)
	{
		Log.d(TAG, "WebHelper-WebClientBridge: " + methodName);

		// Interface method call
		if(mListener != null)
		{
			mListener.onBridgeExec(methodName);
		}

		if(methodName != null && !"".equals(methodName))
		{
			try
			{
				CommandRequest cmdReq = new CommandRequest(methodName);
				executeCommand(cmdReq);
			}
			catch(Exception e)
			{
				Log.w(
						TAG,
						"Error executing command " + TAG + ": " + methodName, e);
			}

			try
			{
				ClientToWebRequest.resetWebQueue(mWebView);
			}
			catch(Exception e)
			{
				Log.w(TAG, "Failed ClientToWebRequest.resetWebQueue call: " + e.getMessage());
			}
		}
	}

	/**
	 * Resolves the command under the default package. Any exception here, whether from class
	 * loading, the cast, the method lookup or the invoked method itself, falls through to the
	 * library package. The prefix is WebPlayer's static value, so a WebPlayer must have been
	 * constructed first.
	 */
	@SuppressWarnings("unchecked")
	private void executeCommand(CommandRequest commandRequest)
	{
		try
		{
			// Cached under its full class name, so the lib fallback never reruns the command that failed
			Command cmd = mCommandCache.get(WebPlayer.getDefaultPackageLocation() + commandRequest.getClassName());
			if(cmd == null)
			{
				Class<?> cmdClass = Class.forName(WebPlayer.getDefaultPackageLocation() + commandRequest.getClassName());
				cmd = (Command) cmdClass.newInstance();
				cmd.setActivity(mActivity);
				cmd.setWebView(mWebView);

				mCommandCache.put(cmdClass.getName(), cmd);
			}

			/*
			 * The parameters is a Map
			 */
			Class<?>[] params = new Class<?>[1];
			params[0] = HashMap.class;

			// The target method must be public and declare exactly one HashMap parameter, because
			// getMethod matches parameter types exactly and would not find a method declared with
			// Map.
			Method cmdMethod = cmd.getClass().getMethod(commandRequest.getMethodName(), params);
			cmdMethod.invoke(cmd, commandRequest.getArguments());
		}
		catch(Exception e)
		{
			Log.i(TAG,
					"Error executing command '" + commandRequest.getClassName() + "." + commandRequest.getMethodName()
							+ "' with arguments '" + commandRequest.getArguments() + "'. Attempting lib command.");

			executeCommandFromLib(commandRequest);
		}
	}

	/**
	 * Second and last attempt: a failure here is logged and the call is dropped.
	 */
	@SuppressWarnings("unchecked")
	private void executeCommandFromLib(CommandRequest commandRequest)
	{
		try
		{
			Command cmd = mCommandCache.get(WebPlayer.getLibraryPackageLocation() + commandRequest.getClassName());
			if(cmd == null)
			{
				Class<?> cmdClass = Class.forName(WebPlayer.getLibraryPackageLocation() + commandRequest.getClassName());
				cmd = (Command) cmdClass.newInstance();
				cmd.setActivity(mActivity);
				cmd.setWebView(mWebView);

				mCommandCache.put(cmdClass.getName(), cmd);
			}

			/*
			 * The parameters is a Map
			 */
			Class<?>[] params = new Class<?>[1];
			params[0] = HashMap.class;

			Method cmdMethod = cmd.getClass().getMethod(commandRequest.getMethodName(), params);
			cmdMethod.invoke(cmd, commandRequest.getArguments());
		}
		catch(Exception e)
		{
			Log.w(TAG,
					"Error executing command from lib '" + commandRequest.getClassName() + "." + commandRequest.getMethodName()
							+ "' with arguments '" + commandRequest.getArguments() + "'.", e);
		}
	}

	public void setOnPageInteractionListener(OnPageInteractionListener mListener)
	{
		this.mListener = mListener;
	}

	public OnPageInteractionListener getOnPageInteractionListener()
	{
		return mListener;
	}
}
