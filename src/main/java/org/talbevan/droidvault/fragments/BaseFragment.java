package org.talbevan.droidvault.fragments;

import android.support.v4.app.Fragment;

/**
 * Every screen fragment must report whether it handled a back press.
 */
public abstract class BaseFragment extends Fragment {

    // Method to handle the back press on Activity
    public abstract boolean onBackpress();
}
