/*
 * Binds ContactInfo entries to list rows and narrows them with a text filter. contacts is the
 * caller's own list, and publishResults clears and refills it in place, so the caller sees every
 * filtered state. allContacts is a copy taken once in the constructor. Every filter pass reads
 * from it, and it also gives the positions handed to the indexer. setIndexer must be called before
 * the first getView, because sectionOf and getView use indexer without a null check.
 */
package lotus.studio.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lotus.studio.model.ContactInfo;
import lotus.studio.pipcallerid.R;

/**
 * The contact list's rows: name, number, photo, and the section letter over the first row of each
 * section. The filter narrows the list it was handed, so positions stay those of the caller's list.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * The caller's list itself, not a copy; getCount, getItem and getView read it, and the filter
     * rewrites its contents.
     */
    private final ArrayList<ContactInfo> contacts;
    /** All the contacts, in the order of the indexer's cursor, while a filter narrows the list. */
    private final ArrayList<ContactInfo> allContacts;
    private AlphabetIndexer indexer;

    public ContactAdapter(Context context, ArrayList<ContactInfo> contacts) {
        this.context = context;
        this.contacts = contacts;
        // A snapshot: contacts added to the caller's list after construction never reach the
        // filter or sectionOf.
        this.allContacts = new ArrayList<ContactInfo>(contacts);
    }

    public void setIndexer(AlphabetIndexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's current position, so the same contact gets a different id once a
        // filter moves it.
        return position;
    }

    /** The indexer's section of the row, found by the contact's place in the whole list. */
    private int sectionOf(int position) {
        // ContactInfo does not override equals, so indexOf finds the very same object; two
        // contacts with equal fields still get their own positions. This scans the whole list on
        // each call.
        return indexer.getSectionForPosition(allContacts.indexOf(contacts.get(position)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.layout_contact_item, parent, false);
        ContactInfo contact = contacts.get(position);

        int section = sectionOf(position);
        TextView sectionText = (TextView) row.findViewById(R.id.txt_section);
        // The text is set on every row, hidden or not, because a recycled convertView keeps the
        // previous row's letter.
        sectionText.setText(String.valueOf(indexer.getSections()[section]));
        // A header shows on the first row, or when the row above falls in another section. With
        // the rows 911 Help, Alice, anna, bob this gives #, A, hidden, B. After filtering, "the
        // row above" is the row above in the filtered list.
        sectionText.setVisibility(position == 0 || sectionOf(position - 1) != section ? View.VISIBLE : View.GONE);

        ((TextView) row.findViewById(R.id.txt_contact_name)).setText(contact.getName());
        ((TextView) row.findViewById(R.id.txt_contact_number)).setText(contact.getNumber());

        ImageView photoView = (ImageView) row.findViewById(R.id.img_contact_photo);
        // A photo id of 0 skips the query. The placeholder also replaces any photo left in a
        // recycled row.
        Bitmap photo = contact.getPhotoId() == 0 ? null : loadPhoto(contact.getPhotoId());
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.sample_photo);
        }
        return row;
    }

    /** The photo's data row holds the picture itself. */
    private Bitmap loadPhoto(long photoId) {
        // Queries the single Data row with this id and asks only for its PHOTO column.
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        Bitmap photo = null;
        if (cursor != null) {
            // moveToFirst is false when no row matches, and isNull is true when the row has no
            // blob; both leave photo null.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] data = cursor.getBlob(0);
                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // The cursor is closed whether or not a picture was decoded.
            cursor.close();
        }
        return photo;
    }

    /** Keeps the contacts whose name or number holds the query, ignoring case; empty keeps all. */
    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
        // only publishResults touches contacts.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // The query is lowercased once. An empty query matches every contact with a
                // non-null name or number, since contains("") is true.
                String text = query == null ? "" : query.toString().toLowerCase();
                ArrayList<ContactInfo> matches = new ArrayList<ContactInfo>();
                // Each pass starts from allContacts rather than from the current rows, so widening
                // or clearing the query brings rows back.
                for (ContactInfo contact : allContacts) {
                    if (contains(contact.getName(), text) || contains(contact.getNumber(), text)) {
                        matches.add(contact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // Clearing and refilling keeps the same list object, which the caller also holds.
                contacts.clear();
                contacts.addAll((ArrayList<ContactInfo>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String value, String text) {
        // A null value never matches. Both sides are lowercased with the default locale.
        return value != null && value.toLowerCase().contains(text);
    }
}
