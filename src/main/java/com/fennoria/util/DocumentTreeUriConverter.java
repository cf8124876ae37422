package com.fennoria.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * SAF tree URI to a file system path for display, e.g. ".../tree/primary%3APictures%2FFoo" to
 * "/storage/emulated/0/Pictures/Foo" and ".../tree/1234-5678%3ADCIM" to "/storage/1234-5678/DCIM".
 */
public class DocumentTreeUriConverter {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        final String[] split = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        final String volumePath = "primary".equalsIgnoreCase(split[0])
                ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0];
        return split.length < 2 || split[1].isEmpty() ? volumePath : volumePath + File.separator + split[1];
    }
}
