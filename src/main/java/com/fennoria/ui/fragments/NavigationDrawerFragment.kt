/*
 * Builds and refreshes a navigation drawer made of a profile header and one TextView per pane
 * supplied by the hosting FennoRiaBase activity. onCreateView inflates the layout and makes the
 * profile views open the account list. setupSideMenu then fills the profile area and rebuilds the
 * pane list, and updateTabList refreshes one item's title. Pane items carry their pane index as an
 * Int tag, which the click handlers, the removal on rebuild and the single-item update all use to
 * find them. mTabListLinearLayout is assigned in onCreateView and force-unwrapped later, so the
 * view must exist before setupSideMenu or updateTabList runs.
 */
package com.fennoria.ui.fragments

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fennoria.App
import com.fennoria.R
import com.fennoria.TPConfig
import com.fennoria.ThemeColor
import com.fennoria.FennoRiaBase
import com.fennoria.presenter.ShowAccountListPresenter
import com.fennoria.ui.ImageLoadTaskForListView
import com.fennoria.ui.fragments.task.ProfileLoadTaskForNavigationDrawerFragment
import com.fennoria.util.ProfileImageUtil
import jp.quasatro.util.AndroidUtil
import jp.quasatro.util.DebugLog
import jp.quasatro.util.MenuItemFactory

class NavigationDrawerFragment : Fragment() {

    /**
     * Container for the pane items. It stays null until onCreateView runs, so setupTabList and
     * updateTabList throw if they are called earlier.
     */
    private var mTabListLinearLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        DebugLog.logDebug("NavigationDrawerFragment.onCreateView")

