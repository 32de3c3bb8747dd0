/*
 * Maps app files into a "documents" folder inside the app's private files directory, and creates
 * folders only when asked or when a file is first placed there.
 */
package co.quarofen.scannerapp.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own folder: saved pages at its root, the originals of saved pages and the signatures in
 * folders of their own.
 */
public final class FileStorage {
    public static final String ORIGINAL_DIRECTORY = "original";
    public static final String SIGNATURE_DIRECTORY = "signatures";

    private final File root;

    public FileStorage(Context context) {
        this.root = new File(context.getFilesDir(), "documents");
    }

    public File createFile(String name, String extension) {
        root.mkdirs();
        // The extension is appended as given, so it must carry its own dot: ("1", ".jpg") gives
        // documents/1.jpg.
        return new File(root, name + extension);
    }

    public void createDirectories() {
        new File(root, ORIGINAL_DIRECTORY).mkdirs();
        new File(root, SIGNATURE_DIRECTORY).mkdirs();
    }

    public String getRootPath() {
        return root.getAbsolutePath();
    }
}
