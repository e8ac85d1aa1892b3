package com.dalteria.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigFileTest {

	private static void load(String settings) {
		ConfigFile.load("WEB-INF/config.xml",
				new ByteArrayInputStream(("<config><settings>" + settings + "</settings></config>").getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void onlyTheMasterOfAClusterIsMaster() {
		load("");
		assertTrue(ConfigFile.checkIsMaster());
		load("<property name='cluster' value='multi'/>");
		assertFalse(ConfigFile.checkIsMaster());
		load("<property name='cluster' value='multi'/><property name='master' value='true'/>");
		assertTrue(ConfigFile.checkIsMaster());
	}

	@Test
	void privateKeyMustMatchAConfiguredKey() {
		load("");
		assertFalse(ConfigFile.checkPrivateKey(""));
		load("<property name='privatekey' value='k-123'/>");
		assertTrue(ConfigFile.checkPrivateKey("k-123"));
		assertFalse(ConfigFile.checkPrivateKey("k-124"));
		assertFalse(ConfigFile.checkPrivateKey(null));
	}
}
