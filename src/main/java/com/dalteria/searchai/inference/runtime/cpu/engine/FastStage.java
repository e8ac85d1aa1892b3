package com.dalteria.searchai.inference.runtime.cpu.engine;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Stages large, local, read-only weight files onto a faster disk before
 * memory-mapping them.
 *
 * <p>When a staging directory is available, the file is copied there once and
 * the copy is used in place of the original.
 *
 * <p>Rules:
 * <ul>
 *   <li>opt-in - staging only happens when the switch property enables it;
 *       otherwise the original path is returned unchanged;</li>
 *   <li>guarded - a pre-existing copy is trusted only if its byte size matches the
 *       source, a copy is written under a temporary name and only then moved to its
 *       final name, and any error falls back to using the original path;</li>
 *   <li>same bytes - the copy is byte-for-byte.</li>
 * </ul>
 */
public final class FastStage {

	private static final String[] messages;

	static {
		String[] table = new String[16];
		int next = unpack("", 25, 121, table, 0);
		unpack("", 41, 81, table, next);
		messages = table;
	}

	private static final SBLogger log = LogManager.getLogger( messages[3] );

	/** Staging switch, read from a system property. */
	static final boolean stagingEnabled = Boolean.parseBoolean( System.getProperty(messages[0], messages[11]) );

	/** Free space needed before staging, as a multiple of the file size. */
	static final double sizeMargin = 1.2;

	private FastStage() {}

	/**
	 * Return the staged copy of {@code src}, or {@code src} itself when staging is off,
	 * not possible, or fails. Idempotent: reuses a byte-size-matching copy.
	 */
	public static Path stage(Path src) {
		try {
			if (!stagingEnabled) return src;
			if (src == null) return src;
			if (!Files.isRegularFile(src)) return src;
			Path fastDir = stagingDir();
			if (fastDir == null) return src;
			long srcSize = Files.size(src);
			Path dst = fastDir.resolve(src.getFileName());
			if (Files.isRegularFile(dst) && Files.size(dst) == srcSize) {
				log.info(String.format(messages[8], dst, srcSize/1e9));
				return dst;
			}
			long freeSpace = Files.getFileStore(fastDir).getUsableSpace();
			if (freeSpace < srcSize*sizeMargin) {
				log.info(String.format(messages[2], fastDir, freeSpace/1e9, srcSize*sizeMargin/1e9));
				return src;
			}
			long startTime = System.nanoTime();
			Path tmp = fastDir.resolve(src.getFileName() + messages[9]);
			Files.copy(src, tmp, StandardCopyOption.REPLACE_EXISTING);
			try {
				Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException atomicFail) {
				Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING);
			}
			log.info(String.format(messages[13], src.getFileName(), fastDir, srcSize/1e9, (System.nanoTime() - startTime)/1e9));
			return dst;
		} catch (Exception setupFail) {
			log.warn(messages[7] + setupFail + messages[6] + src);
			return src;
		}
	}

	/**
	 * Delete a staged file. Only removes files that live under the staging dir, so it
	 * can never touch a source elsewhere. No-op when {@code staged} is {@code null}
	 * or no staging dir is available.
	 */
	public static void unstage(Path staged) {
		try {
			if (staged == null) return;
			Path fastDir = stagingDir();
			if (fastDir == null) return;
			Path norm = staged.toAbsolutePath().normalize();
			if (norm.startsWith(fastDir.toAbsolutePath().normalize()) && Files.deleteIfExists(staged)) {
				log.info(messages[5] + staged + messages[4]);
			}
		} catch (Exception cleanErr) {
			log.warn(messages[14] + staged + messages[12] + cleanErr);
		}
	}

	/**
	 * Resolve the staging dir, or {@code null} to decline.
	 *
	 * <p>An explicitly configured dir wins (created if missing, declined if that fails);
	 * otherwise a sub-directory of the default dir is used when the default dir exists
	 * and is writable, falling back to the default dir itself if the sub-directory
	 * cannot be created.
	 */
	static Path stagingDir() {
		String configured = System.getProperty( messages[10] );
		if (configured != null && !configured.isBlank()) {
			Path explicitDir = Path.of(configured);
			try {
				Files.createDirectories(explicitDir);
				return explicitDir;
			} catch (IOException ignored) {
				return null;
			}
		}
		Path defaultDir = Path.of( messages[1] );
		if (Files.isDirectory(defaultDir) && Files.isWritable(defaultDir)) {
			Path cacheDir = defaultDir.resolve(messages[15]);
			try {
				Files.createDirectories(cacheDir);
				return cacheDir;
			} catch (IOException cacheFail) {
				return defaultDir;
			}
		}
		return null;
	}

	/** XOR-decodes the length-prefixed runs of {@code packed} into {@code out} from {@code next}; returns the next free slot. */
	private static int unpack(String packed, int firstLength, int key, String[] out, int next) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0: mask = 126; break;
					case 1: mask = 64; break;
					case 2: mask = 84; break;
					case 3: mask = 3; break;
					case 4: mask = 66; break;
					case 5: mask = 96; break;
					default: mask = 66; break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			out[next++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) return next;
			length = packed.charAt(pos++);
		}
	}

}
