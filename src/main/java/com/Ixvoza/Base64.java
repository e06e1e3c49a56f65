/*
 * Decodes standard-alphabet Base64 with Android's DEFAULT flags; bad padding throws
 * IllegalArgumentException.
 */
package com.Ixvoza;

/**
 * Base64 decoding of the data: URLs that notifications carry.
 */
class Base64 {
	static byte[] decode(byte[] data){
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
