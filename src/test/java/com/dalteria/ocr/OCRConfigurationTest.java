package com.dalteria.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCRConfigurationTest {

    @Test
    void findsOnlyAnExecutableTesseractOnThePath(@TempDir Path dir) throws Exception {
        Path empty = Files.createDirectory(dir.resolve("empty"));
        Path bin = Files.createDirectory(dir.resolve("bin"));
        File tesseract = Files.createFile(bin.resolve("tesseract")).toFile();
        String path = empty + File.pathSeparator + bin;
        tesseract.setExecutable(false);
        assertEquals("", OCRConfiguration.findOnPath(path));
        tesseract.setExecutable(true);
        assertEquals(tesseract.getAbsolutePath(), OCRConfiguration.findOnPath(path));
        assertEquals("", OCRConfiguration.findOnPath(null));
    }
}
