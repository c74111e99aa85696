/*
 * Sistemas operativos que distingue el programa: Windows, macOS, Linux y cualquier otro (OTHER).
 * OsUtils.getOS() devuelve uno de estos valores a partir de la propiedad os.name.
 */
package com.belvadex.idazki.delegado.firefox.constants;

/**
 * Sistema operativo en el que se ejecuta el programa.
 */
public enum OS {
	WINDOWS,
	MAC,
	LINUX,
	OTHER
}
