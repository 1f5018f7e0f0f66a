/*
 * Builds a row of equal-width text tabs inside a horizontally scrolling container for a ViewPager.
 * setViewPager rebuilds the row from the pager's adapter and hooks a page listener. Taps call
 * setCurrentItem, and both taps and swipes end in onPageSelected, which calls markTab to recolor
 * every tab. The adapter must already be set on the pager; tab count and titles are read once, so
 * a changed adapter needs another setViewPager call.
 */
package info.normenix.dayplan.uilib;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.normenix.dayplan.R;

/**
 * A strip of tabs over a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap
 * on a tab shows its page, and the tab of the shown page is marked.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the strip to the full width when the tabs are narrower than the
        // view, so the weights below can share that width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so repeated calls do not add a second set.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null)
            return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp converted to pixels; at density 2.0 this is 24 px on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the strip.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        markTab(viewPager.getCurrentItem());
    }

    private void markTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTextColor(getResources().getColor(selected ? R.color.main_color_500 : R.color.main_color_grey_500));
            tab.setBackgroundColor(selected ? 0x1F000000 : 0);
        }
    }
}
