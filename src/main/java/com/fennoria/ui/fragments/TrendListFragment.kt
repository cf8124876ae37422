/*
 * Shows a location's trending topics in a swipe-refreshable list, with a spinner for picking the
 * location and a button that finds the nearest location from the device position. The chosen
 * location's name, woeid and country code are kept in shared preferences, and load tasks read them
 * from there. When the pane becomes active, the fragment restores that location or asks for one,
 * then either reloads from the network or reads the cached trends. The location picker works from
 * two lists: availableLocations, the full list from the service or its two-day cache file, and
 * currentLocations, the filtered rows shown in the spinner, which loadLocationsForCountryCode
 * rebuilds. Trend results go through reflectTrendsToList into mTrendList, the list the adapter
 * renders, and clicking or long-pressing a trend opens a search or a tweet composer.
 */
package com.fennoria.ui.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast

import iconfont.EntypoIcon
import com.fennoria.App
import com.fennoria.MenuAction
import com.fennoria.MyToolbarListener
import com.fennoria.R
import com.fennoria.TPConfig
import com.fennoria.FennoRia
import com.fennoria.debug.Stats
import com.fennoria.ui.LocationActivity
import com.fennoria.ui.adapter.MyRowAdapterForTrend
import com.fennoria.ui.compose.TweetComposeActivity
import com.fennoria.ui.fragments.data.DummySpacerListData
import com.fennoria.ui.fragments.data.ListData
import com.fennoria.ui.fragments.task.AvailableLocationLoadTask
import com.fennoria.ui.fragments.task.ClosestLocationLoadTask
import com.fennoria.ui.fragments.task.TrendCacheFileLoadTask
import com.fennoria.ui.fragments.task.TrendLoadTask
import com.fennoria.util.TPUtil

import java.util.ArrayList
import java.util.LinkedList

import jp.quasatro.util.DebugLog
import jp.quasatro.util.AndroidUtil
import jp.quasatro.util.MenuItemFactory
import jp.quasatro.util.IconAlertDialogHelper
import jp.quasatro.util.DialogAsyncTask
import jp.quasatro.ui.AlertDialogWrapper

import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.Location
import twitter4j.Trend
import twitter4j.Trends
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

/**
 * Pane fragment that also serves as the swipe-refresh listener and the toolbar-button handler for
 * its own list.
 */
class TrendListFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    private var recyclerView: RecyclerView? = null
    private var mAdapter: MyRowAdapterForTrend? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * The adapter is given this exact list, so every clear or add here must be followed by
     * notifyDataSetChanged for the rows to update.
     */
    private val mTrendList = LinkedList<ListData>()

    /**
     * True from launching the location activity until its result arrives; it stops a second launch
     * while one is pending.
     */
    private var mLocationLoading = false
    /**
     * While true, the spinner's selection listener returns at once, so setting adapters and
     * selections from code does not save preferences or start loads.
     */
    private var mSpinnerInitializing = false
    /**
     * Uppercased ISO country code that filters the spinner rows; null means the spinner lists
     * countries and Supername entries instead of one country's regions.
     */
    internal var selectedCountryCode: String? = null
    /**
     * Rows of the location spinner in adapter order; a null entry is the "load another locations"
     * row, so position N in the spinner is index N here.
     */
    internal var currentLocations = ArrayList<Location?>()
    /**
     * Full location list from the network or the cache file; null until one of them has been
     * loaded.
     */
    internal var availableLocations: List<Location>? = null

    override fun getUnreadCount(): Int {
        // -1 is returned as the unread count for this pane.
        return -1
    }

    override fun onClickToolbarScrollToTopButton(): Boolean {
        return false
    }

    override fun onClickToolbarScrollToBottomButton(): Boolean {
        return false
    }

    override fun onClickToolbarSearchButton(): Boolean {
        return false
    }

    override fun onClickToolbarReplyButton(): Boolean {
        return false
    }

    /**
     * The update button toggles: it cancels a running job or starts a reload. It returns true to
     * mark the click as handled, unlike the other toolbar buttons here.
     */
    override fun onClickToolbarUpdateButton(): Boolean {
        if (isCurrentJobRunning) {
            doCancelTask()
        } else {
            doReload()
        }
        return true
    }

    override fun onLongClickToolbarSearchButton(): Boolean {
        return false
    }

    override fun onLongClickToolbarUpdateButton(): Boolean {
        // A long press behaves the same as a click.
        return onClickToolbarUpdateButton()
    }

    /**
     * Drops the current job, stops the spinner animation, redraws the list and refreshes the
     * toolbars so the update button shows the idle state again.
     */
    fun doCancelTask() {
        clearCurrentJobInfo()
        setSwipeRefreshLayoutRefreshing(false)
        mAdapter!!.notifyDataSetChanged()
        fennoRiaActivity?.myUpdateToolbars()
    }

    /**
     * Starts onRefresh only when the indicator is not already spinning, then always turns it on,
     * because a programmatic call does not animate SwipeRefreshLayout the way a pull gesture does.
     */
    fun doReload() {
        DebugLog.traceWithCaller("[$mPaneTitle]")

        // 更新中でないはずだが一応チェック
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            onRefresh()
        } else {
            DebugLog.logDebug("TrendListFragment.doReload, cancel")
        }
        setSwipeRefreshLayoutRefreshing(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DebugLog.logDebug("TrendListFragment.onCreate")

        // The SIM country is the first guess for the country filter; setupLocation later replaces
        // it with the saved country code when an account is set.
        val tm = activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        selectedCountryCode = tm.simCountryIso
        if (selectedCountryCode != null) {
            selectedCountryCode = selectedCountryCode!!.toUpperCase()
        }

        DebugLog.logDebug("SIM Country ISO: [$selectedCountryCode]")

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] TrendListFragment.onCreate done [$mPositionInViewPager]", App.sStartedAt)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        DebugLog.logDebug("TrendListFragment.onActivityCreated [$mPaneTitle], mTrendList[" + mTrendList.size + "], savedInstanceState[" + (if (savedInstanceState == null) "null" else "active") + "]")

        // Relies on onCreateView having already assigned mSwipeRefreshLayout.
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // Adapter生成
        mAdapter = MyRowAdapterForTrend(
            activity,
            mTrendList,
            AdapterView.OnItemClickListener { adapterView, view, index, id ->
                if (mAdapter == null) {
                    DebugLog.logError("mAdapter is null")
                    return@OnItemClickListener
                }
                if (index < 0 || index >= mAdapter!!.items.size) {
                    DebugLog.errorWithCaller("index out of bounds[$index][" + mAdapter!!.items.size + "]")
                    return@OnItemClickListener
                }
                val data = mAdapter!!.items[index]
                // Only trend rows react; the spacer row added after the trends is skipped by this
                // type check.
                if (data.type == ListData.Type.TREND) {
                    onListItemClickLogic(data as TrendListData, view, index)
                }
            },
            AdapterView.OnItemLongClickListener { adapterView, view, index, id ->
                if (mAdapter == null) {
                    DebugLog.logError("mAdapter is null")
                    return@OnItemLongClickListener false
                }
                if (index < 0 || index >= mAdapter!!.items.size) {
                    DebugLog.errorWithCaller("index out of bounds[$index][" + mAdapter!!.items.size + "]")
                    return@OnItemLongClickListener false
                }
                val data = mAdapter!!.items[index]

                if (data.type == ListData.Type.TREND) {
                    return@OnItemLongClickListener onListItemLongClickLogic(data as TrendListData, view, index)
                }
                false
            })
        recyclerView!!.adapter = mAdapter
        kotlin.run {
            // ピンチ動作設定
            setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(recyclerView)
        }

        // The compass button starts a device-location lookup that ends in onActivityResult.
        kotlin.run {
            // 現在地ボタン
            val compassButton = view!!.findViewById<View>(R.id.compass_button) as ImageButton
            myUpdateCompassButtonIcon(view)
            compassButton.setOnClickListener { v -> startGetCurrentLocation() }
        }

        kotlin.run {
            // 選択地域スピナー
            val locationSpinner = view!!.findViewById<View>(R.id.location_spinner) as Spinner

            // Spinnerの初期化状態を追跡
            mSpinnerInitializing = true

            locationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                @SuppressLint("CommitPrefEdits")
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (mSpinnerInitializing) {
                        DebugLog.logDebug("LocationSpinner.onItemSelected: Spinner初期化中なのでキャンセル")
                        return
                    }

                    // With one row or none in currentLocations, the spinner holds the two-row
                    // fallback from setupLocation (saved name, then "load another"), so position 1
                    // means the user asked for the full location list.
                    if (currentLocations.size <= 1) {
                        DebugLog.logDebug("LocationSpinner.onItemSelected: [$position][${currentLocations.size}]")
                        if (position == 1) {
                            // ロケーション一覧を読んでいない場合は読む
                            AvailableLocationLoadTask(this@TrendListFragment).parallelExecute()
                            return
                        }
                    }

                    if (position < 0 || position >= currentLocations.size) {
                        // position out of bounds
                        return
                    }

                    val location = currentLocations[position]
                    // The null row is "load another locations": it drops the country filter so the
                    // spinner lists countries and Supername entries, loading the full list first
                    // if needed.
                    if (location == null) {
                        DebugLog.logDebug("LocationSpinner.onItemSelected[$position] selectedCountryCode[$selectedCountryCode] => その他")
                        selectedCountryCode = null
                        if (availableLocations == null) {
                            AvailableLocationLoadTask(this@TrendListFragment).parallelExecute()
                        } else {
                            loadLocationsForCountryCode()
                        }
                    } else {
                        DebugLog.logDebug("LocationSpinner.onItemSelected[$position] selectedCountryCode[" + selectedCountryCode +
                                "][" + location!!.placeName + "][" + location!!.name + "] [" + location!!.woeid + "]");
                        // Choosing a country while no country filter is active narrows the spinner
                        // to that country and its regions. Choosing a region keeps the current
                        // filter.
                        if (selectedCountryCode == null || selectedCountryCode!!.isEmpty()) {
                            if (isCountry(location)) {
                                DebugLog.logDebug("LocationSpinner.onItemSelected: 国選択 ⇒ 地域一覧更新")
                                selectedCountryCode = location!!.countryCode
                                loadLocationsForCountryCode()
                            }
                        }

                        // 選択地域保存
                        val editor = TPConfig.getSharedPreferences(activity).edit()
                        editor.putString("SelectedLocationName", location!!.name)
                        editor.putInt("SelectedLocationWoeid", location!!.woeid)
                        if (location!!.countryCode != null) {
                            editor.putString("SelectedLocationCountryCode", location!!.countryCode)
                        } else {
                            editor.remove("SelectedLocationCountryCode")
                        }
                        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor)

                        // フィードのキャッシュファイルを読み直す
                        TrendCacheFileLoadTask(this@TrendListFragment).parallelExecute()

                        // Old trends are cleared at once, so the previous location's results are
                        // not shown while the cache load runs.
                        mTrendList.clear()
                        mAdapter!!.notifyDataSetChanged()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

            mSpinnerInitializing = false
        }

        // After the fragment is recreated from saved state with an empty list, the activation
        // logic runs again to restore the location and the trends.
        if (mTrendList.size == 0 && savedInstanceState != null) {
            onActivatedOnViewPager()
        }

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] TrendListFragment.onActivityCreated done [$mPositionInViewPager]", App.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        DebugLog.logDebug("TrendListFragment.onCreateView [$mPaneTitle]")
        val view = inflater.inflate(R.layout.fragment_trend, container, false)

        mSwipeRefreshLayout = view.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
        recyclerView = view.findViewById<View>(R.id.list) as RecyclerView

        // RecyclerView common setting
        TPUtil.setupRecyclerView(recyclerView, activity)

        // プルリフレッシュ有効化
        mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh
        // The pull distance is set in dip and converted to pixels for this device.
        mSwipeRefreshLayout!!.setDistanceToTriggerSync(
            AndroidUtil.dipToPixelsInt(
                activity,
                TPConfig.swipeRefreshTriggerDistanceDip
            )
        )

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] TrendListFragment.onCreateView done [$mPositionInViewPager]", App.sStartedAt)

        return view
    }

    override fun onDestroy() {
        if (recyclerView != null) {
            // Scroll listeners, which may include those added by the shared setup calls, are
            // removed when the fragment is destroyed.
            recyclerView!!.clearOnScrollListeners()
        }
        super.onDestroy()
    }

    /**
     * Builds the per-location cache name from the saved woeid; for example, woeid 12345 gives
     * "trend_12345.json". It returns null while no location has been saved.
     */
    fun getCacheFilename(): String? {
        val woeid = TPConfig.getSharedPreferences(activity).getInt("SelectedLocationWoeid", -1)
        return if (woeid == -1) null else "trend_" + woeid + ".json"
    }

    override fun onActivatedOnViewPager() {
        // Does nothing until pane info has been assigned.
        if (mPaneInfo == null) {
            return
        }

        DebugLog.logDebug("TrendListFragment.onActivatedOnViewPager")

        // In order: the location must be set up first, then an auto reload is tried if the data is
        // stale, and otherwise the cached trends are shown.
        if (setupLocation()) {
            DebugLog.logDebug("TrendListFragment.onActivatedOnViewPager: ロケーション初期化")
            return // すぐに制御が戻っているので、この後の処理は非同期処理で実行される
        }

        // 自動ロード
        if (doAutoReload()) {
            DebugLog.logDebug("TrendListFragment.onActivatedOnViewPager: オートリロード")
            return
        }

        // キャッシュロード
        DebugLog.logDebug("TrendListFragment.onActivatedOnViewPager: キャッシュロード")
        TrendCacheFileLoadTask(this).parallelExecute()
    }

    override fun onRefresh() {

        DebugLog.traceWithCaller("")

        if (isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
        } else {

            // With no saved location, a refresh turns into a device-location lookup, and the
            // trends load only after a location has been picked.
            val prefs = TPConfig.getSharedPreferences(activity) ?: return
            val selectedLocationName = prefs.getString("SelectedLocationName", null)
            val selectedLocationWoeid = prefs.getInt("SelectedLocationWoeid", -1)
            if (selectedLocationName == null || selectedLocationWoeid < 0) {
                startGetCurrentLocation()
                return
            }

            // トレンド取得
            val task = TrendLoadTask(this)
            // The task is registered before it starts, so isCurrentJobRunning is true for it and a
            // second refresh shows the toast instead.
            setCurrentTask(task)
            task.parallelExecute()
            // 既存項目をクリアしてアダプタに反映
            mTrendList.clear()
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
            }

        }
    }

    /**
     * Returns the available locations, trying the cache file before the network. After a network
     * fetch, each location's raw JSON is written to available.json so the cache getter can rebuild
     * the objects later. TwitterException from the request passes through to the caller.
     */
    @Throws(TwitterException::class)
    fun loadAndDumpAvailableLocations(twitter: Twitter): List<Location>? {
        // キャッシュファイルの読み込みを試みる
        val cacheLocations = availableTrendsCacheFile
        if (cacheLocations != null) {
            return cacheLocations
        }

        // ネットワークからのロードとキャッシュの書き込み
        try {
            // The open-connection counter is raised before the try, and the finally block always
            // lowers it, including on the early null return and on exceptions.
            Stats.sNetworkConnections++
            val activity = fennoRiaActivity ?: return null
            activity.firebaseAnalytics.selectContent("/twitter/available")
            val start = System.currentTimeMillis()
            val locationList = twitter.availableTrends
            setLastTwitterRequestProfile("getAvailableTrends", start)

            // キャッシュ書き込み
            val arr = JSONArray()
            for (i in locationList) {
                arr.put(TwitterObjectFactory.getRawJSON(i))
            }
            dumpTabAccountCacheFile(this.activity, "available.json", arr.toString())

            return locationList
        } finally {
            Stats.incClosedNetworkConnections()
        }
    }

    /**
     * Reads available.json and turns each array element back into a Location. A file older than
     * two days (172800 seconds) is deleted and ignored: one modified 50 hours ago is 180000
     * seconds old, so it is removed. Any JSON or parse error throws away the whole file, because
     * the getter returns null instead of a partial list.
     */
    private val availableTrendsCacheFile: ArrayList<Location>?
        get() {
            val cacheFile = getTabAccountCacheFile("available.json")
            if (cacheFile == null || !cacheFile.exists()) {
                DebugLog.logDebug("AvailableLocationLoadTask: file not found")
                return null
            }

            try {
                Stats.sLocalAccessingFiles++

                // ファイルの有効期限切れを確認する
                val elapsed = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000
                if (elapsed > 60 * 60 * 24 * 2) {
                    // 2日経過しているので削除する
                    DebugLog.logInfo("AvailableLocationLoadTask: キャッシュファイルが数日経過しているので削除する[available.json] elapsed[" + elapsed + "s]")
                    cacheFile.delete()
                    return null
                }

                // ファイルをロードする
                val json = loadTabAccountCacheFile("available.json")
                if (json == null) {
                    DebugLog.logDebug("AvailableLocationLoadTask: file load error")
                    return null
                }

                // デコード
                val locationList = ArrayList<Location>()
                try {
                    //JSONに格納された配列をJSONArrayとして取り出す
                    val jsonArray = JSONArray(json)
                    val arrayLen = jsonArray.length()
                    for (i in 0 until arrayLen) {
                        locationList.add(TwitterObjectFactory.createLocation(jsonArray.getString(i)))
                    }
                } catch (e: JSONException) {
                    DebugLog.logErrorWithException(e)
                    return null
                } catch (e: TwitterException) {
                    DebugLog.logErrorWithException(e)
                    return null
                }

                DebugLog.logDebug("AvailableLocationLoadTask: cache file loaded, size[" + locationList.size + "]")

                return locationList
            } finally {
                Stats.incClosedLocalAccessingFiles()
            }
        }

    /**
     * Synchronized so that two results arriving at the same time cannot interleave their
     * clear-and-add steps on the shared list.
     */
    @Synchronized
    fun reflectTrendsToList(trends: Trends?) {

        if (mAdapter == null) {
            DebugLog.logWarn("reflectTrendsToList: mAdapter is null")
            return
        }

        // A null result empties the list, so the screen is blank rather than showing stale rows.
        if (trends == null) {
            // 既存項目をクリアしてアダプタに反映
            mTrendList.clear()
            mAdapter!!.notifyDataSetChanged()
            return
        }

        // 新規分を反映
        val trendArray = trends.trends
        mTrendList.clear() // クリアしてから追加
        for (trend in trendArray) {
            mTrendList.add(TrendListData(trend))
        }

        // A spacer row always follows the trends, so N trends give N+1 adapter items.
        mTrendList.add(DummySpacerListData(1.0))


        DebugLog.logDebug("reflectTrendsToList loaded: new[${trends.trends.size}]")

        // 通知
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Returns true only when a reload has been scheduled, which tells onActivatedOnViewPager to
     * skip the cache load. Example: with a 600-second interval and a last load 900 seconds ago,
     * 900 >= 600, so doReload runs 300 ms later. An interval below 1 turns auto reload off, and an
     * unknown last-load time (0 or less) never triggers it.
     */
    private fun doAutoReload(): Boolean {
        if (isCurrentJobRunning) {
            DebugLog.logDebug("onActivatedOnViewPager: 通信中なのでオートリロードキャンセル")
            return false
        }

        // 前回の取得時刻チェック
        if (mLastLoadedTime <= 0) {
            DebugLog.logDebug("onActivatedOnViewPager: 前回の取得時刻が不明なのでオートリロードキャンセル")
            return false
        }

        val localPrev = (System.currentTimeMillis() - mLastLoadedTime) / 1000
        val intervalSec = TPConfig.tabAutoReloadIntervalSec.toLong()
        DebugLog.logDebug(
            "onActivatedOnViewPager: 経過時間[" + localPrev + "sec] 制限時間[" +
                    TPConfig.tabAutoReloadIntervalSec + "sec]"
        )

        // 取得間隔をあけすぎた場合はオートリロード
        if (intervalSec >= 1 && localPrev >= intervalSec) {
            // メッセージはここでは出さない

            mHandler.postDelayed({
                // 更新中でないはずだが一応チェック
                if (!isCurrentJobRunning) {
                    doReload()
                }
            }, 300)

            return true
        }

        return false
    }

    /**
     * Returns true only when there is no saved location and the device-location lookup has been
     * started; every other path returns false, and on the async path the spinner is filled later.
     * Without an account token or a view, nothing is done.
     */
    private fun setupLocation(): Boolean {
        val sharedPreferences = TPConfig.getSharedPreferences(activity)
        if (sharedPreferences == null ||
            sharedPreferences.getString("TwitterToken", null) == null
        ) {
            // アカウント未設定
            return false
        }

        if (view == null) {
            return false
        }

        val locationSpinner = view!!.findViewById<View>(R.id.location_spinner) as Spinner
        // Stays true until the spinner is filled, which on the async branch happens in
        // onPostExecute.
        mSpinnerInitializing = true

        // 保存済みの地域を取得する
        val currentLocationName = sharedPreferences.getString("SelectedLocationName", null)
        val currentLocationWoeid = sharedPreferences.getInt("SelectedLocationWoeid", -1)
        val countryCode = sharedPreferences.getString("SelectedLocationCountryCode", null)
        selectedCountryCode = countryCode
        DebugLog.logDebug(
            "TrendListFragment.setupLocation: name[" + currentLocationName + "], woeid[" +
                    currentLocationWoeid + "], countryCode[" + countryCode + "]"
        )

        if (currentLocationName == null || currentLocationWoeid < 0) {
            // 位置情報から対象地域を自動選択
            startGetCurrentLocation()
            return true
        }

        val adapter = ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // 地域一覧更新、なければロード
        if (currentLocations.size > 0) {
            DebugLog.logDebug("TrendListFragment.setupLocation: 地域一覧が既にあるので追加する")
            addCurrentLocations(adapter)
            locationSpinner.adapter = adapter
            // The adapter has one row for each currentLocations entry, so indexes line up. If the
            // saved woeid appears more than once, the last match is selected.
            val count = adapter.count
            for (i in 0 until count) {
                val location = currentLocations[i]
                if (location != null && location.woeid == currentLocationWoeid) {
                    locationSpinner.setSelection(i)
                }
            }
            mSpinnerInitializing = false
            return false
        } else {

            // The cache file is read on a background thread; the spinner is updated afterwards on
            // the UI thread.
            val task = object : DialogAsyncTask<Void, Void, ArrayList<Location>>() {

                override fun doInBackground(vararg params: Void): ArrayList<Location>? {
                    return availableTrendsCacheFile
                }

                override fun onPostExecute(result: ArrayList<Location>?) {
                    if (result != null) {
                        // キャッシュがあれば読み込む
                        availableLocations = result
                    }

                    if (view == null) {
                        return
                    }

                    val locationSpinner = view!!.findViewById<View>(R.id.location_spinner) as Spinner

                    // Both the list and the saved country are needed to rebuild the country's row
                    // list. Without them, a two-row fallback is shown, and the selection listener
                    // treats its second row as a request to load the full list.
                    if (availableLocations != null && countryCode != null) {
                        DebugLog.logDebug("TrendListFragment.setupLocation: available一覧をロードしたので同一国をロードし選択する[$countryCode][$currentLocationName]")
                        // 選択地域を復元する
                        loadLocationsForCountryCode()
                        // If the saved woeid is not among the rebuilt rows, index 0 is selected.
                        // With a country filter active, that is the "load another" row.
                        val count = currentLocations.size
                        var selectionIndex = 0
                        for (i in 0 until count) {
                            val location = currentLocations[i]
                            if (location != null && location!!.woeid == currentLocationWoeid) {
                                selectionIndex = i
                            }
                        }

                        // スピナーの選択位置設定
                        locationSpinner.setSelection(selectionIndex)
                    } else {
                        DebugLog.logDebug("TrendListFragment.setupLocation: available一覧がないので地域のみをロードする[$currentLocationName]")

                        adapter.add(currentLocationName)
                        adapter.add(activity!!.getString(R.string.load_another_locations))
                        locationSpinner.adapter = adapter
                    }

                    // スピナーの初期化状態を解除
                    mSpinnerInitializing = false
                }
            }
            task.parallelExecute()
            return false
        }
    }

    /**
     * The result comes back through onActivityResult with REQUEST_LOCATION; while a request is
     * still pending, further calls only refresh the icon.
     */
    private fun startGetCurrentLocation() {
        // 位置情報を取得する
        //  => onActivityResult
        if (!mLocationLoading) {
            DebugLog.logInfo("TrendListFragment.startGetCurrentLocation: 位置情報取得開始")
            startActivityForResult(Intent(activity, LocationActivity::class.java), REQUEST_LOCATION)
            mLocationLoading = true
        } else {
            DebugLog.logInfo("TrendListFragment.startGetCurrentLocation: 位置情報取得中なのでキャンセル")
        }
        myUpdateCompassButtonIcon(view)
    }

    /**
     * Always sets the same my-location icon, whether or not a lookup is running.
     */
    private fun myUpdateCompassButtonIcon(view: View?) {
        if (view == null) {
            return
        }

        // 現在地ボタン
        val compassButton = view.findViewById<View>(R.id.compass_button) as ImageButton
        // 現在地ボタンのアイコン更新
        compassButton.setImageResource(android.R.drawable.ic_menu_mylocation)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, _data: Intent?) {
        // 位置情報が更新されたらリロード

        if (_data == null && requestCode != REQUEST_LOCATION) {
            return
        }

        if (requestCode == REQUEST_LOCATION) {
            // Cleared on every location result, success or not, so the compass button works again.
            mLocationLoading = false
            if (resultCode == Activity.RESULT_OK && _data != null) {
                DebugLog.logDebug("TrendListFragment.onActivityResult: 位置情報取得成功")

                val data = _data!!
                // Missing extras default to 0.0 for both coordinates.
                val latitude = data.getDoubleExtra("Latitude", 0.0)
                val longitude = data.getDoubleExtra("Longitude", 0.0)

                // 現在地に一番近い位置を特定する
                ClosestLocationLoadTask(this, latitude, longitude).parallelExecute()
            } else {
                DebugLog.logDebug("TrendListFragment.onActivityResult: 位置情報取得失敗")

                // 位置情報取得できなくても一覧をロードする
                AvailableLocationLoadTask(this).parallelExecute()
            }

            myUpdateCompassButtonIcon(view)
        }

        super.onActivityResult(requestCode, resultCode, _data)
    }

    /**
     * Explicit accessors for the fields declared above.
     */
    fun getMAdapter(): MyRowAdapterForTrend? {
        return mAdapter
    }

    fun setMAdapter(mAdapter: MyRowAdapterForTrend?) {
        this.mAdapter = mAdapter
    }

    fun getRecyclerView(): RecyclerView? {
        return recyclerView
    }

    fun setRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView = recyclerView
    }

    fun getSelectedCountryCode(): String? {
        return selectedCountryCode
    }

    fun setSelectedCountryCode(selectedCountryCode: String?) {
        this.selectedCountryCode = selectedCountryCode
    }

    fun getCurrentLocations(): ArrayList<Location?> {
        return currentLocations
    }

    fun setCurrentLocations(currentLocations: ArrayList<Location?>) {
        this.currentLocations = currentLocations
    }

    fun getAvailableLocations(): List<Location>? {
        return availableLocations
    }

    fun setAvailableLocations(availableLocations: List<Location>?) {
        this.availableLocations = availableLocations
    }

    /**
     * Does nothing if the view has not been created yet.
     */
    fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout!!.isRefreshing = refreshing
        }
    }

    /**
     * Rebuilds the spinner rows from availableLocations. With a country code: the "load another"
     * null row first, then that country's Country entry (the first match only), then its other
     * entries, with the country row selected. Example: code JP and entries [Worldwide Supername,
     * Japan Country JP, Tokyo JP, Osaka JP] give [null, Japan, Tokyo, Osaka] and selection 1.
     * Without a code, every Country and Supername entry is listed, and row 0 is selected.
     */
    fun loadLocationsForCountryCode() {
        currentLocations.clear()

        // currentLocations has already been cleared when this returns early for lack of an
        // activity.
        val activity = activity ?: return

        var countryIndex = 0
        if (selectedCountryCode != null) {
            // 「他の地域をロード」項目
            currentLocations.add(null)

            if (availableLocations != null) {
                for (l in availableLocations!!) {
                    if (selectedCountryCode == l.countryCode && isCountry(l)) { // 国情報のみ
                        currentLocations.add(l)
                        countryIndex = currentLocations.size - 1
                        break
                    }
                }
                for (l in availableLocations!!) {
                    if (selectedCountryCode == l.countryCode && !isCountry(l)) { // 国除く地域のみ
                        currentLocations.add(l)
                    }
                }
            }
        }
        // Reached only when no country code is set, because a set code always adds the null row
        // first.
        if (currentLocations.size == 0 && availableLocations != null) {
            for (l in availableLocations!!) {
                if (isCountry(l) || isSupername(l)) { // 国か Supername
                    currentLocations.add(l)
                }
            }
        }

        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        addCurrentLocations(adapter)
        if (view != null) {

            val locationSpinner = view!!.findViewById<View>(R.id.location_spinner) as Spinner
            locationSpinner.adapter = adapter
            mSpinnerInitializing = true // 初期化中
            locationSpinner.setSelection(countryIndex)
            mSpinnerInitializing = false
        }
    }

    /**
     * Adds one label per currentLocations entry, in order, so spinner positions match list
     * indexes. Region names get a leading space, which indents them under their country.
     */
    fun addCurrentLocations(adapter: ArrayAdapter<String>) {
        for (l in currentLocations) {
            if (l == null) {
                adapter.add(activity!!.getString(R.string.load_another_locations))
            } else {
                if (isCountry(l) || isSupername((l))) {
                    adapter.add(l!!.name)
                } else {
                    adapter.add(" " + l!!.name)
                }
            }
        }
    }

    /**
     * A location counts as a country only when its placeName is exactly "Country"; Supername
     * entries are checked the same way below.
     */
    private fun isCountry(l: Location?): Boolean {
        return l != null && l!!.placeName != null && l!!.placeName == "Country"
    }

    private fun isSupername(l: Location?): Boolean {
        return l != null && l!!.placeName != null && l!!.placeName == "Supername"
    }


    private fun onListItemClickLogic(data: TrendListData, view: View, index: Int) {
        val trend = data.trend
        doStartSearchTrendKeyword(trend)
    }


    private fun onListItemLongClickLogic(data: TrendListData, view: View, index: Int): Boolean {
        // A long press during a pinch gesture is ignored, so the menu does not open while zooming.
        if (mMultiTouchZoomingFlag) {
            return false
        }

        val trend = data.trend

        val builder = AlertDialogWrapper.BuilderWrapper(activity)
        // menuItems and menuActions are parallel lists: the dialog's `which` index picks the
        // action, so both must be added in the same order.
        val menuItems = ArrayList<IconAlertDialogHelper.IconItem>()
        val menuActions = ArrayList<MenuAction>()

        // 検索
        menuItems.add(
            MenuItemFactory.createMenuItem(
                activity,
                trend.name,
                EntypoIcon.SEARCH,
                TPConfig.funcColorView
            )
        )
        menuActions.add(MenuAction.TREND_SEARCH)

        // つぶやく
        menuItems.add(
            MenuItemFactory.createMenuItem(
                activity,
                R.string.hashtag_menu_tweet,
                EntypoIcon.PENCIL,
                TPConfig.funcColorTwitterAction
            )
        )
        menuActions.add(MenuAction.TREND_TWEET)


        // アダプタ設定
        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, menuItems), DialogInterface.OnClickListener { dialog, which ->
            when (menuActions[which]) {
                MenuAction.TREND_SEARCH -> doStartSearchTrendKeyword(trend)

                MenuAction.TREND_TWEET -> doStartTweetTrendKeyword(trend)

                else -> {
                }
            }
        })
        builder.create().show()
        return true
    }

    private fun doStartSearchTrendKeyword(trend: Trend) {
        // Depending on the setting, the search opens in a new activity given the trend name in
        // TARGET_DATA, or in the current activity's search page.
        if (TPConfig.openNewActivityForTrendSearch) {
            val intent = FennoRia.createIntent(
                activity,
                9,
                mPaneInfo.accountId
            )
            intent.putExtra("TARGET_DATA", trend.name)
            startActivity(intent)
        } else {
            val act = fennoRiaActivity
            act?.moveToSearchPage(trend.name)
        }
    }

    private fun doStartTweetTrendKeyword(trend: Trend) {
        val intent = TweetComposeActivity.createIntent(activity, mPaneInfo.accountId)
        // The body starts with a space before the trend name, and the cursor range 0–0 puts the
        // caret before that space, so text typed by the user comes ahead of the trend.
        intent.putExtra("BODY", " " + trend.name)

        // カーソル位置を先頭に設定する
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        startActivity(intent)
    }

    /**
     * Wraps one Trend as a list row of type TREND, which is the only row type the click handlers
     * act on.
     */
    class TrendListData(val trend: Trend) : ListData(ListData.Type.TREND, -1)

    companion object {

        /**
         * Request code that onActivityResult compares against to recognise the location activity's
         * result.
         */
        private var REQUEST_LOCATION = 1
    }

}
