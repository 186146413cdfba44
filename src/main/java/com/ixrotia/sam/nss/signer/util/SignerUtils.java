package com.ixrotia.sam.nss.signer.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignerUtils {

	/**
	 * Splits a DN as X509Certificate.getIssuerDN().toString() writes it, such as
	 * "CN=Test, O=Acme, C=IN", into attribute names and values. A comma inside a quoted value such
	 * as O="Acme, Inc" does not split it, and the quotes are dropped.
	 */
	public static Map<String, String> parseIssuerDnString(String dn) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		// Runs one step past the end and reads a comma there, so the last attribute is stored like
		// the others.
		for (int i = 0; i <= dn.length(); i++) {
			char c = i < dn.length() ? dn.charAt(i) : ',';
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				int eq = part.indexOf("=");
				// A part without '=', or one starting with it, is dropped. A repeated name keeps
				// its first position but takes the last value.
				if (eq > 0) {
					attributes.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
				}
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return attributes;
	}
}
