/*
 * Runs a six-page swipeable introduction in which a pager adapter builds one fragment per section,
 * and each fragment shows a title, some text and, on pages with a raw video resource, a looping
 * video on a TextureView. Each fragment registers itself in the activity's shared fragments array
 * when it is created and again when it is reattached. The page-change listener uses that array to
 * pause every player and restart the one on the selected page. Scrolling blends the pager
 * background between per-page colors. Skip and finish both store isFirstRun as false in the
 * default shared preferences and then close the activity.
 */
package com.selrora.minis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;
import androidx.viewpager.widget.ViewPager;

import com.selrora.minis.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class MinisOnboardingActivity extends AppCompatActivity {

	private OnboardingPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	ImageButton nextButton;
	/**
	 * Both arrays hold exactly six entries, matching the six sections, the six indicator views and
	 * the page count returned by getCount().
	 */
	ImageView[] indicators = new ImageView[6];
	Button finishButton;
	/**
	 * Kept equal to the pager's page by onPageSelected, and incremented by the next button before
	 * it moves the pager, so it must start at 0 to match the first page.
	 */
	int currentPage = 0;
	OnboardingFragment[] fragments = new OnboardingFragment[6];

	/**
	 * Shows exactly one indicator as selected when position is 0..5, and none for any other value;
	 * all six views must have been found in onCreate.
	 */
	void updateIndicators(int position) {
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setBackgroundResource(i == position ? R.drawable.onboarding_indicator_selected : R.drawable.onboarding_indicator_unselected);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLocale(getBaseContext(), null);
		setContentView(R.layout.activity_minis_onboarding);

		// Create the adapter that will return a fragment for each section
		pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);

		indicators[0] = findViewById(R.id.intro_indicator_0);
		indicators[1] = findViewById(R.id.intro_indicator_1);
		indicators[2] = findViewById(R.id.intro_indicator_2);
		indicators[3] = findViewById(R.id.intro_indicator_3);
		indicators[4] = findViewById(R.id.intro_indicator_4);
		indicators[5] = findViewById(R.id.intro_indicator_5);

		nextButton = findViewById(R.id.intro_btn_next);
		finishButton = findViewById(R.id.intro_btn_finish);

		ContextCompat.getColor(this, R.color.selroraRed);
		ContextCompat.getColor(this, R.color.selroraDarkGrey);
		int darkRed = ContextCompat.getColor(this, R.color.darkRed);
		// Per-page colors indexed by page position; onPageScrolled reads colors[i] and colors[i +
		// 1].
		int[] colors = {
			darkRed,
			-7864223,
			-10747694,
			-16741632,
			-16757440,
			-4246004,
			darkRed,
		};

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// One evaluator is reused for every scroll callback; it interpolates each ARGB channel
			// separately.
			@SuppressLint("RestrictedApi")
			ArgbEvaluator evaluator = new ArgbEvaluator();

			// Pauses and rewinds every registered player, skipping pages whose fragment is not
			// registered yet and fragments whose player is still null because no surface has been
			// available.
			private void pauseAll() {
				for(OnboardingFragment fragment : fragments) {
					if (fragment != null) {
						MediaPlayer mp = fragment.mediaPlayer;
						if (mp != null) {
							mp.pause();
							mp.seekTo(0);
						}
					}
				}
			}

			@Override
			public void onPageSelected(int i) {
				try {
					currentPage = i;
					updateIndicators(i);
					// Pausing everything before starting the selected page leaves at most one
					// video playing, and seekTo(0) makes the selected video start from its
					// beginning each time.
					pauseAll();
					MediaPlayer mp = fragments[i].mediaPlayer;
					if (mp != null) {
						mp.seekTo(0);
						mp.start();
					}
					// Page 5 is the last page, so it swaps the next button for the finish button;
					// any earlier exception in this handler skips the swap.
					nextButton.setVisibility(i == 5 ? View.GONE : View.VISIBLE);
					finishButton.setVisibility(i == 5 ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrolled(int i, float offset, int offsetPixels) {
				try {
					// Blends from this page's color toward the next as the offset goes from 0 to
					// 1; at i=2 with offset=0.25 the result is a quarter of the way from colors[2] to
					// colors[3]. On page 5 both ends are colors[5], so the background stays fixed.
					int blend = (int) evaluator.evaluate(offset, colors[i], colors[i == 5 ? i : i + 1]);
					viewPager.setBackgroundColor(blend);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}

		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Advancing the counter first gives setCurrentItem the target page, and
				// onPageSelected then stores the same value; next is hidden on page 5, so the
				// counter stays within 0..5 through this path.
				currentPage++;
				viewPager.setCurrentItem(currentPage, true);
			}
		});
		nextButton.setImageResource(R.drawable.ic_chevron_right_white_24dp);

		findViewById(R.id.intro_btn_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// commit() writes synchronously, so the flag is stored before finish() closes the
				// activity.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putBoolean("isFirstRun", false);
				editor.commit();
				finish();
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putBoolean("isFirstRun", false);
				editor.commit();
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_minis_onboarding, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action; every other item goes to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A section holds both resource ids and literal strings; onCreateView uses the string fields
	 * only when the matching id is 0, and a rawRes of 0 means the page has no video.
	 */
	public static class OnboardingSection {
		String title;
		int titleRes;
		String text;
		int textRes;
		int rawRes;

		OnboardingSection(int titleRes, int textRes, int rawRes) {
			this.titleRes = titleRes;
			this.textRes = textRes;
			this.rawRes = rawRes;
		}
	}

	public static class OnboardingFragment extends Fragment {

		/**
		 * The order of entries is the page order, indexed by section_number; the welcome entry has
		 * no video and is drawn by its own layout in onCreateView.
		 */
		static OnboardingSection sections[] = {
			new OnboardingSection(R.string.tutorial_welcome_title, R.string.tutorial_welcome_text, 0),
			new OnboardingSection(R.string.tutorial_pan_and_zoom_title, R.string.tutorial_pan_and_zoom, R.raw.pan),
			new OnboardingSection(R.string.osc_trigger_title, R.string.tutorial_trigger, R.raw.trigger),
			new OnboardingSection(R.string.tutorial_cursor_title, R.string.tutorial_cursor, R.raw.cursor),
			new OnboardingSection(R.string.tutorial_math_title, R.string.tutorial_trace_menu, R.raw.math),
			new OnboardingSection(R.string.tutorial_windows_title, R.string.tutorial_export, R.raw.windows),
		};

		TextureView textureView;
		MediaPlayer mediaPlayer;
		OnboardingSection section;

		/**
		 * The framework recreates fragments through this no-argument constructor, which leaves
		 * section null; onCreateView then restores it from sections using the saved index.
		 */
		public OnboardingFragment() {

		}

		/**
		 * The index goes into the arguments so it survives recreation, while the section is held
		 * only in a field; registering in the shared array lets the activity reach the fragment's
		 * player.
		 */
		public static OnboardingFragment newInstance(int index, OnboardingSection section, OnboardingFragment[] fragments) {
			OnboardingFragment fragment = new OnboardingFragment();
			fragment.section = section;
			Bundle args = new Bundle();
			args.putInt("section_number", index);
			fragment.setArguments(args);
			fragments[index] = fragment;
			return fragment;
		}

		// The pager restores its fragments after recreation without newInstance; they register here.
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			((MinisOnboardingActivity) context).fragments[getArguments().getInt("section_number")] = this;
		}

		@Override
		public void onDestroy() {
			// The player lives as long as the fragment and is released only here, not when the
			// view or texture goes away.
			if (mediaPlayer != null) mediaPlayer.release();
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The welcome page renders its text as HTML with clickable links and a transparent
			// press highlight, and shows no title or video from its section.
			if (getArguments().getInt("section_number") == 0) {
				View rootView = inflater.inflate(R.layout.onboarding_welcome_screen, container, false);
				TextView textView = rootView.findViewById(R.id.onboarding_text);
				textView.setText(Html.fromHtml(getString(R.string.tutorial_welcome_text)));
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setHighlightColor(Color.TRANSPARENT);
				textView.setLinkTextColor(-12417292);
				return rootView;
			}
			View rootView = inflater.inflate(R.layout.fragment_minis_onboarding, container, false);

			TextView optionTitle = rootView.findViewById(R.id.onboarding_title);
			TextView textView = rootView.findViewById(R.id.onboarding_text);
			textureView = rootView.findViewById(R.id.onboarding_textureview);
			try {
				// The field is set only by newInstance, so after recreation the section is looked
				// up again by its saved index.
				if (section == null) {
					int sectionNumber = getArguments().getInt("section_number");
					section = sections[sectionNumber];
				}
				if (section.rawRes != 0) {
					textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
						Surface s;

						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
							try {
								// The player is created, prepared synchronously and started on the
								// first available texture only; later textures for the same
								// fragment just get a new Surface attached to the existing player.
								if (mediaPlayer == null) {
									mediaPlayer = new MediaPlayer();
									mediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + section.rawRes));
									mediaPlayer.prepare();
									mediaPlayer.setLooping(true);
									mediaPlayer.start();
								}
								s = new Surface(surface);
								mediaPlayer.setSurface(s);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

						}

						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
							// The player keeps no surface of a released texture; true releases the texture.
							if (mediaPlayer != null) mediaPlayer.setSurface(null);
							if (s != null) s.release();
							return true;
						}

						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surface) {

						}
					});
				} else {
					textureView.setVisibility(View.GONE);
				}

				// Literal text is used only when no string resource id was given.
				if (section.textRes != 0) {
					textView.setText(section.textRes);
				} else {
					textView.setText(section.text);
				}
				if (section.titleRes != 0) {
					optionTitle.setText(section.titleRes);
				} else {
					optionTitle.setText(section.title);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rootView;
		}

	}

	/**
	 * The adapter is an inner class so that getItem can pass the activity's fragments array to
	 * newInstance. FragmentPagerAdapter calls getItem only when no fragment exists yet for a
	 * position, and otherwise reuses the one the FragmentManager holds. The fixed count of 6
	 * matches the six sections and both six-entry arrays.
	 */
	public class OnboardingPagerAdapter extends FragmentPagerAdapter {
		ArrayList<OnboardingSection> sections = new ArrayList<OnboardingSection>();
		public OnboardingPagerAdapter(FragmentManager fm) {
			super(fm);
			Collections.addAll(sections, OnboardingFragment.sections);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d("MinisOnboardingActivity", "getItem("+position+")");
			return OnboardingFragment.newInstance(position, sections.get(position), fragments);
		}

		@Override
		public int getCount() {
			return 6;
		}


	}

}
