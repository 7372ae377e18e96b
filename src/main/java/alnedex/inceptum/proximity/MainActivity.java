/*
 * Shows three fragment pages in a ViewPager with matching tabs and hands out work to those
 * fragments. The page-change listener remembers the page it last saw, so InfoFragment registers
 * its sensor only when page 2 is entered and unregisters only when page 2 is left. findFragment
 * looks up a fragment by type in the support fragment manager. Both the listener and
 * onActivityResult use it, and each does nothing when that fragment is not attached.
 */
package alnedex.inceptum.proximity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Main screen: the actions, settings and sensor info screens as tabbed pages. Starts PA_Service.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Must equal the position where MainPagerAdapter.getItem returns InfoFragment, which is its
     * default branch, reached at position 2 because getCount is 3.
     */
    private static final int INFO_PAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tab_layout_main)).setupWithViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts as the page shown when the listener is attached, so leaving page 2 for the
            // first time is still seen as leaving it.
            int lastPage = pager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                // The info page reads the sensor itself while shown; PA_Service gets it back after.
                InfoFragment info = findFragment(InfoFragment.class);
                // When no InfoFragment is attached, the selection is only recorded in lastPage.
                if (info != null) {
                    // Going from 0 to 2 registers and going from 2 to 1 unregisters. Going from 0
                    // to 1 does neither, because lastPage was not 2.
                    if (position == INFO_PAGE) {
                        info.registerSensor();
                    } else if (lastPage == INFO_PAGE) {
                        info.unregisterSensor();
                    }
                }
                // Updated after the check, so the next selection is compared against this one.
                lastPage = position;
            }
        });

        // Runs on every onCreate, recreations included. Android sends another start command to a
        // service that is already running instead of making a second instance.
        startService(new Intent(this, PA_Service.class));
    }

    /**
     * Asks the user to make PA_Service's receiver a device admin, needed to lock the screen.
     */
    public void requestDeviceAdmin() {
        ComponentName admin = new ComponentName(this, PA_Service.deviceAdminReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The system consent screen is launched only while the receiver is not yet an admin, so
        // calling again after it was granted does nothing. The grant is not awaited here.
        if (!devicePolicyManager.isAdminActive(admin)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shortcut picker of ActionsFragment starts its creator from this activity (113).
        ActionsFragment actions = findFragment(ActionsFragment.class);
        // Any other request code, or an ActionsFragment that is not attached, means the result is
        // not forwarded here.
        if (requestCode == 113 && actions != null) {
            actions.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the first fragment in the manager's list that is an instance of type, or null if
     * there is none. A null entry fails isInstance and is skipped.
     */
    private <T extends Fragment> T findFragment(Class<T> type) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ActionsFragment();
                case 1:
                    // The flag is read when this page's fragment is made, not every time the page
                    // is shown.
                    return SettingsFragment.newInstance(Settings2.getInstance(MainActivity.this).isR21Enabled());
                default:
                    return InfoFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must agree with the three branches of getItem and getPageTitle and with INFO_PAGE.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 and 1 gets the info title, matching the default branch
            // of getItem.
            return getString(position == 0 ? R.string.tab_actions : position == 1 ? R.string.tab_settings : R.string.tab_info);
        }
    }
}
