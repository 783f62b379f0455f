package com.galvedor.term;

/**
 * Constants of the terminal plug-in.
 */
public class TerminalPlugin {
	/** The plug-in's server ID, as the Descriptor gives it. */
	public static final String PLUGIN_ID = "com.galvedor.term";
}
