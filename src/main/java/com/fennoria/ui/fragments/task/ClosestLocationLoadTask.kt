/*
 * Looks up the Twitter trend locations closest to the given coordinates on a background thread,
 * then points the fragment's location spinner at the result. doInBackgroundWithInstanceFragment
 * logs an analytics event, records how long the request took and, the first time only, loads the
 * full list of available locations into the fragment. onPostExecuteWithContextFragment then takes
 * one of two paths. When that list exists, it selects the matching entry among the locations of
 * the same country. Otherwise it fills the spinner with just the closest location. A progress
 * dialog is opened in onPreExecute and closed at the start of onPostExecuteWithContextFragment.
 */
package com.fennoria.ui.fragments.task

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.fennoria.R
import com.fennoria.ui.fragments.TrendListFragment
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment

import jp.quasatro.util.DebugLog

import twitter4j.GeoLocation
import twitter4j.Location
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterException

class ClosestLocationLoadTask(
        trendListFragment: TrendListFragment,
        private val mLatitude: Double,
        private val mLongitude: Double
) : MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<Location>, TrendListFragment>(trendListFragment) {

    override fun onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...")
        super.onPreExecute()
    }

    @Throws(TwitterException::class)
    override fun doInBackgroundWithInstanceFragment(
            twitter: Twitter,
            f: TrendListFragment,
            vararg params: String
    ): ResponseList<Location>? {
        // Without an activity the request is skipped and null is returned, so
        // onPostExecuteWithContextFragment only closes the dialog.
        val activity = f.fennoRiaActivity ?: return null
        activity.firebaseAnalytics.selectContent("/twitter/closest")

        // The timestamp is taken right before the request, so the recorded profile covers only the
        // getClosestTrends call.
        val startTime = System.currentTimeMillis()

        val result = twitter.getClosestTrends(GeoLocation(mLatitude, mLongitude))

        f.setLastTwitterRequestProfile("getClosestTrends", startTime)

        // availableLocations lives on the fragment, so later runs reuse it and skip the extra
        // request.
        if (f.availableLocations == null) {
            // 初回のみ実行
            f.availableLocations = f.loadAndDumpAvailableLocations(twitter)
        }

        return result
    }

    override fun onPostExecuteWithContextFragment(ret: ResponseList<Location>?, context: Context, f: TrendListFragment) {
        DebugLog.logDebug("ClosestLocationLoadTask.onPostExecute: $ret")

        myCloseProgressDialog()

        // The dialog is closed before this check, so it never stays open when a result is
        // discarded because the fragment is gone or the signed-in user changed since the task
        // started.
        if (ret == null || f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        val activity = f.activity ?: return

        // 現在地情報
        val myLocation = ret[0]

        // 利用可能地域一覧
        if (f.availableLocations != null && !f.availableLocations!!.isEmpty()) {
            // 現在地域と同一国のLocation一覧をロード
            DebugLog.logDebug("ClosestLocationLoadTask.onPostExecute: \u540c\u4e00\u56fd\u306eLocation\u4e00\u89a7\u30ed\u30fc\u30c9")

            // 国コードを指定してLocation一覧をロード
            f.selectedCountryCode = myLocation.countryCode
            // This runs after selectedCountryCode has been set from the closest location's country
            // code.
            f.loadLocationsForCountryCode()

            // The index stays 0 when no woeid matches; null entries are skipped, and the last
            // match wins, e.g. [A, null, mine] gives 2.
            var myLocationIndex = 0
            for (i in 0 until f.currentLocations.size) {
                val loc = f.currentLocations[i]
                if (loc != null && loc.woeid == myLocation.woeid) {
                    myLocationIndex = i
                }
            }

            // Locationスピナーを更新
            if (f.view != null) {
                // Spinnerのインデックスを更新
                val locationSpinner = f.view!!.findViewById<View>(R.id.location_spinner) as Spinner
                // The spinner is touched only while the fragment still has a view.
                locationSpinner.setSelection(myLocationIndex)

            }
        } else {
            // 利用可能地域一覧が取れなかった場合、現在地域だけ追加する
            DebugLog.logDebug("ClosestLocationLoadTask.onPostExecute: available\u304c\u53d6\u308c\u306a\u3044\u306e\u3067\u73fe\u5728\u306e\u5730\u57df\u3060\u3051\u8ffd\u52a0\u3059\u308b")

            // 現在地域のみを追加
            f.currentLocations.clear()
            // The list becomes exactly [closest location, null].
            f.currentLocations.add(myLocation)
            f.currentLocations.add(null)

            // Spinnerを更新
            val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
            // simple_spinner_item draws the closed spinner and simple_spinner_dropdown_item the
            // opened list.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // The adapter is handed to the fragment before it is attached to the spinner below.
            f.addCurrentLocations(adapter)

            if (f.view != null) {
                val locationSpinner = f.view!!.findViewById<View>(R.id.location_spinner) as Spinner
                locationSpinner.adapter = adapter
            }
        }
    }
}
