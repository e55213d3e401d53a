/*
 * Checks the main screen end to end against the local open-data server. Before each test a fresh
 * server is started and the launcher activity is launched again; after each test the server is
 * stopped, so no test sees another's server. Each test searches through Launch.search and then
 * checks the result text, the latest toast and the latest progress dialog. Results are split on "
 * \r\n", which the checks treat as the gap between records, while "\r\n" ends each field line.
 */
package com.peldevex.lasvegasrestaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import opendata.OpenDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity activity;

    @Before
    public void startScreenAndService() throws Exception {
        OpenDataService.start();
        activity = Launch.launch();
    }

    @After
    public void stopService() {
        OpenDataService.stop();
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.TV_result)).getText().toString();
    }

    @Test
    public void emptyNameShowsNoEmptySearchToast() throws Exception {
        assertTrue(activity.findViewById(R.id.TV_result).isShown());
        Launch.search(activity, "");
        assertEquals(activity.getString(R.string.noEmptySearch), ShadowToast.getTextOfLatestToast());
        // No dialog at all shows that an empty name is turned away before any progress dialog
        // opens or any request is sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchListsEveryNameStartingWithItInAnyCaseWithOnlyItsOwnValues() throws Exception {
        Launch.search(activity, "piz");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String[] records = result().split(" \r\n");
        // "piz" matches exactly two records, because the field's upper-cased value is compared
        // with the upper-cased prefix, so case does not matter.
        assertEquals(2, records.length);
        assertTrue(records[0].contains(
                "Restaurant Name: Pizza Palace\r\nLocation Name: Pizza Palace - Fremont\r\n"));
        assertTrue(records[1].startsWith("Serial Number: DA0001002\r\n"));
        // The second record has no location or violation values, and those lines are left out
        // rather than printed empty.
        assertFalse(records[1].contains("Location Name") || records[1].contains("Violations"));
    }

    @Test
    public void nameWithApostropheFindsItsRecord() throws Exception {
        Launch.search(activity, "Rosie's");
        assertTrue(result().contains("Restaurant Name: Rosie's Diner\r\n"));
        // The server's pattern turns a doubled quote back into one, so the apostrophe search finds
        // Rosie's Diner and nothing else.
        assertEquals(1, result().split(" \r\n").length);
    }

    @Test
    public void noMatchShowsToastAndClearsEarlierResult() throws Exception {
        Launch.search(activity, "piz");
        Launch.search(activity, "Nowhere");
        assertEquals("No restaurant found", ShadowToast.getTextOfLatestToast());
        // A second search with no match must replace the two earlier records with empty text, not
        // leave them on screen.
        assertEquals("", result());
    }

    @Test
    public void unreachableServiceShowsErrorToast() throws Exception {
        // Stopping the server early makes the connection fail, and the dialog must still be closed
        // when the error toast appears.
        OpenDataService.stop();
        Launch.search(activity, "piz");
        assertEquals(activity.getString(R.string.errorException), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
