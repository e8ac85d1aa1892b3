/*
 * Static helpers: isHeic checks a Content-Type value, and convertToJpeg decodes the bytes with
 * whichever ImageIO reader is registered and re-encodes them as JPEG.
 */
package com.dalteria.searchai.assist;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Converts HEIC/HEIF images (of phones) to JPEG through the ImageIO reader installed for them
 * (such as the HEIF plugin of nightmonkeys), so that the image models can read them.
 */
public final class HeicImageConverter {

	private HeicImageConverter() {
	}

	/** Whether the content type is a HEIC/HEIF image (or sequence). */
	public static boolean isHeic(String contentType) {
		if (contentType == null) {
			return false;
		}
		// Parameters and case are dropped first, e.g. "Image/HEIC; q=1" becomes "image/heic";
		// startsWith also admits longer types such as image/heic-sequence.
		String type = contentType.toLowerCase(Locale.ROOT).split(";")[0].trim();
		return type.startsWith("image/heic") || type.startsWith("image/heif");
	}

	/** The image as JPEG; fails when no installed reader decodes it. */
	public static byte[] convertToJpeg(byte[] heicBytes) throws IOException {
		// ImageIO.read returns null, not an exception, when no registered reader accepts the
		// bytes.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(heicBytes));
		if (image == null) {
			throw new IOException("No image reader for HEIC/HEIF is installed");
		}
		// JPEG has no alpha channel: draw the image on white
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = rgb.createGraphics();
		try {
			graphics.drawImage(image, 0, 0, Color.WHITE, null);
		} finally {
			graphics.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer matches the format name.
		if (!ImageIO.write(rgb, "jpg", out)) {
			throw new IOException("No JPEG writer");
		}
		return out.toByteArray();
	}
}
