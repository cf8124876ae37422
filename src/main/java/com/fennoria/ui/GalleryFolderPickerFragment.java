/*
 * Lists the device's image folders so the user can pick one, as the first screen of
 * GalleryImagePicker. When the fragment's activity is created, it binds an empty list to a
 * FolderListAdapter and starts MyFolderLoadTask. That task walks the MediaStore images newest
 * first on a background thread, groups them by bucket and counts them. It then copies the folders
 * into that same list on the UI thread and asks the adapter to redraw. Each row's thumbnail comes
 * from a GalleryImageLoadTask, and a tap opens a GalleryImagePickerFragment for that folder
 * through the activity's myChangeFragment.
 */
package com.fennoria.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;

public class GalleryFolderPickerFragment extends ListFragment {

    /**
     * One row of the list: either a folder, or the leading "All" row, whose bucketId stays null.
     * uri is the newest image in the folder and serves as the thumbnail; a null uri hides the
     * thumbnail.
     */
    static class FolderItem {
        public String name = "";
        public int photoCount = 0;
        public Uri uri;
        public String bucketId = null;
    }

    /**
     * Shared by the adapter and the click handler, so position n in this list is row n on screen;
     * it should only change on the UI thread, followed by notifyDataSetChanged.
     */
    private LinkedList<FolderItem> mFolderList;

    private ArrayAdapter<FolderItem> mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // フォルダ一覧生成
        mFolderList = new LinkedList<FolderItem>();
        // The adapter keeps this exact list rather than a copy, which is why the load task fills
        // mFolderList in place instead of replacing it.
        mAdapter = new FolderListAdapter(getActivity(), getActivity().getContentResolver(), mFolderList);

        // リストに設定する
        setListAdapter(mAdapter);

