/*
 * String helpers: an MD5 hex digest, regex capture of group 1 once or for every match, UTF-8 URL
 * encoding, URL decoding in a given charset and HTML entity unescaping. Failures are logged
 * through DebugLog and answered with a default, the input itself or an empty result instead of an
 * exception.
 */
package jp.quasatro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtil {
	
	public static String md5(String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			java.security.MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			// getBytes uses the platform default charset, UTF-8 on Android.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte b : messageDigest) {
				hexString.append(Integer.toHexString(0xFF & b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return "00000000000000000000000000000000";
	}

	///////////////////////////////////////////////////////////////////////////
	// 正規表現マッチング

	/**
	 * 正規表現による文字列マッチングユーティリティ.
	 * 
	 * patternに指定した正規表現にtargedGroupが一致する場合、その第1グループ部分（pattern中の括弧部分）
	 * の文字列を返す。
	 * 
	 * @param pattern
	 *            正規表現
	 * @param targedGroup
	 *            比較対象文字列
	 * @param defaultValue
	 *            初期値. パターンマッチに失敗した場合に返す値。
	 */
	public static String findFirstGroup(String pattern, String targedGroup,
											String defaultValue) {
		if (targedGroup == null) {
			return defaultValue;
		}

		try {
			// patternに一致するかどうかチェック
			Matcher mt = Pattern.compile(pattern, Pattern.DOTALL).matcher(
					targedGroup);
			// DOTALL lets . cross line breaks and find() takes the first match anywhere, e.g.
			// "\\?(.*)$" on "a?b=1" returns "b=1"; a pattern with no group makes group(1) throw,
			// which is logged and answered with defaultValue.
			if (mt.find()) {
				// 一致する場合は括弧部分の文字列を選択
				return mt.group(1);
			}
		} catch (Exception e) {
			DebugLog.logErrorWithMessage(e.getMessage(), e);
		}

		return defaultValue;
	}

	/**
	 * 正規表現を全部マッチング.
	 */
	public static String[] findAllGroups(String pattern, String targedGroup) {
		ArrayList<String> ret = new ArrayList<>();

		if (targedGroup == null) {
			DebugLog.logError("target is null");
			// fall through...
		} else {
			try {
				// patternに一致するかどうかチェック
				Matcher mt = Pattern.compile(pattern, Pattern.DOTALL).matcher(
						targedGroup);
				// Collects group 1 of each non-overlapping match in order; a null target or
				// invalid pattern gives an empty array.
				while (mt.find()) {
					// 最初のグループ部分の文字列を選択
					ret.add(mt.group(1));
				}
			} catch (Exception e) {
				DebugLog.logErrorWithMessage(e.getMessage(), e);
			}
		}

		return ret.toArray(new String[ret.size()]);
	}

	///////////////////////////////////////////////////////////////////////////
	// URL
	
	/**
	 * URL文字列エンコード（UTF-8）
	 */
	public static String urlEncode(String s) {
		try {
			// UTF-8 is always available, so the catch is not expected to run; form encoding turns
			// spaces into '+'.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugLog.logErrorWithException(e);
		}
		return s;
	}
	/**
	 * URL文字列デコード
	 */
	public static String urlDecode(String s, String encoding) {
		if (s == null) {
			return null;
		}
		
		String result = s;
		try {
			// An unknown encoding name leaves s unchanged; a malformed % sequence throws
			// IllegalArgumentException, which is not caught here.
			result = URLDecoder.decode(s, encoding);
		} catch (UnsupportedEncodingException e) {
			DebugLog.logErrorWithException(e);
		}
		return result;
	}
	
	/**
	 * エンティティ文字列をデコード
	 * &#32;
	 * &amp;
	 */
	public static String decodeHtmlEntities(String s) {
		if (s == null) {
			return null;
		}
		
		// For "&amp;&#65;" unescaping gives "&A"; decimal references that remain, e.g. when the
		// NumberFormatException path kept the input, are then deleted.
		String ret = s;
		// If unescaping throws NumberFormatException, the input is kept.
		try {
			ret = org.apache.commons.text.StringEscapeUtils.unescapeHtml4(ret);
		} catch (NumberFormatException e) {
			DebugLog.logWarnWithException(e);
		}
		
		// 残った数値文字参照は削除
		return ret.replaceAll("&#[0-9]+;", "");
	}
}
