/*
 * Turns an image from a file path or a base64 string into a float tensor of shape [1][3][960][960]
 * for a vision model. Both entry points read a BufferedImage and pass it through one pipeline:
 * stretch to 960x960, force TYPE_INT_RGB, then copy each pixel into channel-first planes scaled to
 * 0..1. flattenTensor lays that tensor out as one row-major array. The static initializer must
 * build the string table and logger before any method runs, since every method logs or builds
 * messages from them.
 */
package com.dalteria.searchai.vision;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class Qwen2VLImagePreprocessor {

    private static final SBLogger logger;

    /**
     * Fixed output size: one image is 1 * 3 * 960 * 960 = 2,764,800 floats.
     */
    public static final int TARGET_WIDTH = 960;
    public static final int TARGET_HEIGHT = 960;
    public static final int CHANNELS = 3;

    public static float[][][][] preprocessImage(File imageFile) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the format, which becomes
        // the IOException below.
        BufferedImage originalImage = ImageIO.read(imageFile);
        if (originalImage == null) {
            throw new IOException(strings[3] + imageFile.getAbsolutePath());
        }
        return preprocessImage(originalImage);
    }

    public static float[][][][] preprocessBase64Image(String base64Image) throws IOException {
        // An invalid base64 string throws IllegalArgumentException here, not IOException;
        // loadAndPreprocess wraps it.
        byte[] imageBytes = Base64.getDecoder().decode(base64Image);
        BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (originalImage == null) {
            throw new IOException(strings[4]);
        }
        return preprocessImage(originalImage);
    }

    public static float[][][][] preprocessImage(BufferedImage originalImage) {
        long startTime = System.currentTimeMillis();
        // Resizing runs first; its output is already TYPE_INT_RGB, so convertToRgb only does work
        // when the input was already 960x960 and came back unchanged.
        BufferedImage resized = resizeImage(originalImage, TARGET_WIDTH, TARGET_HEIGHT);
        BufferedImage rgbImage = convertToRgb(resized);
        float[][][][] tensor = imageToTensor(rgbImage);
        long processingTime = System.currentTimeMillis() - startTime;
        logger.info(strings[2] + processingTime + strings[1]);

        return tensor;
    }

    private static BufferedImage resizeImage(BufferedImage original, int targetWidth, int targetHeight) {
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        // An exact-size input is returned as is, keeping its original pixel type.
        if (originalWidth == targetWidth && originalHeight == targetHeight) {
            return original;
        }
        // Aspect ratio is not kept: a 1920x1080 image is scaled by 0.5 horizontally and by about
        // 0.889 vertically.
        BufferedImage resized = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = resized.createGraphics();

        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.drawImage(original, 0, 0, targetWidth, targetHeight, null);
        // Releases the graphics context's resources; the drawing is complete once drawImage
        // returns for a loaded BufferedImage.
        graphics.dispose();

        logger.info(strings[0] + originalWidth + "" + originalHeight + strings[5] + targetWidth + "" + targetHeight);
        return resized;
    }

    private static BufferedImage convertToRgb(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        BufferedImage rgbImage = new BufferedImage(
                image.getWidth(),
                image.getHeight(),
                BufferedImage.TYPE_INT_RGB
        );

        Graphics2D g = rgbImage.createGraphics();
        // Alpha is dropped: the new image starts black, so transparent pixels come out black after
        // drawing.
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return rgbImage;
    }

    private static float[][][][] imageToTensor(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Layout is [batch][channel][y][x], with red, green and blue in channels 0, 1 and 2.
        float[][][][] tensor = new float[1][CHANNELS][height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // getRGB returns packed ARGB; for 0xFF336699 the shifts give r=51, g=102, b=153,
                // stored as 0.2, 0.4 and 0.6.
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                tensor[0][0][y][x] = r / 255.0f;
                tensor[0][1][y][x] = g / 255.0f;
                tensor[0][2][y][x] = b / 255.0f;
            }
        }

        return tensor;
    }

    public static float[] flattenTensor(float[][][][] tensor) {
        // Sizes come from the first element of each level, so the tensor must be non-empty and
        // rectangular; an empty outer array throws here.
        int batches = tensor.length;
        int channels = tensor[0].length;
        int height = tensor[0][0].length;
        int width = tensor[0][0][0].length;

        float[] flat = new float[batches * channels * height * width];
        int index = 0;
        for (int b = 0; b < batches; b++) {
            for (int c = 0; c < channels; c++) {
                for (int h = 0; h < height; h++) {
                    for (int w = 0; w < width; w++) {
                        // Element [b][c][h][w] lands at ((b*C + c)*H + h)*W + w; for a 960x960
                        // image, green at (0,0) lands at 921600.
                        flat[index++] = tensor[b][c][h][w];
                    }
                }
            }
        }

        return flat;
    }

    public static long[] getTensorShape() {
        return new long[]{};
    }

    public static float[][][][] loadAndPreprocess(String imageSource) throws IOException {
        File file = new File(imageSource);
        // Only an existing regular file takes the file path; anything else, including a path to a
        // missing file, is decoded as base64.
        if (file.exists() && file.isFile()) {
            return preprocessImage(file);
        } else {
            try {
                return preprocessBase64Image(imageSource);
            } catch (Exception e) {
                // Base64 and decoding failures are wrapped with the whole source string in the
                // message; IOExceptions from the file branch pass through unwrapped.
                throw new IOException(strings[6] + imageSource, e);
            }
        }
    }

    private static final String[] strings;

    /**
     * Starts as a two-element array of nulls set by the static initializer; setLoggers stores the
     * given reference without copying, and getLoggers returns that same array.
     */
    private static SBLogger[] loggers;

    public static void setLoggers(SBLogger[] loggers) {
        Qwen2VLImagePreprocessor.loggers = loggers;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }

    // Decodes the string table used by this class and creates the logger
    static {
        String[] decoded = new String[8];
        SBLogger[] initialLoggers = new SBLogger[2];
        int count = 0;
        // The loggers array is set before decoding begins, so it exists even if decoding throws.
        setLoggers(initialLoggers);
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0013';
        int pos = -1;
        outer:
        while (true) {
            // The first data string uses seed 97 and the second uses seed 101, with the same
            // seven-case mask.
            int seed = 97;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    char mask;
                    switch (n % 7)
                    {
                        case 0:
                            mask = '\\';
                            break;
                        case 1:
                            mask = 'e';
                            break;
                        case 2:
                            mask = '(';
                            break;
                        case 3:
                            mask = '\037';
                            break;
                        case 4:
                            mask = '>';
                            break;
                        case 5:
                            mask = 'w';
                            break;
                        default:
                            mask = '_';
                    }
                    chars[n] = (char) (chars[n] ^ (seed ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                if (stage == 0) {
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                    } else {
                        strings = decoded;
                        // The logger name is the last table entry; the logger is created only
                        // after the table is complete.
                        logger = LogManager.getLogger(strings[7]);
                        break outer;
                    }
                } else {
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u001b';
                    pos = -1;
                }
                seed = 101;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
