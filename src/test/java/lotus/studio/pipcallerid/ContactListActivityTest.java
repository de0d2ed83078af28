/*
 * Robolectric tests of the contact list screen. open adds rows to TestSupport's provider for the
 * contacts authority and then creates the activity, so the list loads those rows. The tests check
 * sort order and section headers, the letter strip's toast and scrolling, search by name or
 * number, and that row taps follow the filtered list. They also check an empty start.
 */
package lotus.studio.pipcallerid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lotus.studio.model.ContactInfo;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    /**
     * Arguments alternate name and number. The sort key equals the name, and a photo id of 0 makes
     * the adapter show its placeholder without a query.
     */
    private ContactListActivity open(String... namesAndNumbers) {
        TestSupport.RowsProvider provider = TestSupport.provider(ContactsContract.AUTHORITY);
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            provider.add(Phone.DISPLAY_NAME, namesAndNumbers[i], Phone.SORT_KEY_PRIMARY, namesAndNumbers[i],
                    Phone.NUMBER, namesAndNumbers[i + 1], Phone.PHOTO_ID, 0L);
        }
        return Robolectric.setupActivity(ContactListActivity.class);
    }

    private ContactListActivity openFour() {
        // Given out of order, with mixed case and a name that starts with a digit.
        return open("bob", "555 0102", "Alice", "555 0101", "911 Help", "911", "anna", "555 0103");
    }

    private static ListView list(ContactListActivity activity) {
        return activity.findViewById(R.id.contacts_list);
    }

    private static String nameAt(ListView list, int position) {
        return ((ContactInfo) list.getAdapter().getItem(position)).getName();
    }

    private static void search(ContactListActivity activity, String query) throws InterruptedException {
        int count = list(activity).getAdapter().getCount();
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, false);
        // The filter finishes asynchronously, so this waits for the row count to change; every
        // query passed to search must change the count.
        TestSupport.waitFor(() -> list(activity).getAdapter().getCount() != count);
    }

    @Test
    public void listsThePhoneContactsBySortKeyWithSectionHeaders() {
        ListView list = list(openFour());
        String[] names = {"911 Help", "Alice", "anna", "bob"};
        // null marks a row whose header is hidden, because anna shares section A with Alice.
        String[] headers = {"#", "A", null, "B"};
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString());
            TextView header = row.findViewById(R.id.txt_section);
            assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, header.getVisibility());
            if (headers[i] != null) {
                assertEquals(headers[i], header.getText().toString());
            }
        }
    }

    @Test
    public void touchingTheStripShowsTheLetterAndScrollsToIt() {
        String[] rows = new String[104];
        for (int i = 0; i < 52; i++) {
            // i / 2 gives two contacts per letter, from A to Z; i = 24 and 25 give 'A' + 12, which
            // is M.
            rows[2 * i] = (char) ('A' + i / 2) + "name" + i;
            rows[2 * i + 1] = "555 " + i;
        }
        ContactListActivity activity = open(rows);
        View strip = activity.findViewById(R.id.indexer_layout);
        // The touch is at 13.5 of 27 equal slots, the middle of slot 13, which the test expects to
        // be M.
        float m = strip.getHeight() * 13.5f / 27;
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, m, 0));
        // Lets the scroll and toast run before the assertions.
        TestSupport.idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.section_toast_layout).getVisibility());
        assertEquals("M", ((TextView) activity.findViewById(R.id.section_toast_text)).getText().toString());
        // The first M contact is entry 24.
        assertEquals(24, list(activity).getFirstVisiblePosition());

        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, m, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.section_toast_layout).getVisibility());
    }

    @Test
    public void searchNarrowsToMatchingNamesOrNumbersAndClearingBringsAllBack() throws Exception {
        ContactListActivity activity = openFour();
        // The uppercase query still finds Alice, so case is ignored.
        search(activity, "ALI");
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Alice", nameAt(list(activity), 0));
        search(activity, "");
        assertEquals(4, list(activity).getAdapter().getCount());
        // Only bob's number holds 0102.
        search(activity, "0102");
        assertEquals("bob", nameAt(list(activity), 0));
    }

    @Test
    public void tappingARowFilteredOrNotEditsThatContactsPhoto() throws Exception {
        ContactListActivity activity = openFour();
        // Position 1 of the sorted list is Alice, whose number is 555 0101.
        list(activity).performItemClick(null, 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateContactPhotoActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("fromContact", false));
        assertEquals("555 0101", edit.getStringExtra("number"));

        search(activity, "bob");
        // After filtering, position 0 is bob, so the tap must use the filtered list.
        list(activity).performItemClick(null, 0, 0);
        assertEquals("555 0102", shadowOf(activity).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void opensWithAnEmptyListWithoutContacts() {
        ContactListActivity activity = open();
        assertEquals(0, list(activity).getCount());
        // With no contacts, the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
