/*
 * Builds the advanced-settings page of the preference UI and carries out the actions it offers.
 * addPreferenceContents adds keyed preferences, whose values the preference framework stores under
 * their keys, and keyless action entries whose click listeners start tasks, dialogs or document
 * picks. Preference export and import branch on the API level: from KitKat on they go through the
 * Storage Access Framework, and the picker result comes back to onActivityResult under one of two
 * request codes; below KitKat they use a file path directly. Import parses an XML file of typed
 * entries into the shared preferences and then restarts the app. The font picker opens only after
 * a storage permission check, whose outcome arrives through onRequestPermissionsResult and the
 * rationale, denied and never-ask callbacks.
 */
package com.fennoria.ui.config;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import iconfont.FontAwesomeIcon;
import iconfont.EntypoIcon;
import com.fennoria.C;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.FileSelectDialog;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.StorageDirs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import permissions.dispatcher.PermissionRequest;

/**
 * Helpers that need a context take it from getActivity(), so the dialog, import and export methods
 * expect the fragment to be attached to its activity when they run.
 */
public class ConfigSubFragment_AdvancedSettings extends ConfigFragmentBase {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell an
     * import pick from an export target, so the two values must stay distinct.
     */
    private static final int REQUEST_SAF_IMPORT = 1;
    private static final int REQUEST_SAF_EXPORT = 2;

    /**
     * Adds the entries in the order they appear on screen. Entries with a key persist their value
     * under that key, and setDefaultValue applies while nothing is stored yet. The
     * PreferenceScreen entries carry no key and only react to clicks; their listeners return true
     * to mark the click handled.
     */
    @Override
    protected void addPreferenceContents(final Activity activity, PreferenceScreen configRoot) {

        // 「戻るキーでタイムラインに戻る」
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UseBackToTimeline");
            pref.setTitle(R.string.config_back_to_timeline_title);
            pref.setSummary(R.string.config_back_to_timeline_summary);
            // mySetIcon takes an icon and an ARGB colour; 0xFF1478FF is used for ordinary entries
            // and 0xFFFF4444 for the language entry and for the data and import/export actions.
            mySetIcon(pref, EntypoIcon.BACK, 0xFF1478FF);
            pref.setDefaultValue(true);
            configRoot.addPreference(pref);
        }

        // タブごとのリロード間隔をラジオボタンで選択
        {
            ListPreference pref = new ListPreference(activity);
            pref.setKey("TabReloadIntervalSec");
            pref.setTitle(R.string.config_tab_reload_interval_title);
            pref.setSummary(R.string.config_tab_reload_interval_summary);
            // Labels and values are matched by index, so both arrays must keep the same length and
            // order. Values are seconds: "3min" stores "180" (3 × 60), "2hours" stores "7200" (2 ×
            // 3600), and "None" stores "0".
            String[] entries = { "1min", "3min", "5min", "15min", "30min", "1hour", "2hours", "3hours", "None" };
            String[] entryValues = { "60", "180", "300", "900", "1800", "3600", "7200", "10800", "0" };
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            // ListPreference stores entry values as strings, so the default is the string "1800",
            // the value of the "30min" entry.
            pref.setDefaultValue("1800");	// default
            mySetIcon(pref, FontAwesomeIcon.REFRESH, 0xFF1478FF);
            configRoot.addPreference(pref);
        }

        // 言語
        {
            ListPreference pref = new ListPreference(activity);
            pref.setKey("locale");
            pref.setTitle(R.string.config_locale);
            String[] entries = activity.getResources().getStringArray(R.array.config_locale_names);
            // Display names come from a resource array while the values come from a constant, so
            // the two must list the locales in the same order and count.
            String[] entryValues = C.PREF_LOCALE_VALUES;
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("");// default
            mySetIcon(pref, FontAwesomeIcon.FONT, 0xFFFF4444);
            configRoot.addPreference(pref);
        }

