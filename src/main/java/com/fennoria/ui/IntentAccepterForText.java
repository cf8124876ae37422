/*
 * Takes shared text and opens the tweet compose screen with it, closing when compose returns.
 * Subject and text are joined into a single BODY extra.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennoria.ui.compose.TweetComposeActivity;

import jp.quasatro.util.DebugLog;

// ACTION_SEND でのテキスト投稿
public class IntentAccepterForText extends Activity {

	// リクエストアクション
	private static final int SHOW_WRITE_VIEW = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes on any result, so this activity lasts only as long as the compose screen.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intentNewTweet = TweetComposeActivity.createIntent(this, -1 );

		try {
			Bundle extras = getIntent().getExtras();
			if(extras != null){
				CharSequence textSequence = extras.getCharSequence(Intent.EXTRA_TEXT);
				CharSequence textSubject = extras.getCharSequence(Intent.EXTRA_SUBJECT);

				// With both present, BODY is subject, space, text, for example "News" and "today"
				// give "News today".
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
			}

			intentNewTweet.putExtra("INIT_CURSOR_START", 0);
			intentNewTweet.putExtra("INIT_CURSOR_END", 0);
			// Compose is started for a result so onActivityResult above can close this activity
			// afterward.
			startActivityForResult(intentNewTweet, SHOW_WRITE_VIEW);

		} catch (Exception e) {
			DebugLog.logErrorWithException(e);

			// Compose did not start, so finishing here is the only way this activity closes.
			finish(); // このActivityを終了
		}
	}
}
