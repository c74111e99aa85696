/*
 * Encrypts and decrypts data with password-based PBEWithMD5AndTripleDES in CBC mode with PKCS5
 * padding, using 100 iterations on both sides. cipher writes a random 8-byte salt and then the
 * ciphertext, and decipher reads those 8 bytes back to rebuild the same key. The salt length,
 * iteration count and algorithm must therefore match in both methods. Both stream methods first
 * run the policy probe, and neither closes the streams it is given.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.lib.i18n;
import com.belvadex.core.lib.i18nE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Des3CbcCipher
{
	/**
	 * Probes the installed JCE by initialising an encrypting cipher with a fixed sample password.
	 * InvalidKeyException is reported as missing policy files; any other failure is reported as
	 * unable to cipher.
	 */
	public static void test_installed_jre_unrestricted_policy_files() throws i18nE
	{
		try
		{
			PBEKeySpec pbeks = new PBEKeySpec("1111".toCharArray());
			
			byte[] salt = new byte[8];
		    SecureRandom sr = new SecureRandom();
		    sr.nextBytes(salt);
						
			PBEParameterSpec pbeps = new PBEParameterSpec(salt, 100);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES");
			SecretKey key = skf.generateSecret(pbeks);
            
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES/CBC/PKCS5Padding");      
            cipher.init(Cipher.ENCRYPT_MODE, key, pbeps);
		}
		catch (InvalidKeyException e) {throw new i18nE(i18n.get("ERR_SHOULDINSTALLJREPOLICYFILES"), e);}
		catch (Exception e) {throw new i18nE(i18n.get("ERR_CANNOTCIPHERDOCUMENT"), e);}
	}
	
	/**
	 * These byte-array wrappers buffer the whole result in memory.
	 */
	public byte[] cipher(String password, byte[] in) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		cipher(password, new ByteArrayInputStream(in), baos);
		return baos.toByteArray();
	}
	
	public byte[] decipher(String password, byte[] in) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decipher(password, new ByteArrayInputStream(in), baos);
		return baos.toByteArray();
	}

	public void cipher(String password, InputStream is, OutputStream os) throws Exception
	{
		test_installed_jre_unrestricted_policy_files();
		
        PBEKeySpec pbeks = new PBEKeySpec(password.toCharArray());
        
        byte[] salt = new byte[8];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(salt);
					
        PBEParameterSpec pbeps = new PBEParameterSpec(salt, 100);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES");
        SecretKey key = skf.generateSecret(pbeks);
        
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES/CBC/PKCS5Padding");      
        cipher.init(Cipher.ENCRYPT_MODE, key, pbeps);
        
        // Input is fed one block-sized chunk at a time; update returns only the blocks completed
        // so far, and doFinal adds the padded last block.
        int BLOCK_SIZE = cipher.getBlockSize();
        byte[] buffer = new byte[BLOCK_SIZE];
        int readed = BLOCK_SIZE;

        os.write(salt);
        while ((readed = is.read(buffer)) > -1)
			os.write(cipher.update(buffer, 0, readed));
        os.write(cipher.doFinal());
 	}

	public void decipher(String password, InputStream is, OutputStream os) throws Exception
	{
		test_installed_jre_unrestricted_policy_files();
		
		try
		{
	        PBEKeySpec pbeks = new PBEKeySpec(password.toCharArray());
	        
	        byte[] salt = new byte[8]; 
	        // A single read must deliver all 8 salt bytes. Empty input, or a stream that returns
	        // fewer bytes in one read, is rejected as an invalid file.
	        if (is.read(salt) != 8) throw new Exception("Invalid file");
					
	        PBEParameterSpec pbeps = new PBEParameterSpec(salt, 100);
	        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES");
	        SecretKey key = skf.generateSecret(pbeks);
	        
	        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES/CBC/PKCS5Padding");      
	        cipher.init(Cipher.DECRYPT_MODE, key, pbeps);
	        
	        int BLOCK_SIZE = cipher.getBlockSize();
	        byte[] buffer = new byte[BLOCK_SIZE];
	        int readed = BLOCK_SIZE;
	        while ((readed = is.read(buffer)) > -1)
				os.write(cipher.update(buffer, 0, readed));
	        os.write(cipher.doFinal());
		}
		catch (BadPaddingException e){throw new i18nE(i18n.get("ERR_BADPASSWORDORCORRUPTFILE"), e);}
		catch (Exception e){throw e;}
	}
}
