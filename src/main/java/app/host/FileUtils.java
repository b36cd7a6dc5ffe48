package app.host;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for the controller and the command tasks. Page paths name their root with a
 * placeholder: %APPDATA% is the data folder, %TEMP% the temporary folder under the cache folder
 * (emptied at start and at exit); an absolute path stays as it is, and any other path is taken
 * under the resource folder. An IOException passes up unchanged and undeclared, as in AppConfig.
 */
public final class FileUtils {

    public static File resolvePath(AppConfig config, String path) {
        if (path.startsWith("%TEMP%")) {
            return new File(new File(config.cacheDir, "temp"), path.substring("%TEMP%".length()));
        }
        if (path.startsWith("%APPDATA%")) {
            return new File(config.dataDir, path.substring("%APPDATA%".length()));
        }
        if (path.startsWith("/")) {
            return new File(path);
        }
        return new File(config.resourceDir, path);
    }

    /** The file's text as UTF-8; a missing file reads as "". */
    public static String readFileAsString(File file) {
        byte[] bytes = readFileBytes(file);
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The file's bytes; null for a missing file. */
    public static byte[] readFileBytes(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public static void writeText(File file, String text, boolean append) {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8), append);
    }

    /** Writes or appends the bytes, making the missing parent folders first. */
    public static void writeBytes(File file, byte[] data, boolean append) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** The absolute path as it goes after "file://": escaped, and a folder ends with "/". */
    public static String toFileUrlPath(File file) {
        return file.getAbsoluteFile().toURI().getRawPath();
    }

    /**
     * A version such as "1.2.10" as four zero-padded parts ("00001.00002.00010.00000"), so that
     * two versions compare as strings. Text after the numbers (a NUL-padded buffer) is ignored.
     */
    public static String toFourPartVersion(String version) {
        String[] parts = version.trim().split("\\.");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            long value = 0;
            if (i < parts.length) {
                String digits = parts[i].trim().replaceAll("[^0-9].*$", "");
                if (!digits.equals("")) {
                    value = Long.parseLong(digits);
                }
            }
            if (i > 0) {
                result.append('.');
            }
            result.append(String.format("%05d", value));
        }
        return result.toString();
    }

    public static String getCanonicalPathOf(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /** The OK label in the language: 1 English, 3 Simplified Chinese, any other Traditional. */
    public static String getOkMessage(int languageId) {
        if (languageId == 1) {
            return "OK";
        }
        if (languageId == 3) {
            return "确定";
        }
        return "確定";
    }

    /** The file path behind a picked item: a file URI's path, else the media store's data column. */
    public static String getPathFromUri(Activity activity, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    if (path != null) {
                        return path;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return uri.toString();
    }

    /** The byte size of a folder's files, all levels down; a file gives its own length. */
    public static long computeWebResourceSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0L;
        }
        long size = 0L;
        for (File child : children) {
            size += computeWebResourceSize(child);
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
