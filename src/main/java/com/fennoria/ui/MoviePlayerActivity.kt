/*
 * Plays one video in a full-screen activity with a toolbar, a seek bar and two time labels.
 * onCreate reads the LOCATION, MOVIE_URL and TITLE extras, which can also come back from saved
 * state, and onResume schedules loadInitialDataFromIntent once, 10 ms later. That method wires the
 * VideoView listeners, starts playback and begins seek bar polling. The flags mPaused, mLoading
 * and mLoaded are shared by the listeners, and updatePlayButtonState redraws the play button from
 * mPaused. UpdateTimeRunnable reposts itself on mHandler every 20 ms, mapping the position onto a
 * 0..10000 seek bar scale, until removeUpdateTimeTask cancels it.
 */
package com.fennoria.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import iconfont.EntypoIcon
import com.fennoria.R
import com.fennoria.TPConfig
import com.fennoria.ThemeColor
import com.fennoria.util.TPUtil
import quickaction.ActionPopup
import java.lang.ref.WeakReference
import jp.quasatro.ui.AlertDialogWrapper
import jp.quasatro.util.DebugLog
import jp.quasatro.util.MenuItemFactory
import jp.quasatro.util.SystemPropertyReader

class MoviePlayerActivity : AppCompatActivity() {

    /**
     * The one polling runnable; null means none exists, and updateSeekBar then creates a new one.
     */
    private var mUpdateTimeTask: UpdateTimeRunnable? = null
    /**
     * Created while the activity is constructed on the main thread, so the delayed load and every
     * seek bar update run on the UI thread.
     */
    private val mHandler = Handler()

    /**
     * Page address handed to an external browser; it can become null when the extras or saved
     * state hold no LOCATION string.
     */
    private var mLocation: String? = ""
    /**
     * Source for VideoView.setVideoURI, read from the MOVIE_URL extra or from saved state.
     */
    private var mMovieUrl: String? = ""
    private var mOriginalTitle: String? = null

    /**
     * True from the call to start() until onPrepared fires and hides the progress bar.
     */
    private var mLoading = false
    /**
     * Starts true, so the play button shows the play icon until loading starts playback.
     */
    private var mPaused = true
    /**
     * Set by the first onResume, so later resumes do not load and start the video again.
     */
    private var mLoaded = false

    /**
     * Only the positive button goes on to doShareByExternalBrowser; the negative button just
     * closes the dialog.
     */
    private fun doShareByBrowserForToolbar() {
        AlertDialog.Builder(this)
                .setTitle(R.string.browser_share_by_browser_confirm_dialog_title)
                .setMessage(R.string.browser_share_by_browser_confirm_dialog_message)
                .setPositiveButton(R.string.browser_dialog_yes, object: android.content.DialogInterface.OnClickListener {
                    override fun onClick(di: android.content.DialogInterface, i: Int) {
                        doShareByExternalBrowser()
                    }
                })
                .setNegativeButton(R.string.browser_dialog_no, null)
                .create().show()
    }

