package com.dalteria.searchai.utils;

import java.nio.file.Path;

/** Lets tests of other packages load SearchAIManager from a file of their own. */
public final class SearchAIManagerAccess {

	private SearchAIManagerAccess() {
	}

	public static void use(Path file) {
		SearchAIManager.instance = new SearchAIManager(file);
	}
}
