/*
 * Builds a copy-to-clipboard dialog for a tweet or a direct message. It offers the user's name,
 * the screen name, the body and combinations of these, plus the URL and client source for tweets.
 * Each overload fills two lists in step: icon items for display and MenuAction values, so the
 * tapped index picks the action. Entries that need the user are left out when user is null. The
 * click handler copies the chosen text and shows a confirmation toast unless it returns early.
 */
package com.fennoria.usecase;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.User;

public class SelectCopyContentUseCase {
    private final MyFragment fragment;

    public SelectCopyContentUseCase(MyFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * status must be non-null, while user may be null; a null user gives a dialog with only the
     * body, URL and source entries.
     */
    public void selectCopyContent(final Status status, final User user) {
        final Activity activity = fragment.getActivity();

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(R.string.browser_url_confirm_copy);

        // Both lists must grow in the same order. With a user, index 0 is CopyName, 5 is CopyUrl
        // and 6 is CopySource; without one, index 0 is CopyBody, 1 is CopyUrl and 2 is CopySource.
        ArrayList<IconAlertDialogHelper.IconItem> actionList = new ArrayList<>();
        final ArrayList<MenuAction> menuActionList = new ArrayList<>();
        if (user != null) {
            actionList.add(MenuItemFactory.createMenuItem(activity,
                    user.getName(), FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyName);

            actionList.add(MenuItemFactory.createMenuItem(activity,
                    "@" + user.getScreenName(), FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyScreenName);
        }

        // The label is the localized word for the body; the actual text is built only when the
        // entry is tapped.
        actionList.add(MenuItemFactory.createMenuItem(activity,
                R.string.theme_body, FontAwesomeIcon.COPY));
        menuActionList.add(MenuAction.CopyBody);

        if (user != null) {
            // The combined labels show a template using the localized body word, while the copied
            // text uses the real status text.
            actionList.add(MenuItemFactory.createMenuItem(activity,
                    "@" + user.getScreenName() + ": " + fragment.getString(R.string.theme_body),
                    FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyScreenNameBody);

            actionList.add(MenuItemFactory.createMenuItem(activity,
                    user.getName() + " @" + user.getScreenName() + ": " + fragment.getString(R.string.theme_body),
                    FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyNameScreenNameBody);
        }

        actionList.add(MenuItemFactory.createMenuItem(activity,
                "URL", FontAwesomeIcon.LINK));
        menuActionList.add(MenuAction.CopyUrl);

        // The label already shows the resolved source name, which is exactly what CopySource
        // copies.
        actionList.add(MenuItemFactory.createMenuItem(activity,
                TPUtil.getSourceName(status.getSource()), EntypoIcon.COG));
        menuActionList.add(MenuAction.CopySource);

        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, actionList, null),
                new DialogInterface.OnClickListener() {
                    // The 'which' argument contains the index position
                    // of the selected item
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes menuActionList, and this works only because the two lists
                        // were filled in step.
                        MenuAction action = menuActionList.get(which);

                        switch (action) {
                            case CopyName:
                                // The repeated null checks guard actions that are only listed when
                                // user is non-null.
                                if (user != null) {
                                    TPUtil.setTextToClipboard(activity, user.getName());
                                }
                                break;
                            case CopyScreenName:
                                if (user != null) {
                                    TPUtil.setTextToClipboard(activity, "@" + user.getScreenName());
                                }
                                break;
                            case CopyBody:
                                // The body is copied with its URLs expanded, not as the raw status
                                // text.
                                TPUtil.setTextToClipboard(activity, Twitter4JUtil.getStatusTextWithExpandedURLs(status));
                                break;
                            case CopyScreenNameBody: {
                                if (user != null) {
                                    String text = "@" + user.getScreenName() + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(status);
                                    TPUtil.setTextToClipboard(activity, text);
                                }
                                break;
                            }
                            case CopyNameScreenNameBody: {
                                if (user != null) {
                                    String text = user.getName() + " @" + user.getScreenName() + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(status);
                                    TPUtil.setTextToClipboard(activity, text);
                                }
                                break;
                            }
                            case CopySource:
                                TPUtil.setTextToClipboard(activity, TPUtil.getSourceName(status.getSource()));
                                break;
                            case CopyUrl:
                                // The URL is built from status.getUser(), not from the user
                                // argument.
                                String tweetUrl = Twitter4JUtil.makeStatusUrl(status, status.getUser());
                                if (tweetUrl != null) {
                                    TPUtil.setTextToClipboard(activity, tweetUrl);
                                } else {
                                    // A null URL returns before the toast, so nothing is copied
                                    // and no confirmation is shown.
                                    return;
                                }
                                break;

                            default:
                                // An unlisted action returns without a toast.
                                return;
                        }

                        // The toast is reached only after a copy branch breaks out of the switch.
                        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
                    }
                });
        builder.create().show();
    }

    /**
     * The direct-message overload has fewer entries: no URL, no source and no
     * name-plus-screen-name body. With a user there are four entries, and without one only
     * CopyBody remains at index 0.
     */
    public void selectCopyContent(final DirectMessage dm, final User user) {
        final Activity activity = fragment.getActivity();

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(R.string.browser_url_confirm_copy);

        ArrayList<IconAlertDialogHelper.IconItem> actionList = new ArrayList<>();
        final ArrayList<MenuAction> menuActionList = new ArrayList<>();
        if (user != null) {
            actionList.add(MenuItemFactory.createMenuItem(activity,
                    user.getName(), FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyName);

            actionList.add(MenuItemFactory.createMenuItem(activity,
                    "@" + user.getScreenName(), FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyScreenName);
        }

        actionList.add(MenuItemFactory.createMenuItem(activity,
                R.string.theme_body, FontAwesomeIcon.COPY));
        menuActionList.add(MenuAction.CopyBody);

        if (user != null) {
            actionList.add(MenuItemFactory.createMenuItem(activity,
                    "@" + user.getScreenName() + ": " + fragment.getString(R.string.theme_body),
                    FontAwesomeIcon.COPY));
            menuActionList.add(MenuAction.CopyScreenNameBody);
        }

        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, actionList, null),
                new DialogInterface.OnClickListener() {
                    // The 'which' argument contains the index position
                    // of the selected item
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which maps to the MenuAction list built alongside the items.
                        MenuAction action = menuActionList.get(which);

                        switch (action) {
                            case CopyName:
                                if (user != null) {
                                    TPUtil.setTextToClipboard(activity, user.getName());
                                }
                                break;
                            case CopyScreenName:
                                if (user != null) {
                                    TPUtil.setTextToClipboard(activity, "@" + user.getScreenName());
                                }
                                break;
                            case CopyBody:
                                // Direct-message text is copied as returned, without URL
                                // expansion.
                                TPUtil.setTextToClipboard(activity, dm.getText());
                                break;
                            case CopyScreenNameBody: {
                                if (user != null) {
                                    String text = "@" + user.getScreenName() + ": " + dm.getText();
                                    TPUtil.setTextToClipboard(activity, text);
                                }
                                break;
                            }

                            default:
                                // Any action not offered here returns without a toast.
                                return;
                        }

                        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
                    }
                });
        builder.create().show();
    }
}
