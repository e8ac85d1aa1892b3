package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Image preprocessing for the vision encoder: smart resize to multiples of 28,
 * CLIP normalization and 14x14 patching with a temporal patch of 2.
 */
public final class ImagePreproc {

	static final int PATCH_SIZE = 14, TEMPORAL_PATCH = 2, MERGE_SIZE = 2, FACTOR = 28;
	static final int MIN_PIXELS = 4 * FACTOR * FACTOR, MAX_PIXELS = 16384 * FACTOR * FACTOR;
	static final float[] CLIP_MEAN = { 0.48145467f, 0.4578275f, 0.40821072f };
	static final float[] CLIP_STD = { 0.26862955f, 0.2613026f, 0.2757771f };

	/** Encoded string constants, decoded at class initialization. */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char segmentLength = '\u000f';
		int key = 31;
		boolean secondBlock = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 122;
					break;
				case 3:
					mask = 90;
					break;
				case 4:
					mask = 84;
					break;
				case 5:
					mask = 49;
					break;
				default:
					mask = 60;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength) {
				// each following segment is prefixed by its length
				segmentLength = data.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			data = "";
			dataLength = "".length();
			segmentLength = 'H';
			key = 17;
			position = -1;
		}
		STRINGS = decoded;
	}

	/** Rounds height and width to multiples of 28, rescaling to stay within the pixel bounds. */
	public static int[] smartResize(int height, int width) {
		int h = Math.max(FACTOR, Math.round(height / (float) FACTOR) * FACTOR);
		int w = Math.max(FACTOR, Math.round(width / (float) FACTOR) * FACTOR);
		if ((long) h * w > MAX_PIXELS) {
			double beta = Math.sqrt((double) height * width / MAX_PIXELS);
			h = (int) Math.floor(height / beta / FACTOR) * FACTOR;
			w = (int) Math.floor(width / beta / FACTOR) * FACTOR;
		} else if ((long) h * w < MIN_PIXELS) {
			double beta = Math.sqrt(MIN_PIXELS / (double) ((long) height * width));
			h = (int) Math.ceil(height * beta / FACTOR) * FACTOR;
			w = (int) Math.ceil(width * beta / FACTOR) * FACTOR;
		}
		return new int[] { Math.max(FACTOR, h), Math.max(FACTOR, w) };
	}

	/** Resize + normalize + patchify a still image. */
	public static Vision pixelValues(BufferedImage image) {
		int ih = image.getHeight(), iw = image.getWidth();
		int[] rs = smartResize(ih, iw);
		int height = rs[0], width = rs[1];
		BufferedImage resized = scaleImage(image, width, height);
		float[][][] chw = toNormalizedChw(resized); // 3 x H x W, CLIP-normalized

		int[] grid = { 1, height / PATCH_SIZE, width / PATCH_SIZE };
		int p = 3 * TEMPORAL_PATCH * PATCH_SIZE * PATCH_SIZE;
		float[][] out = new float[grid[0] * grid[1] * grid[2]][p];
		int m = MERGE_SIZE, idx = 0;
		for (int h = 0; h < grid[1] / m; h++)
			for (int w = 0; w < grid[2] / m; w++)
				for (int I = 0; I < m; I++)
					for (int J = 0; J < m; J++) {
						float[] patch = out[idx++];
						int baseH = (h * m + I) * PATCH_SIZE, baseW = (w * m + J) * PATCH_SIZE, pi = 0;
						for (int c = 0; c < 3; c++)
							for (int t = 0; t < TEMPORAL_PATCH; t++)
								for (int y = 0; y < PATCH_SIZE; y++)
									for (int x = 0; x < PATCH_SIZE; x++)
										patch[pi++] = chw[c][baseH + y][baseW + x]; // temporal dup
					}
		return new Vision(out, grid[0], grid[1], grid[2]);
	}

	/** Resize + scale to [-1,1], a 3 x 1 x H x W batch. */
	public static float[][][][] vaeImage(BufferedImage image, int H, int W) {
		BufferedImage resized = scaleImage(image, W, H);
		float[][][][] out = new float[3][1][H][W];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int rgb = resized.getRGB(x, y);
				out[0][0][y][x] = (((rgb >> 16) & 0xFF) / 255f) * 2f - 1f; // R
				out[1][0][y][x] = (((rgb >> 8) & 0xFF) / 255f) * 2f - 1f; // G
				out[2][0][y][x] = ((rgb & 0xFF) / 255f) * 2f - 1f; // B
			}
		return out;
	}

	/** RGB -> CLIP-normalized CHW float planes (each [h][w]). */
	static float[][][] toNormalizedChw(BufferedImage image) {
		int h = image.getHeight(), w = image.getWidth();
		float[][][] out = new float[3][h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				float[] c = { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
						(rgb & 0xFF) / 255f };
				for (int ch = 0; ch < 3; ch++)
					out[ch][y][x] = (c[ch] - CLIP_MEAN[ch]) / CLIP_STD[ch];
			}
		return out;
	}

	/**
	 * Bicubic resize to {@code dstW x dstH} as {@code TYPE_INT_RGB}; the source is
	 * returned unchanged when it already has that size and type.
	 */
	static BufferedImage scaleImage(BufferedImage src, int dstW, int dstH) {
		if (src.getWidth() == dstW && src.getHeight() == dstH && src.getType() == BufferedImage.TYPE_INT_RGB)
			return src;
		BufferedImage dst = new BufferedImage(dstW, dstH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(src, 0, 0, dstW, dstH, null);
		g.dispose();
		return dst;
	}

	/** Compares the pixel values of an image with a little-endian float reference dump. */
	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : STRINGS[4];
		var vis = pixelValues(ImageIO.read(new File(path)));
		ByteBuffer ref = ByteBuffer.wrap(Files.readAllBytes(Path.of(STRINGS[0])))
				.order(ByteOrder.LITTLE_ENDIAN);
		double maxDiff = 0;
		int n = vis.pixelValues().length;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < vis.pixelValues()[i].length; j++)
				maxDiff = Math.max(maxDiff, Math.abs(vis.pixelValues()[i][j] - ref.getFloat()));
		System.out.printf(STRINGS[3], vis.gridT(), vis.gridH(),
				vis.gridW(), n, maxDiff, maxDiff < 1e-3 ? STRINGS[1] : STRINGS[2]);
	}

    /**
     * The flattened vision patches.
     *
     * @param pixelValues np x (3*2*14*14) row-major
     * @param gridT       temporal patches (1 for a still image)
     * @param gridH       patches along height
     * @param gridW       patches along width
     */
    public record Vision(float[][] pixelValues, int gridT, int gridH, int gridW) {
    	}
}
