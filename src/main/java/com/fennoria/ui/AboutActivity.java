/*
 * About screen: shows the app name and version, loads a bundled HTML page into a WebView with
 * JavaScript and a bridge for keyboard shortcut help, and finishes with RESULT_OK from the back
 * button. A long press on the image toggles debug mode. When debug mode is off, a Yes/No dialog
 * enables it; when it is on, a menu lets the user turn it off or send a debug log. Each change to
 * the flag is saved through TPConfig.save.
 */
package com.fennoria.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.presenter.ShowKeyboardShortCutHelpPresenter;
import com.fennoria.util.DebugUtil;
import com.fennoria.util.TPUtil;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugFlags;

public class AboutActivity extends AppCompatActivity {

    /*
     * Called when the activity is first created.
     */
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // タイトルバーにアプリ名とバージョン番号を表示する
        TextView textView = (TextView) findViewById(R.id.app_name_text);
        textView.setText(AndroidUtil.buildVersionMessage(getApplicationContext()));


        // Load webview
        WebView webView = (WebView) findViewById(R.id.web_view);
        // No cache, so the asset page is read afresh each time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Picks one of two asset pages depending on TPUtil.isApiLevelModern().
        String aboutHtmlFileName = TPUtil.isApiLevelModern() ? "fennoria.html" : "fennoria_classic.html";
        webView.loadUrl("file:///android_asset/about_html/" + aboutHtmlFileName);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page can call showKeyboardShortcuts through the name FennoRiaIF.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "FennoRiaIF");

        Button button = (Button) findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports RESULT_OK to the caller before closing.
                setResult(RESULT_OK);
                finish();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.ImageView01);
        imageView.setLongClickable(true);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The branch depends on the current flag, so the same long press either offers the
                // debug menu or asks to enable debug mode.
                if(DebugFlags.debugEnabled) {
                    // show debug panel
                    AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(AboutActivity.this);

                    // List positions 0, 1 and 2 map to the switch cases below; cancel at index 2
                    // falls to default and does nothing.
                    final CharSequence[] menuStrings = { getString(R.string.debug_mode_cancel), getString(R.string.debug_mode_send_debug_log),  getString(R.string.common_cancel) };

                    builder.setTitle(R.string.debug_mode_menu);
                    builder.setItems(menuStrings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                // Clears the flag and saves the config, so the change is stored,
                                // not just held in memory.
                                DebugFlags.debugEnabled = false;
                                TPConfig.save(getApplicationContext());
                                Toast.makeText(getApplicationContext(), R.string.debug_mode_canceled, Toast.LENGTH_SHORT).show();
                            	break;
                            case 1:
                                // Sends the debug log tagged "about" with an empty extra string.
                                DebugUtil.sendDebugLog(AboutActivity.this, "about", "");
                                break;
                            default:
                                break;
                            }
                        }
                    });
                    builder.create().show();
                } else {
                    // show debug confirmation
                    AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(AboutActivity.this);
                    builder.setTitle(R.string.debug_mode_confirm_title);
                    builder.setMessage(R.string.debug_mode_confirm_message);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // yes
                            DebugFlags.debugEnabled = true;
                            TPConfig.save(getApplicationContext());
                            Toast.makeText(getApplicationContext(), R.string.debug_mode_entered, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A null listener means No only dismisses the dialog.
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

    /**
     * Object exposed to the page; on API 17 and above, only methods annotated with
     * JavascriptInterface can be called from JavaScript.
     */
    private class MyJavaScriptInterface {
        public MyJavaScriptInterface() {
        }

        @JavascriptInterface
        public void showKeyboardShortcuts() {
            // WebView calls this on its own bridge thread, not the UI thread.
            new ShowKeyboardShortCutHelpPresenter(AboutActivity.this).show();
        }
    }
}
