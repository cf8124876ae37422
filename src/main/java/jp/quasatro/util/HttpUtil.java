package jp.quasatro.util;

import b.aa;
import b.ab;
import b.w;
import b.x;
import b.y;
import b.z;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.AlternativeHttpClientImpl;

public final class HttpUtil {
	
	private static w cachedHttpClient;
	private static int connectTimeoutMillis = 20000;
	private static int readTimeoutMillis = 2 * 60 * 1000;
	
	/**
	 * Fetch Response with redirect processing.
	 *
	 * @return null if failure
	 */
	public static ab fetchWithRedirects(final w httpClient, final String requestUrl) throws IOException {
		// Each redirect hop is fetched again as a plain GET by fetchResponse.
		String url = requestUrl;

		// fetch
		if (!httpClient.x_2 || !httpClient.w_2) {
			// okhttp3 側でリダイレクトしない設定の場合は自前でリダイレクト対応する
			for (int i=0 ; i<5 ; ++i) {

				// fetch response
				final ab result = fetchResponse(httpClient, url);

				final boolean is_redirect;
				// Statuses 300, 301, 302, 303, 307 and 308 count as redirects. Anything else,
				// including errors, is returned to the caller.
				switch (result.c) {
					case HttpURLConnection.HTTP_MULT_CHOICE:
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HttpURLConnection.HTTP_SEE_OTHER:
					case 307:
					case 308:
						is_redirect = true;
						break;

					default:
						is_redirect = false;
				}

				if (!is_redirect) {
					return result;
				}

				url = result.a("Location");

				DebugLog.traceWithCaller(" redirected location:[" + url + "]");
			}
			DebugLog.traceWithCaller("too many redirects");
			return null;

		} else {
			// okhttp3 の処理でリダイレクトされる
			DebugLog.traceWithCaller("follow by okhttp3[" + url + "]");
			return fetchResponse(httpClient, url);
		}
	}

	/**
	 * Get okhttp3's HttpClient.
	 *
	 * Singleton instance.
	 */
	public static w getHttpClient() {
		// One client is shared process-wide. Later changes to the timeout fields or sPreferHttp2
		// do not affect a client that has already been built.
		if (cachedHttpClient != null) {
			return cachedHttpClient;
		}

		final w.a_2 builder = new w.a_2();

		// プロトコル
		final List<x> protocols = new ArrayList<>();
		// HTTP/1.1 is always offered. HTTP/2 is added only when sPreferHttp2 is set.
		protocols.add(x.HTTP_1_1);
		if (AlternativeHttpClientImpl.sPreferHttp2) {
			protocols.add(x.HTTP_2);
		}
		builder.a(protocols);

		builder.s = new b.i(300L, TimeUnit.MILLISECONDS);

		builder.u = true;

		// タイムアウト
		builder.a(connectTimeoutMillis, TimeUnit.MILLISECONDS);
		// Reads time out after 2*60*1000 = 120,000 ms. Connects time out after 20,000 ms.
		builder.b(readTimeoutMillis, TimeUnit.MILLISECONDS);

		final w result = builder.b();

		cachedHttpClient = result;

		return result;
	}


	/**
	 * Returns null when the redirect limit is hit. Otherwise the caller owns the returned stream
	 * and must close it.
	 */
	public static InputStream fetchStream(w httpClient, String url) throws IOException {
		final ab response = fetchWithRedirects(httpClient, url);
		if (response == null) {
			return null;
		}
		return response.g.c();
	}

	/**
	 * Build Response of the specified URL with okhttp3.
	 *
	 * @param httpClient okhttp3's HTTPClient.
	 */
	private static ab fetchResponse(w httpClient, String url) throws IOException {
		final long startTime = System.currentTimeMillis();

		// Request
		final z request = new z.a_2()
				.a(url)
				.a("GET", (aa) null)
				.b();

		// fetching and waiting response
		final y call = y.a(httpClient, request, false);
		final ab response = call.a();

		DebugLog.logDebugElapsed("OkHttp3Util.getResponse : responseCode["
				+ response.c
				+ "], contentType["
				+ response.a("content-type")
				+ "], url["
				+ url
				+ "] [{elapsed}ms] pool["
				+ httpClient.u.a()
				+ "]", startTime);

		return response;
	}

}
