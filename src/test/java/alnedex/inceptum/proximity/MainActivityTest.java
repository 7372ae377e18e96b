/*
 * Builds MainActivity and checks the three tab titles, the fragments behind the first and last
 * pages, and the PA_Service start that onCreate sends.
 */
package alnedex.inceptum.proximity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and the gesture service it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheThreeScreensAsTabsAndStartsTheService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout_main);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Actions", tabs.getTabAt(0).getText().toString());
        assertEquals("Settings", tabs.getTabAt(1).getText().toString());
        assertEquals("Sensor info", tabs.getTabAt(2).getText().toString());

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        // After setup, the first fragment in the manager is the actions page.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof ActionsFragment);
        pager.setCurrentItem(2);
        // InfoFragment is checked only after page 2 has been selected.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InfoFragment));

        // The start sent from onCreate is still queued, because nothing here consumed it.
        assertEquals(PA_Service.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
