/*
 * Loads name/value pairs from a file on disk or, failing that, from a class path resource. Names
 * are collected in the order they first appear, and values go into a Properties object. The caller
 * passes in both targets, so several reads can fill the same list and map.
 */
package com.normenix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * Reads a file of "name=value" lines (a file, or else a class path resource), keeping the order of the names.
 */
public class FileUtil {

	private final String fileName;

	public FileUtil(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Adds each name to {@code names} in file order and its value to {@code values}; blank lines and
	 * lines starting with '#' or '!' are skipped.
	 */
	public void read(List<String> names, Properties values) throws IOException {
		// Bytes are decoded as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
		// assumes; try-with-resources closes the stream even if a line fails to parse.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
					continue;
				}
				// Each line is parsed alone through Properties, so its escapes and its '=', ':' or
				// space separators work, but a trailing backslash never joins the next line.
				Properties entry = new Properties();
				entry.load(new StringReader(trimmed));
				for (String name : entry.stringPropertyNames()) {
					// A repeated name keeps its first place in the list while its value is
					// overwritten: lines a=1 then a=2 leave names [a] and value 2.
					if (!names.contains(name)) {
						names.add(name);
					}
					values.setProperty(name, entry.getProperty(name));
				}
			}
		}
	}

	/**
	 * A real file wins over a resource of the same name; if neither exists, a
	 * FileNotFoundException carries the name.
	 */
	private InputStream open() throws IOException {
		File file = new File(fileName);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		InputStream in = ClassLoader.getSystemResourceAsStream(fileName);
		if (in == null) {
			throw new FileNotFoundException(fileName);
		}
		return in;
	}
}
