/*
 * Shows the device's phone contacts as a list sorted by sort key, with a side letter index, a
 * sticky section header and a search filter, and opens another screen with a tapped contact's
 * number. onCreate sets the layout, then initViews builds the letter views, reads the contacts
 * into a list and wraps the same cursor in an AlphabetIndexer shared with the adapter. The scroll
 * listener and the touch listener both use that indexer and share selectedSection to move the
 * highlight from one letter to another. setupAd runs last and either loads a banner or hides it
 * when offline.
 */
package lotus.studio.pipcallerid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import lotus.studio.adapter.ContactAdapter;
import lotus.studio.model.ContactInfo;
import lotus.studio.utils.AdPolicy;

public class ContactListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

	private LinearLayout indexerLayout;
	private ListView contactsList;
	private FrameLayout titleLayout;
	private TextView titleText;
	private RelativeLayout sectionToastLayout;
	private TextView sectionToastText;
	private AlphabetIndexer sectionIndexer;
	private ContactAdapter adapter;

	/**
	 * Filled once in initViews in sort key order, so list positions index straight into it.
	 */
	private ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

	/**
	 * The 27 characters here, the indexer's child views and the AlphabetIndexer sections share one
	 * order, so index i means the same letter in all three.
	 */
	private String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * -1 means no letter is highlighted yet; both the scroll and touch listeners write it.
	 */
	private int selectedSection = -1;

	/**
	 * Takes the first character of a sort key, uppercases it and keeps it only if it is A to Z,
	 * otherwise returns "#"; for example "smith" gives "S" and "9lives" gives "#".
	 */
	private String toSectionLetter(String letters) {
		String s = "#";
		String l = letters.substring(0, 1).toUpperCase();
		if (l.matches("[A-Z]"))
			s = l;
		return s;
	}

	/**
	 * Looks up the ad view in the inflated layout, so it must run after setContentView.
	 */
	private void setupAd() {
		if (AdPolicy.isOnline(this)) {
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
		} else {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.INVISIBLE);
		}
	}

	private void initViews() {
		indexerLayout = (LinearLayout) findViewById(R.id.indexer_layout);

		contactsList = (ListView) findViewById(R.id.contacts_list);
		titleLayout = (FrameLayout) findViewById(R.id.title_layout);
		titleText = (TextView) findViewById(R.id.title_text);
		sectionToastLayout = (RelativeLayout) findViewById(R.id.section_toast_layout);
		sectionToastText = (TextView) findViewById(R.id.section_toast_text);
		((SearchView) findViewById(R.id.search_view)).setOnQueryTextListener(this);

		for (int i = 0; i < sectionLetters.length(); i++) {
			TextView tv = new TextView(this);
			tv.setText(sectionLetters.charAt(i) + "");
			tv.setTextSize(12.0f);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);
			// Height 0 with weight 1 splits the indexer's height evenly over the 27 letters, which
			// the 1/27 slot math in the touch listener relies on.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int)getResources().getDimension(R.dimen.dp_30),
					0, 1);
			indexerLayout.addView(tv, params);
			indexerLayout.setBackgroundResource(R.drawable.letterslist_bg);
		}

		Uri uri = Phone.CONTENT_URI;
		String[] projection = { Phone.DISPLAY_NAME, Phone.SORT_KEY_PRIMARY,
				Phone.NUMBER, Phone.PHOTO_ID };
		// Sorting by the sort key groups rows by letter, which the indexer needs to locate section
		// starts.
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				Phone.SORT_KEY_PRIMARY);
		if (cursor.moveToFirst()) {
			do {
				String username = cursor.getString(0);
				String phoneNumber = cursor.getString(2);
				String section = toSectionLetter(cursor.getString(1));
				long id = cursor.getLong(3);

				ContactInfo info = new ContactInfo();
				info.setName(username);
				info.setNumber(phoneNumber);
				info.setSortLetter(section);
				info.setPhotoId(id);
				contacts.add(info);

			} while (cursor.moveToNext());
		}

		adapter = new ContactAdapter(this, contacts);

		// 设置索引--section adapter
		// the sort key column (index 1) drives the alphabet index
		startManagingCursor(cursor);
		sectionIndexer = new AlphabetIndexer(cursor,
				1, sectionLetters);
		adapter.setIndexer(sectionIndexer);

		// Listeners are only attached when at least one contact was read, so with no contacts the
		// list, scrolling and letter index do nothing.
		if (contacts != null && contacts.size() > 0) {
			contactsList.setAdapter(adapter);
			contactsList.setOnScrollListener(scrollListener);
			contactsList.setOnItemClickListener(this);
			indexerLayout.setOnTouchListener(touchListener);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_list);

		initViews();
		setupAd();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is used directly as an index into the loaded contacts list.
		String targetNumber = contacts.get(position).getNumber();

		Intent intent = new Intent(ContactListActivity.this, CreateContactPhotoActivity.class);
		intent.putExtra("fromContact", true); // flag
		intent.putExtra("number", targetNumber);
		startActivity(intent);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		// Lets the header text and letter highlight be redone only when the top row changes, not
		// on every scroll callback.
		private int lastFirstVisible = -1;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// nextSection is the first row of the following section, used below to decide whether
			// the header must be pushed up.
			int section = sectionIndexer.getSectionForPosition(firstVisibleItem);
			int nextSection = sectionIndexer.getPositionForSection(section + 1);

			if (firstVisibleItem != lastFirstVisible) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
						.getLayoutParams();
				// A new top row resets the header to its resting place before any push below.
				params.topMargin = 0;
				titleLayout.setLayoutParams(params);
				titleText.setText(String
						.valueOf(sectionLetters.charAt(section)));

				TextView letter = (TextView) indexerLayout.getChildAt(section);
				letter.setBackgroundColor(getResources().getColor(R.color.theme_color_1));

				lastFirstVisible = firstVisibleItem;
			}

			if (section != selectedSection) {
				if (selectedSection != -1) {
					TextView lastLetter = (TextView) indexerLayout
							.getChildAt(selectedSection);
					lastLetter.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				}
				selectedSection = section;
			}
			// Applies only when the row right under the top one begins a new section.
			if (nextSection == firstVisibleItem + 1) {
				View childView = view.getChildAt(0);
				if (childView != null) {
					int titleHeight = titleLayout.getHeight();
					int bottom = childView.getBottom();
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
							.getLayoutParams();
					// The next section's first row pushes the header up as it reaches it.
					if (bottom < titleHeight) {
						// With a 50 px header and the top row's bottom at 20 px, the margin
						// becomes -30, moving the header up 30 px.
						params.topMargin = bottom - titleHeight;
						titleLayout.setLayoutParams(params);
					} else if (params.topMargin != 0) {
						params.topMargin = 0;
						titleLayout.setLayoutParams(params);
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Both branches end on the same background resource; when idle, any background colour
			// is cleared first.
			if (scrollState == SCROLL_STATE_IDLE) {
				indexerLayout.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				indexerLayout.setBackgroundResource(R.drawable.letterslist_bg);
			} else {
				indexerLayout.setBackgroundResource(R.drawable.letterslist_bg);
			}
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float y = event.getY();
			int indexerHeight = indexerLayout.getHeight();
			// 0.037037037 is 1/27, one slot per letter
			int section = (int) (y / indexerHeight / 0.037037037f);

			// With a 540 px strip touched at y 100, 100 / 540 * 27 gives 5, the letter E; touches
			// above or below the strip fall outside 0 to 26 and are clamped to # or Z.
			if (section < 0) {
				section = 0;
			} else if (section > 26) {
				section = 26;
			}

			if (selectedSection != section) {
				if (-1 != selectedSection) {
					TextView lastLetter = (TextView) indexerLayout
							.getChildAt(selectedSection);
					lastLetter.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				}
				selectedSection = section;
			}

			String letter = String.valueOf(sectionLetters.charAt(section));
			// The indexer maps the letter to the first row at or after it, and the list scrolls
			// that row to the top over 1 ms.
			int pos = sectionIndexer.getPositionForSection(section);
			TextView letterTextView = (TextView) indexerLayout
					.getChildAt(section);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				indexerLayout.setBackgroundResource(R.drawable.letterslist_bg);
				letterTextView.setBackgroundColor(getResources().getColor(R.color.theme_color_1));
				sectionToastLayout.setVisibility(View.VISIBLE);
				sectionToastText.setText(letter);
				contactsList.smoothScrollToPositionFromTop(pos, 0,
						1);
				break;
			case MotionEvent.ACTION_MOVE:
				indexerLayout.setBackgroundResource(R.drawable.letterslist_bg);
				letterTextView.setBackgroundColor(getResources().getColor(R.color.theme_color_1));
				sectionToastLayout.setVisibility(View.VISIBLE);
				sectionToastText.setText(letter);
				contactsList.smoothScrollToPositionFromTop(pos, 0,
						1);
				break;
			// UP falls through to default, so it and any other action hide the section toast,
			// while the letter highlight stays.
			case MotionEvent.ACTION_UP:
				sectionToastLayout.setVisibility(View.GONE);
			default:
				sectionToastLayout.setVisibility(View.GONE);
				break;
			}
			// Returning true consumes the touch so the following MOVE and UP events reach this
			// listener.
			return true;
		}
	};

	@Override
	public boolean onQueryTextChange(String query) {
	    // Each text change reruns the adapter's filter on the typed query.
	    adapter.getFilter().filter(query);
	    return false;
	  }

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling.
		return false;
	}

}