        // 表示用バックグラウンドタスクを実行する
        new MyFolderLoadTask(this).parallelExecute();
    }

    /**
     * Holds the fragment only weakly, so a fragment that is gone can be collected while the query
     * runs; each step re-checks the reference and gives up when it is empty.
     */
    private static class MyFolderLoadTask extends DialogAsyncTask<Void, Void, LinkedList<FolderItem>> {

        private final WeakReference<GalleryFolderPickerFragment> mFragmentRef;

        public MyFolderLoadTask(GalleryFolderPickerFragment fragment) {
            this.mFragmentRef = new WeakReference<GalleryFolderPickerFragment>(fragment);
        }

        @Override
        protected LinkedList<FolderItem> doInBackground(Void... params) {
            LinkedList<FolderItem> result = null;
            final long startMs = System.currentTimeMillis();
            if (mFragmentRef.get() != null) {
                final GalleryFolderPickerFragment fragment = mFragmentRef.get();
                final FragmentActivity activity = fragment.getActivity();
                if (activity != null) {

                    // 画像を日付降順で取得する
                    //   フォルダ毎にグルーピングする
                    Cursor mediaCursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
                    if (mediaCursor != null) {
                        HashMap<String, FolderItem> folderMap = new HashMap<String, FolderItem>();
                        final LinkedList<FolderItem> folderList = new LinkedList<FolderItem>();

                        FolderItem rootItem = new FolderItem();
                        rootItem.photoCount = 0;
                        rootItem.name = "All";
                        // Added before any folder, so "All" is always at position 0; its null
                        // bucketId later makes the image grid show every image.
                        folderList.add(rootItem);

                        mediaCursor.moveToFirst();
                        int iTotalCount = mediaCursor.getCount();
                        // Steps by the count taken up front rather than by moveToNext's return
                        // value. Any cursor error stops the loop but keeps the folders counted so
                        // far.
                        for (int iImage = 0; iImage < iTotalCount; ++iImage) {
                            try {
                                final String bucketId = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID));
                                FolderItem item = folderMap.get(bucketId);
                                // First image seen for this bucket; since rows come newest first,
                                // it becomes the folder's thumbnail.
                                if (item == null) {
                                    item = new FolderItem();
                                    item.name = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                                    item.bucketId = bucketId;
                                    item.photoCount = 1;

                                    long imageId = mediaCursor.getLong(mediaCursor.getColumnIndex(BaseColumns._ID));
                                    item.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);

                                    folderMap.put(bucketId, item);
                                    folderList.add(item);
                                    // True only for the very first image in the cursor, because
                                    // the root count is raised at the end of every iteration, so
                                    // "All" gets the newest image overall.
                                    if (rootItem.photoCount == 0) {
                                        // 新しい順なのでサムネイルに設定する
                                        rootItem.uri = item.uri;
                                    }
                                } else {
                                    ++item.photoCount;
                                }

                                // Every image read counts once toward "All", so its count equals
                                // the sum of all folder counts.
                                ++rootItem.photoCount;
                            } catch (IllegalStateException e) {
                                DebugLog.logErrorWithException(e);
                                break;
                            } catch (StaleDataException e) {
                                DebugLog.logErrorWithException(e);
                                break;
                            }
                            try {
                                mediaCursor.moveToNext();
                            } catch (IllegalStateException e) {
                                DebugLog.logErrorWithException(e);
                                break;
                            } catch (StaleDataException e) {
                                DebugLog.logErrorWithException(e);
                                break;
                            } catch (NullPointerException e) {
                                DebugLog.logErrorWithException(e);
                                break;
                            }
                        }

                        DebugLog.logInfoElapsed("found " + folderList.size() + " folders in {elapsed}ms", startMs);

                        // onPostExecute copies this into the list the adapter holds on the UI
                        // thread.
                        result = folderList;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(LinkedList<FolderItem> result) {
            // Runs before any early return, so the progress dialog shown in onPreExecute is
            // dismissed even when loading failed or the fragment is gone.
            myCloseProgressDialog();
            if (result == null) {
                return;
            }

            if (mFragmentRef.get() == null) {
                return;
            }

            super.onPostExecute(result);
            // The list is filled in place, so the adapter must be told to redraw.
            mFragmentRef.get().mFolderList.clear();
            mFragmentRef.get().mFolderList.addAll(result);
            mFragmentRef.get().mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myShowProgressDialog(mFragmentRef.get().getActivity(), "Loading...");
        }
    }

    /**
     * Draws each folder as a row with name, photo count and thumbnail. Thumbnails load
     * asynchronously, and the ImageView's tag holds the URI string of the image last requested for
     * it.
     */
    private static class FolderListAdapter extends ArrayAdapter<FolderItem> {
        private final ContentResolver mContentResolver;
        public FolderListAdapter(Context context, ContentResolver contentResolver, LinkedList<FolderItem> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            mContentResolver = contentResolver;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.list_row_gallery_folder_picker, parent, false);
            }

            FolderItem item = getItem(position);
            TextView folderName = (TextView) row.findViewById(R.id.folder_name);
            folderName.setText(item.name);
            TextView photoCount = (TextView) row.findViewById(R.id.photo_count);
            photoCount.setText("" + item.photoCount);

            // サムネイル画像表示
            Uri uri = item.uri;
            ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
            // Tag left by a previous getView call for this recycled row, or null for a freshly
            // inflated row.
            String current_tag = (String) imageView.getTag();
            if (uri == null) {
                // サムネイルにする画像がない
                imageView.setVisibility(View.INVISIBLE);
                imageView.setTag(null);
                imageView.setImageBitmap(null);
            } else if (current_tag != null && current_tag.equals(uri.toString())) {
                DebugLog.logDebug(" skip loading[" + uri + "][" + position + "]");
                // 表示中なので何もしない
            } else {
                // 新たに表示要求あり

                // Viewにタグをつける
                imageView.setVisibility(View.INVISIBLE);
                imageView.setTag(uri.toString());
                imageView.setImageBitmap(null);

                // The same pixel size is used for width and height, so the thumbnail is decoded
                // for a square matching the row height.
                int dimen_dip = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_folder_height);

                // 非同期の画像処理
                new GalleryImageLoadTask(row, mContentResolver, imageView, uri, dimen_dip, dimen_dip).parallelExecute();
            }

            return row;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment finds its list by the id android.R.id.list, so this layout has to supply a
        // ListView with that id.
        View root = inflater.inflate(R.layout.fragment_gallery_folder_picker, container, false);
        return root;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DebugLog.logDebug("GalleryFolderPickerFragment.onListItemClick: position[" + position + "]");

        // Ignores a position outside the current list instead of letting get throw.
        if (position < 0 || position >= mFolderList.size()) {
            return;
        }

        // 選択されたフォルダのFragmentを表示する
        FolderItem folderItem = mFolderList.get(position);
        DebugLog.logDebug("GalleryFolderPickerFragment.onListItemClick: position[" + position + "][" + folderItem.name + "][" + folderItem.bucketId + "]");

        GalleryImagePicker activity = (GalleryImagePicker) getActivity();
        Fragment fragment = new GalleryImagePickerFragment();
        Bundle args = new Bundle();
        // The "All" row puts a null bucket id here, which GalleryImagePickerFragment treats as no
        // folder filter.
        args.putString(MediaStore.Images.Media.BUCKET_ID, folderItem.bucketId);
        fragment.setArguments(args);

        // The folder name becomes the activity title, and the swap goes on the back stack so Back
        // returns to this list.
        activity.myChangeFragment(fragment, folderItem.name);
    }
}
