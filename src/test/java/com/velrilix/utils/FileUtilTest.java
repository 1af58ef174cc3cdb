/*
 * Checks that FileUtil derives upload MIME types from the extension after the last dot of the file
 * name. The match ignores case, ignores dots in directory names, and falls back to text/plain for
 * unknown, missing or null extensions.
 */
package com.velrilix.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileUtilTest {

    private static String mime(String path) {
        return FileUtil.getMimeType(FileUtil.getFileExtension(new File(path)));
    }

    @Test
    public void uploadTypesComeFromTheFileNameExtension() {
        assertEquals("image/jpeg", mime("/data/files/avatar.jpg"));
        // With several dots, only the last segment counts, and upper case still matches.
        assertEquals("image/jpeg", mime("/sdcard/DCIM/IMG.20300501.JPEG"));
        assertEquals("image/png", mime("/sdcard/v1.2/crop.PNG"));
        assertEquals("image/gif", mime("a.gif"));
        assertEquals("image/bmp", mime("a.bmp"));
        assertEquals("application/pdf", mime("licencia.pdf"));
        assertEquals("video/mp4", mime("video.mp4"));
        assertEquals("audio/mpeg", mime("nota.mp3"));
        // The dot in "v1.2" belongs to the directory, so this file has no extension at all.
        assertEquals("text/plain", mime("/sdcard/v1.2/sinextension"));
        assertEquals("text/plain", mime("archivo.xyz"));
        assertEquals("text/plain", FileUtil.getMimeType(FileUtil.getFileExtension((String) null)));
    }
}
