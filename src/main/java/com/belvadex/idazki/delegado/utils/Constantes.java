/*
 * Holds shared constant values as public static final fields of a class that cannot be
 * instantiated. It gathers format and algorithm names, PIN-related codes and a time limit,
 * classpath locations of images, FXML views and HTML fragments, download links per operating
 * system, and native library file names for Windows and Linux. Nothing here is computed or changed
 * at run time, so every value is fixed at compile time and other classes read the fields directly.
 */
package com.belvadex.idazki.delegado.utils;

public class Constantes {
	
	public static final String IDAZKI_TITLE = "EXAMPLECO";
	public static final String IDAZKI_VERSION = "4.0.9";
	/**
	 * Written in the form used for standard algorithm names by java.security.MessageDigest.
	 */
	public static final String DIGEST_ALG = "SHA-1";
	/**
	 * Matches one of the format names that javax.security.auth.x500.X500Principal.getName(String)
	 * accepts.
	 */
	public static final String FORMAT_CERT = "RFC1779";
	/**
	 * SimpleDateFormat-style pattern: two-digit day and month first, a four-digit year, then hours
	 * on a 24-hour clock (HH rather than hh), minutes and seconds.
	 */
	public static final String FORMAT_DATE = "dd/MM/yyyy HH:mm:ss";
	public static final String FONT_ARIAL = "Arial";
	public static final String ENCODING_UTF8 = "UTF-8";
	/**
	 * Names a password-based encryption algorithm in the form the javax.crypto factories expect,
	 * pairing an MD5 digest with DES.
	 */
	public static final String ENCRYPT_ALGORITHM = "PBEWithMD5AndDES";
	/**
	 * PKCS#11 return-value names kept as plain text, so they can be searched for inside a
	 * stack-trace string, for example with LogUtils.checkTraceCause.
	 */
	public static final String CKR_PIN_INCORRECT = "CKR_PIN_INCORRECT";
	public static final String CKR_PIN_LOCKED = "CKR_PIN_LOCKED";
	/**
	 * Attribute name in the view:attribute form taken by java.nio.file.Files.getAttribute and
	 * setAttribute.
	 */
	public static final String FILE_HIDDEN = "dos:hidden";
	/**
	 * The value is in milliseconds: 8 h × 60 min × 60 s × 1000 ms = 28,800,000.
	 */
	public static final long MAX_PIN_SESSION_ALLOWED = 28800000L; //8 horas
	
	
	
	
	/**
	 * Every resource path starts with a slash, so Class.getResource resolves it from the classpath
	 * root rather than relative to the calling class's package.
	 */
	public static final String IMG_HEADER = "/com/belvadex/idazki/delegado/view/images/idazkiDesktopProtocol.jpg";
	public static final String IMG_SPLASH_SCREEN = "/com/belvadex/idazki/delegado/view/images/idazkiDesktop.png";
	public static final String IMG_ICON = "/com/belvadex/idazki/delegado/view/images/belvadexIcon.png";
	public static final String VIEW_SPLASH_SCREEN = "/com/belvadex/idazki/delegado/view/SplashScreenView.fxml";
	public static final String VIEW_SELECCION_CERTIFICADO = "/com/belvadex/idazki/delegado/view/SeleccionCertificadoView.fxml";
	public static final String VIEW_SELECCION_CERTIFICADO_PKCS11_WINDOWS = "/com/belvadex/idazki/delegado/view/SeleccionCertificadoPkcs11WindowsView.fxml";
	public static final String VIEW_DETALLE_CERTIFICADO = "/com/belvadex/idazki/delegado/view/DetalleCertificadoView.fxml";
	public static final String VIEW_PIN_DIALOG = "/com/belvadex/idazki/delegado/view/PinDialogView.fxml";
	public static final String VIEW_PIN_PKCS11_WINDOWS_DIALOG = "/com/belvadex/idazki/delegado/view/PinDialogPkcs11WindowsView.fxml";
	
	public static final String VIEW_CARGA_CERTIFICADO = "/com/belvadex/idazki/delegado/view/CargaCertificadoView.fxml";
	public static final String VIEW_CARGA_CERTIFICADO_PKCS11_WINDOWS = "/com/belvadex/idazki/delegado/view/CargaCertificadoPkcs11WindowsView.fxml";
	
