/*
 * Builds one shared OkHttp client and performs GET requests with it, returning either a Response
 * or the body stream. fetchStream calls fetchWithRedirects, which calls fetchResponse once per
 * hop; when the client is set not to follow redirects, up to five requests are followed here by
 * hand. Each response is logged with status, content type, URL, elapsed time and idle pool count
 * when debug logging is on or on the emulator.
 */
package jp.quasatro.util;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.AlternativeHttpClientImpl;

public final class HttpUtil {
	
	/**
	 * Built on the first getHttpClient call and reused afterwards; the timeout fields are read
	 * only at that moment.
	 */
	private static OkHttpClient cachedHttpClient;
	private static int connectTimeoutMillis = 20000;
	private static int readTimeoutMillis = 2 * 60 * 1000;
	
	/**
	 * Fetch Response with redirect processing.
	 *
	 * @return null if failure
	 */
	public static Response fetchWithRedirects(final OkHttpClient httpClient, final String requestUrl) throws IOException {
		String url = requestUrl;

		// fetch
		if (!httpClient.followRedirects() || !httpClient.followSslRedirects()) {
			// okhttp3 側でリダイレクトしない設定の場合は自前でリダイレクト対応する
			for (int i=0 ; i<5 ; ++i) {

				// fetch response
				final Response result = fetchResponse(httpClient, url);

				final boolean is_redirect;
				switch (result.code()) {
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

				// Location is resolved against the URL of the request that produced this response,
				// so relative values such as /next work; if resolve gives null the raw header is
				// used. The response is closed because only its header is needed.
				final String location = result.header("Location");
				result.close();
				final HttpUrl resolved = result.request().url().resolve(location);
				url = (resolved != null) ? resolved.toString() : location;

				DebugLog.traceWithCaller(" redirected location:[" + url + "]");
			}
			// Reached after five requests all answered with redirects; four redirects still return
			// the final response from the fifth request.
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
	public static OkHttpClient getHttpClient() {
		if (cachedHttpClient != null) {
			return cachedHttpClient;
		}

		final OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// プロトコル
		final List<Protocol> protocols = new ArrayList<>();
		protocols.add(Protocol.HTTP_1_1);
		// HTTP/1.1 is always listed because OkHttp requires it; HTTP/2 is added only when the
		// twitter4j AlternativeHttpClientImpl flag is set.
		if (AlternativeHttpClientImpl.sPreferHttp2) {
			protocols.add(Protocol.HTTP_2);
		}
		builder.protocols(protocols);

		// At most 5 idle connections, each evicted after 300 ms without use.
		builder.connectionPool(new ConnectionPool(5, 300L, TimeUnit.MILLISECONDS));

		builder.followSslRedirects(true);

		// タイムアウト
		builder.connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
		builder.readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS);

		final OkHttpClient result = builder.build();

		cachedHttpClient = result;

		return result;
	}


	public static InputStream fetchStream(OkHttpClient httpClient, String url) throws IOException {
		final Response response = fetchWithRedirects(httpClient, url);
		if (response == null) {
			return null;
		}
		// The caller owns the stream and must close it, which also releases the response.
		return response.body().byteStream();
	}

	/**
	 * Build Response of the specified URL with okhttp3.
	 *
	 * @param httpClient okhttp3's HTTPClient.
	 */
	private static Response fetchResponse(OkHttpClient httpClient, String url) throws IOException {
		final long startTime = System.currentTimeMillis();

		// Request
		final Request request = new Request.Builder()
				.url(url)
				.method("GET", (RequestBody) null)
				.build();

		// fetching and waiting response
		final Call call = httpClient.newCall(request);
		// execute blocks the calling thread until the response headers arrive, so this must not
		// run on the main thread.
		final Response response = call.execute();

		DebugLog.logDebugElapsed("OkHttp3Util.getResponse : responseCode["
				+ response.code()
				+ "], contentType["
				+ response.header("content-type")
				+ "], url["
				+ url
				+ "] [{elapsed}ms] pool["
				+ httpClient.connectionPool().idleConnectionCount()
				+ "]", startTime);

		return response;
	}

}
