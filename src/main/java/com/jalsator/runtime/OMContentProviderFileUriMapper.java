package com.jalsator.runtime;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Maps between File paths in the filesystem and Content Provider URIs. 
 */
public class OMContentProviderFileUriMapper {

    /**
     * One mapping from a URI alias, the first path segment after the authority, to a filesystem
     * root that the alias stands for.
     */
    public static class Mapping {
        private String mAlias;
        private File mRoot;

        public Mapping(String alias, File root) {
            mAlias = alias;
            mRoot = root;
        }

        public String getAlias() {
            return mAlias;
        }

        public File getRoot() {
            return mRoot;
        }
    }

    /**
     * Created lazily by ensureMappingInitialized and never changed after that. List order decides
     * which mapping wins in getContentUriForFilePath.
     */
    private static ArrayList<Mapping> sMappings;

    private OMContentProviderFileUriMapper() { }

    /**
     * Builds the mappings once, under the class lock. The files directory of the first context
     * passed in stays fixed for the life of the process.
     */
    static private void ensureMappingInitialized(Context context) {
        synchronized(OMContentProviderFileUriMapper.class) {
            if(context == null) {
                throw new IllegalArgumentException("context");
            }
            // The application context is used so that the files directory does not depend on which
            // Activity or provider made the first call.
            context = context.getApplicationContext();
            if(sMappings == null) {
                sMappings = new ArrayList<Mapping>();
                sMappings.add(new Mapping("files", context.getFilesDir()));
                // "/" matches every absolute path, so it must stay after the more specific
                // mappings. Otherwise it would shadow them.
                sMappings.add(new Mapping("root", new File("/")));
            }
        }
    }

    /**
     * Returns a mime type which is encompasses the mime types of both
     * parameters. If both parameters are of the same type/subtype,
     * the return value is type/subtype. If both parameters are the
     * same type, but different subtype, the return value is type/*. If the
     * two parameters are of different type, the return value is application/octet-stream.
     * 
     * @param mimeType1 The first mime type to combine
     * @param mimeType2 The second mime type to combine
     * @return The combined mime type
     */
    public static String getCombinedMimeType(String mimeType1, String mimeType2) {
        if(mimeType1 == null || mimeType2 == null) {
            throw new IllegalArgumentException("mimeType must not be null");
        }
        if(mimeType1.indexOf('/') == -1 || mimeType2.indexOf('/') == -1 ) {
            mimeType1 = "application/octet-stream";
        }
        else if(!mimeType1.equals(mimeType2)) {
            String type1 = mimeType1.substring(0, mimeType1.indexOf('/'));
            String type2 = mimeType2.substring(0, mimeType2.indexOf('/'));
            if(!type1.equals(type2)) {
                mimeType1 = "application/octet-stream";
            }
            else if(type1.equals("application")) {
                // For application, we can't imply a wildcard subtype.
                mimeType1 = "application/octet-stream";
            }
            else {
                mimeType1 = type1 + "/*";
            }
        }
        return mimeType1;
    }

    /**
     * Returns a Content Provider URI for the given filesystem path
     *
     * @param filePath The filesystem path to convert to a URI
     * @param context The Context in which to generate a URI.
     * @return A URI which can be passed to the Intent chooser for sharing.
     */
    public static Uri getContentUriForFilePath(String filePath, Context context) {
        // The first mapping whose root contains filePath is used. With files dir
        // "/data/user/0/pkg/files", "/data/user/0/pkg/files/a/b.txt" becomes "files/a/b.txt", and
        // "/tmp/x" becomes "root/tmp/x".
        ensureMappingInitialized(context);

        if(filePath == null || !filePath.startsWith("/")) {
            throw new IllegalArgumentException("filePath");
        }

        String aliasedPath = null;
        for(Mapping mapping : sMappings) {
            String rootPath = mapping.getRoot().getPath();
            // Path.startsWith compares whole name elements. A sibling such as ".../filesX"
            // therefore does not match the root ".../files".
            if(new File(filePath).toPath().startsWith(mapping.getRoot().toPath())) {
                // The remainder keeps its leading '/' for "files" ("/a/b.txt"), but not for "/"
                // ("tmp/x"). The File constructor joins both forms to the alias the same way.
                String path = new File(filePath).getPath().substring(rootPath.length());
                File aliasFile = new File(mapping.getAlias());
                aliasedPath = new File(aliasFile, path).getPath();
                break;
            }
        }

        if(aliasedPath == null) {
            throw new IllegalStateException("No prefix matched, can't generate content-uri");
        }

        // The URI authority is the package name. Because an authority is set, the builder makes
        // the relative aliased path absolute and encodes each segment.
        return new Uri.Builder()
            .scheme("content")
            .authority(context.getPackageName())
            .path(aliasedPath)
            .build();
    }

    /**
     * Returns a File path corresponding to a Content Provider URI
     *
     * @param contentUri A content provider URI which would be handled by the jalsator
     * content provider. 
     * @param context The context in which to resolve the URI
     * @return The filesystem path which the content uri maps to.
     */
    public static String getFilePathForContentUri(Uri contentUri, Context context) {
        // Reverses getContentUriForFilePath. The authority is never checked; only the path is
        // used.
        ensureMappingInitialized(context);

        if(contentUri == null) {
            throw new IllegalArgumentException("contentUri");
        }

        String path = contentUri.getEncodedPath();
        if(!path.startsWith("/")) {
            throw new IllegalStateException("path isn't starting with /");
        }

        // The alias is the text between the first two slashes, so the path must contain a second
        // '/' after the alias.
        int subPathIdx = path.indexOf('/', 1);
        String pathAlias = path.substring(1, subPathIdx);

        File root = null;
        // The alias and the remainder are split on the encoded path and only then decoded. An
        // encoded "%2F" in a name therefore cannot move the split point.
        pathAlias = Uri.decode(pathAlias);

        path = path.substring(subPathIdx + 1);
        path = Uri.decode(path);
        for(Mapping mapping : sMappings) {
            if(mapping.getAlias().equals(pathAlias)) {
                root = mapping.getRoot();
                break;
            }
        }

        if(root == null) {
            throw new IllegalStateException("Unknown path alias " + pathAlias);
        }

        // The remainder may contain ".." or symlinks. Both sides are made canonical before the
        // containment test, so the test also passes when the root itself is reached through a
        // symlink.
        File resolved = new File(root, path);
        File resolvedCanonical;
        File rootCanonical;

        try {
            resolvedCanonical = resolved.getCanonicalFile();
            rootCanonical = root.getCanonicalFile();
        }
        catch(IOException e) {
            throw new IllegalStateException("Could not get canonical file");
        }

        if(!resolvedCanonical.toPath().startsWith(rootCanonical.toPath())) {
            // The decoded path ascended past the root of its mapping.
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return resolved.getPath();
    }

    /**
     * Returns a MIME type guessed from the given file path
     *
     * @param path The file's path or name
     * @return The guessed mime type, or application/octet-stream if unknown
     */
    public static String getMimeTypeForPath(String path) {
        // Only the file-name extension is examined, not the file contents. A name with no known
        // extension falls back to application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        if(mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }
}
