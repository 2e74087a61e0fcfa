package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.Common.VideoLink;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.VideoLinkGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.selviza.stockvalueanalyzerpro.MenuScreens.list;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.menu;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.row;
import static com.selviza.stockvalueanalyzerpro.AppTestSupport.screen;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.startMain;
import static com.selviza.stockvalueanalyzerpro.MenuScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FAQ and tutorials, reached from the options menu of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FaqAndTutorialsTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // resetAppState puts PublicConst.VideoListRevision back to its start value, which the
        // revision tests change directly.
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
    }

    @Test
    public void faqQuestionOpensItsAnswerAndTheMenuReturnsToTheList() throws Exception {
        MainActivity activity = startMain();
        menu(activity, R.id.menu_faq);
        ListView list = list(activity, R.id.faq_list);
        // Six questions; row 2 is the third one.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("What is the value price?", text(row(list, 2), R.id.header));

        // The row's view, position and id are all passed as 2, as a real tap on that row would
        // give.
        list.performItemClick(row(list, 2), 2, 2);
        Fragment answer = screen(activity);
        assertTrue(answer instanceof FaqAnswerFragment);
        assertEquals("What is the value price?", text(answer.getView(), R.id.faq_question));
        assertTrue(text(answer.getView(), R.id.faq_answer).startsWith("The value price is the price"));

        // The answer screen has its own menu item back to the list, and the list is built again
        // with the same six rows.
        menu(activity, R.id.menu_faq_from_answer);
        assertTrue(screen(activity) instanceof FAQFragment);
        assertEquals(6, list(activity, R.id.faq_list).getAdapter().getCount());
    }

    /** The tutorial list's rows: a header row is "#name", a link row "title|description|play time". */
    private static String rows(ListView list) {
        // Renders each row on its own line. A row without a description view counts as a group
        // header and prints as "#" plus its header, for example "#Getting started".
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            rows.append(row.findViewById(R.id.description) == null ? "#" + text(row, R.id.header)
                    : text(row, R.id.header) + "|" + text(row, R.id.description) + "|" + text(row, R.id.play_time)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void tutorialListIsTheServicesNewerOneAndItsVideoGoesToThePlayer() throws Exception {
        // The service's VideoListRevision (3) is above a fresh app's (0): its list is fetched and cached
        MainActivity activity = startMain();
        // The fetch runs in the background after start. A second group named Analysis shows that
        // the service's list has reached the cache.
        AppTestSupport.idleUntil("service list cached", () -> {
            ArrayList<VideoLinkGroup> groups = TutorialsHelper.getTutorialContent();
            return groups.size() > 1 && groups.get(1).Name.equals("Analysis");
        });
        // The app now holds the service's revision, so the next start would not fetch again.
        assertEquals(3, PublicConst.VideoListRevision);

        menu(activity, R.id.menu_tutorial);
        ListView list = list(activity, R.id.tutorial_list);
        assertEquals("#Getting started\n"
                + "Your first watch list|Add stocks to a watch list and follow their prices.|Duration: 2:41\n"
                + "Linking an account|Keep watch lists on every device by linking an account.|Duration: 1:58\n"
                + "#Analysis\n"
                + "Reading the value price|What the pessimistic, moderate and optimistic value prices mean.|Duration: 4:12\n"
                + "Growth rates and statements|Historical growth tables and financial statements.|Duration: 3:35\n",
                rows(list));

        // Row 4 is the third link: header, two links, header, then this row.
        list.performItemClick(row(list, 4), 4, 4);
        Fragment view = screen(activity);
        assertTrue(view instanceof TutorialViewFragment);
        assertEquals("Reading the value price", activity.getTitle().toString());
        View player = ((TutorialViewFragment) view).youTubePlayerFragment.getView();
        // The test expects the player view's text to become the id of the cued video.
        AppTestSupport.idleUntil("video cued", () -> "ValPrice03".equals(((TextView) player).getText().toString()));

        // A separate menu item on the video screen returns to the tutorial list.
        menu(activity, R.id.menu_tutorial_from_view);
        assertTrue(screen(activity) instanceof TutorialsFragment);
    }

    /**
     * The bundled list as rows() renders it, expected when no newer list is in use.
     */
    private static final String BUNDLED_ROWS = "#Getting started\n"
            + "Your first watch list|Find a stock by name or symbol and add it to your watch list.|Duration: 2:15\n"
            + "Reading the watch list|Prices, changes and colours of the watch list at a glance.|Duration: 1:40\n"
            + "#Analyzing a stock\n"
            + "Value price and IRT|How the value price, the margin of safety and the IRT are worked out.|Duration: 3:05\n"
            + "Price charts and statements|Open the price chart and the annual and quarterly statements of a company.|Duration: 2:50\n";

    /**
     * Builds one group named "Cached" with two links whose titles match the last part of their
     * URLs. They have no description or play time, so their rows show those parts empty.
     */
    private static ArrayList<VideoLinkGroup> oneGroup() {
        VideoLinkGroup group = new VideoLinkGroup();
        group.Name = "Cached";
        for (String id : new String[] {"CachedOne1", "CachedTwo2"}) {
            VideoLink link = new VideoLink();
            link.Title = id;
            link.Url = "https://video.example/watch/" + id;
            link.ValidateFields();
            group.VideoLinks.add(link);
        }
        ArrayList<VideoLinkGroup> groups = new ArrayList<>();
        groups.add(group);
        return groups;
    }

    /**
     * The last group's name tells which source was used: "Analyzing a stock" for the bundled list,
     * "Cached" for the list written by oneGroup.
     */
    private static String lastGroup() {
        ArrayList<VideoLinkGroup> groups = TutorialsHelper.getTutorialContent();
        return groups.get(groups.size() - 1).Name;
    }

    @Test
    public void tutorialSourceFollowsTheRevision() throws Exception {
        // Revision 1 or lower: the bundled list, even with a cached one; above 1 the cached one,
        // or the bundled one when there is none
        PublicConst.VideoListRevision = 2;
        // Revision 2 with nothing cached yet still gives the bundled list.
        assertEquals("Analyzing a stock", lastGroup());
        TutorialsHelper.writeTutorialContent(oneGroup());
        assertEquals("Cached", lastGroup());
        PublicConst.VideoListRevision = 1;
        assertEquals("Analyzing a stock", lastGroup());

        // A stored revision as high as the service's keeps the cached list: one group, no header row
        Context context = MyApplication.getAppContext();
        // A stored revision of 3 matches the service's 3, so the cache written above is not
        // replaced by a fetch.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.settings_video_list_revision_key), 3).commit();
        MainActivity activity = startMain();
        // There is no state to wait on here. Idling a fixed second gives any fetch time to run, so
        // the rows below show it did not replace the cache.
        AppTestSupport.idleFor(1000);
        menu(activity, R.id.menu_tutorial);
        ListView list = list(activity, R.id.tutorial_list);
        // A single group gives no header row. The empty description and play time leave "Duration:
        // " bare.
        assertEquals("CachedOne1||Duration: \nCachedTwo2||Duration: \n", rows(list));
        // Row 1 is the second cached link, CachedTwo2.
        list.performItemClick(row(list, 1), 1, 1);
        View player = ((TutorialViewFragment) screen(activity)).youTubePlayerFragment.getView();
        AppTestSupport.idleUntil("video cued", () -> "CachedTwo2".equals(((TextView) player).getText().toString()));
    }

    @Test
    public void offlineAppShowsTheBundledTutorials() throws Exception {
        Context context = MyApplication.getAppContext();
        // With no active network, the app cannot reach the service.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The alert shows that the app has noticed the missing network before the menu is used.
        AppTestSupport.idleUntil("no-network message", () -> MenuScreens.latestAlert() != null);
        // The revision stays at 0, so the bundled list is shown.
        assertEquals(0, PublicConst.VideoListRevision);
        menu(activity, R.id.menu_tutorial);
        assertEquals(BUNDLED_ROWS, rows(list(activity, R.id.tutorial_list)));
    }
}