        val layoutView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)

        mTabListLinearLayout = layoutView.findViewById<View>(R.id.tabListLinearLayout) as LinearLayout

        // One listener is shared by the icon, the name and the screen name, and each of them opens
        // the account list. It force-unwraps the activity, so it assumes the fragment is still
        // attached when clicked.
        val listener = View.OnClickListener {
            val activity = activity as FennoRiaBase?
            val presenter = ShowAccountListPresenter()
            presenter.show(activity!!)
        }

        // プロフィールアイコン
        val profileIconImageView = layoutView.findViewById<View>(R.id.profileIcon) as ImageView
        profileIconImageView.setOnClickListener(listener)
        profileIconImageView.isFocusable = false

        // プロフィール名
        val profileNameTextView = layoutView.findViewById<View>(R.id.profileName) as TextView
        profileNameTextView.setOnClickListener(listener)
        profileNameTextView.isFocusable = false

        // プロフィールスクリーンネーム
        val profileScreenNameTextView = layoutView.findViewById<View>(R.id.profileScreenName) as TextView
        profileScreenNameTextView.setOnClickListener(listener)

        return layoutView
    }

    /**
     * Creates one TextView for each pane index from 0 until paneInfoSize and appends them to the
     * given list without attaching them to any parent. If the fragment is detached it returns
     * early and the list stays empty.
     */
    private fun addSideMenuTextViewItems(allPaneTextViewArrayList: ArrayList<TextView>) {

        val onClickListener = View.OnClickListener { v ->
            // サイドメニューを選択
            val activity = activity as FennoRiaBase?
            activity!!.closeSideMenu()
            // The side menu is closed before the click is dispatched, and a view without an Int
            // tag only closes the menu.
            val tagIndex = v.tag
            if (tagIndex is Int) {
                activity.onClickSideMenu(tagIndex)
            } else {
                // ignore
            }
        }
        // Returns true only for tagged items, so the long press is consumed only there.
        val onLongClickListener = View.OnLongClickListener { v ->
            val tagIndex = v.tag
            if (tagIndex is Int) {
                val activity = activity as FennoRiaBase?
                activity!!.showSideMenuLongClickMenu(tagIndex)
                true
            } else {
                false
            }
        }

        val activity = activity as FennoRiaBase? ?: return

        for (i in 0 until activity.paneInfoSize) {
            val paneInfo = activity.getPaneInfo(i)
            val title = activity.getSideMenuItemTitle(i)

            val tv = TextView(activity, null, R.style.behindMenuItemLabel)
            tv.text = title
            tv.tag = i
            tv.setOnClickListener(onClickListener)
            tv.setOnLongClickListener(onLongClickListener)

            // A pane color of 0 means no color is set, so a fixed default is used instead. The
            // chosen value is always non-zero and colors both the icon and the text.
            val color = if (paneInfo.color != 0) paneInfo.color else -0x3f3f40

            // アイコン
            val d = MenuItemFactory.createIcon(activity, paneInfo.iconId, 26, color)
            // Places the icon at the start of the label, with no other compound drawables.
            tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)

            // テーマ別スタイル設定
            setSideMenuTextViewItemProps(tv, color)

            allPaneTextViewArrayList.add(tv)
        }
    }

    /**
     * Casting to LinearLayout.LayoutParams requires that the view has already been added to the
     * LinearLayout, which is why setupTabList calls this only after addView. Gives a 4dp left
     * margin and 1dp above and below.
     */
    private fun setSideMenuTextViewItemMargin(tv: TextView) {
        val activity = activity
        val layoutParams = tv.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = AndroidUtil.dipToPixelsInt(activity, 4)
        layoutParams.topMargin = AndroidUtil.dipToPixelsInt(activity, 1)
        layoutParams.bottomMargin = layoutParams.topMargin
        tv.layoutParams = layoutParams
    }

    private fun setSideMenuTextViewItemProps(tv: TextView, color: Int) {

        // テーマに対応したスタイルを設定
        val context = activity
        // setTextAppearance applies the style's text color, so the pane color must be set after
        // this line or it would be overwritten.
        tv.setTextAppearance(context, R.style.behindMenuItemLabel)

        // 色を反映
        if (color != 0) {
            tv.setTextColor(color)
        }

        // dp 設定
        val dp4 = AndroidUtil.dipToPixelsInt(context, 4)
        tv.setPadding(0, dp4, 0, dp4)
        // Example: with dp4 = 4dp, the gap between icon and text is 8dp, twice the vertical
        // padding.
        tv.compoundDrawablePadding = dp4 * 2

        // 背景色は状態別に設定
        tv.setBackgroundResource(R.drawable.navigation_drawer_text_background_colors)
        tv.gravity = Gravity.CENTER_VERTICAL
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setupTabList() {

        DebugLog.logDebug("setupTabList")

        val activity = activity as FennoRiaBase? ?: return

        val allPaneTextViewArrayList = ArrayList<TextView>()

        // New items are built before the old ones are removed. If the activity is detached this
        // list is empty and the old items are still removed.
        addSideMenuTextViewItems(allPaneTextViewArrayList)

        // 注意：本メソッドが連続で呼ばれた場合に、前回 TabListLinearLayout 上に
        // 追加した TextView を削除しておかないと、Viewが追加され続けてしまうので注意

        // 前回追加した TextView を削除
        val viewGroup = mTabListLinearLayout!!
        // Children to remove are collected first and removed after the scan, because removing
        // inside the index loop would shift later indexes.
        val childCount = viewGroup.childCount
        val removeTargetList = ArrayList<View>()
        for (i in 0 until childCount) {
            val v = viewGroup.getChildAt(i)
            // タグ(Index値)が入っていれば削除対象
            val tagValue = v.tag
            // Children without an Int tag are kept.
            if (tagValue is Int) {
                // 削除対象リストに追加
                removeTargetList.add(v)
            }
        }
        if (removeTargetList.isNotEmpty()) {
            for (removeTarget in removeTargetList) {
                viewGroup.removeView(removeTarget)
            }
        }

        // TabListLinearLayout に追加（listDivider2 の直後に挿入）
        val targetView = mTabListLinearLayout!!.findViewById<View>(R.id.listDivider2)
        // Finds listDivider2 and inserts the items right after it, in pane order. For example,
        // with the divider at index 3 the items go to 4, 5, 6 and so on. If the divider is not
        // found, no items are added.
        for (i in 0 until childCount) {
            if (viewGroup.getChildAt(i) == targetView) {
                var targetInsertPosition = i + 1
                for (tv in allPaneTextViewArrayList) {
                    viewGroup.addView(tv, targetInsertPosition++)
                }
                break
            }
        }

        // Margins are set only now because addView has given each item LinearLayout params.
        allPaneTextViewArrayList.forEach(this::setSideMenuTextViewItemMargin)

        // For a non-zero fennoRiaType, the page config button is hidden and gets no listener.
        if (activity.fennoRiaType != 0) {

            // デフォルトタブ表示の設定ボタンを無効化
            val pageConfigButton = view!!.findViewById<View>(R.id.page_config_button) as Button
            // The return below also skips the theme-dependent text color.
            pageConfigButton.visibility = View.GONE

            return
        }

        // デフォルトタブ表示の設定ボタン押下時の処理を追加
        val pageConfigButton = view!!.findViewById<View>(R.id.page_config_button) as Button
        pageConfigButton.setOnClickListener { activity.startPageConfigActivity() }

        // On ICS and later the button text turns white only when the configured theme is not a
        // light one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!ThemeColor.isLightTheme(TPConfig.theme)) {
                // Dark
                pageConfigButton.setTextColor(Color.WHITE)
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt", "SetTextI18n")
    fun setupProfileArea() {
        val context = activity as FennoRiaBase?
        val rootView = view ?: return

        val screenName = TPConfig.getMyScreenName(context, -1) ?: run {
            // ログオンなし
            // Profileエリアをクリア
            (rootView.findViewById<View>(R.id.profileScreenName) as TextView).text = ""
            (rootView.findViewById<View>(R.id.profileName) as TextView).text = ""
            return
        }

        // キャッシュから取得
        val user = App.sUserCacheByScreenName.get(screenName)

        // On a cache miss a background load is started, and this pass still shows the screen name
        // with an empty name and a hidden icon.
        if (user == null) {
            // 自分の情報を取得し直す
            ProfileLoadTaskForNavigationDrawerFragment(this, screenName).parallelExecute()
        }

        // プロフィールアイコンを設定
        val profileIconImageView = rootView.findViewById<View>(R.id.profileIcon) as ImageView
        if (user == null) {
            // プロフィールアイコンを非表示にする
            profileIconImageView.visibility = View.INVISIBLE
        } else {

            // プロフィール画像の遅延指定
            val delayResId: Long = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横モードではあまり経過時間を遅らせず即座に読み込む
                100L
            } else {
                // Portrait waits 3000 ms before loading the icon, and landscape waits 100 ms.
                3000L
            }

            // The Handler is bound to the calling thread's looper, and the runnable runs there
            // after the delay.
            val handler = Handler()
            val workerRunnable = Runnable {
                val imageUrl = ProfileImageUtil.getProfileImage(user, ProfileImageUtil.ThumbnailQuality.ORIGINAL)
                val imageUrlTag = profileIconImageView.tag
                // The icon's tag remembers the last requested URL, so asking for the same URL
                // again starts no new load. The tag is set before the task starts, so a repeated
                // call during loading is skipped as well.
                if (imageUrlTag != null && imageUrl == imageUrlTag) {
                    DebugLog.logDebug("アイコン表示スキップ")
                } else {
                    profileIconImageView.tag = imageUrl
                    try {
                        val task = ImageLoadTaskForListView(activity,
                            profileIconImageView, imageUrl, 0, 10,
                            TPConfig.useRoundedThumbnail
                        )
                        task.setPerfLogEventTitle("ImageLoadTask NavigationDrawerFragment")
                        task.parallelExecute()
                    } catch (e: Throwable) {
                        // Any failure while creating or starting the load task is logged and
                        // swallowed, and the tag keeps the new URL.
                        DebugLog.logErrorWithException(e)
                    }

                }
            }
            handler.postDelayed(workerRunnable, delayResId)
        }

        // Profileエリアのテキストを設定
        val profileNameTextView = rootView.findViewById<View>(R.id.profileName) as TextView
        profileNameTextView.text = if (user == null) "" else user.name

        // Profileエリアのテキスト色を設定（ICS以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            profileNameTextView.setTextColor(Color.WHITE)
        }

        // screen name
        val profileScreenNameTextView = rootView.findViewById<View>(R.id.profileScreenName) as TextView
        // Example: screen name "abc" shows as "@abc".
        profileScreenNameTextView.text = "@$screenName"

        // Profileエリアのテキスト色を設定（ICS以上）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            profileScreenNameTextView.setTextColor(Color.WHITE)
        }
    }

    /**
     * Fills the profile area first and then rebuilds the pane list.
     */
    fun setupSideMenu() {
        DebugLog.logDebug("setupSideMenu")

        setupProfileArea()
        setupTabList()
    }

    /**
     * Updates only the title of the item whose tag equals paneIndex and never adds or removes
     * items. A null title leaves the text as it was, and an index with no matching item changes
     * nothing.
     */
    fun updateTabList(paneIndex: Int) {
        val activity = activity as FennoRiaBase?

        val viewGroup = mTabListLinearLayout!!
        val childCount = viewGroup.childCount
        for (i in 0 until childCount) {
            val v = viewGroup.getChildAt(i)
            val tagValue = v.tag

            // インデックスに紐付いたタブを更新する
            if (tagValue is Int && tagValue == paneIndex) {
                val tv = v as TextView

                // タイトルの更新
                val title = activity!!.getSideMenuItemTitle(tagValue)

                if (title != null) {
                    tv.text = title
                }
            }
        }
    }
}
