package com.norsavio.alidalfiiraqi;

/**
 * How the player reaches a remote track: streamed from its URL.
 */
public enum StreamingMode {
	STREAM
}
