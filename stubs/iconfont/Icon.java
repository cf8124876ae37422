// Stand-in for the icon-font library's icon interface (IconicDroid-style Icon); not served by any registry.
package iconfont;

public interface Icon {
}
