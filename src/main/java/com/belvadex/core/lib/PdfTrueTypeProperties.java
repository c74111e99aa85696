/*
 * Maps each supported font family and style pair to a resource path of a TrueType file. The static
 * getPath lookup scans the constants in declaration order and returns the first matching path, or
 * null when nothing matches. Families that have only a NORMAL entry, such as Symbol, NotoSans and
 * ZapfDingbats, cannot be found with another style.
 */
package com.belvadex.core.lib;

/**
 * Propiedades de las Fuentes para Documentos PDF.
 * 
 */
public enum PdfTrueTypeProperties {

	/**
	 * Several constants share one family name and differ only by style, so the name alone is not a
	 * unique key.
	 */
	ARIAL("Arial", PdfTextStyleProperties.NORMAL, "/resources/fonts/arial.ttf"),
	ARIAL_BOLD("Arial", PdfTextStyleProperties.BOLD, "/resources/fonts/arial-bold.ttf"),
	ARIAL_ITALIC("Arial", PdfTextStyleProperties.ITALIC, "/resources/fonts/arial-italic.ttf"),

	COURIER("Courier", PdfTextStyleProperties.NORMAL, "/resources/fonts/courier.ttf"),
	COURIER_BOLD("Courier", PdfTextStyleProperties.BOLD, "/resources/fonts/courier-bold.ttf"),
	COURIER_ITALIC("Courier", PdfTextStyleProperties.ITALIC, "/resources/fonts/courier-oblique.ttf"),

	HELVETICA("Helvetica", PdfTextStyleProperties.NORMAL, "/resources/fonts/helvetica.ttf"),
	HELVETICA_BOLD("Helvetica", PdfTextStyleProperties.BOLD, "/resources/fonts/helvetica-bold.ttf"),
	HELVETICA_ITALIC("Helvetica", PdfTextStyleProperties.ITALIC, "/resources/fonts/helvetica-oblique.ttf"),

	NOTOSANS("NotoSans", PdfTextStyleProperties.NORMAL, "/resources/fonts/notosans.ttf"),

	SYMBOL("Symbol", PdfTextStyleProperties.NORMAL, "/resources/fonts/symbol.ttf"),

	TIMES_ROMAN("Times-Roman", PdfTextStyleProperties.NORMAL, "/resources/fonts/times.ttf"),
	TIMES_ROMAN_BOLD("Times-Roman", PdfTextStyleProperties.BOLD, "/resources/fonts/times-bold.ttf"),
	TIMES_ROMAN_ITALIC("Times-Roman", PdfTextStyleProperties.ITALIC, "/resources/fonts/times-italic.ttf"),

	ZAPFDINGBATS("ZapfDingbats", PdfTextStyleProperties.NORMAL, "/resources/fonts/zapfdingbats.ttf");

	private final String name;
	private final PdfTextStyleProperties style;
	private final String path;

	PdfTrueTypeProperties(String name, PdfTextStyleProperties style, String path) {
		this.name = name;
		this.style = style;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public PdfTextStyleProperties getStyle() {
		return style;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The name is compared ignoring case, and the style must compare equal to the stored one. For
	 * example, getPath("arial", BOLD) returns "/resources/fonts/arial-bold.ttf", while
	 * getPath("Symbol", BOLD) returns null. A null name never matches, because
	 * equalsIgnoreCase(null) is false.
	 */
	public static String getPath(String name, PdfTextStyleProperties style) {

		for (PdfTrueTypeProperties pdfTrueTypeProperty : values()) {

			if (pdfTrueTypeProperty.getName().equalsIgnoreCase(name)
					&& pdfTrueTypeProperty.getStyle().compareTo(style) == 0) {
				return pdfTrueTypeProperty.getPath();
			}
		}

		return null;
	}
}
