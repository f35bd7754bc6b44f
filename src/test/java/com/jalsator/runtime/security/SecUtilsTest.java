package com.jalsator.runtime.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsator.runtime.security.types.SecDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecUtilsTest {
    @Test
    public void appendObjectToQueryWritesLiteralsThatReadBackAsTheValue() {
        StringBuilder b = new StringBuilder("SELECT ");
        SecUtils.appendObjectToQuery(b, "x' OR '1'='1");
        b.append(", ");
        SecUtils.appendObjectToQuery(b, new byte[] {0, (byte) 0xff, 0x27});
        b.append(", ");
        SecUtils.appendObjectToQuery(b, -42L);
        b.append(", ");
        SecUtils.appendObjectToQuery(b, true);
        b.append(", ");
        SecUtils.appendObjectToQuery(b, new SecDate(1234567890123L));

        SQLiteDatabase db = SQLiteDatabase.create(null);
        try (Cursor c = db.rawQuery(b.toString(), null)) {
            c.moveToFirst();
            assertEquals(5, c.getColumnCount());
            assertEquals("x' OR '1'='1", c.getString(0));
            assertArrayEquals(new byte[] {0, (byte) 0xff, 0x27}, c.getBlob(1));
            assertEquals(-42L, c.getLong(2));
            assertEquals(1L, c.getLong(3));
            assertEquals(1234567890123L, c.getLong(4));
        } finally {
            db.close();
        }
    }
}
