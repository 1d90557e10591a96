/*
 * Carries out native Android actions requested by the web page: sending email, showing dialogs,
 * fetching URLs, recording metrics, sharing, playing media and moving between pages. Each public
 * method takes its named entries from the argument map and throws MissingArgumentException when a
 * required one is absent. Only then does it start an activity, build a dialog or report back to
 * the web side through sendStringToWeb, keyed by the caller's requestId. Every action goes through
 * getActivity(), and loadCompleted and viewUpdated cast it to KBWebActivity, so those two need
 * that activity type as host. Page navigation reopens the current activity class with a
 * "targetPageParam" extra, or hands off to the video or slide-show activity and finishes the
 * current one.
 */
package com.renravel.killerbunny.commands;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.KBWebActivity;
import com.renravel.killerbunny.Routes;
import com.renravel.killerbunny.ViewSlideShowActivity;
import com.renravel.killerbunny.ViewVideoActivity;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.killerbunny.utilities.GetURLAsyncTask;
import com.renravel.killerbunny.utilities.sharing.SharingParams;
import com.renravel.killerbunny.utilities.sharing.UnifiedParamsSharingUtil;
import com.renravel.killerbunny.webplayer.Route;
import com.renravel.killerbunny.webplayer.command.Command;
import com.renravel.killerbunny.webplayer.command.MissingArgumentException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class NativeUICommand extends Command {
    private static final String TAG = "NativeUICommand";

    /**
     * Unlike the other commands, these three entries are checked only for null, so an empty
     * subject or body is still accepted.
     */
    public void sendEmail(HashMap<String, Object> arguments) throws MissingArgumentException {
        String to = (String) arguments.get("to");
        if (to == null) {
            throw new MissingArgumentException("You must specify param: to");
        }

        String subject = (String) arguments.get("subject");
        if (subject == null) {
            throw new MissingArgumentException("You must specify param: subject");
        }

        String body = (String) arguments.get("body");
        if (body == null) {
            throw new MissingArgumentException("You must specify param: body");
        }

        // The "text/html" type and Html.fromHtml make the body go out as formatted text rather
        // than raw markup.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
        // one-element array.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

        // The chooser lets the user pick the mail app on each send instead of going straight to a
        // default handler.
        getActivity().startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * The first button label becomes the positive button and an optional second label becomes the
     * negative button; any further labels are ignored. A click closes the dialog and sends the
     * clicked label back under the requestId.
     */
    public void showDialog(HashMap<String, Object> arguments) throws MissingArgumentException, UnsupportedEncodingException {
        // Declared final because both click listeners capture it and use it after this method has
        // returned.
        final String callback = (String) arguments.get("requestId");
        if ((callback == null) || (callback.equals(""))) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String title = (String) arguments.get("title");
        if ((title == null) || (title.equals(""))) {
            throw new MissingArgumentException("You must specify param: title");
        }

        String body = (String) arguments.get("body");
        if ((body == null) || (body.equals(""))) {
            throw new MissingArgumentException("You must specify param: body");
        }

        // Must arrive as an Object[] whose elements are Strings, since each used element is cast
        // to String for its label and for the reply.
        final Object[] buttons = (Object[]) arguments.get("buttons");
        if ((buttons == null) || (buttons.length < 1)) {
            throw new MissingArgumentException("You must specify param: buttons");
        }

        Log.d(TAG, "Constructing dialog!");
        Log.d(TAG, "Constructing dialog (callback): " + callback);
        Log.d(TAG, "Constructing dialog (title): " + title);
        Log.d(TAG, "Constructing dialog (body): " + body);
        Log.d(TAG, "Constructing dialog (buttons): " + buttons.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
            .setMessage(body)
            .setCancelable(true)
            .setPositiveButton((String)buttons[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    try {
                        sendStringToWeb("NativeUICommand.showDialog", callback, (String)buttons[0]);
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "Unable to send result of dialog box 'positiveButton' to web", e);
                    }
                }
            });

        // A one-element array gives a dialog with only the positive button.
        if (buttons.length > 1) {
            builder.setNegativeButton((String)buttons[1], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    try {
                        sendStringToWeb("NativeUICommand.showDialog", callback, (String)buttons[1]);
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, "Unable to send result of dialog box 'negativeButton' to web", e);
                    }
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The request runs in GetURLAsyncTask, which gets this command and the requestId so the result
     * can be returned to the page once it is ready.
     */
    public void getURL(HashMap<String, Object> arguments) throws MissingArgumentException, UnsupportedEncodingException {
        final String callback = (String) arguments.get("requestId");
        if ((callback == null) || (callback.equals(""))) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String url = (String) arguments.get("url");
        if ((url == null) || (url.equals(""))) {
            throw new MissingArgumentException("You must specify param: url");
        }

        // May be absent; Boolean.TRUE.equals turns both null and false into no caching.
        Boolean cache = (Boolean) arguments.get("cache");

        Log.d(TAG, "getURL: Begin task! Caching: " + cache);
        new GetURLAsyncTask(this, callback, url, Boolean.TRUE.equals(cache)).execute();
    }

    /**
     * The caller must be hosted in a KBWebActivity; the cast fails for any other activity.
     */
    public void loadCompleted(HashMap<String, Object> arguments) {
        ((KBWebActivity)getActivity()).dismissLoadingOverlay();
    }

    /**
     * The metric is optional here, unlike in metric(); the loading overlay is dismissed and the
     * activity notified whether or not one is recorded.
     */
    public void viewUpdated(HashMap<String, Object> arguments) {
        String metric = (String) arguments.get("metric");
        if ((metric != null) && (!metric.equals(""))) {
            recordMetric(metric);
        }

        ((KBWebActivity)getActivity()).dismissLoadingOverlay();
        ((KBWebActivity)getActivity()).onViewUpdated(arguments);
    }

    /**
     * Every view name is prefixed, so "/home" is recorded as "/ContentView/home"; viewUpdated and
     * metric both report through here.
     */
    protected void recordMetric(String metric) {
        metric = "/ContentView" + metric;

        Log.d(TAG, "Sending metric: " + metric);

        Metrics.getInstance().recordView(metric);
    }

    public void metric(HashMap<String, Object> arguments) throws MissingArgumentException {
        String metric = (String) arguments.get("metric");
        if ((metric == null) || (metric.equals(""))) {
            throw new MissingArgumentException("You must specify param: metric");
        }

        recordMetric(metric);
    }

    public void back(HashMap<String, Object> arguments) {
        getActivity().finish();
    }

    /**
     * When "params" parses to an object it wins and "digest" is ignored; only otherwise is the
     * digest looked up.
     */
    public void share(HashMap<String, Object> arguments) throws MissingArgumentException {
        String digest = (String) arguments.get("digest");
        // CommandRequest hands "params" on as JSON text
        SharingParams params = getGsonParser().fromJson((String) arguments.get("params"), SharingParams.class);
        // Throws only when both inputs are missing; either one alone is enough.
        if (((digest == null) || (digest.equals("")))&& ((params == null) || params.equals("") )) {
            throw new MissingArgumentException("You must specify param: digest or params");
        }

        if (params != null) {
            UnifiedParamsSharingUtil sharingUtil = new UnifiedParamsSharingUtil(getActivity(), null);
            sharingUtil.onShare(params);
        } else {
            // Looks in content items first and then in saved items, so a digest known to either
            // store can be shared.
            DatabaseManager dbMgr = ((RenravelApplicationBase) getActivity().getApplicationContext()).getDatabaseManager();
            DetailItem sharedItem = ContentDAO.findDetailItemByDigest(digest, dbMgr);
            if (sharedItem == null) {
                sharedItem = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase)getActivity().getApplicationContext());
            }
            if (sharedItem == null) {
                // no item in either table: nothing to share
                return;
            }

            UnifiedParamsSharingUtil sharingUtil = new UnifiedParamsSharingUtil(getActivity(), null);
            sharingUtil.onShare(sharedItem, sharedItem.getDetailObj());
        }
    }

    /**
     * Audio uses the same VideoActivity and the same "extraVideoUrl" extra as playVideo.
     */
    public void playAudio(HashMap<String, Object> arguments) throws MissingArgumentException {
        String url = (String) arguments.get("url");
        if ((url == null) || (url.equals(""))) {
            throw new MissingArgumentException("You must specify param: url");
        }

        Log.d(TAG, "playAudio: " + url);
        Intent audioPlayer = new Intent(getActivity(), VideoActivity.class);
        audioPlayer.putExtra("extraVideoUrl", url);
        getActivity().startActivity(audioPlayer);
    }

    public void playVideo(HashMap<String, Object> arguments) throws MissingArgumentException {
        String url = (String) arguments.get("url");
        if ((url == null) || (url.equals(""))) {
            throw new MissingArgumentException("You must specify param: url");
        }

        Log.d(TAG, "playVideo: " + url);
        Intent videoPlayer = new Intent(getActivity(), VideoActivity.class);
        videoPlayer.putExtra("extraVideoUrl", url);
        getActivity().startActivity(videoPlayer);
    }

    /**
     * Does nothing except log when the activity is already finishing or no WebView is attached, so
     * late requests from a closing page are dropped.
     */
    public void navigateTo(HashMap<String, Object> arguments) throws MissingArgumentException {
        if (getActivity().isFinishing()) {
            Log.d(TAG, "Activity is finishing; ignoring navigateTo request " + getGsonParser().toJson(arguments));
        } else if (getWebView() == null) {
            Log.d(TAG, "WebView is null; ignoring navigateTo request " + getGsonParser().toJson(arguments));
        } else {
            StringBuffer destination = new StringBuffer();

            // Every argument, including "view" and "history", goes into the query string. Spaces
            // are turned into %20 rather than "+", so {page: "a b", id: 5} becomes
            // "page=a%20b&id=5&" (HashMap order, not insertion order).
            for (String key : arguments.keySet()) {
                destination.append(key + "=" + URLEncoder.encode(String.valueOf(arguments.get(key))).replace("+", "%20") + "&");
            }
            // Drops the trailing "&" left by the loop.
            destination.deleteCharAt(destination.length() - 1);

            // History defaults to true; passing false finishes the current activity after
            // launching the new one, so Back skips this page.
            boolean history = true;
            if (arguments.get("history") != null) {
                history = (Boolean) arguments.get("history");
            }

            // These two views leave this activity without the webView page: the video path uses
            // only "id" and "postViewQuery", and the slide show gets the query string with no
            // nativeView entry.
            if (arguments.containsKey("view") && arguments.get("view") != null) {
                if (((String) arguments.get("view")).equalsIgnoreCase("videoPlayer")) {
                    viewVideo((String) arguments.get("id"), (String) arguments.get("postViewQuery"));
                    return;
                } else if (((String) arguments.get("view")).equalsIgnoreCase("slideShow")) {
                    viewSlideShow(destination.toString());
                    return;                    
                }
            }

            // The leading "&" is needed because the trailing one was removed above.
            destination.append("&nativeView=webView");

            Log.d(TAG, "navigateTo: " + destination);

            Intent intent = new Intent(getActivity(), getActivity().getClass());
            intent.putExtra("targetPageParam", destination.toString());
            // Started for a result with REQUEST_CODE_REWIND_TO_HOME so KBWebActivity can handle
            // the new page's result.
            getActivity().startActivityForResult(intent, KBWebActivity.REQUEST_CODE_REWIND_TO_HOME);
            if (!history) {
                getActivity().finish();
            }
        }
    }

    /**
     * Routes are tried in list order, and only those whose scheme matches the URL are used. An
     * ActivityNotFoundException moves on to the next matching route. When no route starts an
     * activity, the URL is opened as a page in a new instance of the current activity class.
     */
    public void openInternalLink(HashMap<String, Object> arguments) throws MissingArgumentException {
        String url = (String) arguments.get("url");
        if ((url == null) || (url.equals(""))) {
            throw new MissingArgumentException("You must specify param: url");
        }

        boolean redirected = false;
        List<Route> routes = Routes.getRoutes();
        for (Route route : routes) {
            if (!route.matchesScheme(url)) {
                continue;
            }

            try{
                Intent intent = route.getIntent(url);
                // Launches through the WebView's context rather than getActivity().
                mWebView.getContext().startActivity(intent);
                redirected = true;
                break;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Error executing route for url" + url, e);
            }
        }

        if (!redirected) {
            Intent intent = new Intent(getActivity(), getActivity().getClass());
            intent.putExtra("targetPageParam", url);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Uses the same route lookup as openInternalLink, but when no route starts an activity the URL
     * goes to the system ACTION_VIEW handler instead of a new in-app page.
     */
    public void openExternalLink(HashMap<String, Object> arguments) throws MissingArgumentException {
        String url = (String) arguments.get("url");
        if ((url == null) || (url.equals(""))) {
            throw new MissingArgumentException("You must specify param: url");
        }

        boolean openedInWeb = false;
        List<Route> routes = Routes.getRoutes();
        for (Route route : routes) {
            if (!route.matchesScheme(url)) {
                continue;
            }

            try{
                Intent intent = route.getIntent(url);
                mWebView.getContext().startActivity(intent);
                openedInWeb = true;
                break;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Error executing route for url" + url, e);
            }
        }

        if (!openedInWeb) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Gets the video URL from the "video" entry of the item's extra data. Playback runs in
     * ViewVideoActivity with a post-view, and the current activity is finished.
     */
    private void viewVideo(String itemId, String returnUrl) {
        Log.d(TAG, "View video called with params: " + itemId + " -> " + returnUrl);

        DatabaseManager dbMgr = ((RenravelApplicationBase) getActivity().getApplicationContext()).getDatabaseManager();
        // The id arrives as a String and must parse as an int primary key.
        DetailItem videoItem = ContentDAO.findDetailItemByPk(Integer.parseInt(itemId), dbMgr);
        // Backslashes are stripped so that escaped JSON parses: {\"video\":\"x\"} becomes
        // {"video":"x"}.
        videoItem.setExtraData(videoItem.getExtraData().replace("\\", ""));

        HashMap<String, String> videoObj = getGsonParser().fromJson(videoItem.getExtraData(), new TypeToken<HashMap<String, String>>(){}.getType());

        Intent playVideo = new Intent(getActivity(), ViewVideoActivity.class);
//                  Add the link to the video to the intent
        playVideo.putExtra("extraVideoUrl", videoObj.get("video"));

//                    Show the post-view once playback is done
        playVideo.putExtra("EXTRA_PROCESS_POSTVIEW", true);

        // Gives the player the page to go back to after the post-view.
        playVideo.putExtra("targetPageParam", returnUrl);

        getActivity().startActivity(playVideo);
        getActivity().finish();
    }

    /**
     * The current activity is finished after launch, so the slide show does not return to it
     * through the back stack.
     */
    private void viewSlideShow(String destination) {
        Log.d(TAG, "View slideShow called with params: " + destination);

        Intent playSlideShow = new Intent(getActivity(), ViewSlideShowActivity.class);
//                Show the post-view once the slide show is done
        playSlideShow.putExtra("EXTRA_PROCESS_POSTVIEW", true);

//                Return to this page after showing postview if needed
        playSlideShow.putExtra("targetPageParam", destination);

        getActivity().startActivity(playSlideShow);
        getActivity().finish();
    }


}
