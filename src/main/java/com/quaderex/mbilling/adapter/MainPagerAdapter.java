/*
 * Supplies the main screen's ViewPager with fragments and titles, kept in two parallel lists so
 * that index i in one matches index i in the other. addItem appends to both and notifies the
 * pager. getItemPositionById maps a navigation id to a page index by a linear scan. Pages can only
 * be added, never removed.
 */
package com.quaderex.mbilling.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quaderex.mbilling.activity.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's pages, in the order they are added.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final List<BaseFragment> fragments = new ArrayList<BaseFragment>();
    private final List<String> titles = new ArrayList<String>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appending to both lists together keeps fragments and titles aligned by index; the
     * notification lets an attached pager pick up the new count.
     */
    public void addItem(BaseFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    /**
     * The position of the page whose getNavId() is navId, -1 when there is none.
     */
    public int getItemPositionById(int navId) {
        // Returns the first match, so when two pages share a nav id, the earlier one wins.
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).getNavId() == navId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
