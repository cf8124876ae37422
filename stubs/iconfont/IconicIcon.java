// Stand-in for the icon-font library's Iconic icon set; only the constants the app uses.
package iconfont;

public enum IconicIcon implements Icon {
    AT, DOWNLOAD, HASH, OK, PIN, STOP
}
