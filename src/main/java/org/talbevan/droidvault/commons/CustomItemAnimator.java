package org.talbevan.droidvault.commons;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the app lock and more-apps lists: the default add, remove, move and change
 * animations.
 */
public class CustomItemAnimator extends DefaultItemAnimator {
}
