/*
 * Robolectric tests for maintenance: exporting and importing the settings file, an import that
 * fails, the screen behind the system's manage-space button, and the daily removal of old cache
 * files at home start. Settings screens are driven through SettingsUi. Document pickers are
 * answered by pick with a content Uri that ShadowContentResolver maps to an in-memory stream. A
 * restart is checked through the alarm the app schedules, and stored state through the default
 * preferences, files in the app's files directory, and the tab_record table.
 */
package com.fennoria;

import static com.fennoria.SettingsUi.*;
import static com.fennoria.UiSteps.find;
import static com.fennoria.UiSteps.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.ui.config.ConfigActivity;
import com.fennoria.ui.config.ConfigSubFragment_AdvancedSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J31: data management and maintenance. */
@RunWith(RobolectricTestRunner.class)
public class DataManagementTest {
    private final TestHost host = new TestHost();
    private final Context ctx = TestHost.context();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void tearDown() {
        host.close();
    }

    /** The document picker the screen opened returns the document. */
    private static Intent pick(ConfigActivity settings, String action, Uri doc) {
        // The screen asked for a document with startActivityForResult. The request is checked for
        // the expected action and answered with RESULT_OK and the document Uri, then given time to
        // act.
        final Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, new Intent().setData(doc));
        TestHost.settle(200);
        // The request is returned so that its extras, such as the suggested file name, can be
        // checked.
        return request;
    }

    @Test
    public void exportedSettingsAreImportedBackAndTheAppRestarts() {
        host.addAccount("alice");
        pref.edit().putString("TweetGetCount", "50").putBoolean("UseAutoPager", false).commit();
        final ConfigActivity settings = TestHost.launch(ConfigActivity.class, new Intent(ctx, ConfigActivity.class)).get();
        setting(settings, ctx.getString(R.string.config_advanced_settings_category));

        final Uri doc = Uri.parse("content://documents/export.xml");
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Whatever the export writes to this Uri lands in the byte stream, which is later read
        // back for the import.
        shadowOf(ctx.getContentResolver()).registerOutputStream(doc, file);
        setting(settings, ctx.getString(R.string.config_prefs_export));
        // The suggested name must be export_, eight digits, an underscore, more text, and .xml.
        assertTrue(pick(settings, Intent.ACTION_CREATE_DOCUMENT, doc).getStringExtra(Intent.EXTRA_TITLE).matches("export_\\d{8}_.+\\.xml"));
        assertTrue(file.toString().contains("<string name=\"TweetGetCount\">50</string>"));

        // The values are changed before the import so it can be seen restoring 50 and false.
        pref.edit().putString("TweetGetCount", "200").putBoolean("UseAutoPager", true).commit();
        shadowOf(ctx.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(file.toByteArray()));
        setting(settings, ctx.getString(R.string.config_prefs_import));
        pick(settings, Intent.ACTION_OPEN_DOCUMENT, doc);
        press(DialogInterface.BUTTON_POSITIVE, 200);

        assertEquals("50", pref.getString("TweetGetCount", null));
        assertFalse(pref.getBoolean("UseAutoPager", true));
        final AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE); // the restart
        // The restart is a scheduled alarm whose pending intent targets FennoRia.
        assertEquals(FennoRia.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void brokenSettingsFileChangesNothing() {
        pref.edit().putString("Theme", "Light").commit();
        // The long entry holds "x", which cannot be read as a number, so doPrefsImport returns
        // false and even the valid Theme entry before it is not applied.
        final String xml = "<map><string name=\"Theme\">Black</string><long name=\"TwitterUserId\" value=\"x\" /></map>";
        assertFalse(ConfigSubFragment_AdvancedSettings.doPrefsImport(ctx, new ByteArrayInputStream(xml.getBytes())));
        assertEquals("Light", pref.getString("Theme", null));
    }

    /** The system's "manage space" button opens the app's data management; the row is tapped. */
    private ActivityController<? extends Activity> manageSpace(String row) throws Exception {
        // The activity is the one the manifest names for manage space; it is loaded by class name
        // and launched with an intent aimed at it.
        final String name = ctx.getApplicationInfo().manageSpaceActivityName;
        final ActivityController<? extends Activity> screen = TestHost.launch(Class.forName(name).asSubclass(Activity.class), new Intent().setClassName(ctx, name));
        dialogRow(row);
        return screen;
    }

    @Test
    public void manageSpaceClearsCachesCompactsAndSwitchesTheRawDataStore() throws Exception {
        host.addAccount("alice");
        host.api.tweet("alice", "hello");
        final ActivityController<FennoRia> home = home();
        TestHost.waitUntil("the tweet", () -> TestHost.texts(home.get().getWindow().getDecorView()).toString().contains("hello"));
        home.pause().stop().destroy();
        // Showing the tweet has left rows in tab_record, which the store switch must clear.
        assertTrue(DatabaseUtils.queryNumEntries(MyDatabaseUtil.getWritableDatabaseWithRetry(ctx), "tab_record") > 0);
        // Clearing the cache must remove timeline.json and leave draft.dat in place.
        final File cache = new File(ctx.getFilesDir(), "timeline.json"), kept = new File(ctx.getFilesDir(), "draft.dat");
        for (File f : new File[]{cache, kept}) new FileOutputStream(f).close();

        final ActivityController<? extends Activity> clear = manageSpace(ctx.getString(R.string.config_clear_cache));
        TestHost.waitUntil("the cache cleared", () -> clear.get().isFinishing());
        assertFalse(cache.exists());
        assertTrue(kept.exists());

        final ActivityController<? extends Activity> vacuum = manageSpace(ctx.getString(R.string.config_vacuum_db));
        // The vacuum asks first, then shows a report containing "Cleared", and the report's OK
        // button closes the screen.
        press(DialogInterface.BUTTON_POSITIVE, 200);
        TestHost.waitUntil("the report", () -> find(dialog().getWindow().getDecorView(), "Cleared") != null);
        press(DialogInterface.BUTTON_POSITIVE, 200);
        assertTrue(vacuum.get().isFinishing());

        final ActivityController<? extends Activity> store = manageSpace(ctx.getString(R.string.config_use_raw_data_store_realm));
        press(DialogInterface.BUTTON_NEGATIVE, 200); // SQLite
        TestHost.waitUntil("the reset", () -> store.get().isFinishing());
        assertFalse(pref.getBoolean("UseRawDataStoreRealm", true));
        assertEquals(0, DatabaseUtils.queryNumEntries(MyDatabaseUtil.getWritableDatabaseWithRetry(ctx), "tab_record"));
    }

    @Test
    public void homeStartDeletesOldCacheFilesOnceADay() throws Exception {
        host.addAccount("alice");
        final File old = new File(ctx.getFilesDir(), "old.json"), fresh = new File(ctx.getFilesDir(), "fresh.json");
        // Times here are in seconds, like LastAutoCacheDeleteTime. old.json is dated four days
        // back, while fresh.json keeps the current time.
        final long now = System.currentTimeMillis() / 1000;
        for (File f : new File[]{old, fresh}) new FileOutputStream(f).close();
        assertTrue(old.setLastModified((now - 4 * 86400) * 1000));
        // With the last run an hour ago the old file stays; with it a day ago the home start
        // deletes it, so exists() must equal whether last is the hour value.
        for (long last : new long[]{now - 3600, now - 86400}) { // an hour, then a day since the last run
            pref.edit().putLong("LastAutoCacheDeleteTime", last).commit();
            home();
            TestHost.settle(1500);
            assertEquals(last == now - 3600, old.exists());
        }
        assertTrue(fresh.exists());
        // The deleting run records the current time as the last run.
        assertTrue(pref.getLong("LastAutoCacheDeleteTime", 0) >= now);
    }
}
