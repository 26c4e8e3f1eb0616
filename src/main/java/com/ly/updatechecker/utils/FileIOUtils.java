/*
 * Wraps java.nio Files so that callers test a boolean or a null instead of catching IOException. A
 * write replaces any earlier content of the file.
 */
package com.ly.updatechecker.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file text reads and writes in UTF-8; a failure gives false or null.
 */
public final class FileIOUtils {

    private FileIOUtils() {
    }

    public static boolean writeFileFromString(File file, String content) {
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String readFile2String(File file) {
        try {
            // A nonexistent file raises NoSuchFileException, which is an IOException, so it reads
            // as null, while an empty file reads as "".
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
