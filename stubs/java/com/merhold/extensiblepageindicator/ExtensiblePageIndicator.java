// Stand-in for the ExtensiblePageIndicator library (not served by Maven Central): a row of dots,
// one per ViewPager page, with the current page's dot selected, larger and darker.
package com.merhold.extensiblepageindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Builds one oval child view per adapter page, resizes and recolours the row on each page
 * selection, and rebuilds it on adapter swaps or data changes. Unlike the library, which draws its
 * own dots and stretches the selected one as the pager scrolls, this stub jumps between two fixed
 * sizes and colours only when a page is selected.
 */
public class ExtensiblePageIndicator extends LinearLayout {
    private static final int DOT_DP = 8, SELECTED_DOT_DP = 12;
    private static final int DOT_COLOR = Color.LTGRAY, SELECTED_DOT_COLOR = Color.DKGRAY;

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override public void onChanged() { rebuild(); }
        @Override public void onInvalidated() { rebuild(); }
    };

    public ExtensiblePageIndicator(Context context) {
        this(context, null);
    }

    public ExtensiblePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Shows one dot per page of the pager's adapter and follows page and count changes. */
    public void initViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                if (viewPager == pager) select(position);
            }
        });
        pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override public void onAdapterChanged(ViewPager p, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                if (viewPager == pager) rebuild();
            }
        });
        rebuild();
    }

    private void rebuild() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter != observedAdapter) {
            if (observedAdapter != null) observedAdapter.unregisterDataSetObserver(observer);
            if (adapter != null) adapter.registerDataSetObserver(observer);
            observedAdapter = adapter;
        }
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            addView(dot);
        }
        select(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    private void select(int position) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            boolean selected = i == position;
            int size = (int) ((selected ? SELECTED_DOT_DP : DOT_DP) * density);
            LayoutParams lp = new LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = lp.rightMargin = (int) (4 * density);
            dot.setLayoutParams(lp);
            ((GradientDrawable) dot.getBackground()).setColor(selected ? SELECTED_DOT_COLOR : DOT_COLOR);
            dot.setSelected(selected);
        }
    }
}
