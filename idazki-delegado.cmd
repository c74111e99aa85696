@echo off
rem Arranca el programa en Windows como lo arranca el navegador: idazki-delegado.cmd "idazki://..."
rem Requiere `mvn -B package` antes. IDAZKI_MAIN=com.belvadex.idazki.delegado.MainMac arranca la entrada de macOS.
setlocal
if not defined IDAZKI_MAIN set "IDAZKI_MAIN=com.belvadex.idazki.delegado.Main"
for /f "usebackq delims=" %%c in ("%~dp0target\classpath.txt") do set "cp=%%c"
java --add-opens jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED ^
	--add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED ^
	--add-opens jdk.crypto.mscapi/sun.security.mscapi=ALL-UNNAMED ^
	-cp "%~dp0target\classes;%cp%" %IDAZKI_MAIN% %*
