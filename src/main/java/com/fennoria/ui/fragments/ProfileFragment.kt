/*
 * Shows one user's profile in a pane and lets the viewer follow, unfollow, turn retweets on or
 * off, or edit their own profile. On first display, onActivityCreated runs
 * ProfileCacheFileLoadTask. When the view is recreated, it instead renders the user it still holds
 * and reloads the relationship from the cache. doReload starts ProfileLoadTask as the current
 * task, and unsetCurrentTask stops the refresh spinner when any task ends. The background tasks
 * are handed the fragment itself, and doRender builds every view from the shared user and
 * relationship fields. The companion flag sProfileImageUpdated links this fragment to
 * ProfileEditActivity, so the own profile reloads after an edit.
 */
package com.fennoria.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.fennoria.App
import com.fennoria.FennoRia
import com.fennoria.MyToolbarListener
import com.fennoria.PaneInfo
import com.fennoria.R
import com.fennoria.TPConfig
import com.fennoria.ThemeColor
import com.fennoria.ui.ImageLoadTaskForListView
import com.fennoria.ui.ProfileEditActivity
import com.fennoria.ui.fragments.task.FollowOrUnfollowTaskForProfileFragment
import com.fennoria.ui.fragments.task.ProfileBackgroundImageLoadTask
import com.fennoria.ui.fragments.task.ProfileCacheFileLoadTask
import com.fennoria.ui.fragments.task.ProfileLoadTask
import com.fennoria.ui.fragments.task.ProfileRelationCacheFileLoadTask
import com.fennoria.ui.fragments.task.RetweetTurnOnOffTask
import com.fennoria.util.AccountUtil
import com.fennoria.util.MyTwitterAsyncTask
import com.fennoria.util.ProfileImageUtil
import com.fennoria.util.ProfileUtil
import iconfont.EntypoIcon
import iconfont.FontAwesomeIcon
import iconfont.Icon
import jp.quasatro.ui.AlertDialogWrapper
import jp.quasatro.util.DebugLog
import jp.quasatro.util.MenuItemFactory
import twitter4j.Relationship
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

/**
 * PROFILE pane: the pane's user (SCREEN_NAME, or the tab account when absent), the relationship
 * with the tab account and the follow / retweets controls; one's own profile opens the editor.
 */
class ProfileFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    companion object {
        /** Set by ProfileEditActivity when the icon or banner changed; the own profile reloads then. */
        var sProfileImageUpdated = false

