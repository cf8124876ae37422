// Stand-in for the icon-font library's FontAwesome icon set; only the constants the app uses.
package iconfont;

public enum FontAwesomeIcon implements Icon {
    CHECK_EMPTY, COPY, FILE_ALT, FONT, LINK, PLAY_CIRCLE, PLUS_SIGN, REFRESH, TAGS, TEXT_HEIGHT, TEXT_WIDTH,
    TWITTER
}
