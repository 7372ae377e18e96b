/*
 * Shows a swipeable three-page intro with a tab indicator, a back/skip button and a next/start
 * button, then hands off to MainActivity. The boolean "intro" in default shared preferences
 * records that the intro was finished or skipped. When that flag is set, or the launching intent
 * carries a true "intro" extra, onCreate forwards straight to MainActivity. The pager's current
 * page decides what each button does, and a page-change listener decides what each button says.
 * Each page is an IntroPageFragment that chooses its image and text from the position passed in
 * its arguments.
 */
package alnedex.inceptum.proximity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class IntroActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();

        // finish() followed by return takes this activity off the back stack and skips all view
        // setup below, so no view lookups run before a layout has been set.
        if(settings.getBoolean("intro", false) || (extras != null && extras.getBoolean("intro", false))) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            Log.e("intro", "finish 1 "+ settings.getBoolean("intro", false));
            return;
        }

        setContentView(R.layout.activity_intro);

        final IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());
        final ViewPager pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(adapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_intro);
        // Passing true makes the tabs follow later adapter changes. Because getPageTitle returns
        // null, the tabs carry no text and serve only as page indicators.
        tabLayout.setupWithViewPager(pager, true);

        final TextView buttonForward = (TextView) findViewById(R.id.next);
        final TextView buttonBackward = (TextView) findViewById(R.id.back);

        buttonForward.setOnClickListener( new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // adapter.getCount() - 1 is the last index, 2. On
                                                  // pages 0 and 1 this button advances one page, and
                                                  // on page 2 it ends the intro.
                                                  if (pager.getCurrentItem() < adapter.getCount() - 1) {
                                                      pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                                                  } else{
                                                      Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                                                      startActivity(intent);

                                                      // Once this flag is saved, later launches take the
                                                      // early exit at the top of onCreate.
                                                      PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("intro", true).apply();

                                                      Log.e("intro", "finish 2");
                                                      finish();
                                                  }
                                          }
                                          }
        );

        buttonBackward.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)                     {
                        // On page 0 this button acts as skip. It saves the same flag and opens
                        // MainActivity, while on any other page it moves back one page.
                        if (pager.getCurrentItem() != 0){
                            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                        } else{
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("intro", true).apply();

                            Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                            startActivity(intent);

                            Log.e("intro", "finish 3");
                            finish();
                        }
                    }
                }
        );

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                     @Override
                     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                     }

                     @Override
                     public void onPageSelected(int position) {
                         // Each case sets both labels because the page can also change by swiping
                         // or by tapping a tab, not only through these buttons.
                         buttonForward.setText(getString(R.string.next));
                         switch (position){
                             case 0:
                                 buttonBackward.setText(R.string.skip);
                                 buttonForward.setText(getString(R.string.next));
                                 break;
                             case 1:
                                 buttonBackward.setText(R.string.back);
                                 buttonForward.setText(getString(R.string.next));
                                 break;
                             // Page 2 is the last page, so the forward button reads Start to match
                             // its finishing behaviour in the click listener above.
                             case 2:
                                 buttonForward.setText(getString(R.string.start));
                                 buttonBackward.setText(R.string.back);
                                 break;
                         }
                     }

                     @Override
                     public void onPageScrollStateChanged(int state) {}
                 }
        );
        pager.setCurrentItem(0);
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for that
     * position. Fragments it has already created are reused.
     */
    public class IntroPagerAdapter extends FragmentPagerAdapter {
        public IntroPagerAdapter (FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position is passed in the arguments bundle rather than a field, so it survives
            // when the framework re-creates the fragment.
            Fragment f = new IntroPageFragment();
            Bundle b = new Bundle();
            b.putInt("position", position);
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount() {
            // This count must match the positions handled in onPageSelected and IntroPageFragment,
            // which are 0 to 2.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * The class is static so the framework can re-instantiate it through its no-argument
     * constructor, for example after a configuration change.
     */
    public static class IntroPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int pos = getArguments().getInt("position");
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_intro, container, false);
            // Page 0 keeps the image and text defined in fragment_intro, while pages 1 and 2
            // replace both with their own resources.
            switch (pos) {
                case 0:
                    break;
                case 1:
                    ((ImageView) v.findViewById(R.id.image)).setImageResource(R.mipmap.wave);
                    ((TextView) v.findViewById(R.id.text)).setText(R.string.intro_1);
                    break;
                case 2:
                    ((ImageView) v.findViewById(R.id.image)).setImageResource(R.mipmap.hold);
                    ((TextView) v.findViewById(R.id.text)).setText(R.string.intro_2);
                    break;
            }
            return v;
        }
    }

}
