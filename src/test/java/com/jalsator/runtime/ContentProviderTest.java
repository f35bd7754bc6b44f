/*
 * Tests OMContentProvider together with OMContentProviderFileUriMapper. It covers mapping file
 * paths to content URIs, querying, typing and opening the mapped files, refusing writes, and
 * rejecting URIs that climb out of a mapped directory. It also checks how two MIME types are
 * combined, and that LAN reachability reports false while OMApplication holds no context. The
 * provider is registered under the com.jalsator.runtime authority before the resolver is used.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    @Test
    public void providerServesMappedFilesReadOnlyAndRefusesClimbs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(OMContentProvider.class, "com.jalsator.runtime");
        ContentResolver resolver = app.getContentResolver();
        // The name holds a percent sign and a space, so the test can check that both are escaped
        // in the URI and decoded again for the display name.
        File file = new File(app.getFilesDir(), "docs/50% off.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes());
        Uri uri = OMContentProviderFileUriMapper.getContentUriForFilePath(file.getPath(), app);
        // A file under getFilesDir maps to the files path, with % written as %25 and the space as
        // %20.
        assertEquals("content://com.jalsator.runtime/files/docs/50%25%20off.txt", uri.toString());
        String doubled = app.getFilesDir().getParent() + "//" + app.getFilesDir().getName() + "/docs/50% off.txt";
        // A doubled slash in the path must map to the same URI as the plain path.
        assertEquals(uri, OMContentProviderFileUriMapper.getContentUriForFilePath(doubled, app));

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // With no projection, the cursor has exactly the display name and size columns, in
            // that order.
            assertArrayEquals(new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE}, cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("50% off.txt", cursor.getString(0));
            // The size is the file's 5 bytes.
            assertEquals(5, cursor.getLong(1));
        }
        try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.SIZE, "x"}, null, null, null)) {
            // An unknown column in the projection is dropped rather than failing the query.
            assertArrayEquals(new String[] {MediaStore.MediaColumns.SIZE}, cursor.getColumnNames());
        }
        assertEquals("text/plain", resolver.getType(uri));
        // delete and update both report zero rows, and the read below still finds "hello".
        assertEquals(0, resolver.delete(uri, null, null));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "renamed.txt");
        assertEquals(0, resolver.update(uri, values, null, null));
        // Even when asked for "rw", the descriptor reads but refuses writes with an IOException.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw")) {
            byte[] buf = new byte[5];
            new FileInputStream(fd.getFileDescriptor()).read(buf);
            assertEquals("hello", new String(buf));
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(1);
                fail("written through a read-only descriptor");
            } catch (IOException expected) {
            }
        }

        File outside = new File(app.getCacheDir(), "c.png");
        Files.write(outside.toPath(), new byte[3]);
        Uri rooted = OMContentProviderFileUriMapper.getContentUriForFilePath(outside.getPath(), app);
        // A path under no mapped directory falls back to /root followed by the absolute path.
        assertEquals("/root" + outside.getPath(), rooted.getPath());
        // The type follows the .png extension.
        assertEquals("image/png", resolver.getType(rooted));
        try (Cursor cursor = resolver.query(rooted, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("c.png", cursor.getString(0));
        }

        // This sibling's directory name only adds "2" to the files directory's name, so it must
        // not count as inside it, and it gets a /root URI instead.
        File sibling = new File(app.getFilesDir().getPath() + "2", "s.txt");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), "secret".getBytes());
        assertEquals("/root" + sibling.getPath(), OMContentProviderFileUriMapper.getContentUriForFilePath(sibling.getPath(), app).getPath());
        // %2F keeps the climb "../<files>2/s.txt" in one encoded segment under files. Both query
        // and openFileDescriptor must return null for it.
        Uri climb = Uri.parse("content://com.jalsator.runtime/files/..%2F" + app.getFilesDir().getName() + "2%2Fs.txt");
        assertNull(resolver.query(climb, null, null, null, null));
        assertNull(resolver.openFileDescriptor(climb, "r"));
    }

    @Test
    public void combinedMimeTypeKeepsWhatBothShare() {
        assertEquals("image/png", OMContentProviderFileUriMapper.getCombinedMimeType("image/png", "image/png"));
        // Types that share only the top-level type combine to that type with a * subtype.
        assertEquals("image/*", OMContentProviderFileUriMapper.getCombinedMimeType("image/png", "image/jpeg"));
        assertEquals("application/octet-stream", OMContentProviderFileUriMapper.getCombinedMimeType("image/png", "text/plain"));
        // Two different application types are not combined with a *; they give
        // application/octet-stream.
        assertEquals("application/octet-stream", OMContentProviderFileUriMapper.getCombinedMimeType("application/pdf", "application/zip"));
        // A value without a slash gives application/octet-stream, even when both values are equal.
        assertEquals("application/octet-stream", OMContentProviderFileUriMapper.getCombinedMimeType("image", "image"));
        try {
            // A null type throws IllegalArgumentException rather than being treated as unknown.
            OMContentProviderFileUriMapper.getCombinedMimeType(null, "image/png");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** This process never loads the app, so the runtime holds no context. */
    @Test
    public void lanIsNotConnectedWithoutAnApplicationContext() {
        assertNull(OMApplication.getApplicationContext());
        // Without a context, isLANConnected returns false rather than throwing.
        assertFalse(OMNetworkReachability.isLANConnected());
    }
}