	public static final String VIEW_CANCELADO = "/com/belvadex/idazki/delegado/view/CanceladoView.fxml";
	public static final String VIEW_TOO_NEW = "/com/belvadex/idazki/delegado/view/TooNewView.fxml";
	public static final String VIEW_UPDATEABLE = "/com/belvadex/idazki/delegado/view/UpdateableView.fxml";
	public static final String VIEW_TOO_OLD = "/com/belvadex/idazki/delegado/view/TooOldView.fxml";
	public static final String VIEW_PROCESO_FIRMA = "/com/belvadex/idazki/delegado/view/ProcesoFirmaView.fxml";
	public static final String VIEW_VERSION_DIALOG = "/com/belvadex/idazki/delegado/view/VersionDialogView.fxml";
	public static final String HTML_PROGRESS_BAR = "/com/belvadex/idazki/delegado/view/html/progressBar.html";
	public static final String HTML_VERSION_DIALOG_LABEL = "/com/belvadex/idazki/delegado/view/html/versionDialogLabel.html";
	
	/**
	 * One download page per operating system; URL_MIDDLEWARE names a Windows installer executable
	 * directly rather than a page.
	 */
	public static final String URL_WINDOWS="https://www.exampleco.example/desktop_windows";
	public static final String URL_MAC="https://www.exampleco.example/desktop_mac";
	public static final String URL_LINUX="https://www.exampleco.example/desktop_linux";
	public static final String URL_MIDDLEWARE="https://www.exampleco.example/downloads/middleware-installer.exe";
	
	
	/**
	 * Bare file names without directories, so whoever loads them must supply the folder that holds
	 * them.
	 */
	public static final String FREEBL3_DLL = "freebl3.dll";
	public static final String MSVCR100_DLL = "msvcr100.dll";
	public static final String MSVCP100_DLL = "msvcp100.dll";
	public static final String MSVCR120_DLL = "msvcr120.dll";
	public static final String MSVCP120_DLL = "msvcp120.dll";
	public static final String MSVCR140_DLL = "VCRUNTIME140.DLL";
	public static final String MSVCP140_DLL = "msvcp140.dll";
	public static final String MOZCRT19_DLL = "mozcrt19.dll";
	public static final String MOZGLUE_DLL = "mozglue.dll";
	public static final String MOZSQLITE3_DLL = "mozsqlite3.dll";
	public static final String MOZUTILS_DLL = "mozutils.dll";	
	public static final String NSS3_DLL= "nss3.dll";
	public static final String NSPR4_DLL = "nspr4.dll";
	public static final String NSSDBM3_DLL = "nssdbm3.dll";
	public static final String NSSUTIL3_DLL = "nssutil3.dll";
	public static final String PLC4_DLL = "plc4.dll";
	public static final String PLDS4_DLL = "plds4.dll";
	public static final String SQLITE3_DLL = "sqlite3.dll";
	
	/**
	 * Linux shared-object names; LIBSQLITE3_SO_0 is the versioned name that some systems install
	 * instead of the plain libsqlite3.so.
	 */
	public static final String LIBNSPR4_SO = "libnspr4.so";
	public static final String LIBPLDS4_SO = "libplds4.so";
	public static final String LIBPLC4_SO = "libplc4.so";
	public static final String LIBNSSUTIL3_SO = "libnssutil3.so";
	public static final String LIBSQLITE3_SO = "libsqlite3.so";
	public static final String LIBMOZSQLITE3_SO = "libmozsqlite3.so";
	public static final String LIBSQLITE3_SO_0 = "libsqlite3.so.0";
	
	
	public static final String BELVADEX_BIT4XPKI_DLL = "bit4xpki.dll";
	public static final String BELVADEX_BIT4IPKI_DLL = "bit4ipki.dll";
	/**
	 * Not a full file name but the prefix shared by the two DLL names above, so one starts-with or
	 * contains test can match either of them.
	 */
	public static final String BELVADEX_MIDDLEWARE_DLL = "bit4";
	
	
	/**
	 * The private constructor stops instantiation; the class only holds static fields.
	 */
	private Constantes() {
		
	}
}
