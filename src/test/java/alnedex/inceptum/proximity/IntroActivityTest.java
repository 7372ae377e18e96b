/*
 * Each test builds IntroActivity, pages through it with the back and next buttons, and checks the
 * button labels. It also checks that the "intro" preference is set and that the next started
 * activity is MainActivity. launch builds whatever class the intent's component names, so the
 * first test follows the manifest's launcher entry instead of a class fixed in the code. Native
 * graphics and the fixed screen qualifiers give the saved screens a fixed size and density.
 */
package alnedex.inceptum.proximity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The intro. The first test is also the app's start command (README): it launches the manifest's
 * launcher activity as Android does, goes through the intro to the main screen and saves each
 * screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IntroActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        // The class name comes from the resolved intent, so the cast cannot be checked at compile
        // time.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent launcherIntent() {
        // Resolves the MAIN/LAUNCHER activity declared for this package, or gives null if there is
        // none.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startGoesThroughTheIntroToTheMainScreen() throws Exception {
        Activity intro = launch(launcherIntent());
        assertTrue(intro instanceof IntroActivity);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.container);
        assertEquals(3, ((TabLayout) intro.findViewById(R.id.tab_layout_intro)).getTabCount());

        // Labels per page: the first page's back button reads Skip and the last page's next button
        // reads Start.
        String[][] labels = {{"Skip", "Next"}, {"Back", "Next"}, {"Back", "Start"}};
        for (int page = 0; page < 3; page++) {
            Screens.save(intro.getWindow().getDecorView(), "intro_" + page);
            assertEquals(page, pager.getCurrentItem());
            assertEquals(labels[page][0], text(intro, R.id.back));
            assertEquals(labels[page][1], text(intro, R.id.next));
            // Pressing next on the last page ends the intro. This is checked after the loop.
            intro.findViewById(R.id.next).performClick();
        }

        assertTrue(intro.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("intro", false));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The started intent is launched in the same way, so the main screen is built from what
        // the intro asked for.
        Activity main = launch(next);
        ViewPager mainPager = (ViewPager) main.findViewById(R.id.main_pager);
        for (int tab = 0; tab < 3; tab++) {
            mainPager.setCurrentItem(tab);
            Screens.save(main.getWindow().getDecorView(), "main_tab_" + tab);
        }
        // Goes back to the actions tab before clicking the add button.
        mainPager.setCurrentItem(0);
        Screens.settle();
        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Screens.save(dialog.getWindow().getDecorView(), "create_action_dialog");
    }

    @Test
    public void backStepsBackAndSkipEndsTheIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.container);
        pager.setCurrentItem(1);
        // Back on page 1 only steps to page 0. Back on page 0, labelled Skip, ends the intro the
        // same way Start does.
        intro.findViewById(R.id.back).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(intro.isFinishing());

        intro.findViewById(R.id.back).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("intro", false));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaterLaunchOrTheIntroExtraGoesStraightToTheMainScreen() {
        // Once "intro" is stored, a new launch finishes at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro", true).commit();
        IntroActivity later = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Preferences are cleared, so the second case depends only on the "intro" extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        IntroActivity withExtra = Robolectric.buildActivity(IntroActivity.class,
                new Intent(app, IntroActivity.class).putExtra("intro", true)).setup().get();

        for (IntroActivity intro : new IntroActivity[]{later, withExtra}) {
            assertTrue(intro.isFinishing());
            // The pager is never inflated in either case.
            assertNull(intro.findViewById(R.id.container));
            assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