        /**
         * Request code for the profile editor; onActivityResult reacts only to this code.
         */
        private const val REQUEST_PROFILE_EDIT = 301
    }

    /**
     * Volatile, so a write on one thread is seen on others; doRender draws nothing while this is
     * null.
     */
    @Volatile
    var user: User? = null

    /**
     * Null until loaded, and always null for one's own profile; doRender and the follow dialog
     * then hide or skip the follow controls.
     */
    @Volatile
    var relationship: Relationship? = null

    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Banner URL whose load was last started, so re-rendering the same user does not fetch the
     * banner again.
     */
    private var mBannerUrl: String? = null

    private fun getTargetScreenName(): String? = mPaneInfo?.getParam("SCREEN_NAME")

    /**
     * True when the pane has no SCREEN_NAME or it equals the tab account's name exactly, e.g.
     * "alice" on the tab of "alice"; the comparison is case-sensitive.
     */
    private fun isMyProfile(): Boolean {
        val screenName = getTargetScreenName()
        return screenName == null || screenName == tabAccountScreenName
    }

    fun getProfileCacheFilename(paneInfo: PaneInfo): String? {
        // Falls back to the tab account, e.g. SCREEN_NAME "bob" gives "profile_bob.json"; null
        // when both names are missing.
        val screenName = paneInfo.getParam("SCREEN_NAME") ?: tabAccountScreenName ?: return null
        return "profile_$screenName.json"
    }

    /** null for one's own profile, which has no relationship. */
    fun getRelationshipCacheFilename(paneInfo: PaneInfo): String? {
        // A SCREEN_NAME equal to the tab account's still yields a file name here, even though
        // isMyProfile treats that pane as one's own.
        val screenName = paneInfo.getParam("SCREEN_NAME") ?: return null
        return "relationship_$screenName.json"
    }

    fun loadRelationshipFromCacheFile() {
        // Returns quietly when the pane info or the file name is missing.
        val filename = getRelationshipCacheFilename(mPaneInfo ?: return) ?: return
        loadRelationshipFromCacheFile(filename)
    }

    fun loadRelationshipFromCacheFile(filename: String) {
        // Reads from the tab account's cache; a missing file or a parse error leaves the current
        // relationship untouched, and nothing is rendered here.
        val json = loadTabAccountCacheFile(filename) ?: return
        try {
            relationship = TwitterObjectFactory.createRelationship(json)
        } catch (e: TwitterException) {
            DebugLog.logErrorWithException(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_profile, container, false)
        v.setBackgroundColor(ThemeColor.bgColor)
        mSwipeRefreshLayout = v.find(R.id.refresh)
        // Pull-to-refresh follows the setting; onRefresh is wired only in onActivityCreated.
        mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh
        // Makes the links placed in the description by ProfileUtil clickable.
        v.find<TextView>(R.id.description_text).movementMethod = LinkMovementMethod.getInstance()

        v.find<View>(R.id.follow_button).setOnClickListener { showFollowOrUnfollowConfirmDialog() }
        v.find<View>(R.id.retweet_check).setOnClickListener {
            // 結果が返るまでは現在の状態を表示しておく
            (it as CheckBox).isChecked = relationship?.isSourceWantRetweets ?: false
            RetweetTurnOnOffTask(this).parallelExecute()
        }
        val editButton = v.find<ImageButton>(R.id.edit_profile_button)
        editButton.setImageDrawable(MenuItemFactory.createIcon(activity, EntypoIcon.PENCIL, 24, ThemeColor.titleTextColor))
        editButton.setOnClickListener {
            startActivityForResult(Intent(activity, ProfileEditActivity::class.java), REQUEST_PROFILE_EDIT)
        }

        // 件数タップでユーザーのフォロー/フォロワー/いいね/リスト画面を開く
        val pages = mapOf(R.id.follow_count_text to 3, R.id.follower_count_text to 4,
            R.id.favorite_count_text to 5, R.id.listed_count_text to 13)
        // Each count opens the screen type mapped above for the pane account, with the shown
        // user's screen name as TARGET_DATA; clicks before a user is loaded do nothing.
        for ((id, type) in pages) {
            v.find<View>(id).setOnClickListener {
                val screenName = user?.screenName ?: return@setOnClickListener
                val intent = FennoRia.createIntent(activity, type, paneAccountId)
                intent.putExtra("TARGET_DATA", screenName)
                startActivity(intent)
            }
        }
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered here rather than in onCreateView, so refreshes start only once the activity
        // exists.
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // A null user means a first display; otherwise the fragment kept its user across a view
        // rebuild.
        if (user == null) {
            // キャッシュがあれば表示し、なければ最新を読み込む
            ProfileCacheFileLoadTask(this, activity!!, mPaneInfo).parallelExecute()
        } else {
            // View の再生成：保持している user を表示し、関係はキャッシュから読み直す
            mBannerUrl = null
            doRender()
            ProfileRelationCacheFileLoadTask(this, activity!!, mPaneInfo).parallelExecute()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads on RESULT_OK, and also on any other result once the editor set the image flag;
        // clearing the flag keeps onActivatedOnViewPager from reloading a second time.
        if (requestCode == REQUEST_PROFILE_EDIT && (resultCode == Activity.RESULT_OK || sProfileImageUpdated)) {
            sProfileImageUpdated = false
            doReload()
        }
    }

    override fun onActivatedOnViewPager() {
        // Only one's own profile consumes the flag; other profile panes leave it set for that
        // pane.
        if (sProfileImageUpdated && isMyProfile()) {
            sProfileImageUpdated = false
            doReload()
        }
    }

    override fun unsetCurrentTask(task: MyTwitterAsyncTask<*, *, *>?): Boolean {
        val result = super.unsetCurrentTask(task)
        // Any task ending, whether load, follow or retweet toggle, stops the spinner.
        mSwipeRefreshLayout?.isRefreshing = false
        return result
    }

    override fun onRefresh() {
        doReload()
    }

    fun doReload() {
        val paneInfo = mPaneInfo ?: return
        // Only one job runs at a time; a second pull or update while loading is ignored.
        if (isCurrentJobRunning) {
            return
        }
        val task = ProfileLoadTask(this, getProfileCacheFilename(paneInfo))
        task.parallelExecute()
        // Registered as current, so isCurrentJobRunning guards repeats and unsetCurrentTask later
        // clears the spinner.
        setCurrentTask(task)
        mSwipeRefreshLayout?.isRefreshing = true
    }

    fun doRender() {
        // Needs both a view and a user; otherwise the call is a no-op and can be repeated later.
        val v = view ?: return
        val user = user ?: return
        mSwipeRefreshLayout?.isRefreshing = false
        // Stores the rendered user in the app-wide cache keyed by screen name.
        App.sUserCacheByScreenName.put(user.screenName, user)

        // ヘッダ：アイコン、名前、背景(バナー)
        val iconImageView = v.find<ImageView>(R.id.usericon_image_view)
        val iconUrl = ProfileImageUtil.getProfileImage(user, ProfileImageUtil.ThumbnailQuality.ORIGINAL)
        // The view's tag holds the icon URL last requested, so an unchanged icon is not loaded
        // again.
        if (iconUrl != null && iconUrl != iconImageView.tag) {
            iconImageView.tag = iconUrl
            ImageLoadTaskForListView(activity, iconImageView, iconUrl, 0, 100, TPConfig.useRoundedThumbnail).parallelExecute()
        }
        setText(v, R.id.name_text, user.name, ThemeColor.titleTextColor)
        setText(v, R.id.screen_name_text, "@" + user.screenName, ThemeColor.dateTextColor)
        val bannerUrl = TPConfig.getProfileBannerURL(user)
        if (bannerUrl != null && bannerUrl != mBannerUrl) {
            mBannerUrl = bannerUrl
            ProfileBackgroundImageLoadTask(this, bannerUrl, v.find(R.id.profile_header_area)).parallelExecute()
        }

        // 自己紹介、場所、URL
        val descriptionText = v.find<TextView>(R.id.description_text)
        ProfileUtil.setDescriptionWithExpandedUrlsAndMentions(descriptionText, user)
        descriptionText.setTextColor(ThemeColor.bodyTextColor)
        setText(v, R.id.location_text, user.location, ThemeColor.bodyTextColor)
        setText(v, R.id.url_text, user.urlEntity?.expandedURL, ThemeColor.urlColor)

        // 件数
        setText(v, R.id.tweet_count_text, getString(R.string.pane_name_mytweet) + ":" + user.statusesCount, ThemeColor.titleTextColor)
        setText(v, R.id.follow_count_text, getString(R.string.profile_follows) + ":" + user.friendsCount, ThemeColor.titleTextColor)
        setText(v, R.id.follower_count_text, getString(R.string.profile_followers) + ":" + user.followersCount, ThemeColor.titleTextColor)
        setText(v, R.id.favorite_count_text, getString(TPConfig.favOrLike(R.string.pane_name_favorite_favorite)) + ":" + user.favouritesCount, ThemeColor.titleTextColor)
        setText(v, R.id.listed_count_text, getString(R.string.pane_name_lists) + ":" + user.listedCount, ThemeColor.titleTextColor)

        // 操作：自分なら編集、他人なら関係が分かればフォローとRT表示切替
        val my = isMyProfile()
        val relationship = relationship
        // ProfileEditActivity はログイン中のアカウントを編集する
        val editable = my && tabAccountUserId == AccountUtil.getMainAccountId(activity)
        v.find<View>(R.id.edit_profile_button).visibility = if (editable) View.VISIBLE else View.GONE
        val followButton = v.find<Button>(R.id.follow_button)
        val retweetCheck = v.find<CheckBox>(R.id.retweet_check)
        // Own profile, or relationship not yet known: both follow controls stay hidden.
        if (my || relationship == null) {
            followButton.visibility = View.GONE
            retweetCheck.visibility = View.GONE
        } else {
            followButton.visibility = View.VISIBLE
            followButton.setText(if (relationship.isSourceFollowingTarget) R.string.unfollow_confirm_title else R.string.follow_confirm_title)
            // 相互フォロー、片方向のマーク
            val mark: Icon? = when {
                relationship.isSourceFollowingTarget && relationship.isSourceFollowedByTarget -> FontAwesomeIcon.REFRESH
                relationship.isSourceFollowingTarget -> EntypoIcon.FORWARD
                relationship.isSourceFollowedByTarget -> EntypoIcon.REPLY
                else -> null
            }
            followButton.setCompoundDrawablesWithIntrinsicBounds(
                if (mark == null) null else MenuItemFactory.createIcon(activity, mark, 24, -888040), null, null, null)
            // The retweet toggle makes sense only while following, so it is hidden otherwise.
            retweetCheck.visibility = if (relationship.isSourceFollowingTarget) View.VISIBLE else View.GONE
            retweetCheck.setText(R.string.menu_rt)
            retweetCheck.setTextColor(ThemeColor.titleTextColor)
            retweetCheck.isChecked = relationship.isSourceWantRetweets
        }
    }

    /**
     * The cast to T is unchecked, so a wrong view type shows up only where the result is used.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<View>(id) as T

    private fun setText(v: View, id: Int, text: String?, color: Int) {
        val tv = v.find<TextView>(id)
        // Null or empty text hides the row, e.g. a user with no location.
        tv.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        tv.text = text
        tv.setTextColor(color)
    }

    private fun showFollowOrUnfollowConfirmDialog() {
        // Nothing happens until the relationship is loaded, since the dialog text depends on the
        // follow state.
        val relationship = relationship ?: return
        val screenName = "@" + getTargetScreenName()
        val builder = AlertDialogWrapper.BuilderWrapper(activity)
        if (relationship.isSourceFollowingTarget) {
            builder.setTitle(R.string.unfollow_confirm_title).setMessage(getString(R.string.unfollow_confirm_message, screenName))
        } else {
            builder.setTitle(R.string.follow_confirm_title).setMessage(getString(R.string.follow_confirm_message, screenName))
        }
        // Only OK starts the follow or unfollow task; cancel just closes the dialog.
        builder.setPositiveButton(R.string.common_ok) { _, _ -> FollowOrUnfollowTaskForProfileFragment(this).parallelExecute() }
            .setNegativeButton(R.string.common_cancel, null)
            .create()
            .show()
    }

    // MyToolbarListener
    override fun onClickToolbarScrollToTopButton(): Boolean {
        // Scrolls the whole profile to the top.
        view?.find<ScrollView>(R.id.profile_scroll_view)?.fullScroll(View.FOCUS_UP)
        return true
    }

    override fun onClickToolbarScrollToBottomButton(): Boolean {
        view?.find<ScrollView>(R.id.profile_scroll_view)?.fullScroll(View.FOCUS_DOWN)
        return true
    }

    override fun onClickToolbarSearchButton(): Boolean = false

    override fun onLongClickToolbarSearchButton(): Boolean = false

    override fun onClickToolbarReplyButton(): Boolean = false

    override fun onClickToolbarUpdateButton(): Boolean {
        // While loading, the button cancels the job, stops the spinner and refreshes the toolbars;
        // otherwise it reloads.
        if (isCurrentJobRunning) {
            // 読み込み中なら中止する
            clearCurrentJobInfo()
            mSwipeRefreshLayout?.isRefreshing = false
            fennoRiaActivity?.myUpdateToolbars()
        } else {
            doReload()
        }
        return true
    }

    /**
     * A long press acts just like a tap.
     */
    override fun onLongClickToolbarUpdateButton(): Boolean = onClickToolbarUpdateButton()
}
