/*
 * Tests the first start when another edition is registered in Robolectric's package manager with a
 * chosen version code. The version and the answer to the first dialog decide the path. The app
 * either imports that edition's exported preferences, sends the user to the store first, or opens
 * sign-in. The import path goes: accept, export activity started for a result, result carrying a
 * file path, storage permission request and grant, and a second confirmation. The test then checks
 * the imported preferences, the deleted file and a scheduled alarm.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J3: import settings from the free edition (another app, here only installed in the package manager). */
@RunWith(RobolectricTestRunner.class)
public class FreeEditionImportTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartImportsTheFreeEditionsAccountAndSettings() throws Exception {
        // 300 takes the import path and 288 takes the update path, with 289 as the lowest version
        // imported directly.
        install(300);
        final long alice = host.api.createUser("alice", null);
        final String[] token = host.api.accessToken("alice");
        // A null intent gives a plain first launch of the home activity.
        final FennoRia first = TestHost.launch(FennoRia.class, null).get();

        click(DialogInterface.BUTTON_POSITIVE);
        // The accepted import starts the export activity for a result. Its intent is what the
        // result below must answer.
        final ShadowActivity.IntentForResult export = shadowOf(first).getNextStartedActivityForResult();
        assertEquals("com.fennoria.ExportActivity", export.intent.getComponent().getClassName());
        // the free edition writes its preferences to a file and answers with its path
        final File file = new File(first.getCacheDir(), "export.xml");
        // The export is written in SharedPreferences' XML map format: token, token secret, user
        // ID, screen name and one boolean setting.
        Files.write(file.toPath(), ("<map><string name=\"TwitterToken\">" + token[0] + "</string><string name=\"TwitterTokenSecret\">" + token[1]
                + "</string><long name=\"TwitterUserId\" value=\"" + alice + "\" /><string name=\"TwitterScreenName\">alice</string>"
                + "<boolean name=\"ShowMutualIcon\" value=\"true\" /></map>").getBytes(StandardCharsets.UTF_8));
        shadowOf(first).receiveResult(export.intent, Activity.RESULT_OK, new Intent().putExtra("EXPORT_FILE_PATH", file.getPath()));
        // the user allows the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(first.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission answer by itself. The test grants the
        // permission, then calls onRequestPermissionsResult with the recorded request code.
        first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The second dialog's positive button completes the import.
        click(DialogInterface.BUTTON_POSITIVE);

        final SharedPreferences pref = TPConfig.getSharedPreferences(first);
        assertEquals("alice", pref.getString("TwitterScreenName", null));
        assertTrue(pref.getBoolean("ShowMutualIcon", false));
        // The export file is removed once it has been read.
        assertFalse(file.exists());
        assertTrue(shadowOf(first.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);
    }

    @Test
    public void aFreeEditionBelow289IsFirstUpdatedFromTheStore() {
        install(288);
        final FennoRia first = TestHost.launch(FennoRia.class, null).get();

        click(DialogInterface.BUTTON_POSITIVE);
        // Version 288 gets a second dialog, whose positive button goes to the store.
        click(DialogInterface.BUTTON_POSITIVE);

        // The store link is started and the activity finishes instead of continuing the start.
        assertEquals("market://details?id=com.fennoria", TestHost.nextStarted(first).getDataString());
        assertTrue(first.isFinishing());
    }

    @Test
    public void declinedMigrationSignsInAsUsual() {
        install(300);
        final FennoRia first = TestHost.launch(FennoRia.class, null).get();

        // Declining leaves the preferences alone and starts the sign-in activity.
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("com.fennoria.ui.OAuthActivity", TestHost.nextStarted(first).getComponent().getClassName());
    }

    /**
     * A PackageInfo with only the package name and version code is enough for the app's check.
     */
    private static void install(int versionCode) {
        final PackageInfo free = new PackageInfo();
        free.packageName = "com.fennoria";
        free.versionCode = versionCode;
        shadowOf(TestHost.context().getPackageManager()).installPackage(free);
    }

    private static void click(int button) {
        // Waits for a showing AlertDialog, since dialogs appear after async steps. Settling 100 ms
        // after the click lets the next dialog or activity start take place.
        TestHost.waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestHost.settle(100);
    }
}
