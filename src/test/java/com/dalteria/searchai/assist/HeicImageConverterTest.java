package com.dalteria.searchai.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class HeicImageConverterTest {

	@Test
	void recognizesHeicTypes() {
		assertTrue(HeicImageConverter.isHeic("image/HEIC"));
		assertTrue(HeicImageConverter.isHeic("image/heif-sequence; charset=binary"));
		assertFalse(HeicImageConverter.isHeic("image/jpeg"));
		assertFalse(HeicImageConverter.isHeic(null));
	}

	@Test
	void convertsWhatAReaderDecodesAndRejectsTheRest() throws IOException {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		byte[] jpeg = HeicImageConverter.convertToJpeg(png.toByteArray());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertEquals(4, ImageIO.read(new java.io.ByteArrayInputStream(jpeg)).getWidth());
		assertThrows(IOException.class, () -> HeicImageConverter.convertToJpeg(new byte[] { 1, 2, 3 }));
	}
}
