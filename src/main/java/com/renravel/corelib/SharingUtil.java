/*
 * Shows a dialog listing the apps that accept a plain-text send, sorted by label, and routes the
 * user's pick to a handler chosen by the app's package name. Mail packages and tweet-style
 * packages first get the link shortened through the bit.ly shorten API, the Facebook app gets a
 * feed dialog from the Facebook SDK, and any other package gets a direct ACTION_SEND with subject
 * and URL. Every onShare overload ends in the five-argument onShare, which also normalizes
 * image-service URLs. Shortening runs asynchronously through MediaCache: BitlyResolver parses the
 * reply and hands it to a Mailer or Tweeter, which build the final intent from ConfigManager
 * templates. Those templates are picked by sectionKey when a section entry exists.
 */
package com.renravel.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renravel.caching.MediaCache;
import com.renravel.caching.TextfileListener;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharingUtil - shared class to handle sharing news articles via various mediums
 * 
 */
public class SharingUtil {
	private static final String TAG = "SharingUtil";
	private static final int TOAST_DURATION = 3000;
	private static final String BITLY_USER = "YOUR_BITLY_LOGIN";
	private static final String BITLY_API_KEY = "YOUR_BITLY_API_KEY";

	private Activity activity;
	/**
	 * Chooses the per-section entry inside the "Email" config and the Twitter "Messages" config;
	 * when that entry is missing, the enclosing map itself is used as the template source.
	 */
	private String sectionKey;
	/**
	 * Keyed by package name only, with several packages sharing one handler instance; a picked app
	 * whose package is not a key falls through to shareGeneric.
	 */
	private HashMap<String, ShareHandler> shareHandlers;

	/**
	 * Every handler receives all share fields, and each implementation forwards only the ones its
	 * share path uses.
	 */
	private interface ShareHandler {
		void share(ResolveInfo app, String subject, String url, String excerpt, String source, String imageUrl);
	}

	/**
	 * SharingUtil constructor
	 */
	public SharingUtil(Activity activity, String sectionKey) {
		this.activity = activity;
		this.sectionKey = sectionKey;

		shareHandlers = new HashMap<String, ShareHandler>();
		// Drops source and image, since the mail path builds its message from subject, URL and
		// excerpt alone.
		ShareHandler email = new ShareHandler() {

			@Override
			public void share(ResolveInfo app, String subject, String url, String excerpt, String source, String imgUrl) {
				shareByEmail(app, subject, url, excerpt);
			}

		};
		shareHandlers.put("com.google.android.gm", email);
		shareHandlers.put("com.htc.android.mail", email);
		shareHandlers.put("com.android.email", email);

		// Packages in this group, including the MMS package, all go through the tweet path, so
		// they receive shortened, templated text rather than the plain subject and URL.
		ShareHandler tweet = new ShareHandler() {

			@Override
			public void share(ResolveInfo app, String subject, String url, String excerpt, String source, String img) {
				shareByTweet(app, subject, url, excerpt, source);
			}

		};
		shareHandlers.put("com.android.mms", tweet);
		shareHandlers.put("com.htc.friendstream", tweet);
		shareHandlers.put("com.htc.htctwitter", tweet); // HTC Twitter App
		shareHandlers.put("com.levelup.touiteur", tweet); // Touiteur
		shareHandlers.put("com.twidroid", tweet); // Twidroid
		shareHandlers.put("com.twitter.android", tweet); // Twitter app
		shareHandlers.put("com.thedeck.android.app", tweet);

		// Drops source; the feed post uses the image URL to choose its picture.
		ShareHandler facebook = new ShareHandler() {

			@Override
			public void share(ResolveInfo app, String subject, String url, String excerpt, String source, String img) {
				shareByFacebook(app, subject, url, excerpt, img);
			}

		};
		shareHandlers.put("com.facebook.katana", facebook);
	}

	/**
	 * Gets non localized label for package
	 * 
	 * @param info
	 *            - ResolveInfo of the package
	 * @param pm
	 *            - PackageManager to use to get the ResolveInfo
	 * @return nonlocalized label of the package
	 */
	public String getLabelForResolveInfo(ResolveInfo info, PackageManager pm) {
		// Tries three sources in order: the resolve entry's own label resource, then the
		// activity's label resource, then the application label. Each later step runs only while
		// label is still null, so the first source present wins.
		String label = null;
		if (info.labelRes != 0) {
			label = pm.getText(info.activityInfo.packageName, info.labelRes, info.activityInfo.applicationInfo)
					.toString();
		}
		if (label == null && info.activityInfo.labelRes != 0) {
			label = pm.getText(info.activityInfo.packageName, info.activityInfo.labelRes,
					info.activityInfo.applicationInfo).toString();
		}
		if (label == null) {
			label = pm.getApplicationLabel(info.activityInfo.applicationInfo).toString();
		}
		return label;
	}

