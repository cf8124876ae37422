/*
 * Accepts share and view intents carrying text or images and forwards them to the tweet compose
 * screen. Subject and text become the BODY extra, and stream URIs become URI or URI_LIST. The
 * activity stays open while compose runs and closes when compose returns.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennoria.ui.compose.TweetComposeActivity;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

// ACTION_SEND / ACTION_VIEW での画像投稿
public class IntentAccepterForPhoto extends Activity
{
	private static final int SHOW_WRITE_VIEW = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Finishes whatever the result, so this activity only exists while the compose screen is
		// open.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built outside the try, so a failure here is not caught by the handler below.
		Intent intentNewTweet = TweetComposeActivity.createIntent(this, -1);

		try {
			Intent intent = getIntent();

			String action = intent.getAction();
			DebugLog.infoWithCaller("action[" + action + "], data[" + intent.getData() + "][" + intent.getDataString() + "]");

			Bundle extras = intent.getExtras();
			if(extras != null){
				// 補足テキストを取得する
				CharSequence textSequence = extras.getCharSequence(Intent.EXTRA_TEXT);
				CharSequence textSubject = extras.getCharSequence(Intent.EXTRA_SUBJECT);

				// Subject and text are joined with one space, for example subject "Hi" and text
				// "there" give BODY "Hi there"; either one alone is used as it stands.
				if(textSubject != null){
					if(textSequence != null){
						intentNewTweet.putExtra("BODY", textSubject.toString() + " " + textSequence);
					}
					else{
						intentNewTweet.putExtra("BODY", textSubject.toString());
					}
				}
				else if(textSequence != null){
					intentNewTweet.putExtra("BODY", textSequence);
				}

				// ACTION_SEND carries one stream URI, while ACTION_SEND_MULTIPLE below carries a
				// list; each goes to its own extra.
				if(Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)){
					// Get resource path from intent
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

					intentNewTweet.putExtra("URI", uri);
				}

				if(Intent.ACTION_SEND_MULTIPLE.equals(action) &&
						extras.containsKey(Intent.EXTRA_STREAM)){

					// Get resource path from intent
					ArrayList<Uri> uris =
							intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

					intentNewTweet.putParcelableArrayListExtra("URI_LIST", uris);
				}
			}
			else{
				// ACTION_VIEW is only checked when the intent has no extras, so a view intent that
				// carries extras passes no URI.
				if(Intent.ACTION_VIEW.equals(action)){
					if(intent.getData() != null){
						intentNewTweet.putExtra("URI", intent.getData());
					}
				}
			}

			// Start and end of 0 put the compose cursor at the beginning of BODY.
			intentNewTweet.putExtra("INIT_CURSOR_START", 0);
			intentNewTweet.putExtra("INIT_CURSOR_END", 0);
			startActivityForResult(intentNewTweet, SHOW_WRITE_VIEW);

		} catch (Exception e) {
			// Compose never started, so nothing will call onActivityResult; finishing here keeps a
			// blank activity from lingering.
			DebugLog.logErrorWithException(e);

			finish(); // このActivityを終了
		}
	}
}