        // フォント変更
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_change_font);
            mySetIcon(pref, EntypoIcon.ATTACH, 0xFF1478FF);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Goes through the permission dispatcher, which checks the storage permission
                    // first and calls showFontSelectDialog only once it is available.
                    ConfigSubFragment_AdvancedSettingsPermissionsDispatcher.showFontSelectDialogWithPermissionCheck(ConfigSubFragment_AdvancedSettings.this);
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }

        // ダイアログを Material Design にする（API 19 以下のみ）
        if (Build.VERSION.SDK_INT <= 19) {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UseMaterialDesignDialog");
            pref.setTitle(R.string.config_use_material_design_dialog);
            mySetIcon(pref, EntypoIcon.POPUP, 0xFF1478FF);
            pref.setDefaultValue(true);
            configRoot.addPreference(pref);
        }


        // 保存レコード数
        {
            // リストがタブに表示されるときの保存レコード数
            {
                ListPreference pref = new ListPreference(activity);
                pref.setKey("SaveRecordCountForTimeline");
                pref.setTitle(R.string.config_save_record_count_for_timeline);
                pref.setSummary(R.string.config_save_record_count_for_timeline_summary);
                // Labels equal values here, so the stored string is the record count itself. The
                // tab case defaults to "500" and the non-tab case below to "300".
                String[] entries =      { "200",   "300",   "500",   "1000",  "1500",  "2000",  };
                String[] entryValues =  { "200",   "300",   "500",   "1000",  "1500",  "2000",  };
                pref.setEntries(entries);
                pref.setEntryValues(entryValues);
                pref.setDefaultValue("500");    // default
                mySetIcon(pref, EntypoIcon.LIST, 0xFF1478FF);
                configRoot.addPreference(pref);
            }

            // リストがタブに表示されないときの保存レコード数
            {
                ListPreference pref = new ListPreference(activity);
                pref.setKey("SaveRecordCountWithoutTimeline");
                pref.setTitle(R.string.config_save_record_count_without_timeline);
                pref.setSummary(R.string.config_save_record_count_without_timeline_summary);
                String[] entries =      { "200",   "300",   "500",   "1000",  "1500",  "2000",  };
                String[] entryValues =  { "200",   "300",   "500",   "1000",  "1500",  "2000",  };
                pref.setEntries(entries);
                pref.setEntryValues(entryValues);
                pref.setDefaultValue("300");    // default
                mySetIcon(pref, EntypoIcon.LIST, 0xFF1478FF);
                configRoot.addPreference(pref);
            }
        }


        // 現在地取得に GPS を使用する
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UseGPSToGetTrendLocation");
            pref.setTitle(R.string.config_use_gps_to_get_trend_location);
            mySetIcon(pref, EntypoIcon.COMPASS, 0xFF1478FF);
            pref.setDefaultValue(false);
            configRoot.addPreference(pref);
        }

        // スクリーンの向き
        {
            final ListPreference pref = new ListPreference(activity);
            pref.setKey("ScreenOrientation");
            pref.setTitle(R.string.config_screen_orientation);
            final String[] entries = getResources().getStringArray(R.array.config_screen_orientation_entries);
            // Values pair with the resource labels by index, so the resource array must hold one
            // label per value. "-1" is the default and the first entry.
            final String[] entryValues = { "-1", "1", "0" };
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("-1");    // default
            mySetIcon(pref, EntypoIcon.LANDSCAPE_DOC, 0xFF1478FF);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Finds the label for the chosen value by scanning entryValues. Choosing "1"
                    // matches index 1 and shows entries[1] as the summary; a value with no match
                    // leaves the summary as it was. Returning true lets the framework store the
                    // new value.
                    final String value = newValue.toString();
                    for(int i=0;i<entryValues.length;i++) {
                        String curr = entryValues[i];
                        if (curr.equals(value)) {
                            preference.setSummary(entries[i]);
                            break;
                        }
                    }
                    return true;	// 変更する
                }
            });
            configRoot.addPreference(pref);

            // Runs after addPreference because the preference loads its stored value, or the "-1"
            // default, when it is attached to the screen. The same lookup then shows the current
            // choice as the summary from the start, before any change.
            final String value = pref.getValue();
            for(int i=0;i<entryValues.length;i++) {
                String curr = entryValues[i];
                if (curr.equals(value)) {
                    pref.setSummary(entries[i]);
                    break;
                }
            }
        }

        // キャッシュ削除
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_clear_cache);
            pref.setSummary(R.string.config_clear_cache_summary);
            mySetIcon(pref, EntypoIcon.TRASH, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cache task is started directly on click, with no confirmation step,
                    // unlike the database entries below.
                    new CacheDeleteTask(activity).execute();
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }

        // DB の vacuum
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_vacuum_db);
            mySetIcon(pref, EntypoIcon.DATABASE, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VacuumDBTask.showVacuumDBTaskConfirmDialog(activity);
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }

        // タブData のリセット
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_reset_tab_data);
            mySetIcon(pref, EntypoIcon.DATABASE, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ResetTabDataTask.showResetTabDataTaskConfirmDialog(activity);
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }

        // Realm を使用するか
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_use_raw_data_store_realm);
            mySetIcon(pref, EntypoIcon.DATABASE, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The static dialog below switches the store and then resets tab data.
                    showRawDataStoreTypeChooseDialog(activity);
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }



        // prefs エクスポート
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_prefs_export);
            mySetIcon(pref, EntypoIcon.EXPORT, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    doPrefsExport();
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }

        // prefs インポート
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_prefs_import);
            mySetIcon(pref, EntypoIcon.DOWNLOAD, 0xFFFF4444);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both routes end in showPrefsImportConfirmDialog: with the picker's Uri on
                    // KitKat and later, or with export.xml from the app directory below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // 4.4以上
                        // SAF によるインポート
                        chooseImportFileViaSAF();
                    } else {
                        // 4.4未満
                        // 固定パスからインポート
                        doPrefsImportConfirmDialog();
                    }
                    return true;
                }
            });
            configRoot.addPreference(pref);
        }

        // Prefer Protocol
        {
            ListPreference pref = new ListPreference(activity);
            pref.setKey("PreferProtocol20140417");
            pref.setTitle(R.string.config_prefer_protocol);
            pref.setSummary(R.string.config_prefer_protocol_summary);
            // The "[Default]" tag exists only in the label; the stored value stays "HTTP/1.1",
            // which matches setDefaultValue.
            String[] entries = {"HTTP/2.0", "HTTP/1.1" + " [Default]" };
            String[] entryValues = { "HTTP/2.0", "HTTP/1.1" };
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("HTTP/1.1");	    // default
            mySetIcon(pref, EntypoIcon.FLOW_CASCADE, 0xFF1478FF);
            configRoot.addPreference(pref);
        }

        // IPv4 Address 優先
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("PreferIPv4Address");
            pref.setTitle(R.string.config_prefer_ipv4_address);
            pref.setSummary(R.string.config_prefer_ipv4_address_summary);
            mySetIcon(pref, EntypoIcon.PICTURE, 0xFF1478FF);
            pref.setDefaultValue(false); // default:false
            configRoot.addPreference(pref);
        }

        // 画面表示のソフトウェアレンダリング強制
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("DisableHardwareLayer");
            pref.setTitle(R.string.config_disable_hardware_rendering);
            pref.setSummary(R.string.config_disable_hardware_rendering_summary);
            mySetIcon(pref, EntypoIcon.LAYOUT, 0xFF1478FF);
            pref.setDefaultValue(false); // default:false
            configRoot.addPreference(pref);
        }
    }

    /**
     * Starts the document picker for a file to import; the chosen Uri comes back in
     * onActivityResult under REQUEST_SAF_IMPORT. Only called on KitKat or later, as the click
     * listener checks first.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void chooseImportFileViaSAF() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("text/xml");
        // setType names XML, but this extra widens the accepted MIME types to all, so files the
        // provider does not label as XML can still be chosen.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"});
        // Extra key passed to the document picker as is, asking it to show its advanced storage
        // options.
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(intent, REQUEST_SAF_IMPORT);
    }

    /**
     * On KitKat and later this only asks the user where to create the file; the writing happens
     * later in doPrefsExport(Uri), once onActivityResult receives the target. Below KitKat, TPUtil
     * writes the file right away and returns its path, or null on failure, and that choice picks
     * the toast.
     */
    protected void doPrefsExport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 4.4 SAF でエクスポート
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("text/xml");

            Date d = new Date();
            // Date.getYear() counts from 1900 and getMonth() from 0, hence the two offsets. The
            // suggested name takes the form export_YYYYMMDD_<device model>.xml, and Locale.US
            // keeps the digits ASCII.
            intent.putExtra(Intent.EXTRA_TITLE, String.format(Locale.US, "export_%4d%02d%02d_%s.xml", d.getYear() + 1900, d.getMonth() + 1, d.getDate(), Build.MODEL));

            startActivityForResult(intent, REQUEST_SAF_EXPORT);
        } else {
            // 4.4 未満
            FragmentActivity activity = getActivity();
            String exportedPath = TPUtil.doPrefsExport(activity);
            if (exportedPath != null) {
                Toast.makeText(activity, "Exported [" + exportedPath + "]", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(activity, "Failed to export...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Import route for API levels below KitKat. It looks for export.xml directly in the app
     * directory, returns silently if StorageDirs gives no directory, and shows a toast naming the
     * path if the file does not exist.
     */
    protected void doPrefsImportConfirmDialog() {
        FragmentActivity activity = getActivity();
        File appDir = StorageDirs.getAppDir(activity);
        if (appDir == null) {
            return;
        }
        String exportPath = appDir.getPath() + "/export.xml";
        File exportFile = new File(exportPath);
        if (exportFile.exists() == false) {
            Toast.makeText(activity, "File not found[" + exportPath + "]", Toast.LENGTH_LONG).show();
            return;
        }

        showPrefsImportConfirmDialog(exportFile, null);
    }

    /**
     * The two callers pass either a file with a null uri or a null file with a uri; uri is checked
     * first. Nothing is opened or read until OK is pressed, and Cancel just closes the dialog.
     */
    private void showPrefsImportConfirmDialog(final File exportFile, final Uri uri) {
        final Activity activity = getActivity();
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(activity);
        dialog.setTitle(R.string.config_prefs_import);
        dialog.setMessage(R.string.config_prefs_import_confirm_message);
        dialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                InputStream is = null;

                try {
                    if (uri != null) {
                        DebugLog.logInfo("doPrefsImport: [" + uri + "]");
                        is = activity.getContentResolver().openInputStream(uri);
                    }else {
                        DebugLog.logInfo("doPrefsImport: [" + exportFile.getAbsolutePath() + "]");
                        is = new FileInputStream(exportFile);
                    }
                    // doPrefsImport reports its own failures by toast and returns false. Only a
                    // complete import shows the success toast and schedules the restart.
                    if (doPrefsImport(activity, is)) {
                        Toast.makeText(activity, "Restored user prefs.", Toast.LENGTH_LONG).show();

                        // アプリ再実行
                        TPUtil.doRestartAfter1Second(activity);
                    }
                } catch (Exception e) {
                    // Reached mainly when the stream cannot be opened, for example a missing file
                    // or a Uri the resolver cannot open, since doPrefsImport catches its own
                    // exceptions.
                    DebugLog.logErrorWithException(e);
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // Closes the stream on success and on failure alike.
                    IoUtil.closeQuietly(is);
                }
            }
        });
        dialog.setNegativeButton(R.string.common_cancel, null);
        dialog.create().show();
    }

    /**
     * Reads an XML document whose root holds one child element per preference, named by type and
     * keyed by its name attribute, and writes each into an editor. <int name="X" value="42"/>
     * becomes putInt("X", 42), and <string name="Y">abc</string> becomes putString("Y", "abc").
     * Returns true only after commit; any exception is logged, shown as a toast and returns false.
     */
    public static boolean doPrefsImport(Context context, InputStream is) {
        boolean result = false;

        try {
            SharedPreferences prefs = TPConfig.getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // 外部エンティティは読み込まない
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any entity the document references resolves to empty input, so parsing goes
                    // on without opening the referenced resource.
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(is);
            Node root = doc.getDocumentElement();
            Node n = root.getFirstChild();
            // Walks only the root's direct children. Text, comment and whitespace nodes are
            // skipped, and nested elements are never visited.
            while (n != null) {
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    n = n.getNextSibling();
                    continue;
                }

                Element elem = (Element) n;

                String type = elem.getNodeName();
                String key = elem.getAttribute("name");
                // Element names other than string, boolean, long and int match no branch and are
                // ignored.
                if (type.equals("string")) {
                    editor.putString(key, elem.getTextContent());
                } else if (type.equals("boolean")) {
                    // Only the exact lowercase "true" stores true; any other value, "TRUE"
                    // included, stores false.
                    editor.putBoolean(key, elem.getAttribute("value").equals("true"));
                } else if (type.equals("long")) {
                    // A value that is not a valid number throws NumberFormatException, which jumps
                    // to the catch before commit, so none of the edits from this import are saved.
                    editor.putLong(key, Long.parseLong(elem.getAttribute("value")));
                } else if (type.equals("int")) {
                    editor.putInt(key, Integer.parseInt(elem.getAttribute("value")));
                }

                // next
                n = n.getNextSibling();
            }
            // Nothing reaches storage until this single commit, so the whole import is applied as
            // one batch.
            editor.commit();

            result = true;
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Reads the flag from the default SharedPreferences, treats a missing value as true (Realm),
     * and names the current store in the message. Either store button saves the choice with apply
     * and then starts ResetTabDataTask, so any pick, even of the store already in use, also resets
     * tab data. The neutral button only dismisses.
     */
    public static void showRawDataStoreTypeChooseDialog(final Activity activity) {
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(activity);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean currentUseRaw = pref.getBoolean("UseRawDataStoreRealm", true);
        dialog.setTitle(R.string.config_use_raw_data_store_realm);
        dialog.setMessage(activity.getString(R.string.config_use_raw_data_store_realm_summary, currentUseRaw ? "Realm" : "SQLite"));
        dialog.setPositiveButton("Realm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("UseRawDataStoreRealm", true);
                editor.apply();
                new ResetTabDataTask(activity).parallelExecute();
            }
        });
        dialog.setNegativeButton("SQLite", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("UseRawDataStoreRealm", false);
                editor.apply();
                new ResetTabDataTask(activity).parallelExecute();
            }
        });
        dialog.setNeutralButton(R.string.common_cancel, null);
        AlertDialogWrapper alertDialog = dialog.create();
        alertDialog.show();
        // The buttons exist only after show(). Clearing the transformation method keeps the store
        // names as written instead of applying the button style's capitalisation.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTransformationMethod(null);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTransformationMethod(null);
    }

    /**
     * Only a RESULT_OK result is acted on, so a cancelled picker does nothing. super is called for
     * every request code, so requests not listed here still reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {
            case REQUEST_SAF_IMPORT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = resultData.getData();
                    showPrefsImportConfirmDialog(null, uri);
                }
                break;
            case REQUEST_SAF_EXPORT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = resultData.getData();
                    doPrefsExport(uri);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Second half of the KitKat export: opens the Uri the user chose, has TPUtil write the
     * preferences into it, and shows a toast for the outcome. A target that cannot be opened and a
     * false return both end in the same failure toast, and the stream is closed either way.
     */
    private void doPrefsExport(Uri uri) {
        final Activity activity = getActivity();
        OutputStream os = null;

        try {
            os = activity.getContentResolver().openOutputStream(uri);
            boolean isSuccessfullyExported = TPUtil.doPrefsExportToStream(activity, os);
            if (isSuccessfullyExported) {
                DebugLog.logInfo("exported[" + uri + "]");
                Toast.makeText(activity, "Exported", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "Failed to export...", Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            DebugLog.logErrorWithException(e);
            Toast.makeText(activity, "Failed to export...", Toast.LENGTH_LONG).show();
        } finally {
            IoUtil.closeQuietly(os);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes results to the base class first and then to the dispatcher. The dispatcher calls
        // showFontSelectDialog after a grant, or one of the denial callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ConfigSubFragment_AdvancedSettingsPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Shows the current font path and offers Select, Clear (only when a path is stored) and
     * Cancel. Select opens a file browser, and a chosen file's absolute path is saved under
     * FontPath.
     */
    protected void showFontSelectDialog() {
        final Activity activity = getActivity();
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(activity);
        dialog.setTitle(R.string.config_change_font);

        SharedPreferences prefs = TPConfig.getSharedPreferences(activity);
        final String currentFontPath = prefs.getString("FontPath", null);

        dialog.setMessage("Current font: " + (currentFontPath == null ? "No selected" : currentFontPath));
        dialog.setPositiveButton(R.string.config_select_font_file, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The pattern carries the (?i) flag, so matching ignores case.
                FileSelectDialog menuDialog = new FileSelectDialog(activity, "(?i)(otf|ttf)");
                menuDialog.listener = new FileSelectDialog.FileSelectListener() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onClickFileSelect(File file) {
                        // A null file means nothing was picked, and the stored path is left as it
                        // was.
                        if (file != null) {
                            String filepath = file.getAbsolutePath();
                            SharedPreferences prefs = TPConfig.getSharedPreferences(activity);
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("FontPath", filepath);
                            TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);

                            Toast.makeText(activity, "font selected", Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                // Browsing starts at external storage unless the saved font file still exists;
                // then it starts in that file's folder.
                String startDirectory = Environment.getExternalStorageDirectory().getPath();

                if (currentFontPath != null) {
                    File file = new File(currentFontPath);
                    if (file.exists() && file.getParent() != null) {
                        startDirectory = file.getParent();
                    }
                }
                menuDialog.open(startDirectory);
            }
        });
        // Clear is offered only when a path is stored. It removes the FontPath key instead of
        // writing an empty value.
        if (currentFontPath != null) {
            dialog.setNeutralButton(R.string.common_clear, new DialogInterface.OnClickListener() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = TPConfig.getSharedPreferences(activity);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("FontPath");
                    TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
                }
            });
        }
        dialog.setNegativeButton(R.string.common_cancel, null);
        final AlertDialogWrapper msgDialog = dialog.create();
        msgDialog.show();

        // メッセージを現在のフォントで表示する
        final TextView txtMessage = (TextView)(msgDialog.supportDialog != null ? msgDialog.supportDialog.findViewById(android.R.id.message) : msgDialog.frameworkDialog.findViewById(android.R.id.message));
        if (txtMessage != null) {
            DebugLog.logDebug("showFontSelectDialog: change message font");
            if (currentFontPath != null) {
                try {
                    // Typeface.createFromFile can throw for a missing or unreadable file. The
                    // catch keeps the dialog usable, and the message stays in the default font.
                    final Typeface tf = Typeface.createFromFile(currentFontPath);
                    if (tf != null) {
                        txtMessage.setTypeface(tf);
                    }
                }catch (Throwable e) {
                    DebugLog.logErrorWithException(e);
                }
            }
        }
    }

    /**
     * Called when the storage permission should be explained first. OK continues the request and
     * Cancel abandons it, so the font dialog opens only after OK and a grant.
     */
    public void showRationaleForExternalStorage(final PermissionRequest request) {
        DebugLog.infoWithCaller("rationale storage permission");
        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setMessage(R.string.require_storage_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Shown after a plain denial. Only the toast appears, and the font dialog is not opened.
     */
    public void showDeniedForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied");
        Toast.makeText(getActivity(), "permission denied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Used after the user has chosen not to be asked again, when the request can no longer be
     * repeated from here. The dialog cannot be cancelled, and its only button opens the app's
     * system settings page, where the permission can be granted by hand.
     */
    public void showNeverAskForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied (never ask)");
        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setMessage(R.string.request_to_grant_storage_permission_on_settings)
                .setNotCancelable()
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(TPUtil.createApplicationDetailsSettingsOpenIntent(getActivity()));
                    }
                })
                .show();
    }
}
