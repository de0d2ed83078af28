/*
 * Holds one contact's name, number, section letter and photo id, each set by the caller. The
 * fields start null, or 0 for photoId. ContactAdapter treats a photo id of 0 as no photo and skips
 * querying for one.
 */
package lotus.studio.model;

/** A phone contact of the contact list: its sortLetter is its section ("#" for no letter). */
public class ContactInfo {

    private String name;
    private String number;
    private String sortLetter;
    private long photoId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }
}
