/*
 * Tells which operating system the program runs on.
 */
package com.belvadex.idazki.delegado.utils;

/**
 * Reports whether the program runs on Windows or macOS through one shared instance, reading the
 * constant flags of the Commons Lang class of the same name.
 */
public class SystemUtils {

	private static final SystemUtils INSTANCE = new SystemUtils();

	private SystemUtils() {
	}

	public static SystemUtils getInstance() {
		return INSTANCE;
	}

	public boolean isWindows() {
		return org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;
	}

	/**
	 * Callers such as PKCS11Utils and AvisoVersionView treat any system that is neither Windows
	 * nor Mac as Linux.
	 */
	public boolean isMac() {
		return org.apache.commons.lang3.SystemUtils.IS_OS_MAC;
	}
}
