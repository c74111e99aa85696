#!/usr/bin/env bash
# Arranca el programa como lo arranca el navegador: ./idazki-delegado.sh 'idazki://...'
# (sin argumento: la pantalla de inicio y el dialogo de version). Requiere `mvn -B package` antes.
# IDAZKI_MAIN=com.belvadex.idazki.delegado.MainMac arranca la entrada de macOS.
dir=$(cd "$(dirname "$0")" && pwd)
exec java --add-opens jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED \
	--add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
	-cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" \
	"${IDAZKI_MAIN:-com.belvadex.idazki.delegado.Main}" "$@"
