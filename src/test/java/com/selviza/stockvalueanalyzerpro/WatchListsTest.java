/*
 * Checks the watch lists screen and its sync with the service. A standalone install keeps one
 * list, which can be renamed but neither added to nor deleted. A linked account adds, renames and
 * deletes lists on the service, and the service's limit and refusals leave the local lists
 * unchanged. ReSortList must accept a null or empty array, and reading the service's lists merges
 * them with the local ones. User steps go through WatchListSteps, which also posts to the service
 * directly to check its lists or change them as another device would.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.DialogInterface;

import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.S2OUserHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.S2OUser.WatchList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The watch lists screen, standalone and with a linked account; the service sync merge. */
@RunWith(RobolectricTestRunner.class)
public class WatchListsTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startService();
        stub.service.ServiceStandIn.reset();
    }

    @Test
    public void standaloneListIsRenamedLocallyAndKeptWithinOneList() throws Exception {
        MainActivity main = WatchListSteps.startMain();
        AppTestSupport.menu(main, R.id.menu_watch_list_authorized);
        assertEquals(1, WatchListSteps.listsView(main).getAdapter().getCount());

        AppTestSupport.menu(main, R.id.menu_add_watch_list);
        // Standalone allows only one list, so adding one shows the limit message formatted with 1
        // instead of a name dialog.
        assertEquals(String.format(main.getString(R.string.wl_list_limit_reached), 1), WatchListSteps.message());
        WatchListSteps.press(DialogInterface.BUTTON_NEGATIVE);

        WatchListSteps.contextItem(main, R.id.menu_rename_watch_list, 0);
        WatchListSteps.enterName("Mine");
        // Deleting the only list is refused with its own message.
        WatchListSteps.contextItem(main, R.id.menu_delete_watch_list, 0);
        assertEquals(main.getString(R.string.wl_delete_last_refused), WatchListSteps.message());
        WatchListSteps.press(DialogInterface.BUTTON_NEGATIVE);

        // Opening the list shows the new name as the title, and reading the saved lists back shows
        // the rename was stored locally.
        WatchListSteps.listsView(main).performItemClick(null, 0, 0);
        assertTrue(AppTestSupport.screen(main) instanceof WatchListItemViewFragment);
        assertEquals("Mine", main.getTitle().toString());
        SettingsHelper.ReadWatchLists();
        assertEquals("Mine", WatchListSteps.names());
    }

    @Test
    public void linkedListsAreChosenAddedRenamedAndDeletedOnTheService() throws Exception {
        final MainActivity main = WatchListSteps.startMain();
        // link returns once the lists Technology (id 101) and Market (id 102) have synced. Tapping
        // position 1 makes Market current.
        WatchListSteps.link(main);
        AppTestSupport.menu(main, R.id.menu_watch_list_authorized);
        WatchListSteps.listsView(main).performItemClick(null, 1, 1);
        assertTrue(AppTestSupport.screen(main) instanceof WatchListItemViewFragment);
        assertEquals("Market", main.getTitle().toString());

        AppTestSupport.menu(main, R.id.menu_watch_list_authorized);
        AppTestSupport.menu(main, R.id.menu_add_watch_list);
        WatchListSteps.enterName("Energy");
        AppTestSupport.idleUntil("list added", () -> WatchListHelper.WatchListArray.size() == 3);
        // The new list gets id 103. This is read from the service itself, not from the local
        // array.
        assertEquals("101:Technology,102:Market,103:Energy", WatchListSteps.serviceLists());

        WatchListSteps.contextItem(main, R.id.menu_rename_watch_list, 2);
        WatchListSteps.enterName("Oil");
        AppTestSupport.idleUntil("renamed", () -> WatchListSteps.dialog() == null);
        assertEquals("101:Technology,102:Market,103:Oil", WatchListSteps.serviceLists());

        WatchListSteps.contextItem(main, R.id.menu_delete_watch_list, 2);
        WatchListSteps.press(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.idleUntil("deleted", () -> WatchListHelper.WatchListArray.size() == 2);
        assertEquals("101:Technology,102:Market", WatchListSteps.serviceLists());
        assertEquals("Technology,Market", WatchListSteps.names());
        // Deleting the third list leaves Market current at index 1.
        assertEquals(1, WatchListHelper.getCurrentWatchListIndex());
    }

    @Test
    public void linkedListsKeepTheServiceLimitAndItsRefusals() throws Exception {
        final MainActivity main = WatchListSteps.startMain();
        WatchListSteps.link(main);
        // Another device of the account adds three lists: refresh shows them, a sixth is refused
        for (String name : new String[] {"A", "B", "C"}) {
            // Three posted adds give the service five lists, with C as id 105 as the later refusal
            // shows. Only the refresh brings them into WatchListArray.
            WatchListSteps.post("WLAdd", "{\"wlName\":\"" + name + "\"}");
        }
        AppTestSupport.menu(main, R.id.menu_watch_list_authorized);
        AppTestSupport.menu(main, R.id.menu_refresh);
        AppTestSupport.idleUntil("lists read", () -> WatchListHelper.WatchListArray.size() == 5);
        assertEquals(5, WatchListSteps.listsView(main).getAdapter().getCount());
        AppTestSupport.menu(main, R.id.menu_add_watch_list);
        // The limit message now reports 5, the linked account's limit.
        assertEquals(String.format(main.getString(R.string.wl_list_limit_reached), 5), WatchListSteps.message());
        WatchListSteps.press(DialogInterface.BUTTON_NEGATIVE);

        // ... and deletes one; renaming it here is refused by the service and the name stays
        WatchListSteps.post("WLDelete", "{\"wlID\":105}");
        // Position 4 is C, which was just deleted on the service but is still held locally. The
        // rename is refused with a message naming 105, and the local name stays.
        WatchListSteps.contextItem(main, R.id.menu_rename_watch_list, 4);
        WatchListSteps.enterName("D");
        AppTestSupport.idleUntil("refusal", () -> WatchListSteps.message().contains("105"));
        assertEquals("Technology,Market,A,B,C", WatchListSteps.names());
        WatchListSteps.press(DialogInterface.BUTTON_NEGATIVE);

        // A site key the service no longer knows fails the call: the list stays and, with auto
        // feedback on, the feedback screen opens with the report
        PublicConst.SiteKeyAccess = "REVOKED";
        // With SiteKeyAccess changed, deleting B at position 3 fails. Because auto feedback is on,
        // FeedbackFragment opens, and all five names remain.
        PublicConst.AllowSendAutoFeedback = true;
        WatchListSteps.contextItem(main, R.id.menu_delete_watch_list, 3);
        WatchListSteps.press(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.idleUntil("feedback screen", () -> AppTestSupport.screen(main) instanceof FeedbackFragment);
        assertEquals("Technology,Market,A,B,C", WatchListSteps.names());
    }

    @Test
    public void sortingWithoutListsLeavesTheFirstListCurrent() {
        // ReSortList is called on a null array and then on an empty one under ascending order. The
        // test passes only if neither call throws and, after CheckWatchListIsNotEmpty, the current
        // index is 0.
        PublicConst.CurrentSortMethod = SettingsHelper.SortMethod.ASCENDING;
        WatchListHelper.WatchListArray = null;
        WatchListHelper.ReSortList();
        WatchListHelper.WatchListArray = new ArrayList<>();
        WatchListHelper.ReSortList();
        WatchListHelper.CheckWatchListIsNotEmpty(WatchListHelper.WatchListArray);
        assertEquals(0, WatchListHelper.getCurrentWatchListIndex());
    }

    @Test
    public void syncDropsListsRemovedOnTheServiceAddsNewOnesAndKeepsLocalOnes() throws Exception {
        // Three local lists trace the merge. Id 0 stays as a local-only list, 999 is unknown to
        // the service and dropped, and 101 takes the service's name Technology. Market (102) is
        // new and appended with its item count of 2, and both service lists are marked
        // RequiredSync.
        PublicConst.SiteKeyAccess = WatchListSteps.SITE_KEY;
        WatchListHelper.WatchListArray = new ArrayList<>();
        for (int id : new int[] {0, 999, 101}) {
            WatchList list = new WatchList();
            list.ID = id;
            list.Name = "Local " + id;
            list.AsOfDate = PublicConst.NULL_DATE;
            WatchListHelper.WatchListArray.add(list);
        }
        // A one-element array lets the anonymous callback record its result. done becomes true
        // only when the call ends without an error.
        final boolean[] done = {false};
        S2OUserHelper.watchListGetList(new CallServiceCallback() {
            @Override
            public void onServiceCallFinished(Object result, Exception exError) {
                done[0] = exError == null;
            }
        });
        AppTestSupport.idleUntil("lists read", () -> done[0]);
        assertEquals("Local 0,Technology,Market", WatchListSteps.names());
        assertEquals(0, WatchListHelper.WatchListArray.get(0).ID);
        assertTrue(WatchListHelper.WatchListArray.get(1).RequiredSync);
        assertEquals(102, WatchListHelper.WatchListArray.get(2).ID);
        assertTrue(WatchListHelper.WatchListArray.get(2).RequiredSync);
        assertEquals(2, WatchListHelper.WatchListArray.get(2).NumberOfInstr);
    }
}
