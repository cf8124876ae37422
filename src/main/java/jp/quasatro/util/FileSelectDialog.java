package jp.quasatro.util;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.quasatro.ui.AlertDialogWrapper;

/**
 * Simple file browser dialog: lists the parent, the subdirectories and the files whose extension
 * matches the given pattern. Choosing a directory opens it, choosing a file hands it to the
 * listener; Cancel hands null.
 */
public class FileSelectDialog {

    public interface FileSelectListener {
        void onClickFileSelect(File file);
    }

    public FileSelectListener listener;
    protected final Activity mActivity;
    /** Matched against the whole extension; null lists directories only and picks with OK. */
    private final String mExtensionRegex;

    public FileSelectDialog(Activity activity, String extensionRegex) {
        mActivity = activity;
        mExtensionRegex = extensionRegex;
    }

    public void open(String dirPath) {
        final File dir = new File(dirPath);
        final ArrayList<File> entries = new ArrayList<>();
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() || (mExtensionRegex != null && extensionOf(f).matches(mExtensionRegex))) {
                    entries.add(f);
                }
            }
        }
        Collections.sort(entries);
        final File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(0, parent);
        }
        final String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            final File f = entries.get(i);
            names[i] = (i == 0 && parent != null) ? "../" : f.getName() + (f.isDirectory() ? "/" : "");
        }

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(mActivity);
        builder.setTitle(dir.getAbsolutePath());
        builder.setItems(names, (dialog, which) -> {
            final File f = entries.get(which);
            if (f.isDirectory()) {
                open(f.getAbsolutePath());
            } else {
                select(f);
            }
        });
        if (mExtensionRegex == null) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> select(dir));
        }
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> select(null));
        builder.show();
    }

    private void select(File file) {
        if (listener != null) {
            listener.onClickFileSelect(file);
        }
    }

    private static String extensionOf(File f) {
        final String name = f.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
