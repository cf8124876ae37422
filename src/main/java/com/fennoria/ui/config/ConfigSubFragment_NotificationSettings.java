/*
 * Builds the notification settings screen and keeps two preference stores in step: the store the
 * rows persist to themselves, and a second store reached through
 * createNotificationSharedPreferencesEditor, into which several listeners copy the same keys.
 * addPreferenceContents adds the rows in a fixed order and chooses rows by API level. On Android O
 * and later it adds rows that open the system settings for the reply and DM channels. Below O it
 * adds ringtone, vibration, LED and LED color rows instead. The LED color is picked in a dialog
 * from showLEDColorSettingDialog, and a picked ringtone arrives through onRingtoneResult; both
 * write the choice to both stores and refresh the row's title or summary.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.usecase.NotificationUseCase;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

/**
 * Implements the ringtone callback so that a picked ringtone uri reaches onRingtoneResult, which
 * updates the ringtone row and both stores.
 */
public class ConfigSubFragment_NotificationSettings extends ConfigFragmentBase
	implements ConfigActivityBase.PreferenceActivityRingtoneCallback
{
    /**
     * Notification channels are created before any row is built. Each row gets its default before
     * addPreference, because a preference applies its default when it is attached and only if
     * nothing is stored yet.
     */
    @Override
    protected void addPreferenceContents(final Activity activity, PreferenceScreen preferenceScreen) {
        // Notification Channel 생성
        NotificationUseCase.createNotificationChannels(activity, activity.getSharedPreferences("notification", 0));

        // (1) interval notification
        CheckBoxPreference useIntervalNotificationPreference = new CheckBoxPreference(activity);
        useIntervalNotificationPreference.setKey("UseIntervalNotification");
        useIntervalNotificationPreference.setTitle(R.string.config_use_interval_notification);
        useIntervalNotificationPreference.setSummary(R.string.config_use_interval_notification_summary);
        mySetIcon(useIntervalNotificationPreference, iconfont.EntypoIcon.CLOCK, -888040);
        useIntervalNotificationPreference.setDefaultValue(false);
        preferenceScreen.addPreference(useIntervalNotificationPreference);
        // The interval row is looked up by key when the box changes, after it has been added
        // below. Returning true accepts the change, so the checkbox still persists the value
        // itself.
        useIntervalNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // dependency
                Boolean value = (Boolean) newValue;
                findPreference("NotificationIntervalMinutes").setEnabled(value);
                return true;
            }
        });

        // (1-1) interval period(minutes)
        final ListPreference intervalMinutesPref = new ListPreference(activity);
        intervalMinutesPref.setKey("NotificationIntervalMinutes");
        intervalMinutesPref.setTitle(R.string.config_notification_interval);
        String[] entries = getResources().getStringArray(R.array.config_notification_interval_entries);
        // Values are index-aligned with the resource entries (entry i is shown for value i), so
        // the resource array must list seven labels in this order.
        String[] values = {
                "3", "5", "10", "20", "30", "60", "120"
        };
        intervalMinutesPref.setEntries(entries);
        intervalMinutesPref.setEntryValues(values);
        intervalMinutesPref.setDefaultValue("10"); // * default value *
        mySetIcon(intervalMinutesPref, iconfont.EntypoIcon.HOURGLASS, -888040);
        preferenceScreen.addPreference(intervalMinutesPref);
        // The initial enabled state comes from TPConfig.useIntervalNotification, not from this
        // row; the checkbox listener above keeps it in step afterwards.
        intervalMinutesPref.setEnabled(TPConfig.useIntervalNotification);
        mySetListPreferenceSummaryAndChangeListener(intervalMinutesPref);

        // (2) show reply notification
        CheckBoxPreference showReplyNotificationPreference = new CheckBoxPreference(activity);
        showReplyNotificationPreference.setKey("ShowReplyNotification");
        showReplyNotificationPreference.setTitle(R.string.config_show_reply_notification);
        mySetIcon(showReplyNotificationPreference, iconfont.EntypoIcon.REPLY, -888040);
        showReplyNotificationPreference.setDefaultValue(true); // * default value *
        preferenceScreen.addPreference(showReplyNotificationPreference);

        // (3) reply notification ticker type
        final ListPreference replyNotificationTickerTypePref = new ListPreference(activity);
        replyNotificationTickerTypePref.setKey("ReplyNotificationTickerType");
        replyNotificationTickerTypePref.setTitle(R.string.config_reply_notification_ticker_type);
        String[] entries2 = getResources().getStringArray(R.array.config_reply_notification_ticker_type_entries);
        String[] values2 = {
                "name", "name_content", "content"
        };
        replyNotificationTickerTypePref.setEntries(entries2);
        replyNotificationTickerTypePref.setEntryValues(values2);
        replyNotificationTickerTypePref.setDefaultValue("content"); // * default value *
        mySetIcon(replyNotificationTickerTypePref, iconfont.EntypoIcon.PROGRESS_0, -888040);
        preferenceScreen.addPreference(replyNotificationTickerTypePref);
        // getValue is read after addPreference, when the stored value or the default "content" has
        // been loaded. This row sets its own change listener to mirror the value, so that listener
        // also refreshes the summary.
        mySetListPreferenceSummary(replyNotificationTickerTypePref, replyNotificationTickerTypePref.getValue());
        replyNotificationTickerTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.logDebug("onPreferenceChange: [" + newValue + "]");
                mySetListPreferenceSummary(replyNotificationTickerTypePref, (String) newValue);
                SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
                // A null or empty value removes the key from the second store rather than storing
                // an empty string. Returning true still lets the row persist the value in its own
                // store.
                if (newValue == null || newValue.toString().length() == 0) {
                    editor.remove("ReplyNotificationTickerType");
                } else {
                    editor.putString("ReplyNotificationTickerType", newValue.toString());
                }
                editor.commit();
                return true;
            }
        });

        // On O and later this row stores nothing; a click opens the system settings page for the
        // "channel_reply" channel of this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification CHannel option
            PreferenceScreen notificationScreen = getPreferenceManager().createPreferenceScreen(activity);
            notificationScreen.setTitle(getString(R.string.config_advanced_settings_category)
                    + "(" + getString(R.string.pane_name_reply) + ")");
            mySetIcon(notificationScreen, iconfont.EntypoIcon.NOTE, -888040);
            notificationScreen.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.CHANNEL_ID", "channel_reply");
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                startActivity(intent);
                return true;
            });
            preferenceScreen.addPreference(notificationScreen);
        }

        // (4) show dm notification
        CheckBoxPreference showDMNotificationPreference = new CheckBoxPreference(activity);
        showDMNotificationPreference.setKey("ShowDMNotification");
        showDMNotificationPreference.setTitle(R.string.config_show_dm_notification);
        mySetIcon(showDMNotificationPreference, iconfont.EntypoIcon.MAIL, -888040);
        showDMNotificationPreference.setDefaultValue(true); // * default value *
        preferenceScreen.addPreference(showDMNotificationPreference);

        // Same as the reply channel row, but for the "channel_dm" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification CHannel option
            PreferenceScreen notificationScreen = getPreferenceManager().createPreferenceScreen(activity);
            notificationScreen.setTitle(getString(R.string.config_advanced_settings_category)
                    + "(" + getString(R.string.pane_name_thread_list) + ")");
            mySetIcon(notificationScreen, iconfont.EntypoIcon.NOTE, -888040);
            notificationScreen.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.CHANNEL_ID", "channel_dm");
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                startActivity(intent);
                return true;
            });
            preferenceScreen.addPreference(notificationScreen);
        }

        // (5) Ringtone (before Android O only)
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		    // These four rows exist only below O, so on O and later findPreference for their keys
		    // returns null; mySetRingtonePreferenceSummary ignores a null row.
		    RingtonePreference ringtonePreference = new RingtonePreference(activity);
		    ringtonePreference.setKey("NotificationRingtone");
		    ringtonePreference.setTitle(R.string.config_notification_ringtone);
		    mySetIcon(ringtonePreference, iconfont.EntypoIcon.NOTE, -888040);
		    ringtonePreference.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		    // Silent is offered as a choice; a null or empty stored string is shown with the
		    // silent summary.
		    ringtonePreference.setShowSilent(true);
		    ringtonePreference.setDefaultValue(null);
		    preferenceScreen.addPreference(ringtonePreference);
		    // The summary is read straight from TPConfig's store, and the null default makes
		    // "nothing stored" read as silent.
		    mySetRingtonePreferenceSummary(ringtonePreference, TPConfig.getSharedPreferences(activity).getString
				    ("NotificationRingtone", null));

		    // (6) vibration
		    CheckBoxPreference vibrationPreference = new CheckBoxPreference(activity);
		    vibrationPreference.setKey("NotificationVibration");
		    vibrationPreference.setTitle(R.string.config_notification_vibration);
		    mySetIcon(vibrationPreference, iconfont.EntypoIcon.MOBILE, -888040);
		    vibrationPreference.setDefaultValue(false); // * default value *
		    preferenceScreen.addPreference(vibrationPreference);
		    vibrationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			    @Override
			    public boolean onPreferenceChange(Preference preference, Object newValue) {
				    DebugLog.logDebug("onPreferenceChange: [" + newValue + "]");
				    SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
				    // A null value removes the key. Otherwise the same boolean goes into the
				    // second store while the checkbox persists its own copy.
				    if (newValue == null) {
					    editor.remove("NotificationVibration");
				    } else {
					    editor.putBoolean("NotificationVibration", (Boolean) newValue);
				    }
				    editor.commit();
				    return true;
			    }
		    });

		    // (7) LED
		    CheckBoxPreference ledPreference = new CheckBoxPreference(activity);
		    ledPreference.setKey("NotificationLED");
		    ledPreference.setTitle(R.string.config_notification_led);
		    mySetIcon(ledPreference, iconfont.EntypoIcon.LIGHT_UP, -888040);
		    ledPreference.setDefaultValue(false); // * default value *
		    preferenceScreen.addPreference(ledPreference);
		    ledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			    @Override
			    public boolean onPreferenceChange(Preference preference, Object newValue) {
				    DebugLog.logDebug("onPreferenceChange: [" + newValue + "]");
				    Boolean value = (Boolean) newValue;
				    SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
				    if (newValue == null) {
					    editor.remove("NotificationLED");
				    } else {

					    editor.putBoolean("NotificationLED", value);
				    }
				    // The editor commits before the dependency update, so the second store holds
				    // the new flag by the time the LED color row is enabled or disabled.
				    editor.commit();

				    // dependency
				    findPreference("NotificationLEDColor").setEnabled(value);
				    return true;
			    }
		    });

		    // (8) LED color
		    final PreferenceScreen ledColorPreference = getPreferenceManager().createPreferenceScreen(activity);
		    ledColorPreference.setKey("NotificationLEDColor");
		    final SharedPreferences pref = TPConfig.getSharedPreferences(activity);
		    // 0 means no color is saved, which the title helper shows as the plain title with the
		    // fallback icon tint.
		    final int savedColor = pref.getInt("NotificationLEDColor", 0);
		    setNotificationLedColorTitle(ledColorPreference, savedColor);
		    ledColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			    @Override
			    public boolean onPreferenceClick(Preference preference) {
				    showLEDColorSettingDialog(ledColorPreference);
				    return true;
			    }
		    });
		    // Starts enabled only while the stored LED flag is on, defaulting to false like the
		    // LED checkbox; the LED listener keeps it in step afterwards.
		    ledColorPreference.setEnabled(pref.getBoolean("NotificationLED", false));
		    preferenceScreen.addPreference(ledColorPreference);
	    }

        // (9) Notification Button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This row is added only on Jelly Bean and later. Its listener copies the boolean into
            // the second store in the same way as the vibration row.
            CheckBoxPreference showNotificationButtonPreference = new CheckBoxPreference(activity);
            showNotificationButtonPreference.setKey("ShowNotificationButton");
            showNotificationButtonPreference.setTitle(R.string.config_show_notification_button);
            mySetIcon(showNotificationButtonPreference, iconfont.EntypoIcon.REPLY, -888040);
            showNotificationButtonPreference.setDefaultValue(true);
            preferenceScreen.addPreference(showNotificationButtonPreference);
            showNotificationButtonPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DebugLog.logDebug("onPreferenceChange: [" + newValue + "]");
                    SharedPreferences.Editor editor = createNotificationSharedPreferencesEditor();
                    if (newValue == null) {
                        editor.remove("ShowNotificationButton");
                    } else {
                        editor.putBoolean("ShowNotificationButton", (Boolean)newValue);
                    }
                    editor.commit();
                    return true;
                }
            });
        }
    }

    /**
     * A null or empty string shows the silent text. Otherwise the uri is resolved through
     * RingtoneManager and the ringtone's title is shown; if no Ringtone comes back, the previous
     * summary stays.
     */
    protected void mySetRingtonePreferenceSummary(RingtonePreference ringtonePreference, String uriStr) {
        if (ringtonePreference != null) {
            Context context = getActivity();
            if (uriStr == null || uriStr.length() == 0) {
                ringtonePreference.setSummary(R.string.config_notification_ringtone_silent);
            } else {
                Uri uri = Uri.parse(uriStr);
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone != null) {
                    final String title = ringtone.getTitle(context);
                    ringtonePreference.setSummary(title);

                    DebugLog.logDebug("mySetRingtonePreferenceSummary: title[" + title + "]");
                }
            }
        }
    }

    /**
     * Example: savedColor 0 gives the fallback tint -888040 and the plain title. A color equal to
     * a colorInfos entry's default color gives the title with that entry's label in parentheses. A
     * nonzero color that matches no entry still tints the icon but keeps the plain title.
     */
    private void setNotificationLedColorTitle(PreferenceScreen ledColorPreference, int savedColor) {
        int fixedColor = savedColor;
        if (fixedColor == 0) {
            fixedColor = -888040;
        }
        mySetIcon(ledColorPreference, iconfont.EntypoIcon.LIGHT_UP, fixedColor);

        // title
        ledColorPreference.setTitle(R.string.config_notification_led_color);
        // The title was reset just above, so a label suffix from an earlier choice never survives.
        // The loop stops at the first matching entry.
        if (savedColor != 0) {
            for (LabelColor.ColorInfo colorInfo : LabelColor.colorInfos) {
                if (colorInfo.getDefaultColor() != savedColor) {
                    continue;
                }

                ledColorPreference.setTitle(getString(R.string.config_notification_led_color)
                        + "(" + getString(colorInfo.defaultLabelNameId) + ")");
                break;
            }
        }
    }

    /**
     * Row 0 is the default choice and row i (for i ≥ 1) is colorInfos[i-1], so save depends on the
     * item order built here.
     */
    private void showLEDColorSettingDialog(final PreferenceScreen ledColorPreference) {
        final Activity activity = getActivity();
        final SharedPreferences pref = TPConfig.getSharedPreferences(activity);

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(R.string.config_notification_led_color);

        // item
        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        //  default value
        items.add(MenuItemFactory.createMenuItem(activity, R.string.default_color, iconfont.EntypoIcon.BACK, 0));
        //  other color options
        for (LabelColor.ColorInfo colorInfo : LabelColor.colorInfos) {
            items.add(MenuItemFactory.createMenuItem(activity, getString(colorInfo.defaultLabelNameId), iconfont.IconicIcon.STOP, colorInfo.getDefaultColor()));
        }

        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, null), new DialogInterface.OnClickListener() {

            // Returns the color written, or 0 when row 0 removes the key. For example, which 3
            // stores colorInfos[2]'s default color.
            private int save(int which, SharedPreferences.Editor editor) {
                int savedColor = 0;
                if (which == 0) {
                    editor.remove("NotificationLEDColor");
                } else {
                    savedColor = LabelColor.colorInfos[which-1].getDefaultColor();
                    editor.putInt("NotificationLEDColor", savedColor);
                }
                editor.commit();
                return savedColor;
            }

            // The choice is written to TPConfig's store first, then the row is refreshed from the
            // returned color, then the same choice goes to the second store. save runs once for
            // each editor because each commits to its own store.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!(which >= 0 && which < LabelColor.colorInfos.length + 2)) {
                    return;
                }
                // TPConfig
                int savedColor = save(which, pref.edit());

                // UI
                setNotificationLedColorTitle(ledColorPreference, savedColor);

                // notification
                save(which, createNotificationSharedPreferencesEditor());
            }
        });
        builder.create().show();
    }

    /**
     * Updates the summary, then writes the uri string (or removes the key for null) into
     * TPConfig's store and into the second store. On O and later the row lookup returns null, so
     * only the stores change.
     */
    @Override
    public void onRingtoneResult(int requestCode, int resultCode, Intent data, Uri uri) {
        DebugLog.traceWithCaller("uri[" + uri + "]");
        String uriStr = (uri == null ? null : uri.toString());

        // UI
        RingtonePreference ringtonePreference = (RingtonePreference) findPreference("NotificationRingtone");
        mySetRingtonePreferenceSummary(ringtonePreference, uriStr);

        // TPConfig
        mySaveRingtonePreference(uri, TPConfig.getSharedPreferences(getActivity()).edit());

        // notification
        mySaveRingtonePreference(uri, createNotificationSharedPreferencesEditor());
    }

    /**
     * An empty uri string counts as no ringtone, the same as null, so the key is dropped rather
     * than kept empty.
     */
    private void mySaveRingtonePreference(Uri uri, SharedPreferences.Editor editor) {
        DebugLog.traceWithCaller("save[" + uri + "]");
        if (uri == null || uri.toString().length() == 0) {
            editor.remove("NotificationRingtone");
        } else {
            editor.putString("NotificationRingtone", uri.toString());
        }
        editor.commit();
    }
}
