/*
 * Builds, saves and loads ordered lists of panes. Saved lists are JSON arrays in which each
 * element is a pane's own JSON text stored as a string, not as a nested object. makeJsonText
 * writes them that way and loadFromJson reads each element back with getString.
 */
package com.fennoria;

import java.util.ArrayList;

import com.fennoria.PaneInfo.PaneType;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

public class PaneInfoFactory {
	/**
	 * 指定変数にデフォルト値を設定する
	 * @param dest 設定先リスト
	 * @return 指定したリストを返す
	 */
	public static ArrayList<PaneInfo> getDefaultHome(ArrayList<PaneInfo> dest) {
		// Clearing first means the list holds exactly these eleven panes, in this order.
		dest.clear();

		dest.add(new PaneInfo(PaneType.TREND));
		dest.add(new PaneInfo(PaneType.SEARCH));
		dest.add(new PaneInfo(PaneType.PROFILE));
		dest.add(new PaneInfo(PaneType.TIMELINE));
		dest.add(new PaneInfo(PaneType.REPLY));
		dest.add(new PaneInfo(PaneType.MYTWEET));
		dest.add(new PaneInfo(PaneType.FAVORITE));
		dest.add(new PaneInfo(PaneType.DM_THREAD_LIST));
		dest.add(new PaneInfo(PaneType.LISTS));
		dest.add(new PaneInfo(PaneType.RT_OF_ME));
		dest.add(new PaneInfo(PaneType.QUOTED_TWEETS));
		
		return dest;
	}
	
	/**
	 * 利用可能なタブ一式を取得する。
	 * デフォルトのタブに続けて、追加のタブを設定する。
	 * @param dest 設定先リスト
	 */
	public static void getHomeAvailablePanes(ArrayList<PaneInfo> dest) {
		// This is the same list object, so the caller's list receives the eleven defaults followed
		// by four more panes, fifteen in total.
		dest = getDefaultHome(dest);
		
		dest.add(new PaneInfo(PaneType.FOLLOW));
		dest.add(new PaneInfo(PaneType.FOLLOWER));
		dest.add(new PaneInfo(PaneType.SEARCH_USER));
		dest.add(new PaneInfo(PaneType.BLOCKS));
	}
	
	
	/**
	 * Jsonテキストからインポートする。
	 * @param dest
	 * @param jsonText
	 */
	public static void loadFromJson(
			ArrayList<PaneInfo> dest,
			String jsonText) {
		
		// The list is emptied first; if parsing fails, it keeps only the panes read before the
		// error.
		dest.clear();
		
		try {
			JSONArray rootArray = new JSONArray(jsonText);
			
			int count = rootArray.length();
			
			for (int i = 0; i < count; ++i) {
				// Each string element is parsed separately, and a pane that fails to parse comes
				// back as a TIMELINE pane rather than being skipped.
				dest.add(PaneInfo.fromJson(rootArray.getString(i)));
			}
		} catch (JSONException e) {
			DebugLog.logErrorWithException(e);
		}
	}

	/**
	 * Jsonテキストにエクスポートする。
	 * @param source
	 */
	public static String makeJsonText(ArrayList<PaneInfo> source) {
		JSONArray rootArray = new JSONArray();
		
		for (PaneInfo info : source) {
			// Each pane is added as a string, which is the shape loadFromJson expects.
			rootArray.put(info.toJsonText());
		} 
		
		return rootArray.toString();
	}

	/**
	 * リビジョン番号をもとにデータを移行する（現在は処理なし）。
	 * @param oldConfigRevision
	 * @param loadedMap
	 */
	static void migrateByRevision(int oldConfigRevision, ArrayList<PaneInfo> loadedMap) {
		// nop
	}
}
