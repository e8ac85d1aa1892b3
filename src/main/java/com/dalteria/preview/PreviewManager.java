package com.dalteria.preview;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jodconverter.core.document.DefaultDocumentFormatRegistry;
import org.jodconverter.core.document.DocumentFormat;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.filter.PageCounterFilter;
import org.jodconverter.local.filter.PagesSelectorFilter;
import org.jodconverter.local.office.LocalOfficeManager;

public class PreviewManager {

    private static PreviewManager instance;

    private static LocalOfficeManager officeManager;

    private static final String baseDir;

    private static final SBLogger logger;

    private static final String[] strs;

    static {
        String[] decoded = new String[20];
        int idx = 0;
        String s = "";
        int len = "".length();
        char c = '\u0007';
        int i = -1;
        int key = 49;
        // the string table is stored as two encoded blocks; each entry after the first is preceded by its length
        while (true) {
            i++;
            decoded[idx++] = decode(s.substring(i, i + c), key);
            if ((i += c) < len) {
                c = s.charAt(i);
                continue;
            }
            if (key == 115) {
                break;
            }
            s = "";
            len = "".length();
            c = '\u0004';
            i = -1;
            key = 115;
        }
        strs = decoded;
        instance = null;
        officeManager =
                null;
        baseDir =
                CollectionManager.getRealBasePath() + File.separator + strs[17];
        logger =
                LogManager.getLogger(strs[14]);
    }

    private PreviewManager() {
        int[] flags = PreviewItem.PreviewItemBuilder.getFlags();
        File baseDirFile = new File(baseDir);
        if (flags == null) {
            if (!baseDirFile.exists()) {
                baseDirFile.mkdirs();
            }
            officeManager = initOfficeManager();
        }
    }

    public static PreviewManager getInstance() {
        int[] flags = PreviewItem.PreviewItemBuilder.getFlags();
        PreviewManager result = instance;
        if (flags == null) {
            if (instance == null) {
                instance = new PreviewManager();
            }
            result = instance;
        }
        return result;
    }

    private static LocalOfficeManager initOfficeManager() {
        int[] flags = PreviewItem.PreviewItemBuilder.getFlags();
        LocalOfficeManager result = officeManager;
        if (flags == null) {
            if (officeManager == null) {
                officeManager = LocalOfficeManager.install();
            }
            result = officeManager;
        }
        return result;
    }

    public boolean previewExist(String fileURL) {

        String md5 = DigestUtils.md5Hex(fileURL);
        File preview = new File(baseDir + File.separator + md5);
        boolean exists = preview.exists();
        if (SBLogger.getStrings() == null) {
            PreviewItem.PreviewItemBuilder.setFlags(new int[2]);
        }
        return exists;
    }

    public byte[] getImage(String md5) {
        File imageFile = new File(baseDir + File.separator + md5 + strs[3]);
        byte[] imageBytes = null;
        try {
            File baseDirFile = new File(baseDir).getCanonicalFile();
            if (!imageFile.getCanonicalFile().toPath().startsWith(baseDirFile.toPath())) {
                return null;
            }
            BufferedImage bufferedImage = ImageIO.read(imageFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, strs[19], baos);
            imageBytes = baos.toByteArray();
        } catch (IOException e) {
            logger.error(strs[4] + md5 + strs[9] + e.getMessage(), e);
        }
        return imageBytes;
    }

    public static String getBaseDir() {
        return baseDir;
    }

    public PreviewItem generatePreview(String fileURL) {
        int[] flags = PreviewItem.PreviewItemBuilder.getFlags();
        if (flags != null || !officeManager.isRunning()) {
            try {
                officeManager.start();
            } catch (Exception officeException) {
                logger.error(strs[1] + officeException.getMessage(), officeException);
            }
        }
        PreviewItem.PreviewItemBuilder builder = PreviewItem.PreviewItemBuilder.aPreviewItem();
        try {
            File file;
            String filePath = fileURL;
            String separator = strs[18];
            if (flags == null && !fileURL.startsWith(strs[18]) && !fileURL.startsWith(strs[16])) {
                file = new File(fileURL);
            } else {
                if (flags == null) {
                    filePath = CollectionManager.getRealBasePath();
                    separator = File.separator;
                }
                file = new File(filePath + separator + strs[12] + File.separator + FilenameUtils.getName(fileURL));
                String canonicalPath = file.getCanonicalPath();
                if (flags == null) {
                    // the downloaded file must stay inside the base path
                    if (!canonicalPath.startsWith(CollectionManager.getRealBasePath())) {
                        throw new IOException(strs[8]);
                    }
                    FileUtils.copyURLToFile(new URL(fileURL), file, 1000, 5000);
                } else {
                    file = new File(fileURL);
                }
            }
            String extension = FilenameUtils.getExtension(FilenameUtils.getName(fileURL));
            DocumentFormat sourceFormat =
                    DefaultDocumentFormatRegistry.getFormatByExtension(extension);
            String md5 = DigestUtils.md5Hex(fileURL);
            PageCounterFilter pageCounterFilter = new PageCounterFilter();
            builder.withUrl(fileURL);
            int counter = 0;
            List<String> previewList = new ArrayList<>();
            File previewFile = new File(baseDir + File.separator + md5 + strs[0]);
            PagesSelectorFilter pagesSelectorFilter =
                    new PagesSelectorFilter(counter);
            LocalConverter.Builder builder1 =
                    LocalConverter.builder().storeProperties(converterProperties());
            builder1.filterChain(pageCounterFilter, pagesSelectorFilter);
            builder1.build()
                    .convert(file)
                    .as(sourceFormat)
                    .to(previewFile)
                    .execute();
            previewList.add(previewFile.getName());
            builder.withTotalPages(pageCounterFilter.getPageCount());
            builder.withPreview(previewList);
        } catch (OfficeException e) {
            return builder.build();
        } catch (MalformedURLException e) {
            logger.error(strs[10] + fileURL + strs[7] + e.getMessage(), e);
        } catch (IOException e) {
            logger.error(strs[11] + fileURL + strs[9] + e.getMessage(), e);
        }
        return builder.build();
    }

    private Map<String, Object> converterProperties() {
        Map<String, Object> map = new HashMap<>();
        map.put(strs[2], 2550);
        map.put(strs[6], 3300);
        Map<String, Object> properties = new HashMap<>();
        properties.put(strs[13], true);
        properties.put(strs[15], map);
        return properties;
    }

    public static void main(String[] args) {
        getInstance().generatePreview(strs[5]);
    }

    private static String decode(String s, int key) {
        char[] buf = s.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 58;
                    break;
                case 4:
                    mask = 73;
                    break;
                case 5:
                    mask = 101;
                    break;
                default:
                    mask = 91;
                    break;
            }
            buf[i] = (char) (buf[i] ^ (key ^ mask));
        }
        return new String(buf).intern();
    }
}