	/**
	 * Shares this article by reading information directly from content item
	 * 
	 * @param item
	 *            - content item providing the title
	 * @param detail
	 *            - content item detail providing url, excerpt and image
	 */
	public void onShare(ContentItem item, ContentItemDetail detail) {
		onShare(item.getTitle(), detail.sourceUrl, detail.excerpt, null, detail.imageUrl);
	}

	/**
	 * Shares this article by reading information directly from content item
	 * 
	 * @param item
	 *            - content item providing the title
	 * @param detail
	 *            - content item detail providing url, excerpt and image
	 * @param source
	 */
	public void onShare(ContentItem item, ContentItemDetail detail, String source) {
		onShare(item.getTitle(), detail.sourceUrl, detail.excerpt, source, detail.imageUrl);
	}

	/**
	 * Shares this article via an app chosen by the user
	 * 
	 * @param subject
	 *            - title of article to share
	 * @param url
	 *            - URL of article to share
	 */
	public void onShare(String subject, String url) {
		onShare(subject, url, "");
	}

	/**
	 * Shares this article via an app chosen by the user
	 * 
	 * @param subject
	 *            - title of article to share
	 * @param url
	 *            - URL of article to share
	 * @param excerpt
	 *            - short exerpt of the article to share
	 */
	public void onShare(String subject, String url, String excerpt) {
		onShare(subject, url, excerpt, null);
	}

	public void onShare(String subject, String url, String excerpt, String source) {
		onShare(subject, url, excerpt, source, null);
	}

	/**
	 * A plain substring test, so the marker counts anywhere in the URL, including inside a query
	 * string.
	 */
	private boolean isImageServiceUrl(String url) {
		return url.contains("cdn.imageservice");
	}

	private String getImageSourceUrl(String imageServiceUrl) {
		if (isImageServiceUrl(imageServiceUrl)) {
			int idx = imageServiceUrl.lastIndexOf("http");
			if (idx > 0) {
				String decodedUrl = imageServiceUrl.substring(idx);
				decodedUrl = decodedUrl.replace("%25253A", ":");
				decodedUrl = decodedUrl.replace("%25252F", "/");
				return decodedUrl;
			}
		}
		return imageServiceUrl;
	}

	/**
	 * Shares this article via an app chosen by the user
	 * 
	 * @param subject
	 *            - title of article to share
	 * @param url
	 *            - URL of article to share
	 * @param excerpt
	 *            - short excerpt of the article to share
	 * @param source
	 *            - source of this item (generally used to represent the tweeter)
	 * @param imageUrl
	 */
	public void onShare(final String subject, String url, final String excerpt, final String source, String imageUrl) {
		// Both the article URL and the image URL are normalized, so when an image-service URL is
		// passed as the article URL, the embedded origin URL is what gets shared.
		if (url != null) {
			url = getImageSourceUrl(url);
		}
		if (imageUrl != null) {
			imageUrl = getImageSourceUrl(imageUrl);
		}
		// Final copies are needed because the click listener below is an anonymous class that
		// captures them.
		final String finalUrl = url;
		final String finalImgUrl = imageUrl;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// This intent only drives queryIntentActivities and is never started; each share path
		// builds its own intent once an app is picked.
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);

		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// Add non-localized app names to each ResolveInfo object for sorting
		for (int i = 0, l = appList.size(); i < l; i++) {
			ResolveInfo app = appList.get(i);
			// The computed label is stored in each ResolveInfo's nonLocalizedLabel. Both the
			// comparator and ChooseActivityAdapter.getView read that field, so this loop must
			// finish before sorting and before the dialog is built.
			app.activityInfo.nonLocalizedLabel = getLabelForResolveInfo(app, pm);
			Log.d("SharingUtil", "sharing package: " + app.activityInfo.packageName + ", name: "
					+ app.activityInfo.name);
		}

