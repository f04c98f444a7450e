package org.ta.easy.view.widget.tabview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * Tabs over a pager of lists, one page per tab title; each page shows its empty text while its
 * adapter has no rows. The tabs and the pager come first, and any children given in XML (the
 * buttons of a dialog, for instance) follow below them, so the view can be a layout's root.
 */
public class RangeView extends LinearLayout {

    private final TabLayout mTabs;
    private final ViewPager mPager;
    private final List<View> mPages = new ArrayList<>();
    private final List<StatefulRecyclerView> mLists = new ArrayList<>();
    private final List<TextView> mEmptyTexts = new ArrayList<>();
    private int[] mTitles = new int[0];

    public RangeView(Context context) {
        this(context, null);
    }

    /**
     * The tabs and the pager are added here, before the inflater adds the XML children after them.
     */
    public RangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mTabs = new TabLayout(context);
        mPager = new WrapPager(context);
        // The pager's saved state needs an id. A generated one keeps two RangeViews on one screen
        // apart.
        mPager.setId(View.generateViewId());
        mPager.setAdapter(new PagesAdapter());
        // The tabs take their titles from getPageTitle and are rebuilt whenever the pager's
        // adapter is notified.
        mTabs.setupWithViewPager(mPager);

        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The weight lets the pager fill a screen-high RangeView; in a dialog it keeps its
        // measured height and shrinks when the XML children below would not fit.
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Makes one page, with a list and an empty text, per title.
     */
    public void setTabContent(int[] titleResIds) {
        // The array is kept as given, and getPageTitle indexes it by page. It must not be changed
        // afterwards.
        mTitles = titleResIds;
        mPages.clear();
        mLists.clear();
        mEmptyTexts.clear();
        for (int i = 0; i < titleResIds.length; i++) {
            FrameLayout page = new FrameLayout(getContext());
            StatefulRecyclerView list = new StatefulRecyclerView(getContext());
            TextView empty = new TextView(getContext());
            empty.setGravity(Gravity.CENTER);
            // This converts 16 dp to pixels. For example, density 2.0 gives 32 px.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            empty.setPadding(padding, padding, padding, padding);
            // The list and the empty text overlap at the top of the page. setEmptyView keeps only
            // one of them shown.
            page.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            page.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setEmptyView(empty);
            mPages.add(page);
            mLists.add(list);
            mEmptyTexts.add(empty);
        }
        // Together with getItemPosition, this drops the old pages from the pager and rebuilds the
        // tabs.
        mPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows adapter on page with the given layout manager; emptyTextRes is shown while the adapter
     * has no rows.
     */
    public void setPageUpdate(int page, RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager lm, int emptyTextRes) {
        // page must be below the number of titles given to setTabContent, or this throws. The text
        // is set first, so it is ready when setAdapter shows the empty view.
        mEmptyTexts.get(page).setText(emptyTextRes);
        mLists.get(page).setLayoutManager(lm);
        mLists.get(page).setAdapter(adapter);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Each call adds another listener, and none is replaced.
        mPager.addOnPageChangeListener(listener);
    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page view is also its own key object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = mPages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are remade by setTabContent, so old page objects are dropped.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            int index = mPages.indexOf(object);
            // A page still in mPages keeps its index. A replaced page returns POSITION_NONE, so
            // the pager destroys it.
            return index < 0 ? POSITION_NONE : index;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getContext().getString(mTitles[position]);
        }
    }

    /**
     * ViewPager takes all the height it may have; unless its height is exact, this one takes the
     * height of its tallest page instead, so a RangeView in a dialog wraps its lists.
     */
    private static class WrapPager extends ViewPager {

        WrapPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super runs first so the measured width used below is known.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // An exact height, such as a fixed or filled parent, keeps ViewPager's own result.
            if (mode == MeasureSpec.EXACTLY)
                return;

            int height = 0;
            int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            // Only the pages the pager currently holds are counted.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // With UNSPECIFIED height, each page reports the full height of its content.
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            if (mode == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            // Measuring again with the exact height passes it on to the pages.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
