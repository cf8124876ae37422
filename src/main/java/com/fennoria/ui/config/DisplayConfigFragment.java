/*
 * Shows a preview of timeline rows for the display settings. onCreateView inflates the layout, and
 * setupPreviewList builds the adapter through doReflectSettingsToView, then fills the shared
 * mStatusList with three statuses parsed from raw JSON resources. updatePreviewUI rebuilds the
 * adapter from the current TPConfig values and restores the scroll position. While the fragment is
 * started, onStart and onStop add and then remove one fixed id as a fake following and follower
 * user in the current account's FriendFollowerIdsManager.
 */
package com.fennoria.ui.config;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.MyImageGetterForRowAdapter;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.FriendFollowerIdsManager;
import com.fennoria.util.TPUtil;

import java.util.LinkedList;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IoUtil;

import twitter4j.Status;
import twitter4j.TwitterObjectFactory;

public class DisplayConfigFragment extends Fragment {

    private MyRowAdapterForTimeline mAdapter;
    /**
     * The same list instance is handed to every adapter that doReflectSettingsToView builds, so a
     * rebuild keeps the statuses already loaded.
     */
    private LinkedList<ListData> mStatusList = new LinkedList<>();

    /**
     * Creates a new adapter on every call and reads the TPConfig flags at that moment; this is how
     * changed settings reach the preview.
     */
    private void doReflectSettingsToView(View v) {
        RecyclerView lv = (RecyclerView) v.findViewById(R.id.preview_list);

        final MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
        config.onRowClickListener = null;
        config.myUserId = 1565770557L;
        config.disableMute = false;
        config.showMutualFollowMark = TPConfig.showMutualIcon;
        config.showFollowCount = TPConfig.showFollowCountOnTL;
        mAdapter = new MyRowAdapterForTimeline(getActivity(), null, -1L, mStatusList, config);
        // The image getter is built after the adapter because its constructor takes that adapter.
        config.mImageGetter = new MyImageGetterForRowAdapter(getActivity(), mAdapter);

        TPUtil.setupRecyclerView(lv, getActivity());
        lv.setAdapter(mAdapter);
    }

    private void setupPreviewList(View root) {
        // The adapter must exist before the statuses are added, because
        // mAdapter.notifyDataSetChanged is called below.
        doReflectSettingsToView(root);
        try {
            final Resources resources = getResources();
            {
                final String rawText = IoUtil.readAsString(resources.openRawResource(R.raw.sample_status1_mention));
                final Status status = TwitterObjectFactory.createStatus(rawText);
                mStatusList.add(new StatusListData(status));
            }
            {
                final String rawText = IoUtil.readAsString(resources.openRawResource(R.raw.sample_status2_fennoria_with_rt));
                final Status status = TwitterObjectFactory.createStatus(rawText);
                mStatusList.add(new StatusListData(status));
            }
            {
                final String rawText = IoUtil.readAsString(resources.openRawResource(R.raw.sample_status4_image));
                final Status status = TwitterObjectFactory.createStatus(rawText);
                mStatusList.add(new StatusListData(status));
            }

            // On any exception while reading or parsing a resource, the error is only logged.
            // Statuses added before the failure stay in the list, but this notify call is skipped.
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        TPUtil.myInitApplicationConfigForAllView(activity);

        // The application config and theme colours are set up before super.onCreate runs.
        final int theme = TPConfig.theme;
        ThemeColor.load(activity, theme);
        TPUtil.mySetTheme(activity);


        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("ThemeConfigFragment.onCreateView");
        View root = inflater.inflate(R.layout.fragment_display_config, container, false);
        setupPreviewList(root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing "TwitterUserId" reads as 0, and this id selects the manager that receives the
        // fake entries. onStop reads the same key, so the add and the remove reach the same
        // manager as long as the stored id has not changed in between.
        long twitterId = mPrefs.getLong("TwitterUserId", 0);
        final FriendFollowerIdsManager friendFollowerIdsManager = App.getFriendFollowerIdsManagers(twitterId);
        // The same id is added both as following and as follower; onStop removes both.
        friendFollowerIdsManager.putFakeFollowingUser(8379213L);
        friendFollowerIdsManager.putFakeFollowerUser(8379213L);
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long twitterId = mPrefs.getLong("TwitterUserId", 0);
        final FriendFollowerIdsManager friendFollowerIdsManager = App.getFriendFollowerIdsManagers(twitterId);
        friendFollowerIdsManager.removeFakeFollowingUser(8379213L);
        friendFollowerIdsManager.removeFakeFollowerUser(8379213L);
    }

    public void updatePreviewUI() {
        // getView() is non-null only after onCreateView, so this method must be called only while
        // the view exists.
        RecyclerView lv = (RecyclerView) getView().findViewById(R.id.preview_list);

        // 先頭の表示位置を取得する
        int idx = ((LinearLayoutManager) lv.getLayoutManager()).findFirstVisibleItemPosition();
        // The pixel offset of the first attached child is kept together with idx so the rebuilt
        // list can return to the same spot; it is 0 when no rows are attached.
        final int top = (lv.getChildCount() > 0) ? lv.getChildAt(0).getTop() : 0;

        // 表示を更新する
        doReflectSettingsToView(getView());

        // 同じ位置に設定
        RecyclerViewUtil.scrollToPositionWithOffset(lv, idx, top);
    }
}
