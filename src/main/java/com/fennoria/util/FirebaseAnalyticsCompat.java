/*
 * Analytics hooks that all do nothing; a subclass overrides them to send real events.
 */
package com.fennoria.util;

public class FirebaseAnalyticsCompat {
    public void login(String method) {}
    public void tutorialBegin() {}
    public void tutorialComplete() {}
    public void selectContent(String path) {}
}
