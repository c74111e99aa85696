/*
 * Supplies the PIN for a key store's PasswordCallback, either by asking the user through GUI
 * dialogs or by loading an encrypted cached PIN. handle calls initPassword for every
 * PasswordCallback, and initPassword fills the shared passwordProtection field. handle then copies
 * that password into the callback, or fails if none was set. The same field is exposed through
 * PasswordExtractor, so getPasswordProtection returns the last PIN obtained, or null before handle
 * runs.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.gui.GUI;
import com.belvadex.core.lib.Parameter;
import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.i18n;
import com.belvadex.core.lib.i18nE;
import com.belvadex.core.lib.utils.CifradoUtils;
import com.belvadex.core.lib.utils.DesktopProperties;
import com.belvadex.core.lib.utils.Utils;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class PasswordCallbackHandler implements CallbackHandler, PasswordExtractor{

	private KeyStore.PasswordProtection passwordProtection = null;
	private String aliasCertificado = "";
	
	public PasswordCallbackHandler(String aliasCertificado) {
		super();
		this.aliasCertificado = aliasCertificado;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
	
		for (Callback c : callbacks) {
			if(c instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) c;
				
				// This runs once per PasswordCallback, so two such callbacks may prompt the user
				// twice.
				this.initPassword();
				
				if(this.passwordProtection==null || this.passwordProtection.getPassword() == null)
					throw new IOException(new PasswordCallbackCanceledException());
				else 
					pc.setPassword(this.passwordProtection.getPassword());
			}
		}
		
	}
	
	/**
	 * Exceptions from the dialogs or the cache are only traced, which leaves passwordProtection
	 * unchanged. If nothing was set before, handle then throws.
	 */
	private void initPassword() {
		try {
			if(Utils.isPinCacheEnabled()) {
				this.cargarPinCacheado();
			}else {
				String pin = "";
				//SE lee la propiedad que nos permite mostrar una ventana personalizada para
				//mostrar el alias del certificado cuando usamos PKCS11
				boolean mostrarVentanaPersonalizadaPin=DesktopProperties.getPropertyBooleanDefaultFalse(DesktopProperties.Keys.showCNPinDialog.name());
				
				// The showCNPinDialog desktop property, false by default, appends the certificate
				// alias to the prompt text.
				if(mostrarVentanaPersonalizadaPin) {
					pin = GUI.askPassword(i18n.get("GUI_ENTERPIN_PKCS11").translate() + this.aliasCertificado);
				}else {
					pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
				}
				
				this.passwordProtection = new KeyStore.PasswordProtection(pin.toCharArray());
			}
		} catch (i18nE e) {
			Tracer.trace("error al obtener el pin",e);
		} catch (Exception e) {
			Tracer.trace("error al obtener el pin",e);
		}
	}

	@Override
	public KeyStore.PasswordProtection getPasswordProtection() {
		return this.passwordProtection;
	}
	
	private void cargarPinCacheado() throws Exception{
		// "undefined" in either cached parameter means no PIN is cached. The user is then asked
		// with the plain prompt, the same as on session expiry.
		if("undefined".equals(Parameter.PIN) || "undefined".equals(Parameter.PASSWORD)) {
			String pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
			this.passwordProtection = new KeyStore.PasswordProtection(pin.toCharArray());
		}else {
			if(Utils.isPinSessionExpired()) {
				String pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
				this.passwordProtection = new KeyStore.PasswordProtection(pin.toCharArray());
			}else {
				// PASSWORD is Base64-decoded into the key string for CifradoUtils, which decrypts
				// PIN into the password.
				CifradoUtils cifradoUtils = new CifradoUtils(new String(Base64.getDecoder().decode(Parameter.PASSWORD)));
				this.passwordProtection = new KeyStore.PasswordProtection(cifradoUtils.decrypt(Parameter.PIN).toCharArray());
			}
		}
	}
}