    private fun doShareByExternalBrowser() {
        // Any exception, such as having no app that can handle ACTION_VIEW, is logged instead of
        // ending the activity.
        try {
            if (mLocation != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mLocation))
                startActivity(intent)
            }
        } catch (e: Exception) {
            DebugLog.logErrorWithException(e)
        }

    }

    /**
     * Must run after setContentView and setupToolbar, because it looks up the views and calls
     * updatePlayButtonState on the play button.
     */
    private fun loadInitialDataFromIntent() {
        DebugLog.logInfo("load from intent(in): [$mLocation], [$mMovieUrl]")

        val videoView = findViewById<View>(R.id.video_view) as VideoView
        videoView.setVideoURI(Uri.parse(mMovieUrl))

        // 繰り返し対応
        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer) {
                // The repeat setting is read again at each completion, so a change made in the
                // option popup applies to the next completion.
                if (TPConfig.isMoviePlayerRepeating(applicationContext)) {
                    safeSeekTo(videoView, 0)
                    videoView.start()
                    mPaused = false
                } else {
                    mPaused = true
                    updatePlayButtonState()
                }
            }
        })

        // エラー対応
        videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            // Shows the error codes by name, and only the dialog's OK button closes the activity.
            // Returning false means, under the MediaPlayer contract, that the completion listener
            // above is also called.
            override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                // エラーダイアログを表示して閉じる
                val builder = AlertDialogWrapper.BuilderWrapper(this@MoviePlayerActivity)
                // Only the two general error codes have names; any other value is shown as its
                // number, and extra is handled the same way.
                val whatText: String = when (what) {
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> "MEDIA_ERROR_UNKNOWN"
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
                    else -> what.toString()
                }
                val extraText: String = when (extra) {
                    MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_IO"
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED"
                    MediaPlayer.MEDIA_ERROR_SYSTEM -> "MEDIA_ERROR_SYSTEM"
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT"
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED"
                    else -> extra.toString()
                }
                builder.setMessage("Video player error: \nurl[$mMovieUrl]\nreason[$whatText]\nextra[$extraText]")
                builder.setPositiveButton(R.string.common_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(arg0: DialogInterface, arg1: Int) {
                        finish()
                    }
                })
                builder.show()
                return false
            }
        })
        videoView.requestFocus()
        // Called before the video is prepared; VideoView waits for preparation before it actually
        // starts playing.
        videoView.start()
        mPaused = false
        mLoading = true

        // Set after start(); it only hides the loading bar and clears mLoading.
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                val progressBar = findViewById<View>(R.id.loadingBar) as ProgressBar
                progressBar.visibility = View.GONE
                mLoading = false
            }
        })

        val seekBar = findViewById<View>(R.id.video_seek_bar) as SeekBar
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            // Stops polling so the timer does not move the thumb while the user drags it.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // タイマー停止
                removeUpdateTimeTask()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val videoView = findViewById<View>(R.id.video_view) as VideoView

                // Cancels again in case a post was queued during the drag.
                removeUpdateTimeTask()

                val duration = videoView.duration
                val progress = seekBar.progress
                // Converts the 0..10000 position into milliseconds, so progress 2500 on a 120000
                // ms video seeks to 30000 ms.
                val progressInDuration = (progress / 10000.0 * duration).toInt()
                safeSeekTo(videoView, progressInDuration)

                // Creates a new runnable, because removeUpdateTimeTask cleared the old one, and
                // posts it again.
                updateSeekBar()    // 再びハンドラをセット
            }
        })

        seekBar.progress = 0
        // A maximum of 10000 makes each unit one hundredth of a percent of the duration, matching
        // the scale used by UpdateTimeRunnable.
        seekBar.max = 10000
        updateSeekBar()
        updatePlayButtonState()
    }

    /**
     * Stops playback before finishing, so the caller always receives RESULT_OK.
     */
    private fun myGoBack() {
        DebugLog.traceWithCaller("goBack, loading[$mLoading]")

        stopIfPlaying()

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun removeUpdateTimeTask() {
        DebugLog.traceWithCaller("remove callbacks")
        // Clearing the field makes the next updateSeekBar build a new runnable instead of
        // reposting this one.
        mUpdateTimeTask?.let { mHandler.removeCallbacks(it) }
        mUpdateTimeTask = null
    }

    /**
     * On SDK levels up to M it reads the persist.service.xrfm.mode property and calls resume()
     * before seeking when that value is 0 or more. Newer releases seek directly.
     */
    private fun safeSeekTo(videoView: VideoView, progressInDuration: Int) {
        // 古い端末では xrfm モードの値が 0 以上なら seek 前に resume する
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            val xrfmMode = SystemPropertyReader.getSystemProperty(this@MoviePlayerActivity, "persist.service.xrfm.mode")
            DebugLog.traceWithCaller("xrfmMode=$xrfmMode")
            if (xrfmMode >= 0) {
                videoView.resume()
            }
        }
        videoView.seekTo(progressInDuration)
    }

    /**
     * Binds four buttons: back, jump to start, play/pause and the option popup.
     */
    private fun setupToolbar() {
        val activity = this@MoviePlayerActivity

        run {
            // [<- 戻る]
            val button = activity.findViewById<View>(R.id.back_image_button) as ImageButton
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity.myGoBack()
                }
            })
            button.contentDescription = activity.getString(R.string.browser_back_button)
            button.setImageDrawable(MenuItemFactory.createIcon(activity, EntypoIcon.BACK))
        }
        run {
            // [<|]
            val button = activity.findViewById<View>(R.id.backward_button) as ImageButton
            // Restarts from 0 whatever the current state and marks the video as playing.
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val videoView = activity.findViewById<View>(R.id.video_view) as VideoView
                    activity.safeSeekTo(videoView, 0)
                    videoView.start()
                    mPaused = false
                    updatePlayButtonState()
                }
            })
            button.contentDescription = "backward"
            button.setImageDrawable(MenuItemFactory.createIcon(activity, EntypoIcon.TO_START))
        }
        run {
            // [|>]
            val button = activity.findViewById<ImageButton>(R.id.play_button)!!
            // A video that is not playing takes the start branch. The resume and pause branches
            // are reached only while isPlaying is true, and mPaused decides between them.
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val videoView = activity.findViewById<VideoView>(R.id.video_view)!!
                    if (!videoView.isPlaying) {
                        videoView.start()
                        mPaused = false
                    } else if (mPaused) {
                        videoView.resume()
                        mPaused = false
                    } else {
                        videoView.pause()
                        mPaused = true
                    }

                    updatePlayButtonState()
                }
            })
            // Sets the starting icon; mPaused is still true here, so it shows play.
            updatePlayButtonState()
        }
        run {
            // [...:オプション]
            val button = activity.findViewById<View>(R.id.open_browser_button) as ImageButton
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // show quickActionPopup
                    // show quick action popup
                    showOptionMenu(v)
                }
            })
            // Picks the overflow icon variant that matches the light or dark theme.
            val icon = if (ThemeColor.isLightTheme(TPConfig.theme))
                R.drawable.ic_menu_moreoverflow_normal_holo_light
            else
                R.drawable.ic_menu_moreoverflow_normal_holo_dark
            button.setImageResource(icon)
        }
    }

    private fun showOptionMenu(v: View) {
        val qa = ActionPopup(v)

        run {
            // リピート
            val moviePlayerRepeating = TPConfig.isMoviePlayerRepeating(this@MoviePlayerActivity)
            TPUtil.addQuickActionItem(qa, getString(R.string.config_movie_player_repeating),
                    MenuItemFactory.createIcon(this@MoviePlayerActivity,
                            if (moviePlayerRepeating) EntypoIcon.LOOP else EntypoIcon.RIGHT_THIN,
                            32, TPConfig.funcColorView),
                    object : android.view.View.OnClickListener {
                        override fun onClick(view: android.view.View) {
                            qa.dismiss()
                            val sp = TPConfig.getSharedPreferences(this@MoviePlayerActivity)
                            val editor = sp.edit()
                            // Writes the opposite of the captured value; apply() stores it
                            // asynchronously.
                            editor.putBoolean("MoviePlayerRepeating", !moviePlayerRepeating)
                            editor.apply()
                        }
                    })
        }
        run {
            // アプリ外のブラウザで開く
            TPUtil.addQuickActionItem(qa, getString(R.string.browser_open_browser_button),
                    MenuItemFactory.createIcon(this@MoviePlayerActivity, EntypoIcon.FORWARD,
                            32, TPConfig.funcColorShare),
                    object : android.view.View.OnClickListener {
                        override fun onClick(v: android.view.View) {
                            qa.dismiss()
                            doShareByBrowserForToolbar()
                        }
                    })
        }

        // 表示
        qa.animationAlignment = 5
        qa.showAtAnchor()
    }

    private fun stopIfPlaying() {
        // stopPlayback is called only while the video plays, so a paused video is left as it is.
        val videoView = findViewById<VideoView>(R.id.video_view)!!
        if (videoView.isPlaying) {
            DebugLog.traceWithCaller("stop")
            videoView.stopPlayback()
        }
    }

    /**
     * Derives the label and icon only from mPaused: paused shows play, otherwise pause.
     */
    private fun updatePlayButtonState() {
        val button = findViewById<View>(R.id.play_button) as ImageButton

        if (mPaused) {  // 非再生中
            button.contentDescription = "play"
            button.setImageDrawable(MenuItemFactory.createIcon(this@MoviePlayerActivity, EntypoIcon.PLAY))
        } else {        // 再生中
            button.contentDescription = "stop"
            button.setImageDrawable(MenuItemFactory.createIcon(this@MoviePlayerActivity, EntypoIcon.PAUS))
        }
    }

    /**
     * Posts the runnable 20 ms later; it then keeps rescheduling itself.
     */
    private fun updateSeekBar() {
        if (mUpdateTimeTask == null) {
            mUpdateTimeTask = UpdateTimeRunnable(this@MoviePlayerActivity)
        }
        mHandler.postDelayed(mUpdateTimeTask!!, SEEK_BAR_UPDATE_INTERVAL_MSEC)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        DebugLog.logDebug("MoviePlayerActivity#onActivityResult")
        // Only SHOW_EXTERNAL_BROWSER is recognized, and it is only logged.
        when (requestCode) {
            SHOW_EXTERNAL_BROWSER -> DebugLog.logDebug("外部ブラウザから復帰")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // アプリ共通設定
        TPUtil.myInitApplicationConfigForAllView(this)
        TPUtil.mySetThemeWithoutToolbar(this)

        super.onCreate(savedInstanceState)
        DebugLog.logInfo("MoviePlayerActivity#onCreate" + "[${android.os.Process.myPid()}]")
        TPUtil.dumpMemoryUsageLog("xgc")

        setContentView(R.layout.activity_movie_player)
        setupToolbar()
        // Cleared so the title stays empty unless a TITLE extra replaces it.
        title = ""

        // extract url from intent
        var intent = intent
        var extras = intent.extras

        // URL
        mLocation = ""
        if (extras != null) {
            // Bundle.getString returns null for a missing key, so mLocation can end up null here.
            mLocation = extras.getString("LOCATION")
            DebugLog.logDebug("url[$mLocation]")
        }

        // MOVIE URL
        if (extras != null) {
            mMovieUrl = extras.getString("MOVIE_URL")
            DebugLog.logDebug("movie url[$mMovieUrl]")
        }

        // ORIGINAL TITLE
        if (extras != null) {
            mOriginalTitle = extras.getString("TITLE")
            DebugLog.logDebug("original title: ${mOriginalTitle!!}")
            title = mOriginalTitle
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DebugLog.traceWithCaller("destroy")

        // 再生中なら停止
        stopIfPlaying()

        removeUpdateTimeTask()
    }

    /**
     * Called after onCreate and before onResume, so restored values overwrite the extras before
     * the delayed load reads mMovieUrl. Only non-null values replace the fields.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        val started_at = System.currentTimeMillis()
        DebugLog.logInfo("MoviePlayerActivity: onRestoreInstanceState")

        // URL・タイトルを復帰させる
        savedInstanceState.getString("LOCATION")?.let {
            mLocation = it
        }
        savedInstanceState.getString("MOVIE_URL")?.let {
            mMovieUrl = it
        }
        savedInstanceState.getString("TITLE")?.let {
            mOriginalTitle = it
        }

        DebugLog.logDebugElapsed("onRestoreInstanceState done [{elapsed}ms]", started_at)
    }

    override fun onResume() {
        super.onResume()
        DebugLog.logInfo("MoviePlayerActivity.onResume")

        // Guards against a second load on later resumes, for example after coming back from the
        // external browser.
        if (mLoaded) {
            return
        }
        mLoaded = true

        // 少し待ってから処理する
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                // ロード
                loadInitialDataFromIntent()
            }
        }, 10)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        DebugLog.logInfo("MoviePlayerActivity: onSaveInstanceState")

        // URL・タイトルを保存
        outState.putString("LOCATION", mLocation)
        outState.putString("MOVIE_URL", mMovieUrl)
        outState.putString("TITLE", mOriginalTitle)
    }

    /**
     * Holds the activity weakly, so queued posts do not keep a destroyed activity reachable. Once
     * the reference is cleared it stops rescheduling.
     */
    private class UpdateTimeRunnable internal constructor(activity: MoviePlayerActivity) : Runnable {

        private val mMoviePlayerActivityRef: WeakReference<MoviePlayerActivity>

        init {
            mMoviePlayerActivityRef = WeakReference(activity)
        }

        /**
         * Formats seconds as minutes:seconds with two-digit seconds and unpadded minutes: 125
         * gives "2:05", 70 gives "1:10" and 3725 gives "62:05".
         */
        private fun formatTimeText(currentSec: Long): String {
            return if (currentSec % 60 >= 10) {
                "${currentSec / 60}:${currentSec % 60}"
            } else {
                "${currentSec / 60}:0${currentSec % 60}"
            }
        }

        override fun run() {
            val activity = mMoviePlayerActivityRef.get()
            if (activity == null) {
                DebugLog.warnWithCaller("activity is null")
                return
            }

            val videoView = activity.findViewById<View>(R.id.video_view) as VideoView

            // VideoView reports -1 while the duration is not yet known, and in that case the
            // labels and seek bar are left unchanged.
            val duration = videoView.duration.toLong()
            val currentPosition = videoView.currentPosition.toLong()

            if (duration >= 0) {
                // Maps the position onto 0..10000, so 30000 ms of a 120000 ms video gives 2500.
                val progress = (currentPosition.toDouble() / duration * 10000).toInt()
                val seekBar = activity.findViewById<View>(R.id.video_seek_bar) as SeekBar
                seekBar.progress = progress

                val leftTextView = activity.findViewById<View>(R.id.video_time_text_left) as TextView
                leftTextView.text = formatTimeText(currentPosition / 1000)
                val rightTextView = activity.findViewById<View>(R.id.video_time_text_right) as TextView
                rightTextView.text = formatTimeText(duration / 1000)
            }

            // Reposts on every run, even when the duration is unknown, so polling continues until
            // removeUpdateTimeTask is called or the activity is collected.
            activity.mHandler.postDelayed(this, SEEK_BAR_UPDATE_INTERVAL_MSEC)
        }
    }

    companion object {
        private val SEEK_BAR_UPDATE_INTERVAL_MSEC = 20L
        /**
         * Request code matched in onActivityResult.
         */
        private val SHOW_EXTERNAL_BROWSER = 3

        @JvmStatic
        fun createIntent(activity: Context, url: String, movieUrl: String, title: String): Intent {
            val intent = Intent(activity, MoviePlayerActivity::class.java)
            intent.putExtra("LOCATION", url)
            intent.putExtra("MOVIE_URL", movieUrl)
            intent.putExtra("TITLE", title)
            return intent
        }
    }
}
