// Stand-in for the icon-font library's Entypo social icon set; only the constants the app uses.
package iconfont;

public enum EntypoSocialIcon implements Icon {
    TWITTER
}
