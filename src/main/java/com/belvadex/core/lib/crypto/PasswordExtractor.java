/*
 * Gives access to the password protection that an implementation has obtained.
 */
package com.belvadex.core.lib.crypto;

import java.security.KeyStore;

public interface PasswordExtractor {
	KeyStore.PasswordProtection getPasswordProtection();
}
