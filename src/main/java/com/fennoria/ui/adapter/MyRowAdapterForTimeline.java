/*
 * Shows a linked list of ListData rows in a RecyclerView timeline, using one row layout and
 * handing all drawing to a TimelineRenderer built from the same items and Config. The row root,
 * thumbnail, reply icon, photos, video marks and quote border all send their clicks back to this
 * adapter. The adapter finds the row's position through the RecyclerView it is attached to and
 * passes the event, with its item, to Config.onRowClickListener. Before each bind it cancels the
 * holder's pending AsyncTasks and resets the photo tags, then it calls render. The RecyclerView
 * reference is held only between attach and detach, and clicks outside that window are ignored.
 */
package com.fennoria.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.data.ListData;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.quasatro.util.DebugLog;

public class MyRowAdapterForTimeline extends RecyclerView.Adapter<MyRowAdapterForTimeline.ViewHolder>
	implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Callbacks that onClick and onLongClick forward to. Position is the adapter position, already
	 * checked to be inside renderer.items. imageIndex runs from 0 to 4 for photo slots 1 to 5,
	 * whether the photo or its video mark was touched. The boolean results are returned to Android
	 * as the long-click result.
	 */
	public static interface OnRowClickListener {
		public void onClick(ListData data, int position, View view);

		public boolean onLongClick(ListData data, int position, View view);

		public void onClickThumbnail(ListData data, int position);

		public boolean onLongClickThumbnail(ListData data, int position);

		public void onClickQuoteArea(ListData data, int position);

		public void onClickReplyThumbnail(ListData data, int position);

		public void onClickPicture(View view, ListData data, int position, int imageIndex);

		public boolean onLongClickPicture(View view, ListData data, int position, int imageIndex);
	}

	/**
	 * Per-list options held by the renderer; within this file only onRowClickListener (click
	 * dispatch) and disableMute (getFirstNonMuteItemPosition) are read.
	 */
	public static class Config {

		public long myUserId;

		// 行クリックリスナ
		public OnRowClickListener onRowClickListener = null;

		// ImageGetter
		public Html.ImageGetter mImageGetter = null;

		// true の場合はミュート対象も表示する
		public boolean disableMute = false;

		// テキストは表示せず画像のみ表示するモード
		public boolean imageOnlyMode = false;

		// 選択モード
		public boolean showSelection = false;

		public boolean showMutualFollowMark = false;

		public boolean showFollowCount = false;

	}

	private final LayoutInflater inflater;
	public final TimelineRenderer renderer;
	private RecyclerView mRecyclerView;

	/**
	 * Caches the views of list_row_timeline once per inflated row. The mode methods below switch
	 * whole groups of those views on or off together.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView tweetSelectedMark;         // ツイート選択マーク
		public View leftLabelColorIndicator;     // セル左端の縦長の色表示
		public View dummySpacer;     // ダミースペーサー表示用
		public final View pagerRefreshProgress;               // ページャモード時のプログレス
		public final ImageView pagerMoreIcon;                // ページャモード時の「もっと見る」アイコン

		public ImageView thumbImage;
		public ImageView replyUserIcon;
		public TextView nameLineText;
		public TextView dateText;
		public TextView bodyText;
		public TextView favoriteSourceLineText;
		public ImageView retweetIcon;
		public ImageView retweetUserIcon;
		public TextView retweetFollowCountLineText;
		public ImageView photoImage1;
		public ImageView photoImage2;
		public ImageView photoImage3;
		public ImageView photoImage4;
		public ImageView photoImage5;
		public ImageView photoImage1VideoMark;
		public ImageView photoImage2VideoMark;
		public ImageView photoImage3VideoMark;
		public ImageView photoImage4VideoMark;
		public ImageView photoImage5VideoMark;
		public final View linearlayoutForRTLine;
		public View statusAreaLeftTopSpace;
		public View statusAreaLeftBottomSpace;

		public View divider;

		// 引用ツイート領域
		public View quoteAreaBorder;                // 引用ツイート領域枠
		public TextView quoteNameLineText;
		public TextView quoteBodyText;
		public ImageView quotePhotoImage1;
		public ImageView quotePhotoImage1VideoMark;

		public ViewHolder(View v) {
			super(v);

			tweetSelectedMark = (ImageView) v.findViewById(R.id.tweet_select_mark);
			leftLabelColorIndicator = v.findViewById(R.id.left_label_color_indicator);
			dummySpacer = v.findViewById(R.id.dummy_spacer);

			// ここから下はview
			thumbImage = (ImageView) v.findViewById(R.id.thumb_image);
			replyUserIcon = (ImageView) v.findViewById(R.id.reply_user_thumb_icon);
			nameLineText = (TextView) v.findViewById(R.id.name_line_text);
			dateText = (TextView) v.findViewById(R.id.date_text);
			bodyText = (TextView) v.findViewById(R.id.body_text);
			favoriteSourceLineText = (TextView) v.findViewById(R.id.favorite_source_line_text);
			retweetIcon = (ImageView) v.findViewById(R.id.retweet_icon);
			retweetUserIcon = (ImageView) v.findViewById(R.id.retweet_user_icon);
			retweetFollowCountLineText = (TextView) v.findViewById(R.id.retweet_follow_count_line_text);
			photoImage1 = (ImageView) v.findViewById(R.id.photo_image1);
			photoImage2 = (ImageView) v.findViewById(R.id.photo_image2);
			photoImage3 = (ImageView) v.findViewById(R.id.photo_image3);
			photoImage4 = (ImageView) v.findViewById(R.id.photo_image4);
			photoImage5 = (ImageView) v.findViewById(R.id.photo_image5);
			photoImage1VideoMark = (ImageView) v.findViewById(R.id.photo_image1_video_mark);
			photoImage2VideoMark = (ImageView) v.findViewById(R.id.photo_image2_video_mark);
			photoImage3VideoMark = (ImageView) v.findViewById(R.id.photo_image3_video_mark);
			photoImage4VideoMark = (ImageView) v.findViewById(R.id.photo_image4_video_mark);
			photoImage5VideoMark = (ImageView) v.findViewById(R.id.photo_image5_video_mark);

			divider = v.findViewById(R.id.my_list_divider);

			pagerRefreshProgress = v.findViewById(R.id.pagerRefreshProgress);
			pagerMoreIcon = (ImageView) v.findViewById(R.id.pagerMoreIcon);

			linearlayoutForRTLine = v.findViewById(R.id.linearlayoutForRTLine);

			statusAreaLeftTopSpace = v.findViewById(R.id.status_area_left_top_space);
			statusAreaLeftBottomSpace = v.findViewById(R.id.status_area_left_bottom_space);

			// 引用ツイート
			quoteAreaBorder = v.findViewById(R.id.quote_area_border);
			quoteNameLineText = (TextView) v.findViewById(R.id.quote_name_line_text);
			quoteBodyText = (TextView) v.findViewById(R.id.quote_body_text);
			quotePhotoImage1 = (ImageView) v.findViewById(R.id.quote_photo_image1);
			quotePhotoImage1VideoMark = (ImageView) v.findViewById(R.id.quote_photo_image1_video_mark);

		}

		/**
		 * Assigned on every bind; click dispatch does not use it and asks the RecyclerView for the
		 * position instead.
		 */
		public int currentPosition = 0; // 対応するデータの位置

		/**
		 * Calls setVisibility on each listed view without a null check, so every id must exist in
		 * the row layout. Showing the status area also makes the quote views visible, so any quote
		 * view that should stay hidden must be hidden after this call.
		 */
		private void _showStatusArea(boolean show) {
			int v = show ? View.VISIBLE : View.GONE;
			View[] views = {
				statusAreaLeftTopSpace,
				thumbImage,
				replyUserIcon,
				nameLineText,
				dateText,
				bodyText,
				photoImage1, photoImage1VideoMark,
				photoImage2, photoImage2VideoMark,
				photoImage3, photoImage3VideoMark,
				photoImage4, photoImage4VideoMark,
				photoImage5, photoImage5VideoMark,
				favoriteSourceLineText,
				linearlayoutForRTLine,
				statusAreaLeftBottomSpace,
			};
			for (View view : views) {
				view.setVisibility(v);
			}

			_showQuoteArea(show);
		}

		public void _showQuoteArea(boolean show) {
			int v = show ? View.VISIBLE : View.GONE;
			View views[] = {
				quoteAreaBorder,
				quoteNameLineText,
				quoteBodyText,
				quotePhotoImage1,
				quotePhotoImage1VideoMark,
			};
			for (View view : views) {
				view.setVisibility(v);
			}
		}

		/**
		 * The three mode methods each set the pager icon, progress, status area, color indicator
		 * and spacer. A recycled holder therefore never keeps views from the mode it was last
		 * shown in.
		 */
		public void showAsPagerMode() {
			pagerMoreIcon.setVisibility(View.VISIBLE);
			pagerRefreshProgress.setVisibility(View.VISIBLE);
			_showStatusArea(false);
			leftLabelColorIndicator.setVisibility(View.GONE);
			dummySpacer.setVisibility(View.GONE);
		}

		public void showAsDummySpacerMode() {
			pagerMoreIcon.setVisibility(View.GONE);
			pagerRefreshProgress.setVisibility(View.GONE);
			_showStatusArea(false);
			leftLabelColorIndicator.setVisibility(View.GONE);
			dummySpacer.setVisibility(View.VISIBLE);
		}

		/**
		 * Does not touch tweetSelectedMark or divider, so a holder hidden earlier by mute() keeps
		 * those two views hidden unless they are set again elsewhere.
		 */
		public void showAsStatusMode() {
			pagerMoreIcon.setVisibility(View.GONE);
			pagerRefreshProgress.setVisibility(View.GONE);
			_showStatusArea(true);
			leftLabelColorIndicator.setVisibility(View.VISIBLE);
			dummySpacer.setVisibility(View.GONE);
		}

		/**
		 * Overwrites the tag of every photo and video-mark view with a fixed string on each bind.
		 * A recycled holder therefore does not carry the tag from the row it showed before.
		 */
		public void setDummyUrlToPhotoImages() {
			photoImage1.setTag("dummy image url1");
			photoImage2.setTag("dummy image url2");
			photoImage3.setTag("dummy image url3");
			photoImage4.setTag("dummy image url4");
			photoImage5.setTag("dummy image url5");
			photoImage1VideoMark.setTag("dummy image url1");
			photoImage2VideoMark.setTag("dummy image url2");
			photoImage3VideoMark.setTag("dummy image url3");
			photoImage4VideoMark.setTag("dummy image url4");
			photoImage5VideoMark.setTag("dummy image url5");
		}

		/**
		 * replyUserIcon gets a click listener here but no long-click listener below; the quote
		 * border is registered separately in onCreateViewHolder.
		 */
		public void setImageClickListener(View.OnClickListener onClickListener) {
			thumbImage.setOnClickListener(onClickListener);
			replyUserIcon.setOnClickListener(onClickListener);
			photoImage1.setOnClickListener(onClickListener);
			photoImage2.setOnClickListener(onClickListener);
			photoImage3.setOnClickListener(onClickListener);
			photoImage4.setOnClickListener(onClickListener);
			photoImage5.setOnClickListener(onClickListener);
			photoImage1VideoMark.setOnClickListener(onClickListener);
			photoImage2VideoMark.setOnClickListener(onClickListener);
			photoImage3VideoMark.setOnClickListener(onClickListener);
			photoImage4VideoMark.setOnClickListener(onClickListener);
			photoImage5VideoMark.setOnClickListener(onClickListener);
		}

		public void setImageLongClickListener(View.OnLongClickListener onLongClickListener) {
			thumbImage.setOnLongClickListener(onLongClickListener);
			photoImage1.setOnLongClickListener(onLongClickListener);
			photoImage2.setOnLongClickListener(onLongClickListener);
			photoImage3.setOnLongClickListener(onLongClickListener);
			photoImage4.setOnLongClickListener(onLongClickListener);
			photoImage5.setOnLongClickListener(onLongClickListener);
			photoImage1VideoMark.setOnLongClickListener(onLongClickListener);
			photoImage2VideoMark.setOnLongClickListener(onLongClickListener);
			photoImage3VideoMark.setOnLongClickListener(onLongClickListener);
			photoImage4VideoMark.setOnLongClickListener(onLongClickListener);
			photoImage5VideoMark.setOnLongClickListener(onLongClickListener);
		}

		// 対応するツイートがミュートの場合の処理
		public void mute() {
			// Unlike the display modes, also hides the selection mark and divider, so the muted
			// row collapses to nothing visible.
			pagerMoreIcon.setVisibility(View.GONE);
			pagerRefreshProgress.setVisibility(View.GONE);
			tweetSelectedMark.setVisibility(View.GONE);
			_showStatusArea(false);
			leftLabelColorIndicator.setVisibility(View.GONE);
			dummySpacer.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		// 画像を隠す
		public void hidePhotoArea() {
			photoImage1.setVisibility(View.GONE);
			photoImage2.setVisibility(View.GONE);
			photoImage3.setVisibility(View.GONE);
			photoImage4.setVisibility(View.GONE);
			photoImage5.setVisibility(View.GONE);
			photoImage1VideoMark.setVisibility(View.GONE);
			photoImage2VideoMark.setVisibility(View.GONE);
			photoImage3VideoMark.setVisibility(View.GONE);
			photoImage4VideoMark.setVisibility(View.GONE);
			photoImage5VideoMark.setVisibility(View.GONE);
		}

		// background
		public StateListDrawable backgroundDrawableNormal;
		public StateListDrawable backgroundDrawableDivider;
		public StateListDrawable backgroundDrawableRT;
		public StateListDrawable backgroundDrawableMention;

		// バインド時にキャンセルする処理
		public ArrayList<AsyncTask> tasks = new ArrayList<AsyncTask>();
	}

	/**
	 * Both getItemCount and the click handlers read renderer.items, so the list given to
	 * TimelineRenderer is the one this adapter counts and indexes. A null config ends in
	 * IllegalArgumentException.
	 */
	public MyRowAdapterForTimeline(Activity activity, MyFragment myFragment, long myUserId, LinkedList<ListData> items, Config config) {
		renderer = new TimelineRenderer(activity, myFragment, myUserId, items, config);
        inflater = LayoutInflater.from(activity);

		if (config == null) {
			throw new IllegalArgumentException("config must not be null");
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		// Kept so that getItemPosition can map a clicked view back to an adapter position.
		mRecyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);

		mRecyclerView = null;
	}

	/**
	 * Finds the row root above the clicked child and asks the RecyclerView for its adapter
	 * position. It returns -1 when detached, when no root is found, or when the position is
	 * outside 0..size-1. That includes RecyclerView's NO_POSITION (-1), and position 10 in a
	 * 10-item list.
	 */
	private int getItemPosition(View childView) {
		if (mRecyclerView != null) {
			View rootView = MyRowAdapterUtil.findRootView(childView);
			if (rootView == null) {
				DebugLog.warnWithCaller("but root view not found");
			} else {
				int pos = mRecyclerView.getChildAdapterPosition(rootView);
				DebugLog.traceWithCaller("[" + pos + "]");
				if (pos < 0 || pos >= renderer.items.size()) {
					DebugLog.errorWithCaller("invalid position[" + pos + "]");
				} else {
					return pos;
				}
			}
		}

		return -1;
	}

	@Override
	public void onClick(View view) {
		// A negative position means the row can no longer be matched to data, so the click is
		// dropped.
		int pos = getItemPosition(view);
		if (pos < 0) {
			return;
		}

		DebugLog.logDebug("MyRowAdapterForTimeline: onClick[" + pos + "]");

		ListData data = renderer.items.get(pos);
		OnRowClickListener onRowClickListener = renderer.config.onRowClickListener;

		// A null item or a missing listener makes the click a no-op. Ids not listed below, such as
		// other children that share this listener, fall to default and do nothing.
		if (data != null && onRowClickListener != null) {
			switch (view.getId()) {
				case R.id.list_row_root:
					onRowClickListener.onClick(data, pos, view);
					break;
				case R.id.thumb_image:
					onRowClickListener.onClickThumbnail(data, pos);
					break;
				case R.id.reply_user_thumb_icon:
					onRowClickListener.onClickReplyThumbnail(data, pos);
					break;
				// Each photo slot and its video mark share one case, so tapping either reports the
				// same index: photo_image3 or photo_image3_video_mark gives 2.
				case R.id.photo_image1:
				case R.id.photo_image1_video_mark:
					onRowClickListener.onClickPicture(view, data, pos, 0);
					break;
				case R.id.photo_image2:
				case R.id.photo_image2_video_mark:
					onRowClickListener.onClickPicture(view, data, pos, 1);
					break;
				case R.id.photo_image3:
				case R.id.photo_image3_video_mark:
					onRowClickListener.onClickPicture(view, data, pos, 2);
					break;
				case R.id.photo_image4:
				case R.id.photo_image4_video_mark:
					onRowClickListener.onClickPicture(view, data, pos, 3);
					break;
				case R.id.photo_image5:
				case R.id.photo_image5_video_mark:
					onRowClickListener.onClickPicture(view, data, pos, 4);
					break;
				case R.id.quote_area_border:
					onRowClickListener.onClickQuoteArea(data, pos);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returning false tells Android the long press was not consumed. That happens on an unmatched
	 * position, a null item or listener, and ids such as the reply icon or quote border that have
	 * no long-click case.
	 */
	@Override
	public boolean onLongClick(View view) {
		int pos = getItemPosition(view);
		if (pos < 0) {
			return false;
		}

		ListData data = renderer.items.get(pos);
		OnRowClickListener onRowClickListener = renderer.config.onRowClickListener;

		if (data != null && onRowClickListener != null) {
			switch (view.getId()) {
				case R.id.list_row_root:
					return onRowClickListener.onLongClick(data, pos, view);
				case R.id.thumb_image:
					return onRowClickListener.onLongClickThumbnail(data, pos);
				case R.id.photo_image1:
				case R.id.photo_image1_video_mark:
					return onRowClickListener.onLongClickPicture(view, data, pos, 0);
				case R.id.photo_image2:
				case R.id.photo_image2_video_mark:
					return onRowClickListener.onLongClickPicture(view, data, pos, 1);
				case R.id.photo_image3:
				case R.id.photo_image3_video_mark:
					return onRowClickListener.onLongClickPicture(view, data, pos, 2);
				case R.id.photo_image4:
				case R.id.photo_image4_video_mark:
					return onRowClickListener.onLongClickPicture(view, data, pos, 3);
				case R.id.photo_image5:
				case R.id.photo_image5_video_mark:
					return onRowClickListener.onLongClickPicture(view, data, pos, 4);
				default:
					break;
			}
		}

		return false;
    }

	/**
	 * Scans from the top and skips null entries. Any non-status entry counts at once; a status
	 * counts only if its id is missing from App.sMuteStatusIdCache. Example: [muted status, muted
	 * status, unmuted status] gives 2. With mute enabled, an empty or fully muted list gives -1.
	 * With disableMute set, the answer is 0 even for an empty list.
	 */
	public int getFirstNonMuteItemPosition() {
		// すべてミュートの場合は -1 を返す
		int firstNonMuteStatusPosition = -1;
		if (!renderer.config.disableMute) {
			for (int i = 0; i < renderer.items.size(); ++i) {
				ListData data = renderer.items.get(i);
				if (data == null) {
					continue;
				}
				if (data.type != ListData.Type.STATUS) {
					// status以外はミュートとは無関係なのでそのまま返す
					firstNonMuteStatusPosition = i;
					break;
				}

				// status
				long targetStatusId = data.getId();
				if (App.sMuteStatusIdCache.get(targetStatusId) == null) {
					// みつかった
					firstNonMuteStatusPosition = i;
					break;
				}
			}
		} else {
			// すべてミュート無効なので0番目
			firstNonMuteStatusPosition = 0;
		}
		return firstNonMuteStatusPosition;
	}

	@Override
	public int getItemCount() {
		return renderer.items.size();
	}

	/**
	 * Identity comparison, not equals(), so only the very same fragment instance matches.
	 */
	public boolean isSameFragment(MyFragment fragment) {
		return this.renderer.mFragment == fragment;
	}

	public boolean isSameActivity(Activity expectedActivity) {
		return this.renderer.mActivity == expectedActivity;
	}

	/**
	 * The adapter itself is the click and long-click listener for the root and for every image,
	 * which is why the dispatch in onClick and onLongClick switches on view id. The holder is also
	 * stored as the root view's tag.
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// 1行のレイアウト（１種類だけなので viewType は未使用）
		View v = inflater.inflate(R.layout.list_row_timeline, parent, false);
		ViewHolder holder = new ViewHolder(v);

		// クリックリスナ
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);

		// 各画像へのクリックリスナ
		holder.setImageClickListener(this);
		holder.setImageLongClickListener(this);
		holder.quoteAreaBorder.setOnClickListener(this);

		// タグ
		v.setTag(holder);

		return holder;
    }

	/**
	 * Tasks started for the row this holder showed earlier are cancelled with interruption before
	 * it is bound to a new row, and the list is cleared so they are not cancelled again.
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// 既存のAsyncTaskをキャンセル
		if (!holder.tasks.isEmpty()) {
			for (AsyncTask task : holder.tasks) {
				task.cancel(true);
			}
			holder.tasks.clear();
		}

		holder.currentPosition = position;

		holder.setDummyUrlToPhotoImages();

		// For a null entry render is skipped, so the holder keeps its previous content apart from
		// the reset tags and position.
		ListData data = renderer.items.get(position);
		if (data != null) {
			renderer.render(holder, position, data);
		}
	}

}
