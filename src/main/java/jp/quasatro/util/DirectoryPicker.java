package jp.quasatro.util;

import android.app.Activity;

/**
 * Directory picker: the file browser listing directories only; OK picks the directory shown.
 */
public class DirectoryPicker extends FileSelectDialog {

    public interface OnFileSelectListener extends FileSelectListener {
    }

    public DirectoryPicker(Activity activity) {
        super(activity, null);
    }

    public void show(String dirPath) {
        open(dirPath);
    }
}
