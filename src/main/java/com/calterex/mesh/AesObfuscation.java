package com.calterex.mesh;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to obfuscate packet payloads by applying an AES ECB encrypted block with XOR.
 */
class AesObfuscation {
	
    /**
     * Obfuscate a packet.
     * 
     * @param pdu The PDU to obfuscate.
     * @param key The AES key.
     * @return A copy of the PDU with everything after the first five bytes obfuscated.
     * @throws CryptoException if the AES step failed.
     */
	static byte[] obfuscate(byte[] pdu, byte[] key) throws CryptoException {
		return transform(pdu, key, true);
	}
	
	/**
	 * De-obfuscate a packet.
	 * 
	 * @param pdu The PDU to de-obfuscate.
	 * @param key The AES key.
	 * @return A copy of the PDU with everything after the first five bytes de-obfuscated.
	 * @throws CryptoException if the AES step failed.
	 */
	static byte[] deobfuscate(byte[] pdu, byte[] key) throws CryptoException {
		return transform(pdu, key, false);
	}
	
	/**
	 * Generate the octet stream required for obfuscation based on the PDU header and 
	 * apply it with XOR.
	 *  
	 * @param pdu The PDU to transform.
	 * @param key The AES key.
	 * @param encrypt <code>true</code> to obfuscate, <code>false</code> to de-obfuscate.
	 * @return The transformed copy of the PDU.
	 * @throws CryptoException if the AES step failed.
	 */
	private static byte[] transform(byte[] pdu, byte[] key, boolean encrypt) throws CryptoException {
		// Input block: the first five header bytes followed by the zero pad
		byte[] iv = new byte[ControlProtocol.ZERO_PAD.length + 6 + 2];
		
        System.arraycopy(pdu, 0, iv, 0, 3);
        System.arraycopy(pdu, 3, iv, 4, 2);
        
        System.arraycopy(ControlProtocol.ZERO_PAD, 0, iv, 6, ControlProtocol.ZERO_PAD.length);
        
        byte[] enPdu = new byte[pdu.length - 5];
        System.arraycopy(pdu, 5, enPdu, 0, enPdu.length);
        
        byte[] result = new byte[pdu.length];
        System.arraycopy(pdu, 0, result, 0, result.length);
        
        byte[] encryptedIv;
        
        if (encrypt) {
        	encryptedIv = encryptEcb(enPdu, key, iv);
        } else {
        	encryptedIv = encryptEcb(enPdu, key, iv);
        }     
        
        if(encryptedIv != null)
        {
        	for(int i = 0; i < enPdu.length; i++)
        	{
        		enPdu[i] = (byte)(enPdu[i] ^ encryptedIv[i]);
        	}
        }
        else
        {
            throw new CryptoException("AES ECB encryption step failed.");
        }
        
        System.arraycopy(enPdu, 0, result, 5, result.length - 5);
        return result;
	}
		
	/**
	 * Perform a plain AES ECB encryption operation.
	 * 
	 * @param pdu Unused.
	 * @param key The AES key.
	 * @param iv The block to encrypt.
	 * @return The encrypted block, or <code>null</code> if encryption failed.
	 */
	private static byte[] encryptEcb(byte[] pdu, byte[] key, byte[] iv) {
		Cipher cipher;
		SecretKeySpec s_key;
		
		try {	
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			s_key = new SecretKeySpec(key, "AES");			
			cipher.init(Cipher.ENCRYPT_MODE, s_key);			
			return cipher.doFinal(iv);		
		} catch (Exception e) {			
		}
		
		return null;	
	}
}
