package com.fenbevio.iskilibrary.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Text files in folders of the app's internal files directory.
 */
public class InternalStorageModule {

    /**
     * The file names of the folder, the newest first; null when the folder does not exist.
     */
    public static String[] listFilesByLastModified(Context context, String directory) {
        File[] files = new File(context.getFilesDir(), directory).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return Arrays.stream(files).map(File::getName).toArray(String[]::new);
    }

    public static String[] listFiles(Context context, String directory) {
        return new File(context.getFilesDir(), directory).list();
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String openFile(Context context, String directory, String name) {
        try {
            return new String(Files.readAllBytes(new File(new File(context.getFilesDir(), directory), name).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            return null;
        }
    }

    public static void saveFile(Context context, String directory, String name, String content) {
        File folder = new File(context.getFilesDir(), directory);
        folder.mkdirs();
        try {
            Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param path "folder/name" inside the files directory
     */
    public static void delete(Context context, String path) {
        new File(context.getFilesDir(), path).delete();
    }
}
