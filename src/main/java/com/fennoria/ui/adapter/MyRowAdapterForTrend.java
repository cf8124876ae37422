/*
 * Binds a list of trend entries to a RecyclerView. Each TREND row shows the trend name and, when
 * there is one, a formatted tweet volume; each DUMMY_SPACER row only pads an empty name view down
 * by a toolbar-sized amount. A row's click or long click goes to an AdapterView listener with a
 * null parent, the holder's adapter position and id 0. The theme's selectable background is
 * resolved once in the constructor and set on each newly created row.
 */
package com.fennoria.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennoria.App;
import com.fennoria.FontSize;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.fragments.TrendListFragment;
import com.fennoria.ui.fragments.data.DummySpacerListData;
import com.fennoria.ui.fragments.data.ListData;

import java.text.NumberFormat;
import java.util.LinkedList;

import jp.quasatro.util.AndroidUtil;

import twitter4j.Trend;

public class MyRowAdapterForTrend extends RecyclerView.Adapter<MyRowAdapterForTrend.ViewHolder> {

	/**
	 * The view fields are filled by onCreateViewHolder, not by this constructor. The two drawables
	 * are created on a holder's first bind and reused afterwards.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public TextView tweetCountText;

		public View divider;

		// background
		public StateListDrawable backgroundDrawableDivider;
		public StateListDrawable backgroundDrawableNormal;

		public ViewHolder(View view) {
			super(view);
		}

	}

	private final Activity mActivity;
	public final LinkedList<ListData> items;
	private final LayoutInflater inflater;

	private final AdapterView.OnItemClickListener onItemClickListener;
	private final AdapterView.OnItemLongClickListener onItemLongClickListener;

	public MyRowAdapterForTrend(Activity activity, LinkedList<ListData> items,
			AdapterView.OnItemClickListener onItemClickListener,
			AdapterView.OnItemLongClickListener onItemLongClickListener) {

		// selectable background
		{
			// Resolves the theme attribute to a resource id once; onCreateViewHolder applies it to
			// each new row.
			TypedValue outValue = new TypedValue();
			activity.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
			mBackgroundId = outValue.resourceId;
		}

		this.mActivity = activity;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		this.onItemClickListener = onItemClickListener;
		this.onItemLongClickListener = onItemLongClickListener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ListData listData = items.get(position);
		if (listData != null) {
			// Padding is two-thirds of the list title size in pixels, using integer division. If
			// the conversion gives 36 px, the padding is 36*2/3 = 24.
			int listPadding = AndroidUtil.dipToPixelsInt(mActivity, (int) FontSize.listTitleSize) * 2 / 3;

			// Rows of any other type get only the divider, padding and background work below, and
			// their text keeps whatever an earlier bind left.
			if (listData.type == ListData.Type.TREND) {
				// trend
				TextView nameText = holder.nameText;
				nameText.setTextSize(FontSize.listTitleSize);
				nameText.setTextColor(ThemeColor.titleTextColor);
				nameText.setLines(1);
				nameText.setGravity(Gravity.FILL);
				nameText.setPadding(listPadding, listPadding, listPadding, listPadding);
				// Assumes every TREND entry is a TrendListData; any other class throws
				// ClassCastException here.
				Trend trend = ((TrendListFragment.TrendListData) listData).getTrend();
				nameText.setText(trend.getName());
				App.setAppTypeface(nameText);

				// tweet count
				TextView tweetCountText = holder.tweetCountText;
				int tweetVolume = trend.getTweetVolume();
				// A volume of 0 or less hides the count line.
				if (tweetVolume > 0) {
					// 件数があるのとき
					tweetCountText.setVisibility(View.VISIBLE);
					tweetCountText.setTextSize(FontSize.listDateSize);
					tweetCountText.setTextColor(ThemeColor.dateTextColor);
					tweetCountText.setLines(1);
					tweetCountText.setGravity(Gravity.FILL);
					tweetCountText.setPadding(listPadding, listPadding, listPadding, listPadding);
					// Grouping follows the default locale, so 12345 shows as "12,345" in an
					// English locale.
					String countString = NumberFormat.getNumberInstance().format(tweetVolume); // add digit group separator
					tweetCountText.setText(mActivity.getString(R.string.trend_tweet_count, countString));
					App.setAppTypeface(tweetCountText);
				} else {
					// 件数がないとき
					tweetCountText.setVisibility(View.GONE);
				}

			} else if (listData.type == ListData.Type.DUMMY_SPACER) {
				// dummy spacer
				DummySpacerListData dummySpacerListData = (DummySpacerListData) listData;
				// Bottom padding is the pixel size of toolbarHeight plus 2 dip, scaled by
				// heightRatio and truncated to int.
				int toolBarHeightPixels = (int) (AndroidUtil.resourcesDipToPixels(mActivity.getResources(), TPConfig.toolbarHeight + 2) * dummySpacerListData.heightRatio);

				TextView nameText = holder.nameText;
				nameText.setPadding(listPadding, listPadding, listPadding, toolBarHeightPixels);
				nameText.setText("");

				// tweet count
				holder.tweetCountText.setVisibility(View.GONE);
			}

			// セパレータ（水平線）の設定
			if (holder.backgroundDrawableDivider == null) {
				// Built once per holder from the divider color at that moment, so a later change
				// of that color does not reach holders that already have one.
				holder.backgroundDrawableDivider = MyRowAdapterUtil.createStateListDrawable(ThemeColor.listDividerColor, 256);
			}
			MyRowAdapterUtil.prepareDivider(holder.divider, holder.backgroundDrawableDivider, position, listData, items);

			// 上下に余白を表示
			holder.itemView.setPadding(0, 2, 0, 2);

			// Dummy spacer rows get no background.
			if (listData.type != ListData.Type.DUMMY_SPACER && ThemeColor.customBg) {
				// 背景の設定（ダミースペーサーの場合は背景なし）
				if (holder.backgroundDrawableNormal == null) {
					holder.backgroundDrawableNormal = MyRowAdapterUtil.createStateListDrawable(ThemeColor.bgColor, 256);
				}
				AndroidUtil.setBackgroundCompat(holder.itemView, holder.backgroundDrawableNormal);
			} else if (ThemeColor.customBg) {
				holder.itemView.setBackgroundResource(0);
			}
		}
	}

    @Override
    public MyRowAdapterForTrend.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    ViewHolder holder;
        final View view = inflater.inflate(R.layout.list_row_trend, parent, false);
	    {
		    holder = new ViewHolder(view);
		    holder.nameText = (TextView) view.findViewById(R.id.name_text);
		    holder.tweetCountText = (TextView) view.findViewById(R.id.tweet_count_text);
		    holder.divider = view.findViewById(R.id.my_list_divider);
		    view.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    // getAdapterPosition can be NO_POSITION (-1) while a layout is pending, and it
				    // is passed on unchanged. The listener passed to the constructor is called
				    // without a null check.
				    onItemClickListener.onItemClick(null, v, holder.getAdapterPosition(), 0);
			    }
		    });
		    view.setOnLongClickListener(new View.OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View v) {
				    return onItemLongClickListener.onItemLongClick(null, v, holder.getAdapterPosition(), 0);
			    }
		    });
		    view.setBackgroundResource(mBackgroundId);
            view.setTag(holder);
	    }
        return holder;
    }

	/**
	 * Assigned only in the constructor; every row created later uses this one value.
	 */
	private int mBackgroundId;
}
