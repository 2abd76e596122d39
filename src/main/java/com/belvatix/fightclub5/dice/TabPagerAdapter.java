package com.belvatix.fightclub5.dice;

import a.k.a.h;
import a.k.a.l;
import a.k.a.n;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.belvatix.fightclub5.AppManager;

import java.util.ArrayList;

/**
 * fragments and titles are parallel lists: index i holds a page and its title. They are only grown
 * together in addFragment and cleared together.
 */
public class TabPagerAdapter extends l
{
    private final ArrayList<a.k.a.c_2> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabPagerAdapter(h fm)
    {
        super(fm);
    }

    @Override
    public int c()
    {
        return fragments.size();
    }

    @Override
    public Object g(ViewGroup container, int position)
    {
        a.k.a.c_2 fragment = (a.k.a.c_2)super.g(container, position);
        // The position must already be in the list, because set does not grow it. addFragment has
        // to run for that position first.
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public a.k.a.c_2 p(int position)
    {
        return fragments.get(position);
    }

    @Override
    public CharSequence e(int position)
    {
        return titles.get(position);
    }

    public void addFragment(a.k.a.c_2 fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Does nothing when empty. Otherwise every page goes through one transaction, finished once,
     * before both lists are cleared.
     */
    public void removeAllFragments(h supportFragmentManager)
    {
        if (fragments.size() > 0)
        {
            n transaction = supportFragmentManager.a();
            for (a.k.a.c_2 fragment : fragments)
            {
                transaction.j(fragment);
            }
            transaction.g();
            fragments.clear();
            titles.clear();
        }
    }

    @Override
    public float f(int position)
    {
        // Tablets in landscape get a page 480dp wide as a fraction of the screen width. For
        // example, density 2 on a 2560px screen gives 960/2560 = 0.375.
        if (AppManager.isTablet() && AppManager.isLandscape())
        {
            DisplayMetrics metrics =  AppManager.getContext().getResources().getDisplayMetrics();
            return ( 480 * metrics.density) / metrics.widthPixels;
        }
        return 1f;
    }
}
