/*
 * Builds a header map with one jnlptoken entry holding the given token, or an immutable empty map
 * when the token is null or empty; a token of only spaces still produces an entry.
 */
package com.obriro.workbench.launcher.app.jnlptoken;

import aQute.bnd.annotation.ProviderType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@ProviderType
public class JnlpTokenHeaderBuilder {

	private static final String JNLPTOKEN_HEADER = "jnlptoken";

	public Map<String, String> prepareHeaders(String jnlpToken) {

		if (jnlpToken == null || "".equals(jnlpToken)) {
			return Collections.emptyMap();
		}

		return new HashMap<String, String>() {
			{
				put(JNLPTOKEN_HEADER, jnlpToken);
			}
		};
	}
}
