/*
 * Runs an eleven-page entry flow in a ViewPager: page 0 takes the PIN, pages 1 to 10 each take one
 * data value, and Next on the last page has GeneratorLogic generate the code. The inner adapter
 * keeps one fragment per position, so the Next handler reaches the same PIN page the pager shows.
 * Each page looks this pager up through the activity when it builds its view and hands its field
 * back through the set and add methods, which pass the field to mGenLogic and then empty it.
 * setUpControls must run and create mGenLogic before any page builds its view.
 */
package com.quateren.otp1.generator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.quateren.otp1.R;
import com.quateren.otp1.StartActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class Mode3ViewPager extends SherlockFragment implements ViewPager.OnPageChangeListener {

	private final String tag = this.getClass().getSimpleName();
	private StartActivity activity = null;
	public ViewPager generatorViewPager;
	private Button previousButton, nextButton;
	public CirclePageIndicator circleModeIndicator;

	/**
	 * Page 0 plus ten data pages; the Next handler's bounds (below 10, equal to 10) assume this
	 * count.
	 */
	final int pageCount = 11;
	private Mode3_page1_signTDS page1Fragment = null;
	/**
	 * Indexed by page position, so slot 0 stays empty and page 0 uses page1Fragment instead.
	 */
	private Mode3_page2_signTDS[] page2Fragments = null;
	Mode3PagerAdapter pagerAdapter;
	protected GeneratorLogic mGenLogic = null;

	/**
	 * The PIN page calls this on every view build; the field reaches the logic first and is then
	 * cleared, so each rebuild starts empty.
	 */
	public void setPinEditText(EditText editText) {
		mGenLogic.setPin(editText);
		editText.setText("");
	}

	public void setChallengeEditText(EditText editText) {
		mGenLogic.setChallenge(editText);
		editText.setText("");
	}

	public void setAmountEditText(EditText editText) {
		mGenLogic.setAmount(editText);
		editText.setText("");
	}

	/**
	 * Data pages call this only on their first view build; later rebuilds swap the new field into
	 * the existing slot instead.
	 */
	public void addDataToArray(EditText editText) {
		mGenLogic.addData(editText);
		editText.setText("");
	}

	public Mode3ViewPager() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = (StartActivity) getActivity();
		StartActivity activity = (StartActivity) getActivity();
		activity.clearActionBarTitle();
		activity.showActionBarIcon();
		activity.showModeButton();

		View view = inflater.inflate(R.layout.mode_mastercard_transsign_0_viewpager_container, container, false);
		setUpControls(view);
		return view;
	}

	public void setUpControls(View view) {

		generatorViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		page2Fragments = new Mode3_page2_signTDS[pageCount];
		pagerAdapter = new Mode3PagerAdapter(activity.getSupportFragmentManager(), this);
		generatorViewPager.setAdapter(pagerAdapter);

		circleModeIndicator = (CirclePageIndicator) view.findViewById(R.id.generator_pager_indicator);
		circleModeIndicator.setOnPageChangeListener(this);
		circleModeIndicator.setViewPager(generatorViewPager);
		circleModeIndicator.setPageColor(0x88808080);
		circleModeIndicator.setFillColor(0xAA32B232);
		circleModeIndicator.setStrokeColor(0xFF000000);
		circleModeIndicator.setStrokeWidth(1f);

		// Created after the adapter is set; the pages reach mGenLogic only later, when their views
		// are built.
		mGenLogic = new GeneratorLogic(this, 4, getActivity());

		previousButton = (Button) view.findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int paged = generatorViewPager.getCurrentItem();
				Log.d(tag, "Previous Button Clicked, page: " + paged);
				// From pages 2 to 10 this steps back one page; from page 1 it returns to the PIN
				// page and hides Previous; on page 0 nothing happens.
				if (paged > 1 && paged < pageCount)
				{
					previousButton.setVisibility(View.VISIBLE);
					generatorViewPager.setCurrentItem(paged - 1);
				} else if (paged == 1) {
					previousButton.setVisibility(View.INVISIBLE);
					generatorViewPager.setCurrentItem(paged - 1);
				}
			}
		});

		nextButton = (Button) view.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			private EditText pinEditText = null;

			@Override
			public void onClick(View v) {
				int paged = generatorViewPager.getCurrentItem();
				Log.d(tag, "Next Button Clicked, page: " + paged);
				// Previous is shown on leaving page 0 even when the PIN check below keeps the
				// pager there.
				if (paged == 0)
					previousButton.setVisibility(View.VISIBLE);

				if (paged == 0) {
					try {
						Mode3PagerAdapter pgadapter = (Mode3PagerAdapter) generatorViewPager.getAdapter();
						// createPage returns the cached PIN fragment, not a new one, so this is
						// the field the user typed into; if that field is null, the exception is
						// caught and only logged.
						Mode3_page1_signTDS fgment = (Mode3_page1_signTDS) pgadapter.createPage(paged);
						pinEditText = fgment.mPinEditText;
						if (pinEditText.getText().toString().trim().length() == 0) {
							Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.ERR_PIN_EMPTY), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							generatorViewPager.setCurrentItem(paged + 1);
						}
					} catch (Exception e) {
						Log.e(tag, "Issue with fragmentpager " + e.getMessage());
					}
					;
				}
				// Uses the page read before the click, so an advance from page 0 above does not
				// also step from 1 to 2 in the same click.
				if (paged >= 1 && paged < 10) {
					try {
						generatorViewPager.setCurrentItem(paged + 1);
					} catch (Exception e) {
						Log.e(tag, "Issue with fragmentpager " + e.getMessage());
					}
				} else if (paged == 10)
				{
					// On the last page the code is generated and the pager stays on page 10.
					mGenLogic.generateCode();
					generatorViewPager.setCurrentItem(paged);
				}
			}
		});

		((StartActivity) getActivity()).setMode3ViewPager(this);
	}

	class Mode3PagerAdapter extends FragmentStatePagerAdapter {
		Mode3ViewPager pager = null;

		@Override
		public Fragment getItem(int position) {
			return createPage(position);
		}

		public Mode3PagerAdapter(FragmentManager fm, Mode3ViewPager parent) {
			super(fm);
			this.pager = parent;
		}

		/**
		 * Builds each fragment once and returns that instance afterward, so when the state adapter
		 * drops a page and calls getItem again, the same fragment rebuilds its view; negative
		 * positions give null.
		 */
		public SherlockFragment createPage(int paged) {
			SherlockFragment page = null;

			if (paged == 0) {
				if (page1Fragment == null) {
					page1Fragment = new Mode3_page1_signTDS();
				}
				page = page1Fragment;
			} else if (paged > 0) {
				if (page2Fragments[paged] == null) {
					page2Fragments[paged] = new Mode3_page2_signTDS();
				}
				page = page2Fragments[paged];
			}

			return page;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	public void onClick(View v) {
	}
}
