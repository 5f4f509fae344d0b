/*
 * Hosts a ViewPager in a framework fragment. setData installs the page views, their click
 * listeners and an adapter, and must follow onCreateView because it uses viewPager. The adapter
 * serves the caller's ImageView list as it is, so in cycle mode the caller builds the wrap copies
 * itself, while items holds only the real banners. A page listener swaps an end copy for its real
 * page, without animation, whenever a scroll settles. A Handler-posted runnable turns one page per
 * interval while auto play is on and the fragment is attached.
 */
package com.talretix.redpacket.views.cycleviewpager;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talretix.redpacket.model.BannerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner carousel. In cycle mode the page list carries a copy of the last banner in front and
 * of the first at the end, and reaching a copy jumps to the banner it copies, so the pages go
 * round. Auto play turns the page every interval.
 */
public class CycleViewPager extends Fragment {

    /** Told of a click on banner item, shown at pager position. */
    public interface BannerClickListener {
        void onBannerClick(BannerItem item, int position, View imageView);
    }

    private ViewPager viewPager;
    private List<ImageView> views = new ArrayList<>();
    private List<BannerItem> items = new ArrayList<>();
    private BannerClickListener listener;
    /**
     * When true, views index 0 and the last index are the copies, and banner i sits at page i + 1.
     */
    private boolean cycle;
    private boolean autoPlay;
    private int interval = 5000;
    private final Handler handler = new Handler();

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while every guard holds, so it stops by itself
            // once auto play is off, the fragment is detached or fewer than two pages remain.
            if (autoPlay && viewPager != null && views.size() > 1 && isAdded()) {
                // The modulo wraps to page 0 after the last page, e.g. with 5 pages, page 4 is
                // followed by page 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % views.size(), true);
                handler.postDelayed(this, interval);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(getActivity());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int last = views.size() - 1;
                // last > 1 needs at least three pages. Acting only once the scroll is idle keeps
                // the jump from showing mid-swipe. With 5 pages, settling on 0 moves to 3 and
                // settling on 4 moves to 1.
                if (cycle && state == ViewPager.SCROLL_STATE_IDLE && last > 1) {
                    int current = viewPager.getCurrentItem();
                    if (current == 0) {
                        viewPager.setCurrentItem(last - 1, false);
                    } else if (current == last) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
        return viewPager;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public boolean isCycle() {
        return cycle;
    }

    /**
     * Keeps the caller's lists themselves, not copies.
     */
    public void setData(List<ImageView> views, List<BannerItem> items, BannerClickListener listener) {
        this.views = views;
        this.items = items;
        this.listener = listener;
        for (int i = 0; i < views.size(); i++) {
            final int position = i;
            views.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycle mode drops the front copy to get the banner index. The bounds check
                    // ignores clicks on copies, e.g. with 3 items and 5 pages, page 0 gives -1 and
                    // page 4 gives 3, and both are ignored.
                    int index = cycle ? position - 1 : position;
                    if (CycleViewPager.this.listener != null && index >= 0 && index < CycleViewPager.this.items.size()) {
                        CycleViewPager.this.listener.onBannerClick(CycleViewPager.this.items.get(index), position, v);
                    }
                }
            });
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return CycleViewPager.this.views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A page is keyed by its view, because instantiateItem returns the view itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = CycleViewPager.this.views.get(position);
                // A view sits in the container only while its page is live; destroyItem removes it
                // when the pager drops that page.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Starts on the first real banner: page 1 in cycle mode with more than two pages,
        // otherwise page 0.
        viewPager.setCurrentItem(cycle && views.size() > 2 ? 1 : 0, false);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Clearing any pending turn first keeps repeated calls from queueing two runnables, which
        // would turn pages twice as often.
        handler.removeCallbacks(turnPage);
        if (autoPlay) {
            handler.postDelayed(turnPage, interval);
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
        // Rescheduling makes the new interval count from now, not after the turn already pending.
        setAutoPlay(autoPlay);
    }

    @Override
    public void onDestroyView() {
        // Pending turns are dropped before the view goes, since turnPage uses viewPager.
        handler.removeCallbacks(turnPage);
        super.onDestroyView();
    }
}
