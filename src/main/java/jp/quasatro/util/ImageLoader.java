/*
 * Static helpers that fetch, decode, scale, crop, rotate and save bitmaps. Network loads go
 * through getImageStreamWithRedirect, which follows redirects with the shared OkHttp client and
 * rejects text responses; the stream is then either decoded directly or buffered (in memory, to a
 * file, or both) and decoded twice through a StreamSource, once for bounds and once with a sample
 * size chosen from the requested size. Content URIs get a bounds pass, a power-of-two sample size
 * and a rotation from ImageOrientation. Out-of-memory errors mostly become null results, except in
 * scaleToFill, which wraps them.
 */
package jp.quasatro.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import okhttp3.Response;

import com.fennoria.util.Twitter4JUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public final class ImageLoader {

    // src 以下で最大の 2 のべき乗を返す
    private static int previousPowerOfTwo(int src) {
        // Doubling loop: for src 6 it visits 2 and 4 and stops at 8, returning 4; any src below 2,
        // including zero and negatives, yields 1.
        int prev = 1;
        for (int i = 2; i <= src; i *= 2) {
            prev = i;
        }
        return prev;
    }

    /**
     * Decodes the full-size image with no sampling; returns null when the response is rejected,
     * decoding fails or memory runs out, while an IOException from the request propagates. Any
     * stream obtained is closed in the finally block.
     */
    public static Bitmap downloadImage(Context context, String imageUrl) throws IOException {

        DebugLog.logDebug("downloadImage[" + imageUrl + "]");

        Bitmap bitmapImage = null;

        InputStream is = null;
        try {
            is = getImageStreamWithRedirect(context, imageUrl);
            if (is == null) {
                DebugLog.logWarn(" downloadImage, image download error [" + imageUrl + "]");
            } else {
                Bitmap loadedBitmap = decodeStream(is, null);
                if (loadedBitmap == null) {
                    DebugLog.logWarn(" downloadImage, image download error [" + imageUrl + "]");
                } else {
                    bitmapImage = loadedBitmap;
                }
            }
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorWithException(e);
        } finally {
            if (is != null) {
                IoUtil.closeQuietly(is);
            }
        }

        return bitmapImage;
    }

    /**
     * Result of the sampled loaders: options holds the bounds pass, so outWidth/outHeight are the
     * source image size, and bitmap is the possibly downsampled decode.
     */
    public static final class DecodedBitmap {
        public Bitmap bitmap;
        public BitmapFactory.Options options;
    }

    /**
     * Takes the centered square whose side is the shorter edge; for example 400x300 yields the
     * 300x300 region starting at x=50. Square input is returned as the same object.
     */
    public static Bitmap cropToSquare(Bitmap src) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w != h) {
            if (w > h) {
                // horizontal
                src = Bitmap.createBitmap(src, (w - h) / 2, 0, h, h);
            } else {
                // vertical
                src = Bitmap.createBitmap(src, 0, (h - w) / 2, w, w);
            }
        }
        return src;
    }

    /**
     * Scales uniformly by the smaller ratio so the result fits inside the box: 1000x500 into
     * 200x200 uses min(0.2, 0.4)=0.2 and gives 200x100. Returns null for a non-positive source
     * size or on out of memory; originalBitmap must not be null.
     */
    public static Bitmap resizeBitmap(Bitmap originalBitmap, int desiredWidth, int desiredHeight) {
        Bitmap resizedBitmap = null;

        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();
        if (w > 0 && h > 0) {
            float scale_w = (float) desiredWidth / w;   // 0以上になるはず
            float scale_h = (float) desiredHeight / h;  // 0以上になるはず

            float scale = Math.min(scale_w, scale_h);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            try {
                resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, matrix, true);
            } catch (OutOfMemoryError e) {
                DebugLog.logErrorWithException(e);
            }

        } else {
            DebugLog.errorWithCaller("illegal image size[" + w + "," + h + "]");
        }

        return resizedBitmap;
    }

    /**
     * EXIF情報にあわせてbitmapを回転する
     */
    public static Bitmap applyExifRotation(Bitmap originalBitmap, Context context, Uri imageUri, String filePath) {

        DebugLog.traceWithCaller("start, uri[" + imageUri + "], context[" + (context == null ? "null" : "valid") + "], filePath[" + filePath + "]");

        // ファイルのExifから取得し、取れなければMediaStoreに問い合わせる
        int orientation = 0;
        if (filePath != null) {
            orientation = ImageOrientation.getOrientation(filePath);
            // -1 from either lookup means the angle is undetermined and becomes 0, so the bitmap
            // is then returned unrotated.
            if (orientation == -1) {
                DebugLog.warnWithCaller("fallback");
                orientation = ImageOrientation.queryOrientation(imageUri, context);
                if (orientation == -1) {
                    DebugLog.warnWithCaller("orientation不明");
                    orientation = 0;
                }
            }
        } else {
            orientation = ImageOrientation.queryOrientation(imageUri, context);
            if (orientation == -1) {
                DebugLog.warnWithCaller("orientation不明");
                orientation = 0;
            }
        }
        // Only a nonzero angle creates a new bitmap; otherwise the input object is returned as is.
        // Rotating by 90 or 270 swaps width and height in the result.
        if (orientation != 0) {
            DebugLog.traceWithCaller(" rotate start");
            long start = System.currentTimeMillis();

            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);  // 指定回転度数

            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

            DebugLog.traceWithCaller(" rotate end, elapsed[" + (System.currentTimeMillis() - start) + "]");
        }

        DebugLog.traceWithCaller("loaded");

        return originalBitmap;
    }

    /**
     * 画像を指定サイズに収まるようサンプリングして読み込み、EXIF情報にあわせて回転する。
     */
    public static Bitmap loadAndResizeImage(Uri imageUri, int iconWidth, int iconHeight, Context context, String pathName) {
        Bitmap originalBitmap = null;

        DebugLog.logDebug("loadAndResizeImage start [" + iconWidth + "," + iconHeight + "]");
        InputStream is = null;

        // サイズを取得してみる。
        DebugLog.logDebug(" get image info");
        // Bounds-only pass; null means the URI was null or could not be opened.
        BitmapFactory.Options imageInfo = readImageBounds(imageUri, context);
        if (imageInfo == null) {
            DebugLog.logError("image info error");
        } else {
            int originWidth = imageInfo.outWidth;
            int originHeight = imageInfo.outHeight;
            DebugLog.logDebug(" original size : " + originWidth + "x" + originHeight);

            // 縮小が必要かどうか、縮小率を計算する。
            DebugLog.logDebug(" resample");
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Sample size doubles until both integer-divided dimensions fit: 4000x3000 into
            // 500x500 tries 1, 2 and 4 and stops at 8 (500x375). If either requested size is not
            // positive, inSampleSize is left unset and the image is decoded at full size.
            if (iconWidth > 0 && iconHeight > 0) {
                int scaleRatio = 1;
                while (true) {
                    if (originWidth / scaleRatio <= iconWidth && originHeight / scaleRatio <= iconHeight) {
                        break;
                    }
                    scaleRatio *= 2;
                }
                options.inSampleSize = scaleRatio;
            }

            allowNativeAlloc(options);

            Bitmap loadedBitmap;
            // The URI is opened a second time because the bounds pass read and closed its own
            // stream.
            try {
                is = context.getContentResolver().openInputStream(imageUri);
                loadedBitmap = decodeStream(is, options);
                if (loadedBitmap == null) {
                    DebugLog.logError("decode error");
                    return null;
                }

            } catch (FileNotFoundException e) {
                DebugLog.logErrorWithException(e);
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        DebugLog.logErrorWithException(e);
                        return null;
                    }
                }
            }

            originalBitmap = applyExifRotation(loadedBitmap, context, imageUri, pathName);
        }

        return originalBitmap;
    }

    /**
     * Wraps unbuffered streams in BufferedInputStream before decoding; null options decode at full
     * size with default settings.
     */
    private static Bitmap decodeStream(InputStream is, BitmapFactory.Options options) {
        Bitmap loadedBitmap;
        if (is instanceof BufferedInputStream) {
            loadedBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            loadedBitmap = BitmapFactory.decodeStream(new BufferedInputStream(is), null, options);
        }
        return loadedBitmap;
    }

    /**
     * With inJustDecodeBounds set only the size fields are filled and no pixels are allocated. A
     * null URI, a missing file or a failing close gives null.
     */
    private static BitmapFactory.Options readImageBounds(Uri imageUri, Context context) {
        if (imageUri != null) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(imageUri);
                BitmapFactory.Options imageInfo = new BitmapFactory.Options();
                imageInfo.inJustDecodeBounds = true;
                decodeStream(is, imageInfo);
                return imageInfo;
            } catch (FileNotFoundException e) {
                DebugLog.logWarnWithMessage(e.getMessage(), e);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        DebugLog.logWarnWithMessage(e.getMessage(), e);
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only a BitmapDrawable with roundIcon set is replaced by a circular drawable; any other
     * drawable, including null, comes back unchanged.
     */
    public static Drawable roundDrawable(Context context, Drawable srcDrawable, boolean roundIcon) {
        Drawable drawable = srcDrawable;
        if (srcDrawable instanceof BitmapDrawable) {
            if (roundIcon) {
                final Bitmap originalBitmap = ((BitmapDrawable) srcDrawable).getBitmap();
                drawable = ImageLoader.createRoundedDrawable(context.getResources(), originalBitmap);
            }
        }

        return drawable;
    }

    /**
     * Non-square bitmaps are first cut to their centered square so the circle is taken from the
     * image center; null input gives null.
     */
    public static android.support.v4.graphics.drawable.RoundedBitmapDrawable createRoundedDrawable(Resources resources, Bitmap originalBitmap) {
        if (originalBitmap == null) {
            return null;
        }

        if (originalBitmap.getWidth() != originalBitmap.getHeight()) {
            // 正方形に切り抜く
            DebugLog.traceWithCaller("[" + originalBitmap.getWidth() + "x" + originalBitmap.getHeight() + "]");
            originalBitmap = ImageLoader.cropToSquare(originalBitmap);
        }

        android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(resources, originalBitmap);
        roundedDrawable.setCircular(true);

        roundedDrawable.setAntiAlias(true);

        return roundedDrawable;
    }

    /**
     * Returns filePath when writing succeeds and null when opening, compressing, flushing or
     * closing throws; the stream is closed on both paths.
     */
    private static String saveBitmapAsPng(String filePath, Bitmap originalBitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            if (out != null) {
                IoUtil.closeQuietly(out);
            }
            DebugLog.logWarnWithMessage(e.getMessage(), e);
            filePath = null;
        }
        return filePath;
    }

    /**
     * dirName is appended to the external image directory as the final path segment and the bitmap
     * is written there as PNG; the result is the written path, or null when the directory is
     * unavailable or writing fails.
     */
    public static String dumpBitmap(final String dirName, Bitmap originalBitmap, Context context) {
        String filePath = null;

        try {
            File picturesDir = StorageDirs.getExternalImageDir(context);
            if (picturesDir == null) {
                DebugLog.logWarn("dump error: media not mounted. [" + dirName + "]");
            } else {
                filePath = picturesDir.getAbsolutePath() + "/" + dirName;
                filePath = saveBitmapAsPng(filePath, originalBitmap);
            }
        } catch (Exception e) {
            DebugLog.logWarnWithMessage(e.getMessage(), e);
            // pass through
        }

        return filePath;
    }

    /**
     * 指定URLから画像をサンプルロードする。
     * 1度大容量メモリ上に展開したあと再度ストリーム化してサンプルロードするため処理コストが高いので注意。
     *
     * @param context   コンテキスト
     * @param imageUrl  画像URL
     * @param bufferFile   比較的大容量なバッファストレージ
     * @param reqWidth  要求サイズ
     * @param reqHeight 要求サイズ
     * @return デコードされたBitmap
     * @throws IOException I/O Exception
     */
    public static DecodedBitmap downloadImageWithSample(Context context, String imageUrl, File bufferFile, int reqWidth, int reqHeight) throws IOException {

        DecodedBitmap decodedBitmap = null;

        InputStream is = getImageStreamWithRedirect(context, imageUrl);
        if (is == null) {
            DebugLog.logWarn(" downloadImageWithSample, image download error [" + imageUrl + "]");
            return null;
        }

        // The whole body is kept in memory so it can be written to bufferFile and read twice for
        // decoding without a second download; the buffer grows past its initial capacity as
        // needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024); // とりあえず1MBで初期化
        if (IoUtil.copyStream(is, baos)) {
            // ダウンロード完了
        } else {
            // コピー失敗
            IoUtil.closeQuietly(is);
            return null;
        }

        // バッファファイルにも書き出し、書き込みに失敗したら削除する
        FileOutputStream fos = new FileOutputStream(bufferFile);
        try {
            fos.write(baos.toByteArray(), 0, baos.size());
        } catch (IOException e) {
            IoUtil.closeQuietly(fos);
            bufferFile.delete();
            return null;
        }
        IoUtil.closeQuietly(fos);

        // メモリ上のデータから展開してサンプルロード
        try {
            // ByteArrayStreamSource lets the bounds pass and the sampled decode read the same
            // bytes through mark and reset.
            final ByteArrayStreamSource streamSource = new ByteArrayStreamSource(new ByteArrayInputStream(baos.toByteArray()));
            decodedBitmap = decodeSampledStream(streamSource, reqWidth, reqHeight);
            if (decodedBitmap == null) {
                DebugLog.logWarn(" downloadImageWithSample, image download error [" + imageUrl + "]");
            }
        } catch (IOException e) {
            DebugLog.logErrorWithException(e);
        }

        return decodedBitmap;
    }

    /**
     * Lets decodeSampledStream read one source twice: mark is called before the first openStream,
     * and after reset the next openStream must again deliver data from the beginning.
     */
    interface StreamSource {
        InputStream openStream() throws FileNotFoundException;

        void mark();

        void reset();
    }

    /**
     * Always hands out the same in-memory stream; mark records the current position (the start,
     * when fresh) and reset returns to it, and ByteArrayInputStream ignores the read limit.
     */
    final static class ByteArrayStreamSource implements StreamSource {
        private final ByteArrayInputStream stream;

        public ByteArrayStreamSource(ByteArrayInputStream stream) {
            this.stream = stream;
        }

        @Override
        public final InputStream openStream() {
            return this.stream;
        }

        @Override
        public final void mark() {
            this.stream.mark(0);
        }

        @Override
        public final void reset() {
            this.stream.reset();
        }
    }

    /**
     * Opens the file lazily and caches the stream. mark does nothing because reset closes and
     * drops the stream, so the next openStream creates a new FileInputStream at offset zero.
     */
    final static class FileStreamSource implements StreamSource {
        private File file = null;
        private FileInputStream fileInputStream = null;

        public FileStreamSource(File file) {
            this.file = file;
        }

        @Override
        public final InputStream openStream() throws FileNotFoundException {
            if (this.fileInputStream == null) {
                this.fileInputStream = new FileInputStream(this.file);
            }
            return this.fileInputStream;
        }

        @Override
        public final void mark() {
        }

        @Override
        public final void reset() {
            IoUtil.closeQuietly(this.fileInputStream);
            this.fileInputStream = null;
        }
    }

    /**
     * ファイルからサンプルロードする。
     * bufferFile が既に存在することが前提。
     *
     * @param bufferFile   読み込むファイル
     * @param reqWidth  要求サイズ
     * @param reqHeight 要求サイズ
     * @return デコードされたBitmap
     * @throws IOException I/O Exception
     */
    public static DecodedBitmap loadSampledFile(final File bufferFile, int reqWidth, int reqHeight) throws IOException {
        final FileStreamSource streamSource = new FileStreamSource(bufferFile);
        DecodedBitmap decodedBitmap;
        try {
            decodedBitmap = decodeSampledStream(streamSource, reqWidth, reqHeight);
        } finally {
            // Runs even when decoding throws; openStream returns the cached stream, or opens one
            // if reset left none, and that stream is closed.
            IoUtil.closeQuietly(streamSource.openStream());
        }
        return decodedBitmap;
    }

    /**
     * Two passes: a bounds-only decode between mark and reset, then a real decode of the reopened
     * stream. The returned object carries the bounds options; null comes back when the decode
     * yields nothing or memory runs out.
     */
    private static DecodedBitmap decodeSampledStream(final StreamSource streamSource, int reqWidth, int reqHeight) throws IOException {
        DecodedBitmap decodedBitmap = null;

        final long startTime = System.currentTimeMillis();

        decodedBitmap = new DecodedBitmap();

        InputStream is = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        streamSource.mark();
        decodeStream(streamSource.openStream(), bitmapOptions);
        streamSource.reset();

        decodedBitmap.options = bitmapOptions;

        Bitmap loadedBitmap = null;
        try {
            is = streamSource.openStream();

            float widthRatio = bitmapOptions.outWidth / (float) reqWidth;
            float heightRatio = bitmapOptions.outHeight / (float) reqHeight;

            // Downsampling happens only when both ratios exceed 2. Example: 4000x3000 for 500x500
            // gives ratios 8 and 6; the smaller, floored to 6, becomes power of two 4, halved to
            // 2, so the image decodes at 2000x1500, still above the requested size. If either
            // ratio is 2 or less the full image is decoded.
            if (widthRatio > 2.0f && heightRatio > 2.0f) {
                // 画像ファイルが大きければ読み込み時にダウンサンプル
                BitmapFactory.Options reqBMPOptions = new BitmapFactory.Options();
                allowNativeAlloc(reqBMPOptions);

                // widthRatio と heightRatio の小さい方を採用
                double inSampleSize = (Math.floor(widthRatio > heightRatio ? heightRatio : widthRatio));
                reqBMPOptions.inSampleSize = previousPowerOfTwo((int) inSampleSize);
                if (reqBMPOptions.inSampleSize >= 2) {
                    // 1段階緩めに縮小する
                    reqBMPOptions.inSampleSize /= 2;
                }

                loadedBitmap = decodeStream(is, reqBMPOptions);
            } else {
                // さほど大きくないので縮小せずに読み込む
                loadedBitmap = decodeStream(is, null);
            }
            is.close();

            if (loadedBitmap == null) {
                return null;
            }

            DebugLog.logDebugElapsed(
                    " loadImageStreamWithSample: loaded"
                            + "[" + loadedBitmap.getWidth() + "x" + loadedBitmap.getHeight() + "]"
                            + " original[" + bitmapOptions.outWidth + "x" + bitmapOptions.outHeight + "]"
                            + " desired[" + reqWidth + "," + reqHeight + "]"
                            + " [{elapsed}ms]",
                    startTime);

            decodedBitmap.bitmap = loadedBitmap;

        } catch (OutOfMemoryError e) {
            DebugLog.logErrorWithException(e);
            return null;
        }

        return decodedBitmap;
    }

    /**
     * Applies only on API 10 and below; the field is set through reflection, and any failure, such
     * as the field being absent, is only logged.
     */
    private static void allowNativeAlloc(BitmapFactory.Options reqBMPOptions) {
        if (Build.VERSION.SDK_INT <= 10) {
            // Android 2.3 以前ではピクセルデータをネイティブ領域に確保する
            try {
                Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
                inNativeAlloc.set(reqBMPOptions, true);
            } catch (Exception e) {
                DebugLog.logWarnWithException(e);
            }
        }
    }

    /**
     * A null bitmap leaves the view as it was; the circular path builds its drawable without a
     * Resources object.
     */
    public static void setBitmapToView(ImageView imageView, Bitmap bitmap, boolean isCircleIcon) {
        if (bitmap != null) {
            if (isCircleIcon) {
                Drawable drawable = ImageLoader.createRoundedDrawable(null, bitmap);
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Bitmapを指定サイズで、アスペクト比を保持したままスケーリング（拡大＆画像切り取り）する。
     *
     * @param src        元画像
     * @param wantWidth  希望横幅
     * @param wantHeight 希望高さ
     * @return スケーリングしたビットマップ
     * @throws WrappedException メモリ不足の場合
     */
    public static Bitmap scaleToFill(Bitmap src, int wantWidth, int wantHeight) throws WrappedException {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // 同サイズならそのまま適用
        if (w == wantWidth && h == wantHeight) {
            return src;
        }

        // 希望サイズを覆う倍率
        float scaleRate = Math.max(
                (float) wantWidth / w,
                (float) wantHeight / h);

        // The crop size is the target divided back by the covering rate, centered in the source.
        // Example: 400x200 to 100x100 gives rate max(0.25, 0.5)=0.5, a 200x200 crop at x=100, y=0,
        // scaled down to 100x100.
        Matrix matrix = new Matrix();
        matrix.postScale(scaleRate, scaleRate);

        int scaleDownWidth = (int) (wantWidth / scaleRate);
        int scaleDownHeight = (int) (wantHeight / scaleRate);
        int x = (w - scaleDownWidth) / 2;   // 差分の半分
        int y = (h - scaleDownHeight) / 2;  // 差分の半分

        // A crop that truncates to zero width or height, as with a zero target side or an extreme
        // aspect ratio, returns null before createBitmap.
        if (scaleDownWidth == 0 || scaleDownHeight == 0) {
            return null;
        }

        try {
            src = Bitmap.createBitmap(src, x, y, scaleDownWidth, scaleDownHeight, matrix, true);
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorWithException(e);
            // Out of memory is rethrown wrapped in WrappedException, unlike the other helpers here
            // that return null.
            throw new WrappedException(e);
        }
        return src;
    }

    /**
     * 指定URLの画像にアクセスし、リダイレクトをたどってストリームを返す。
     *
     * @param context  コンテキスト
     * @param imageUrl 画像のURL
     * @return Inputストリーム
     * @throws IOException 通信エラー
     */
    private static InputStream getImageStreamWithRedirect(Context context, String imageUrl) throws IOException {

        InputStream is = null;
        Response response = HttpUtil.fetchWithRedirects(Twitter4JUtil.getOkHttpClient(context), imageUrl);
        if (response == null) {
            DebugLog.logError(" getImageAsStreamWithRedirect, request error[" + imageUrl + "]");
            return null;
        }

        // Responses declaring a text/ content type, such as text/html, are closed and rejected; a
        // response with no content-type header is accepted.
        final String contentType = response.header("content-type");
        if (contentType != null && contentType.startsWith("text/")) {
            DebugLog.logWarn(" getImageAsStreamWithRedirect, image load task error, invalid content-type [" + contentType + "]");
            response.close();
            return null;
        }

        // The caller owns the returned body stream and must close it, which also releases the
        // response.
        DebugLog.logDebug(" getImageAsStreamWithRedirect, decode start[" + imageUrl + "][" + contentType + "]");
        is = response.body().byteStream();
        return is;
    }

    /**
     * Unlike downloadImageWithSample, streams the body straight into bufferFile with no in-memory
     * copy and then decodes from the file through loadSampledFile. A failed copy deletes the
     * partial file; an IOException during copy or decode is logged and gives null.
     */
    public static DecodedBitmap downloadImageWithSampleToFile(Context context, String imageUrl, File bufferFile, int iconWidth, int iconHeight) throws IOException {
        DecodedBitmap decodedBitmap = null;

        InputStream is = getImageStreamWithRedirect(context, imageUrl);
        if (is == null) {
            DebugLog.logWarn(" downloadImageWithSample, image download error [" + imageUrl + "]");
            return null;
        }

        try {
            final FileOutputStream fos = new FileOutputStream(bufferFile);
            if (IoUtil.copyStream(is, fos)) {
                // ダウンロード完了
            } else {
                // コピー失敗
                IoUtil.closeQuietly(fos);
                bufferFile.delete();
                IoUtil.closeQuietly(is);
                return null;
            }

            // ファイルから展開してサンプルロード
            decodedBitmap = loadSampledFile(bufferFile, iconWidth, iconHeight);
            if (decodedBitmap == null) {
                DebugLog.logWarn(" downloadImageWithSample, image download error [" + imageUrl + "]");
            }
        } catch (IOException e) {
            IoUtil.closeQuietly(is);
            DebugLog.logErrorWithException(e);
            return null;
        }

        return decodedBitmap;
    }
}