		// String.compareTo is case-sensitive, so "Zapp" sorts before "app" because uppercase
		// letters have lower char values.
		Collections.sort(appList, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo r1, ResolveInfo r2) {
				return r1.activityInfo.nonLocalizedLabel.toString().compareTo(
						r2.activityInfo.nonLocalizedLabel.toString());
			}
		});

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle("Share this!");
		// The adapter wraps the same sorted list, so the clicked position indexes the row the user
		// saw.
		alert.setAdapter(new ChooseActivityAdapter(appList, pm, activity), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				AlertDialog alertDialog = (AlertDialog) dialog;
				ListView list = alertDialog.getListView();
				ChooseActivityAdapter chooseAdapter = (ChooseActivityAdapter) list.getAdapter();
				onSharingAppSelected((ResolveInfo) chooseAdapter.getItem(item), subject, finalUrl, excerpt, source,
						finalImgUrl);
			}
		});
		AlertDialog ad = alert.create();
		ad.show();
	}

	/**
	 * Looks up only the package name and ignores the activity name, so every activity from a
	 * mapped package uses that package's handler.
	 */
	protected void onSharingAppSelected(ResolveInfo app, String subject, String url, String excerpt, String source,
			String imageUrl) {

		ShareHandler sh = shareHandlers.get(app.activityInfo.packageName);
		if (sh == null) {
			shareGeneric(app, subject, url);
		} else {
			sh.share(app, subject, url, excerpt, source, imageUrl);
		}
	}

	protected void shareGeneric(ResolveInfo app, String subject, String url) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		// Naming the exact activity sends straight to the picked app instead of opening another
		// system chooser.
		shareIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
		activity.startActivity(shareIntent);
	}

	protected void shareByEmail(ResolveInfo app, String subject, String url, String excerpt) {
		try {
			// Uri.encode escapes the long URL so its own "?", "&" and "=" do not split the
			// shortener's query string.
			String shortenUrl = String.format(
					"http://api.bit.ly/shorten?version=2.0.1&login=%s&apiKey=%s&longUrl=%s", BITLY_USER, BITLY_API_KEY,
					Uri.encode(url));
			// Returns at once; the mail intent is started later from the Mailer callback, which
			// falls back to the long URL if shortening fails.
			MediaCache.getInstance().asyncTextfileForURL(new URL(shortenUrl), new BitlyResolver(new Mailer(app, subject, url, excerpt)));
		} catch (MalformedURLException e) {
			Log.d(TAG, "Bad URL exception!", e);
		}
	}

	public interface FacebookClientProvider {
		public Facebook getFacebookClient();
	}

	protected void shareByFacebook(ResolveInfo app, String subject, String url, String excerpt, String imageUrl) {
		// The Application object must implement FacebookClientProvider; otherwise this cast throws
		// ClassCastException.
		FacebookClientProvider provider = (FacebookClientProvider) activity.getApplication();
		final Facebook facebookClient = provider.getFacebookClient();
		final Bundle facebookParams = new Bundle();
		facebookParams.putString("link", url);
		// With an image URL, that image becomes the picture, and the subject becomes the caption
		// only when link and image are the same URL. Without one, the article URL itself is
		// offered as the picture.
		if (imageUrl != null)
		{
			facebookParams.putString("picture", imageUrl);
			if (url.equals(imageUrl)) {
				facebookParams.putString("caption", subject);
			}
		}
		else
		{
			facebookParams.putString("picture", url);
		}
		// Reuses a token and expiry saved by authListener in private preferences named after TAG,
		// so a later share can skip login while the session is still valid.
		final SharedPreferences prefs = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", 0);
		if (accessToken != null) {
			facebookClient.setAccessToken(accessToken);
		}
		// 0 is the default returned when no expiry has been saved, so nothing is applied in that
		// case.
		if (expires != 0) {
			facebookClient.setAccessExpires(expires);
		}

		// Listener for the feed dialog itself; it only logs, and shows errors as toasts.
		final Facebook.DialogListener listener = new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
				Log.e(getClass().getName(), e.getMessage());
				Toast.makeText(activity, e.getMessage(), TOAST_DURATION).show();
			}

			@Override
			public void onError(DialogError e) {
				Log.e(getClass().getName(), e.getMessage());
				Toast.makeText(activity, e.getMessage(), TOAST_DURATION).show();
			}

			@Override
			public void onComplete(Bundle values) {
				Log.d(getClass().getName(), "Completed FB Dialog");
			}

			@Override
			public void onCancel() {
				Log.d(getClass().getName(), "Canceled FB Dialog");
			}
		};

		// On successful login it persists the new token and expiry before opening the feed dialog
		// on the UI thread, so the next share can restore the session.
		final Facebook.DialogListener authListener = new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
				Log.e(getClass().getName(), e.getMessage());
				Toast.makeText(activity, e.getMessage(), TOAST_DURATION).show();
			}

			@Override
			public void onError(DialogError e) {
				Log.e(getClass().getName(), e.getMessage());
				Toast.makeText(activity, e.getMessage(), TOAST_DURATION).show();
			}

			@Override
			public void onComplete(Bundle values) {
				Log.d(getClass().getName(), "Completed FB Dialog");
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("access_token", facebookClient.getAccessToken());
				prefsEditor.putLong("access_expires", facebookClient.getAccessExpires());
				prefsEditor.commit();

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						facebookClient.dialog(activity, "feed", facebookParams, listener);
					}
				});

			}

			@Override
			public void onCancel() {
				Log.d(getClass().getName(), "Canceled FB Dialog");
			}
		};

		// With no valid session the feed dialog opens only from authListener.onComplete, after
		// login. The empty array requests no extra permissions.
		if (!facebookClient.isSessionValid()) {
			String[] permissions = {};
			facebookClient.authorize(activity, permissions, authListener);
		} else {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					facebookClient.dialog(activity, "feed", facebookParams, listener);
				}
			});

		}
	}

	protected void shareByTweet(ResolveInfo app, String subject, String url, String excerpt, String source) {
		// Any non-null source, or an excerpt equal to "Retweet", uses the "Retweet" template with
		// the unshortened URL. Otherwise the URL is shortened first and the "Message" template is
		// used.
		if (source != null || (excerpt != null && excerpt.equals("Retweet"))) {
			tweetIt(app, subject, url, "Retweet", source);
		} else {
			shareByTweet(app, subject, url);
		}
	}

	protected void shareByTweet(ResolveInfo app, String subject, String url) {
		try {
			String shortenUrl = String.format(
					"http://api.bit.ly/shorten?version=2.0.1&login=%s&apiKey=%s&longUrl=%s", BITLY_USER, BITLY_API_KEY,
					Uri.encode(url));
			MediaCache.getInstance().asyncTextfileForURL(new URL(shortenUrl), new BitlyResolver(new Tweeter(app, subject, url)));
		} catch (MalformedURLException e) {
			Log.d(TAG, "Bad URL exception!", e);
		}
	}

	protected void tweetIt(ResolveInfo app, String subject, String url, String messageKey, String source) {
		String tweet = null;

		HashMap<?, ?> tweetCfg = ConfigManager.getInstance().hashmapForKey("Twitter");
		if (tweetCfg != null) {
			HashMap<?, ?> messageCfg = (HashMap<?, ?>)tweetCfg.get("Messages");
			HashMap<?, ?> sectionMsgCfg = (HashMap<?, ?>)messageCfg.get(sectionKey);
			if (sectionMsgCfg == null) {
				sectionMsgCfg = messageCfg;
			}
			tweet = sectionMsgCfg.get(messageKey).toString();
			tweet = tweet.replace("__TITLE__", subject).replace("__LINK__", url);
			// When source is null, any "__TWEETER__" placeholder is left in the text as written.
			if (source != null)
				tweet = tweet.replace("__TWEETER__", source);
		} else {
			tweet = subject + ": " + url;
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, tweet);
		i.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
		activity.startActivity(i);
	}

	protected interface BitlyResolveListener {
		public void onResolved(String bitlyUrl);
		public void onFail();
	}

	/**
	 * Adapts MediaCache's text-file callbacks to a BitlyResolveListener: a reply that yields a
	 * short URL calls onResolved, and every other outcome, including load failure, calls onFail.
	 */
	protected class BitlyResolver implements TextfileListener {

		private BitlyResolveListener listener;
		
		public BitlyResolver(BitlyResolveListener listener) {
			this.listener = listener;
		}
		
		public void onTextLoadSuccess(String textfile, String pathToFile) {
			String bitlyUrl = getBitlyUrl(textfile);
			if (listener != null)
				if (bitlyUrl != null) {
					listener.onResolved(bitlyUrl);
				} else {
					listener.onFail();
				}
		}

		@Override
		public void onTextLoadProgress(float percentageComplete) {
			// Do nothing

		}

		@Override
		public void onTextLoadFail() {
			if (listener != null) {
				listener.onFail();
			}
		}

		private String getBitlyUrl(String s) {
			String bitlyUrl = null;
			try {
				JSONObject json = new JSONObject(s);
				if (json.getInt("errorCode") == 0) {
					json = json.getJSONObject("results");
					JSONArray jsonArray = json.names();
					String key = null;
					for (int i = 0, l = jsonArray.length(); i < l; i++) {
						key = null;
						try {
							key = jsonArray.getString(i);
							new URL(key);
						} catch (MalformedURLException mue) {
							continue;
						}
						break;
					}
					if (key != null) {
						bitlyUrl = json.getJSONObject(key).getString("shortUrl");
					} else {
						Log.d(TAG, "Problem shortening URL, JSON:" + s);
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "JSONException!", e);
			}
			return bitlyUrl;
		}

	}

	/*
	 * Used for the list in the activity chooser dialog.
	 */
	protected class ChooseActivityAdapter extends BaseAdapter {
		private List<ResolveInfo> activities;
		private PackageManager manager;

		public ChooseActivityAdapter(List<ResolveInfo> activities, PackageManager manager, Context context) {
			this.activities = activities;
			this.manager = manager;
		}

		@Override
		public int getCount() {
			return activities.size();
		}

		@Override
		public Object getItem(int position) {
			return activities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used: the dialog's click listener works from the position, not from
			// getItemId.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResolveInfo info = activities.get(position);

			View activityListItem = convertView;
			// Inflates a new row only when Android passes no recycled view; otherwise the recycled
			// row's icon and text are overwritten.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				activityListItem = inflater.inflate(R.layout.activity_list_item, null);
			}			
			ImageView img = (ImageView) activityListItem.findViewById(R.id.icon);
			if (img != null) {
				try {
					ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
					img.setImageDrawable(manager.getActivityIcon(cn));
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			TextView tv = (TextView) activityListItem.findViewById(R.id.text1);
			// Shows the label that onShare stored before sorting, so each row's text matches its
			// sort order.
			tv.setText(info.activityInfo.nonLocalizedLabel);

			return activityListItem;
		}
	}

	/**
	 * Holds the share fields until shortening finishes; success mails the short link and failure
	 * mails the original URL in its place.
	 */
	protected class Mailer implements BitlyResolveListener {

		ResolveInfo app;
		String excerpt;
		String title;
		String url;

		Mailer(ResolveInfo app, String subject, String url, String excerpt) {
			this.app = app;
			this.title = subject;
			this.url = url;
			this.excerpt = excerpt;
		}

		@Override
		public void onResolved(String shortUrl) {
			sendMail(shortUrl);
		}

		@Override
		public void onFail() {
			sendMail(url);
		}
		
		/**
		 * Reads the "Email" config, per section or top-level, with "Subject" required and "Body"
		 * optional. In the body, __URL__ becomes the original URL, __LINK__ the short or fallback
		 * URL, and __EXCERPT__ the excerpt or "" when it is null. The body is HTML, converted with
		 * Html.fromHtml. Nothing is sent when there is no Email config, and any exception is only
		 * logged.
		 */
		private void sendMail(String shortUrl) {
			try {
				HashMap<?, ?> emailCfg = ConfigManager.getInstance().hashmapForKey("Email");
				if (emailCfg != null) {
					HashMap<?, ?> sectionEmailCfg = (HashMap<?, ?>)emailCfg.get(sectionKey);
					if (sectionEmailCfg == null) {
						sectionEmailCfg = emailCfg;
					}
					String mailSubject = sectionEmailCfg.get("Subject").toString();
					String mailBody = "<p>__TITLE__</p><p>__URL__</p><p>__EXCERPT__</p>";
					try {
						// A missing "Body" entry makes get return null, so toString throws; the
						// catch keeps the default template.
						mailBody = sectionEmailCfg.get("Body").toString();
					} catch (NullPointerException e) {}
					mailSubject = mailSubject.replace("__TITLE__", title);
					mailBody = mailBody.replace("__TITLE__", title).replace("__URL__", url).replace("__LINK__", shortUrl).replace("__EXCERPT__", excerpt == null? "" : excerpt);

					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
					emailIntent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
					activity.startActivity(emailIntent);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error trying to share via email: ", e);
			}
		}
	}
	
	/**
	 * Success posts the shortened URL through the "Message" template. Failure falls back to a
	 * generic share of the original URL with no template. After either callback app is cleared.
	 */
	protected class Tweeter implements BitlyResolveListener {
		
		ResolveInfo app;
		String title;
		String url;
		
		Tweeter(ResolveInfo app, String title, String url) {
			this.app = app;
			this.title = title;
			this.url = url;
		}

		public void onResolved(String shortUrl) {
			tweetIt(app, title,  shortUrl, "Message", null);
			app = null;
		}
		
		public void onFail() {
			shareGeneric(app, title, url);
			app = null;
		}
	}

}
