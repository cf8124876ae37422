/*
 * Maps twitter.com links to screens in the app by path. Web-intent paths come first: tweet,
 * retweet, favorite, user, share, and a redirect that is routed again. After those, the route is
 * chosen by the number of path segments, and last come regex checks on the full URL for hashbang
 * and photo links. setup reports whether onCreate should finish at once. Confirm and error
 * dialogs, and the list lookup, keep the activity open and finish it themselves. Screens are
 * opened through FennoRia.createIntent with a screen number and a TARGET_DATA extra.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;

import java.util.HashMap;
import java.util.List;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.TextUtil;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * twitter intent を受け取るクラス
 *
 */
public class IntentAccepterForTwitter extends Activity {

	/**
	 * twitter intent built-in
	 * 
	 * @param action
	 * @param data
	 */
	private void doTwitterCommonActionWebIntent(final MenuAction action, Uri data) {
		try {
			// tweet_id を取り出す
			HashMap<String, String> params = AndroidUtil.parseQueryParams(data.toString());
			// A missing or non-numeric tweet_id makes parseLong throw, which the catch below turns
			// into a toast.
			String tweetIdString = params.get("tweet_id");
			tweetIdString = TextUtil.urlDecode(tweetIdString, "UTF-8");
			final long tweetId = Long.parseLong(tweetIdString);

			new MyTwitterAsyncTaskWithInstance<Void, Void, Status>(this, -1L) {

				@Override
				protected twitter4j.Status doInBackgroundWithInstance(Twitter twitter, Void... params) throws TwitterException {
					twitter4j.Status status = null;
					// Only Retweet and AddFavorite call the API; any other action returns null and
					// is reported as an error.
					switch(action) {
					case Retweet:
						status = twitter.retweetStatus(tweetId);
						break;
					case AddFavorite:
						status = twitter.createFavorite(tweetId);
						break;
					}
					return status;
				}

				@Override
				protected void onPostExecuteWithContext(twitter4j.Status ret, Context context) {
					if(ret == null) {
						// The duplicate-action message is tried first, and the generic error toast
						// is shown only when that helper reports it did not handle the failure.
						if(!showDuplicateRetweetFavoriteErrorMessageIf403(action, false)) {
							// common fault
							showCommonTwitterErrorMessageToast();
						}
					}
					else {
						switch(action) {
						case Retweet:
							Toast.makeText(context, R.string.retweeted_message, Toast.LENGTH_SHORT).show();
							break;
						case AddFavorite:
							Toast.makeText(context, TPConfig.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}

			}.parallelExecute();

		}
		catch(Exception e) {
			DebugLog.logErrorWithException(e);
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * twitter リストURL
	 * 
	 * @param screenName
	 * @param listSlug
	 * @param data
	 */
	private void doTwitterList(final String screenName, final String listSlug, final Uri data) {
		new MyTwitterAsyncTaskWithInstance<Void, Void, UserList>(this, -1L) {

			@Override
			protected UserList doInBackgroundWithInstance(Twitter twitter, Void... params) throws TwitterException {
				UserList list = twitter.showUserList(screenName, listSlug);

				return list;
			}

			@Override
			protected void onPreExecute() {
				// The progress dialog is opened before the lookup and closed first thing in
				// onPostExecuteWithContext.
				myShowProgressDialog(mContextRef.get(), "Loading...");
				super.onPreExecute();
			}

			@Override
			protected void onPostExecuteWithContext(UserList list, Context context) {
				myCloseProgressDialog();

				if(list != null) {
					// リストを開く
					Intent intent = FennoRia.createIntent(context, 6, -1);
					intent.putExtra("LIST_ID", list.getId());
					intent.putExtra("LIST_NAME", list.getName());
					intent.putExtra("TARGET_DATA", screenName); // オーナーのスクリーン名

					IntentAccepterForTwitter.this.startActivity(intent);
				}
				// Finishes on success and failure alike, which is why setup returns false for list
				// URLs and does not finish the activity itself.
				IntentAccepterForTwitter.this.finish();
			}

		}.parallelExecute();
	}


	private void doTwitterOneSegment(String screenFamily,  Uri data) {
		// サポート外のセグメントはスルーする
		final String exceptionActions[] = { "about", "help", "tos", "privacy",
				"download", "jobs", "following", "followers", "favorites",
				"search"};
		for(String invalidSegments : exceptionActions) {
			if(screenFamily.equals(invalidSegments)) {
				DebugLog.logDebug("サポート外のURL[" + data.toString() + "]");
				return;
			}
		}

		showTwitterUserTimeline(screenFamily);
	}

	private void doTwitterOneStatus(String userAccountForLargePicture, String sid, Uri data) {
		String actualStatusId;

		// Only the leading digits of the segment are kept, for example "12345abc" gives "12345".
		actualStatusId = TextUtil.findFirstGroup("^([0-9]+)", sid, null);

		// Screen 2 is opened with the status id as TARGET_DATA.
		Intent intent = FennoRia.createIntent(this, 2, -1);
		intent.putExtra("TARGET_DATA", actualStatusId);
		startActivity(intent);
	}

	private void doTwitterSearch(String q) {
		try {
			// Screen 9 is opened with the query as TARGET_DATA; failures are only logged.
			Intent intent = FennoRia.createIntent(this, 9, -1);
			intent.putExtra("TARGET_DATA", q);
			startActivity(intent);

		} catch (Exception e) {
			DebugLog.logErrorWithException(e);
		}
	}

	private void doTwitterShare(Uri data) {
		// twitter intent
		doTwitterTweetWebIntent(data);
	}

	private void doTwitterTweetWebIntent(Uri data) {
		try {
			String url = null;
			String hashtags = null;
			String text = null;
			String via = null;
			String inReplyTo = null;

			HashMap<String, String> params = AndroidUtil.parseQueryParams(data.toString());
			url = params.get("url");
			url = TextUtil.urlDecode(url, "UTF-8");

			inReplyTo = params.get("in_reply_to");
			inReplyTo = TextUtil.urlDecode(inReplyTo, "UTF-8");

			hashtags = params.get("hashtags");
			hashtags = TextUtil.urlDecode(hashtags, "UTF-8");

			text = params.get("text");
			text = TextUtil.urlDecode(text, "UTF-8");

			via = params.get("via");
			via = TextUtil.urlDecode(via, "UTF-8");


			// Parts are appended in a fixed order, for example text "Hello", url "u", hashtags
			// "a,b" and via "me" give "Hello u #a #b via @me". Without text the result begins with
			// a space.
			String tweetText = "";

			// text
			if(text != null) {
				tweetText += text;
			}

			// URL
			if(url != null) {
				tweetText += " " + url;
			}

			// hash tag
			if(hashtags != null) {
				// A comma-separated list becomes one hashtag per entry; a single tag is used
				// whole.
				if(hashtags.contains(",")) {
					String list[] = hashtags.split(",");
					for(String one : list) {
						tweetText += " #" + one;
					}
				}
				else {
					tweetText += " #" + hashtags;
				}
			}

			// via
			if(via != null) {
				tweetText += " via @" + via;
			}


			// 投稿画面へ渡す
			Intent intentNewTweet = TweetComposeActivity.createIntent(this, -1);
			if(inReplyTo != null) {
				// A non-numeric in_reply_to is logged and skipped, and compose still opens without
				// a reply target.
				try {
					intentNewTweet.putExtra("IN_REPLY_TO_STATUS_ID", Long.parseLong(inReplyTo));
				}
				catch (Exception e) {
					DebugLog.logErrorWithException(e);
				}
			}
			intentNewTweet.putExtra("BODY", tweetText);

			intentNewTweet.putExtra("INIT_CURSOR_START", 0);
			intentNewTweet.putExtra("INIT_CURSOR_END", 0);
			startActivity(intentNewTweet);
		}
		catch(Exception e) {
			DebugLog.logErrorWithException(e);
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void doTwitterUserIntent(Uri data) {
		try {
			// screen_name を取り出す
			HashMap<String, String> params = AndroidUtil.parseQueryParams(data.toString());
			String userScreenName = params.get("screen_name");
			userScreenName = TextUtil.urlDecode(userScreenName, "UTF-8");

			// UserTimeline を開く
			Intent intent = FennoRia.createIntent(this, 1, -1);
			intent.putExtra("TARGET_DATA", userScreenName);
			startActivity(intent);

		}
		catch(Exception e) {
			DebugLog.logErrorWithException(e);
		}
	}

	/**
	 * Returns true when the activity should finish now. False means a dialog is showing and the
	 * activity finishes itself once that dialog is done.
	 */
	private boolean setup() {
		Intent intent = getIntent();
		if(intent == null) {
			return showError("intent is null");
		}

		Uri data = intent.getData();
		return setup(data);
	}

	private boolean setup(Uri data) {
		// Each failed check shows an error dialog and returns false, so the activity waits for OK
		// before closing.
		if(data == null) {
			return showError("data is null");
		}

		String path = data.getPath();
		if(path == null) {
			return showError("path is null");
		}

		DebugLog.logDebug("IntentAccepterForTwitter [" + data.toString() + "]");

		// The checks run in order and the first match wins. Web-intent prefixes are tried first,
		// then exact paths, then the segment count, then regexes on the whole URL.
		if(path.startsWith("/intent/tweet")) {
			// 投稿を開始する
			doTwitterTweetWebIntent(data);
			return true;
		}

		if(path.startsWith("/intent/retweet")) {
			// The confirm dialog returns false, so the activity stays open until a button is
			// pressed.
			return confirmTwitterCommonActionWebIntent(MenuAction.Retweet, data);
		}

		if(path.startsWith("/intent/favorite")) {
			return confirmTwitterCommonActionWebIntent(MenuAction.AddFavorite, data);
		}

		if(path.startsWith("/intent/user")) {
			doTwitterUserIntent(data);
			return true;
		}

		if(path.equals("/share")) {
			doTwitterShare(data);
			return true;
		}

		if(path.equals("/i/redirect")) {
			// The url parameter is parsed and routed again through this method. Without it the
			// activity finishes silently.
			String url = data.getQueryParameter("url");
			DebugLog.logDebug("IntentAccepterForTwitter => redirect[" + url + "]");

			if(url != null) {
				return setup(Uri.parse(url));
			}
			return true;
		}

		List<String> segments = data.getPathSegments();
		{
			for(String one : segments) {
				DebugLog.logDebug("segment [" + one + "]");
			}
		}

		// /username/status(es)/id
		// /username/lists/listname
		// /i/web/status/id
		if(segments.size() == 1) {
			// A single segment such as "/jack" opens that user's timeline, and "/search" with a q
			// parameter opens search. A bare "/search" falls through to doTwitterOneSegment, which
			// ignores it.
			String screenFamily = segments.get(0);

			// /search?q=word のチェック
			if("search".equals(screenFamily)) {
				String q = data.getQueryParameter("q");
				if(q != null) {
					doTwitterSearch(q);
					return true;
				}
			}

			doTwitterOneSegment(screenFamily, data);
			return true;
		}
		else if(segments.size() == 3) {
			String userPart = segments.get(0);
			String familyPart = segments.get(1);
			String itemPart = segments.get(2);

			// "/jack/status/123" opens status 123 and "/jack/lists/mylist" starts the list lookup.
			// Any other middle segment falls through to the regex checks.
			if(familyPart.equals("status") || familyPart.equals("statuses")) {
				doTwitterOneStatus(userPart, itemPart, data);
				return true;
			}
			else if(familyPart.equals("lists")) {
				doTwitterList(userPart, itemPart, data);
				// False because the list task finishes the activity after its lookup.
				return false;
			}
		}
		else if(segments.size() == 4) {
			// "/i/web/status/123" opens status 123.
			if(segments.get(0).equals("i") && segments.get(1).equals("web") && segments.get(2).equals("status")) {
				String sid = segments.get(3);
				// segments[/i/web/status/{id}]
				// 開く
				doTwitterOneStatus(segments.get(1), sid, data);
				return true;
			}
		}

		String urlText = data.toString();

		// http://twitter.com/#!/???
		String screenName = TextUtil.findFirstGroup("://twitter\\.com/#\\!/([^/]+)$", urlText, null);
		if(screenName != null) {
			showTwitterUserTimeline(screenName);
			return true;
		}


		// https://twitter.com/#!/search/query
		String q = TextUtil.findFirstGroup("://twitter\\.com/#\\!/search/([^/]+)$", urlText, null);
		if(q != null) {
			// 検索する
			q = TextUtil.urlDecode(q, "UTF-8");
			doTwitterSearch(q);
			return true;
		}


		// https://twitter.com/{screen_name}/.../photo/1
		// http://mobile.twitter.com/{screen_name}/.../photo/1
		if(urlText.matches("^https?://(mobile\\.)?twitter\\.com/.*/photo/1$")) {
			// The first and third path segments are taken as the user and the status id, for
			// example "/jack/status/123/photo/1" opens status 123.
			doTwitterOneStatus(segments.get(0), segments.get(2), data);
			return true;
		}

		// Anything unmatched shows the URL in an error dialog, and the activity closes on OK.
		return showError("not supported yet...\n[" + urlText + "]");
	}

	private boolean confirmTwitterCommonActionWebIntent(final MenuAction action, final Uri data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage((action == MenuAction.Retweet ? "Retweet?" : "Favorite?") + "\n[" + data.toString() + "]");
		// Not cancelable, so the activity closes only through one of the two buttons, each of
		// which calls finish.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doTwitterCommonActionWebIntent(action, data);
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
		return false;
	}

	/**
	 * Logs the message and shows it in a dialog that cannot be cancelled. It returns false so
	 * onCreate does not finish the activity before OK is pressed.
	 */
	private boolean showError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(message);

		// error log
		DebugLog.logError(message);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.common_ok,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.show();
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// True only for routes that have already started their target or need no further action.
		// False leaves a dialog or the list task to finish the activity.
		boolean shouldFinish = setup();

		if(shouldFinish) {
			finish();
		}
	}

	/**
	 * Screen 1 is opened with the screen name as TARGET_DATA, the same target as the user web
	 * intent; failures are only logged.
	 */
	protected void showTwitterUserTimeline(String screenName) {
		try{
			// UserTimeline を開く
			Intent intent = FennoRia.createIntent(this, 1, -1);
			intent.putExtra("TARGET_DATA", screenName);
			startActivity(intent);

		} catch (Exception e) {
			DebugLog.logErrorWithException(e);
		}
	}
}
