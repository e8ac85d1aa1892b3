/*
 * Keeps only entries that do not start with a dot and that resolve to a directory under dir,
 * testing the name before it touches the file system.
 */
package com.dalteria.admin;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the templates of a template directory: its subdirectories other than hidden ones.
 */
public class TemplateFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return !name.startsWith(".") && new File(dir, name).isDirectory();
	}
}
