/*
 * Stores XOR-masked phone-number values for contacts as SQLite rows, each keyed by a hash of the
 * contact and masked index. Values enter through the setters or fromCursor. save first looks for a
 * row with the same masked index and contact and takes over its key before writing. migrate
 * rebuilds the table from a renamed copy, re-parsing each stored number to fill the lindex and
 * region columns, then drops the copy.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;

public class CchIndex extends TableRecord<CchIndex> {

    public static final String INDEX = toIdentifier("index");
    private static final String ID = toIdentifier("id");
    public static final String LINDEX = toIdentifier("lindex");
    public static final String CONTACT_ID = toIdentifier("contact_id");
    public static final String REGION = toIdentifier("region");
    public static final String TABLE = toIdentifier("cch_index");
    /**
     * Row key as read from the id column; null marks a record not yet stored.
     */
    String key;
    /**
     * Holds the masked form: setters apply the mask, while fromCursor copies column values
     * unchanged because rows already store masked values.
     */
    private long index;
    private long lindex;
    public long contactId;
    public String region;

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public String getIdColumn() {
        return ID;
    }

    // Index values are stored XOR-masked
    public void setIndex(long index) {
        // XOR with one constant is its own inverse, so masking twice returns the input; migrate
        // relies on this to unmask values it reads.
        this.index = index ^ 0xfeffffffffffffffL;
    }

    public void setLindex(long lindex) {
        this.lindex = lindex ^ 0xfeffffffffffffffL;
    }

    @Override
    public String getIdString() {
        return String.valueOf(key);
    }

    @Override
    public boolean save() {
        // Reuse the key of an existing row with the same index and contact
        Cursor cursor = querySelection(INDEX + " = ? AND " + CONTACT_ID + " = ?", new String[]{String.valueOf(index), String.valueOf(contactId)});
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // A fresh instance parses the row so this record's own fields stay untouched; only the
            // existing key is taken over.
            key = new CchIndex().fromCursor(cursor).key;
            isNew = false;
        }
        if(cursor != null) cursor.close();
        return super.save();
    }

    @Override
    public CchIndex fromCursor(Cursor cursor) {
        try {
            // Each column read is guarded on its own, so a missing column leaves that field at its
            // prior value instead of aborting the whole load.
            key = cursor.getString(cursor.getColumnIndex(ID));
        } catch (Throwable th){}
        isNew = key == null;
        try {
            index = cursor.getLong(cursor.getColumnIndex(INDEX));
        } catch (Throwable th){}
        try {
            lindex = cursor.getLong(cursor.getColumnIndex(LINDEX));
        } catch (Throwable th){}
        try {
            contactId = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));
        } catch (Throwable th){}
        try {
            region = cursor.getString(cursor.getColumnIndex(REGION));
        } catch (Throwable th){}
        return this;
    }

    @Override
    public void setRowId(long id) {

    }

    void deleteForContact(ContactLookup contact) {
        // Removes every row belonging to the contact, whatever its index.
        delete(CONTACT_ID+" = "+ contact.id,null);
    }

    // Recreates the table and re-saves every row whose number is supported
    public void migrate(SQLiteDatabase db) {
        // The old rows stay under a renamed table so the new schema can be created under the
        // original name before copying back.
        db.execSQL("ALTER TABLE " + getTableName() + " RENAME TO " + getTableName() + "old");
        for(String query:getCreateStatements()) {
            db.execSQL(query);
        }
        LogHelper.begin(LogHelper.Span.of("CCHIndexUpdate", "CCHIndexUpdate"));
        Cursor old_table = db.query(getTableName()+"old", null, null, null, null, null, null);
        old_table.moveToFirst();
        long counter = 0;
        long updateCounter = 0;
        do {
            counter++;
            String id;
            long index;
            long contactId;
            try {
                id = old_table.getString(old_table.getColumnIndex(ID));
                // Unmasked so the value can be turned back into digits; setIndex masks it again
                // before saving.
                index = old_table.getLong(old_table.getColumnIndex(INDEX)) ^ 0xfeffffffffffffffL;
                contactId = old_table.getLong(old_table.getColumnIndex(CONTACT_ID));
            } catch (Throwable th) {
                // Inside a do-while, continue jumps to moveToNext, so an unreadable row is counted
                // and skipped.
                continue;
            }
            TelephoneNumber phone = AppContext.numberParser.parse(BcdCodec.decodeDigits(BcdCodec.longToBytes(index)));
            // Only numbers this check accepts are copied; the rest disappear when the old table is
            // dropped.
            if(CCHDevice.isRegularNumber(phone)) {
                CchIndex cchIndex = new CchIndex();
                cchIndex.key = id;
                cchIndex.contactId = contactId;
                cchIndex.region = phone.getRegion();
                cchIndex.setIndex(index);
                cchIndex.setLindex(BcdCodec.bytesToLong(BcdCodec.encodeDigits(phone.getNumber())));
                cchIndex.save();
                updateCounter++;
            }
        } while(old_table.moveToNext());
        old_table.close();

        db.execSQL("DROP TABLE "+getTableName()+"old");
        LogHelper.logDebug("CCHIndexUpdate", "Updated "+updateCounter+" of "+counter+" records");
    }

    @Override
    public String[] getCreateStatements() {
        return new String[] {"CREATE TABLE "+ getTableName() +" ("+ ID +" TEXT NOT NULL,"+
                INDEX +" INTEGER NOT NULL,"+
                LINDEX +" INTEGER NOT NULL,"+
                CONTACT_ID +" INTEGER NOT NULL,"+
                REGION +" TEXT NOT NULL, PRIMARY KEY ("+ ID +"));"};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The id is a hash of the contact id and masked index joined as text, e.g. contact 42 with
        // masked index 7 hashes the string "427".
        contentValues.put(ID, Hasher.hash(contactId +""+ index));
        contentValues.put(INDEX, index);
        contentValues.put(LINDEX, lindex);
        contentValues.put(CONTACT_ID, contactId);
        contentValues.put(REGION, region);
        return contentValues;
    }
}
