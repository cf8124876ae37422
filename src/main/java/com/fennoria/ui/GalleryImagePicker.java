/*
 * Activity that hosts the image-picking screens and returns the chosen image URIs to its caller.
 * It starts with GalleryFolderPickerFragment, and myChangeFragment swaps in a folder's image grid
 * on the back stack. The fragments edit mSelectedUriList directly and call myUpdateWidgets to
 * refresh the title and OK button. OK returns the selected URIs as strings in the
 * "SELECTED_URI_LIST" extra with RESULT_OK, while Cancel, Back and the Up button all go through
 * onBackPressed.
 */
package com.fennoria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.fennoria.R;
import com.fennoria.ui.compose.ComposeActivityBase;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

public class GalleryImagePicker extends AppCompatActivity {

    /**
     * Upper bound on how many images one folder grid loads.
     */
    public static final int IMAGE_COUNT_MAX = 1000;

    /**
     * Read from the "IMAGE_SELECT_MAX" intent extra in onCreate, with a default of 4.
     * GalleryImagePickerFragment refuses new selections once the list reaches this size.
     */
    public int mImageSelectMax = 4;
    public String mCurrentFolderName = null;
    /**
     * Selection shared by all fragments of this activity and kept across folder changes. A URI
     * appears at most once, because the grid removes a URI that is already present instead of
     * adding it again.
     */
    public final ArrayList<Uri> mSelectedUriList = new ArrayList<Uri>();

    /**
     * Sets the title to the folder name, or to the default title when the name is null, followed
     * by the selection count, for example "Camera [2/4]". OK is enabled only when at least one
     * image is selected.
     */
    protected void myUpdateWidgets(String folderName) {
        // Title 更新
        mCurrentFolderName = folderName;

        final String baseTitle = (folderName == null) ? getString(R.string.title_activity_gallery_image_picker) : folderName;
        final int count = mSelectedUriList.size();
        setTitle(baseTitle + " [" + count + "/" + mImageSelectMax + "]");

        // ボタン更新
        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setEnabled(count > 0);
    }

    public void myChangeFragment(Fragment fragment, String newFolderName) {
        DebugLog.logDebug("GalleryImagePicker.myChangeFragment[" + newFolderName + "]");

        // Widget更新
        myUpdateWidgets(newFolderName);

        // ActionBar・Backキーあり
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.mainContent, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // Applies only while a folder grid is on the back stack: the title and Up arrow are reset
        // before the pop returns to the folder list. With nothing to pop, super finishes the
        // activity without setting a result.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // ActionBar・Backキー戻す
            myUpdateWidgets(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ComposeActivityBase.mySetTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_image_picker);

        DebugLog.logDebug("GalleryImagePicker.onCreate");

        mImageSelectMax = getIntent().getIntExtra("IMAGE_SELECT_MAX", 4);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 選択リスト作成
                ArrayList<String> selectedImageList = new ArrayList<String>();
                for (Uri uri : mSelectedUriList) {
                    selectedImageList.add(uri.toString());
                }

                // 結果返却
                Intent intent = new Intent();
                intent.putStringArrayListExtra("SELECTED_URI_LIST", selectedImageList);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Widget更新
        myUpdateWidgets(null);

        // 最初のFragmentを設定する
        GalleryFolderPickerFragment newFragment = new GalleryFolderPickerFragment();
        // The first fragment is not added to the back stack, so Back from the folder list leaves
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, newFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // The Up arrow in the action bar behaves exactly like the Back key.
            case android.R.id.home:
                // Backキーと同一
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
