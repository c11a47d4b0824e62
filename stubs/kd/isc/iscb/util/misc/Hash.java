package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * Stand-in for the host platform's hashes.
 */
public class Hash {

	/**
	 * MurmurHash3 x86 32 of the UTF-8 bytes.
	 */
	public static int mur32(String text) {
		return MurmurHash3.hash32x86(text.getBytes(StandardCharsets.UTF_8));
	}
}
