package com.quaderex.mbilling.activity.fragment;

import android.support.v4.app.Fragment;

/**
 * Base Fragment for all Fragments who need access Drawer
 */
public abstract class BaseFragment extends Fragment {
    public abstract int getNavId();
}
