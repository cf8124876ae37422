/*
 * Shows the images of one MediaStore folder, or all images when no bucket id is given, as a grid
 * of selectable thumbnails. onCreate reads the bucket id from the arguments, and onActivityCreated
 * starts MyGalleryLoadTask and wires the click handlers. The task later installs an
 * ImageListAdapter over up to IMAGE_COUNT_MAX image URIs, newest first. Taps toggle a URI in the
 * activity's shared mSelectedUriList, and long presses open a preview. Each cell loads its
 * thumbnail through GalleryImageLoadTask and shows a check mark when its image is selected.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.AndroidUtil;

public class GalleryImagePickerFragment extends Fragment {

    /**
     * Bucket id taken from the arguments; null, as sent for the "All" row, means no folder filter.
     */
    private String mBucketId = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DebugLog.logDebug("GalleryImagePickerFragment.onActivityCreated: bucket_id[" + mBucketId + "]");

        // 表示用バックグラウンドタスクを実行する
        new MyGalleryLoadTask(this).parallelExecute();

        // イベント設定
        final GridView gridView = (GridView) getView().findViewById(R.id.myGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageListAdapter adapter = (ImageListAdapter) gridView.getAdapter();
                Uri uri = adapter.mUriList.get(position);

                GalleryImagePicker activity = (GalleryImagePicker) getActivity();
                // A selected URI is removed; an unselected one is added only while the list is
                // below mImageSelectMax, so a tap past the limit changes nothing. Example: with a
                // max of 4 and 4 selected, tapping a fifth image leaves the list at 4.
                if (activity.mSelectedUriList.contains(uri)) {
                    // チェック外す
                    activity.mSelectedUriList.remove(uri);
                } else {
                    // チェック追加
                    if (activity.mSelectedUriList.size() < activity.mImageSelectMax) {
                        activity.mSelectedUriList.add(uri);
                    }
                }

                // 画面更新
                activity.myUpdateWidgets(activity.mCurrentFolderName);
                adapter.notifyDataSetChanged();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ImageListAdapter adapter = (ImageListAdapter) gridView.getAdapter();
                Uri uri = adapter.mUriList.get(position);

                // プレビュー表示
                Intent intent = ImageViewerActivity.createIntent(getActivity(), uri.toString());
                startActivity(intent);

                return true;
            }
        });

        // 背景色適用
        gridView.setBackgroundResource(ThemeColor.isLightTheme(TPConfig.theme) ? R.color.primary_material_light :  R.color.primary_material_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Uses the same BUCKET_ID key that GalleryFolderPickerFragment uses to store the
            // value.
            mBucketId = args.getString(MediaStore.Images.Media.BUCKET_ID);
        }

        DebugLog.logDebug("GalleryImagePickerFragment.onCreate: bucket_id[" + mBucketId + "]");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gallery_image_picker, container, false);
        return root;
    }

    /**
     * Holds the fragment weakly. It returns null when the fragment is gone or the query yields no
     * cursor, and onPostExecute then leaves the grid without an adapter.
     */
    private static class MyGalleryLoadTask extends DialogAsyncTask<Void, Void, ArrayList<Uri>> {

        private final WeakReference<GalleryImagePickerFragment> mFragmentRef;

        public MyGalleryLoadTask(GalleryImagePickerFragment fragment) {
            this.mFragmentRef = new WeakReference<GalleryImagePickerFragment>(fragment);
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {
            ArrayList<Uri> result = null;
            final long startMs = System.currentTimeMillis();
            if (mFragmentRef.get() != null) {
                final GalleryImagePickerFragment fragment = mFragmentRef.get();

                DebugLog.logDebug("MyGalleryLoadTask: bucket_id[" + fragment.mBucketId + "]");

                // selection : ? をつける
                String selection = null;
                String[] selectionArgs = null;
                // Filters by bucket with a bound argument only when a folder was chosen; otherwise
                // every external image is listed.
                if (fragment.mBucketId != null) {
                    selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
                    selectionArgs = new String[]{fragment.mBucketId};
                }

                // 画像の URI を取得する: MediaStore Uri
                Cursor mediaCursor = fragment.getActivity().managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
                if (mediaCursor != null) {
                    int iImage = 0;
                    // Presized to the cap, since the loop below never goes past it.
                    ArrayList<Uri> uriList = new ArrayList<Uri>(GalleryImagePicker.IMAGE_COUNT_MAX);
                    // 画像が無い場合は空のリストとする
                    if (mediaCursor.moveToFirst()) {
                        do {
                            long imageId = mediaCursor.getLong(mediaCursor.getColumnIndex(BaseColumns._ID));
                            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                            uriList.add(uri);

                            ++iImage;
                            // Stops at IMAGE_COUNT_MAX, so a folder with more than 1000 images
                            // shows only its newest 1000.
                            if (iImage >= GalleryImagePicker.IMAGE_COUNT_MAX) {
                                break;
                            }
                        } while (mediaCursor.moveToNext());
                    }

                    DebugLog.logInfoElapsed("MyGalleryLoadTask: found " + iImage + " images in {elapsed}ms", startMs);

                    result = uriList;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> result) {
            if (result == null || mFragmentRef.get() == null) {
                DebugLog.logWarn("MyGalleryLoadTask.onPostExecute: invalid situation");
                return;
            }

            DebugLog.logDebug("MyGalleryLoadTask.onPostExecute: uriList[" + result.size() + "]");

            super.onPostExecute(result);
            final GalleryImagePickerFragment fragment = mFragmentRef.get();

            // 表示反映
            View rootView = fragment.getView();
            // The view can be gone if the fragment was removed while loading; the result is then
            // dropped.
            if (rootView == null) {
                DebugLog.logWarn("MyGalleryLoadTask.onPostExecute: invalid view");
                return;
            }
            GridView gridView = (GridView) rootView.findViewById(R.id.myGridView);
            // A fresh adapter over the new list; its mUriList is what the click handlers index by
            // position.
            gridView.setAdapter(new ImageListAdapter(fragment.getActivity(), result));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    //Adapter
    private static class ImageListAdapter extends BaseAdapter {
        private final Activity mActivity;
        private final ContentResolver mContentResolver;
        /**
         * Public so the grid listeners can map a position to its URI; the order matches the grid
         * cells.
         */
        public final ArrayList<Uri> mUriList;
        //コンストラクタ
        public ImageListAdapter(Activity activity, ArrayList<Uri> uriList) {
            super();
            this.mActivity = activity;
            this.mContentResolver = activity.getContentResolver();
            this.mUriList = uriList;
        }

        @Override
        final public int getCount() {
            return mUriList.size();
        }

        @Override
        final public Object getItem(int position) {
            // Returns the position rather than the URI; callers read mUriList directly instead.
            return position;
        }

        @Override
        final public long getItemId(int position) {
            return position;
        }

        /**
         * Cached child views, stored as the cell view's tag so a recycled cell skips findViewById.
         */
        class ViewHolder {
            public ImageView imageView;
            public ImageView checkMark;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Viewを宣言.再利用できるときは再利用
            View view;

            ViewHolder viewHolder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.gallery_image_picker_item, null);

                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
                viewHolder.checkMark = (ImageView) view.findViewById(R.id.checkMark);

                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // サムネイルのサイズ
            int imageWidth = AndroidUtil.dipToPixelsInt(mActivity, 95);
            int imageHeight = AndroidUtil.dipToPixelsInt(mActivity, 95);

            // アイテム自体の width, height 設定
            view.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageHeight));

            final Uri uri = mUriList.get(position);

            ImageView imageView = viewHolder.imageView;
            // The ImageView's own tag, separate from the cell's ViewHolder tag, holds the URI
            // string requested for it. A match means the cell is reused for the same image and
            // keeps its bitmap.
            String current_tag = (String) imageView.getTag();
            if (current_tag != null && current_tag.equals(uri.toString())) {
                // すでに表示中, 何もしない
            } else {
                // 画像更新
                // Viewにタグをつける
                imageView.setVisibility(View.INVISIBLE);
                imageView.setTag(uri.toString());
                imageView.setImageBitmap(null);

                // 非同期の画像処理
                new GalleryImageLoadTask(view, mContentResolver, imageView, uri, imageWidth, imageHeight).parallelExecute();
            }

            // チェックマークアイコン表示
            if (((GalleryImagePicker) mActivity).mSelectedUriList.contains(uri)) {
                viewHolder.checkMark.setVisibility(View.VISIBLE);
                viewHolder.checkMark.setImageDrawable(MenuItemFactory.createIcon(mActivity, iconfont.EntypoIcon.CHECK, 32, -8671194));
                // Selected cells get a fixed tint behind the thumbnail.
                imageView.setBackgroundColor(-15028010);
            } else {
                viewHolder.checkMark.setVisibility(View.GONE);
                // Clears the tint to transparent, since a recycled cell may still carry it from
                // another image.
                imageView.setBackgroundColor(0);
            }

            return view;
        }
    }
}
