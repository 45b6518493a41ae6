/*
 * Serves a prebuilt list of fragments to a ViewPager by index and forwards each page selection to
 * MainActivity.onTabChanged together with a flag. The constructor registers this adapter as the
 * pager's page-change listener, so the caller still has to set it as the pager's adapter.
 * setOntabNeedChangeIterFrag changes the flag passed on every later selection until it is set
 * again.
 */
package linktop.bw.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import linktop.bw.activity.MainActivity;
import linktop.bw.uis.CustomViewPager;

/** The five tab fragments of MainActivity; a page change is reported to MainActivity.onTabChanged. */
public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
	private MainActivity activity;
	private ArrayList<Fragment> fragments;
	private boolean needChangeIterFrag;

	public TabsAdapter(MainActivity activity, CustomViewPager pager, ArrayList<Fragment> fragments) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.fragments = fragments;
		pager.addOnPageChangeListener(this);
	}

	/** whether the next tab change resumes the interactive fragment */
	public void setOntabNeedChangeIterFrag(boolean needChangeIterFrag) {
		this.needChangeIterFrag = needChangeIterFrag;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same instance each time; FragmentPagerAdapter asks only when it holds no
		// fragment for that position yet.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void onPageSelected(int position) {
		activity.onTabChanged(position, needChangeIterFrag);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
