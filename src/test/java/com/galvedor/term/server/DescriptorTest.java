/*
 * Checks that Descriptor's properties URL opens and its UTF-8 text names the TerminalProps class
 * and declares a name attribute for every entry of ActiveTerminalSession.NAMES.
 */
package com.galvedor.term.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DescriptorTest {

	@Test
	void propertiesUrlResolvesToTheSchema() throws Exception {
		URL url = new Descriptor().getPropertiesURL();
		assertNotNull(url);
		String schema;
		try (InputStream in = url.openStream()) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(schema.contains("com.galvedor.term.prop.TerminalProps"));
		// Each name is also the assertion message, so a failure shows which entry the schema
		// lacks.
		for (String name : ActiveTerminalSession.NAMES)
			assertTrue(schema.contains("name=\"" + name + "\""), name);
	}
}
