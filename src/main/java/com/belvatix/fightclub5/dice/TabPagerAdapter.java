/*
 * Feeds a pager from parallel fragment and title lists filled by addFragment, index i of one
 * matching index i of the other. removeAllFragments removes every fragment in one transaction and
 * empties both lists; on landscape tablets pages are narrower than the screen.
 */
package com.belvatix.fightclub5.dice;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.belvatix.fightclub5.AppManager;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter
{
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds, e.g.
        // after a restore, without calling getItem; storing it keeps getItem on the live instance.
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    public void removeAllFragments(FragmentManager supportFragmentManager)
    {
        if (fragments.size() > 0)
        {
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            for (Fragment fragment : fragments)
            {
                transaction.remove(fragment);
            }
            // Allowing state loss lets this commit run after the host state is saved instead of
            // throwing.
            transaction.commitAllowingStateLoss();
            fragments.clear();
            titles.clear();
        }
    }

    @Override
    public float getPageWidth(int position)
    {
        if (AppManager.isTablet() && AppManager.isLandscape())
        {
            DisplayMetrics metrics =  AppManager.getContext().getResources().getDisplayMetrics();
            // Page width is a fraction of the pager: 480 dp over the screen width, e.g. density 2
            // and 2560 px wide gives 960 / 2560 = 0.375.
            return ( 480 * metrics.density) / metrics.widthPixels;
        }
        return 1f;
    }
}
