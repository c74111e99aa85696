/*
 * The server call that was running when the splash screen failed; TransactionManager records its
 * name in IdazkiDelegadoData and SplashScreenView reads it back with valueOf.
 */
package com.belvadex.idazki.delegado.enumeration;

public enum ProcessLocations {
	GET_INFO,
	GET_CONFIG
}
