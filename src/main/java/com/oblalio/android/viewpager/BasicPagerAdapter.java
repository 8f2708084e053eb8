package com.oblalio.android.viewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * A PagerAdapter over a list. Subclasses build each page in getView, which inflates a new view and
 * adds it to the pager itself; this class always passes a null convertView, so each page is its own
 * key and is removed again in destroyItem.
 */
public abstract class BasicPagerAdapter<T> extends PagerAdapter {

    protected ArrayList<T> dataList;

    /**
     * Keeps the list itself, not a copy; null is allowed (no pages).
     */
    public void setValue(ArrayList<T> list) {
        dataList = list;
    }

    public T getItem(int position) {
        return dataList.get(position);
    }

    public abstract View getView(View convertView, int position, ViewPager container);

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return getView(null, position, (ViewPager) container);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt after notifyDataSetChanged, since the list may have changed under them.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
