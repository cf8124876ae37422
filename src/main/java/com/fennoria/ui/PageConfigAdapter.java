/*
 * Abstract RecyclerView adapter that lists the pages held in PageConfigActivity.mPaneInfoList, one
 * row each with a title label and a drag handle. Clicks and long clicks on a row are caught here,
 * mapped back to an adapter position through the attached RecyclerView, and passed to the abstract
 * position-based handlers that subclasses supply. Pressing a drag handle starts a drag through the
 * ItemTouchHelper given by setItemTouchHelper. Rows show a per-page icon, and the startup page
 * gets an "[S]" prefix and its own text color.
 */
package com.fennoria.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.adapter.MyRowAdapterUtil;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;

import lombok.val;

public abstract class PageConfigAdapter
        extends RecyclerView.Adapter<PageConfigAdapter.ViewHolder>
        implements View.OnClickListener
        , View.OnLongClickListener
{
    /**
     * Set only while attached; when it is null, getItemPosition returns -1 and clicks are ignored.
     */
    private RecyclerView mRecyclerView;
    private PageConfigActivity mPageConfigActivity;
    private ItemTouchHelper mItemTouchHelper;

    public PageConfigAdapter(PageConfigActivity pageConfigActivity) {
        mPageConfigActivity = pageConfigActivity;
    }

    /**
     * Walks up from the clicked view to the row root, then asks the RecyclerView for its adapter
     * position. Returns -1 when detached, when no root is found, or when the position falls
     * outside the list, for example RecyclerView.NO_POSITION (-1) while layout changes are
     * pending.
     */
    private int getItemPosition(View v) {
        if (mRecyclerView != null) {
            // v はページの root view なので、直下まで遡る
            val rootView = MyRowAdapterUtil.findRootView(v);   // <linearlayout android:orientation="vertical">
            if (rootView == null) {
                DebugLog.warnWithCaller("but root view not found");
            } else {

                val position = mRecyclerView.getChildAdapterPosition(rootView);
                if (position < 0 || position >= mPageConfigActivity.mPaneInfoList.size()) {
                    // 無効な場合（ありえる？）
                    DebugLog.logError("invalid position[" + position + "]");
                } else {
                    return position;
                }
            }
        }
        return -1;
    }

    /**
     * Final so that subclasses handle only the position form; clicks without a valid position are
     * dropped.
     */
    @Override
    public final void onClick(View v) {
        val position = getItemPosition(v);
        if (position >= 0) {
            DebugLog.traceWithCaller("[" + position + "]");
            onClick(position, v);
        }
    }

    public abstract void onClick(int position, View v);

    @Override
    public final boolean onLongClick(View v) {
        val position = getItemPosition(v);
        // Returning false leaves the long click unconsumed when no valid position is found.
        if (position < 0) {
            return false;
        } else {
            DebugLog.traceWithCaller("[" + position + "]");
            return onLongClick(position, v);
        }
    }

    public abstract boolean onLongClick(int position, View v);

    @Override
    public int getItemCount() {
        // Reads the activity's list directly, so the caller must notify the adapter after changing
        // that list.
        return mPageConfigActivity.mPaneInfoList.size();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        val inflater = LayoutInflater.from(parent.getContext());
        val v = inflater.inflate(R.layout.page_config_list_row, parent, false);
        val holder = new ViewHolder(v);
        // One listener, this adapter, serves every row; getItemPosition tells the rows apart.
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        // The drag starts as soon as the handle is pressed, with no long press needed.
        // mItemTouchHelper must already be set. Returning false leaves the event unconsumed.
        holder.dragHandle.setOnTouchListener((view, event) -> {
            DebugLog.traceWithCaller("dragHandle, event[" + event + "]");
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                DebugLog.traceWithCaller("masked dragHandle, event[" + event + "]");

                // ドラッグ開始
                mItemTouchHelper.startDrag(holder);
            }
            return false;
        });
        return holder;
    }

    @SuppressLint("SetTextI18n")
    private void render(ViewHolder holder, int position) {
        // Guards against a stale position once the list has shrunk.
        if (position < 0 || position >= mPageConfigActivity.mPaneInfoList.size()) {
            return;
        }

        val label = holder.label;
        val paneInfo = mPageConfigActivity.mPaneInfoList.get(position);
        boolean isStartupPane;
        // An index of -1 means no page is marked as startup; then only account-less TIMELINE pages
        // are shown as startup.
        if (FennoRiaBase.getStartupPaneIndex(mPageConfigActivity.mPaneInfoList) == -1) {
            // まだ起動画面が未設定の場合は、一番最初（ホーム）をスタートアップに見せる
            isStartupPane = (paneInfo.type == PaneInfo.PaneType.TIMELINE && paneInfo.getAccountId() == -1);   // ホーム
        } else {
            // 起動画面が選択されている場合は、その選択内容をそのまま使う（起動しないページもありうる）
            isStartupPane = paneInfo.isStartupPane();
        }
        // A startup page titled T is shown as "[S]T"; other pages show only the title.
        label.setText(
                (isStartupPane ? "[S]" : "")
                +paneInfo.getDefaultPageTitle(mPageConfigActivity.getApplicationContext())
        );

        // 文字色(TODO とりあえず scheme の背景色で文字の色を変えるようにしておく)
        val isLightTheme = ThemeColor.isLightTheme(TPConfig.theme);
        // The startup page gets its own text color in both light and dark themes.
        if (isLightTheme) {
            label.setTextColor(isStartupPane ? 0xff009944 : 0xff303030);
        } else {
            label.setTextColor(isStartupPane ? 0xfffdce10 : Color.WHITE);
        }

        // 左端の画像をアイコンにする Paneタイプ毎にアイコンを設定

        // アイコン画像の生成
        val spectrumView = new iconfont.IconicFontDrawable(mPageConfigActivity);
        spectrumView.setIcon(paneInfo.getIconId());
        val iconColor = paneInfo.getColor();
        // A color value of 0 counts as unset and falls back to an opaque grey with 0x90 in each
        // channel.
        if (iconColor != 0) {
            spectrumView.setIconColor(iconColor);
        } else {
            spectrumView.setIconColor(Color.argb(255, 0x90, 0x90, 0x90));
        }
        spectrumView.setIntrinsicWidth(AndroidUtil.dipToPixelsInt(mPageConfigActivity, 32));   // 幅を指定しないと表示されない
        spectrumView.setIntrinsicHeight(AndroidUtil.dipToPixelsInt(mPageConfigActivity, 32));
        spectrumView.setIconPadding(AndroidUtil.dipToPixelsInt(mPageConfigActivity, 8));   // パディングを入れないと隙間がないのでセット

        // label にセット
        label.setCompoundDrawablesWithIntrinsicBounds(spectrumView, null, null, null);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        render(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that getItemPosition can resolve a clicked view to its adapter position.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Must be called before the user presses a drag handle, because the touch listener uses this
     * helper directly.
     */
    public void setItemTouchHelper(ItemTouchHelper mItemTouchHelper) {
        this.mItemTouchHelper = mItemTouchHelper;
    }

    /**
     * Holds the label and drag handle found by id in page_config_list_row when the row is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView label;
        public ImageView dragHandle;

        public ViewHolder(View v) {
            super(v);

            label = (TextView) v.findViewById(R.id.label);
            dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
        }
    }
}
