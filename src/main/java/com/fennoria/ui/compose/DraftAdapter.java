/*
 * Shows saved drafts, each a JSONObject, as two-line list rows. getView reuses the recycled row
 * when one is given. The first line shows the body with line breaks removed, in green when the
 * draft was auto-saved. The second line shows the saved time plus tags for attached photos and
 * auto save.
 */
package com.fennoria.ui.compose;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennoria.R;
import com.fennoria.ThemeColor;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

class DraftAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * The same list handed to the ArrayAdapter superclass, so rows read it directly by position.
	 */
	private final ArrayList<JSONObject> mItems;
	private final LayoutInflater mInflater;
	private Activity mActivity;

	public DraftAdapter(Activity activity, ArrayList<JSONObject> items, LayoutInflater inflater) {
		super(activity, R.layout.my_simple_list_item_2, items);
		this.mActivity = activity;
		this.mItems = items;
		this.mInflater = inflater;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			final int layoutId = R.layout.my_simple_list_item_2;
			view = mInflater.inflate(layoutId, null);
		}

		JSONObject item = mItems.get(position);
		// A missing body shows as empty text.
		String text = item.optString("body", "");
		// 改行文字列を削除
		text = Pattern.compile("[\r\n]", Pattern.DOTALL).matcher(text).replaceAll("");

		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(text);
		if (item.optBoolean("auto_save", false)) {
			textView.setTextColor(0xff009944);	// 自動保存
		} else {
			textView.setTextColor(ThemeColor.bodyTextColor);
		}

		// タイムスタンプ
		final long date = item.optLong("saved_at", 0);
		String dateString = TPUtil.myFormatDateText(mActivity, new Date(date)).toString();

		// 画像
		if (item.optString("attached_filename4", null) != null) {
			dateString += " [photo4]";
		} else if (item.optString("attached_filename3", null) != null) {
			dateString += " [photo3]";
		} else if (item.optString("attached_filename2", null) != null) {
			dateString += " [photo2]";
		} else if (item.optString("attached_filename1", null) != null
				|| item.optString("attached_filename", null) != null) {
			// Jsonのフォーマットver1の名前とver2の名前の両方を判定する
			dateString += " [photo]";
		}

		if (item.optBoolean("auto_save", false)) {
			dateString += " [auto save]";
		}
		
		textView = (TextView) view.findViewById(android.R.id.text2);
		textView.setText(dateString);
		
		return view;
	}
}
