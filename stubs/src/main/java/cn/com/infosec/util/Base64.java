/*
 * Stand-in for the signing vendor's Base64 helper, which no package registry serves. encode hands
 * on to java.util.Base64 over the text's UTF-8 bytes.
 */
package cn.com.infosec.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
	public static byte[] encode(String data) {
		return java.util.Base64.getEncoder().encode(data.getBytes(StandardCharsets.UTF_8));
	}
}
