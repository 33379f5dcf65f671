/*
 * Static helpers shared across the app: logging under one tag, JSON through one Gson instance,
 * file-size text, finding images and folders on disk, string preferences, text files, an encrypted
 * zip and a device description line. writeToFile and zip catch their own errors and only log them,
 * so callers learn of no failure.
 */
package com.app.utils;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Utils {
    private static final String TAG = "PhotoApp";
    /**
     * One Gson serves every call; Gson instances can be used from several threads.
     */
    private static final Gson gson = new Gson();
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static Object fromJson(String json, Class<?> type) {
        return gson.fromJson(json, type);
    }

    /** Parses a JSON array into a mutable list, element type given as an array class. */
    public static <T> ArrayList<T> fromJsonArray(String json, Class<T[]> type) {
        T[] items = gson.fromJson(json, type);
        // Gson gives null for empty input, which becomes an empty list; the copy lets callers add
        // and remove, which Arrays.asList alone does not allow.
        return items == null ? new ArrayList<T>() : new ArrayList<>(Arrays.asList(items));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** 512 gives "512 B", 2048 gives "2.0 KB", 3145728 gives "3.0 MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides until below 1024 or at TB, so larger sizes stay in TB; 1536 gives 1.5 KB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Adds the image files below dir, at any depth, to out. */
    public static void collectFiles(File dir, ArrayList<File> out) {
        // A null dir, a plain file or an unreadable folder lists as null and adds nothing.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file, out);
            } else if (isImageName(file.getName())) {
                out.add(file);
            }
        }
    }

    private static boolean isImageName(String name) {
        // Locale.US keeps lowercasing independent of the device language, so .JPG matches .jpg.
        String lower = name.toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the direct subfolders of dir to out. */
    public static void listFolders(File dir, ArrayList<File> out) {
        // Unlike collectFiles, dir must not be null here; only the first level is listed.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                out.add(file);
            }
        }
    }

    public static String readPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void writePreference(Context context, String key, String value) {
        // commit writes synchronously on the calling thread, and its result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void writeToFile(File file, String data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Replaces any existing content with the text's UTF-8 bytes.
            out.write(data.getBytes("UTF-8"));
        } catch (Exception ex) {
            log("writeToFile: " + ex.getMessage());
        }
    }

    /** Writes src into a new zip at dst, encrypted with the password. */
    public static void zip(String src, String dst, String password) {
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            // A null password throws inside the try, so it too only reaches the log.
            new ZipFile(dst, password.toCharArray()).addFile(new File(src), parameters);
        } catch (Exception ex) {
            log("zip: " + ex.getMessage());
        }
    }

    public static String getDeviceInfo() {
        // Manufacturer and model, then the Android release in brackets.
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
