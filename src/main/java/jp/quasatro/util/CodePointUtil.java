package jp.quasatro.util;

/**
 * Code-point arrays for tweet entity indices, which count code points, while Java strings and
 * spans count UTF-16 units (a supplementary character is two units).
 */
public final class CodePointUtil {

    public static int[] toCodePoints(String text) {
        final int[] points = new int[text.codePointCount(0, text.length())];
        for (int i = 0, j = 0; j < points.length; j++) {
            points[j] = text.codePointAt(i);
            i += Character.charCount(points[j]);
        }
        return points;
    }

    /**
     * Number of code points in codePoints[from, to) that take two UTF-16 units: the extra units
     * to add to code-point indices to get string indices.
     */
    public static int countUnits(int[] codePoints, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (Character.isSupplementaryCodePoint(codePoints[i])) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of two-unit code points from codePoints[from] up to the UTF-16 index utf16Index:
     * subtract it from a string index to get the code-point index.
     */
    public static int surrogateOffset(int[] codePoints, int from, int utf16Index) {
        int count = 0;
        for (int i = from, units = from; i < codePoints.length && units < utf16Index; i++) {
            int n = Character.charCount(codePoints[i]);
            count += n - 1;
            units += n;
        }
        return count;
    }
}
