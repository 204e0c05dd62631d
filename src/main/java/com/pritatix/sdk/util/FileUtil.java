/*
 * Reads, writes and deletes UTF-8 text files in the .pritatix folder at the external storage root.
 * Each operation resolves its path through getFile, which first creates the folder.
 */
package com.pritatix.sdk.util;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * sdk数据文件，统一保存在外部存储的 .pritatix 目录
 */
public class FileUtil {

    private static final String FOLDER = ".pritatix";

    private static File getFile(String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        // mkdirs runs on every access and its result is ignored; if the folder can't be created,
        // the later read or write throws and the exception is caught.
        folder.mkdirs();
        return new File(folder, fileName);
    }

    /**
     * 文件不存在返回""
     */
    public static String loadData(String fileName) {
        try {
            File file = getFile(fileName);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void saveData(String data, String fileName) {
        try {
            Files.write(getFile(fileName).toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePritatixFile(String fileName) {
        getFile(fileName).delete();
    }
}
