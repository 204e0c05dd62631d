/*
 * Reads the SDK's bundled ltsdk.properties from the classpath once into a static cache. It also
 * loads and stores plain Properties files in a given folder.
 */
package com.pritatix.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesUtil {

    public static final String GAME = "game";
    public static final String CHANNEL_TYPE = "channelType";
    public static final String SDK_VERSION_NAME = "sdkVersionName";
    private static final String SDK_PROPERTIES = "assets/ltsdk.properties";
    private static Properties sProperties;

    /**
     * 读取sdk配置文件（assets/ltsdk.properties）中的值，无此项返回""
     */
    public static String getPropertiesValue(String key) {
        // The first call loads the file and later calls reuse the cache even if loading failed, so
        // a missing file gives "" for every key until the process restarts.
        if (sProperties == null) {
            Properties properties = new Properties();
            try (InputStream is = PropertiesUtil.class.getClassLoader().getResourceAsStream(SDK_PROPERTIES)) {
                // A missing resource yields a null stream, and the reader constructor throws; the
                // error is logged and an empty Properties is cached.
                properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            } catch (Exception e) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "读取配置文件失败：" + e);
            }
            sProperties = properties;
        }
        return sProperties.getProperty(key, "");
    }

    public static Properties loadConfig(String folder, String fileName) {
        Properties properties = new Properties();
        File file = new File(folder, fileName);
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                // This uses the stream form of Properties.load, which reads ISO-8859-1, unlike the
                // UTF-8 reader used for the bundled file.
                properties.load(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public static void saveConfig(String folder, String fileName, Properties properties) {
        // The folder is created first so writing into a new directory works; store then replaces
        // the whole file.
        new File(folder).mkdirs();
        try (OutputStream os = new FileOutputStream(new File(folder, fileName))) {
            properties.store(os, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
