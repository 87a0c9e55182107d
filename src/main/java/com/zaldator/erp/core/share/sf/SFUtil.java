/*
 * Decrypts a Base64 key string with the RSA public key held in configuration and accepts it only
 * when it belongs to this installation id. isFlagEnable checks flags parsed from an accepted key
 * first and falls back to the stored application flags, so parsed values win once an update call
 * has run.
 */
package com.zaldator.erp.core.share.sf;

import com.zaldator.CawConfig;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class SFUtil {

	private static final String KEY_ALGORITHM = "RSA";
	
	private static Map<String, Boolean> sfMap = new HashMap<String, Boolean>();

	public static String decryptByPublicKey(String data) throws Exception {
		return decryptByPublicKey(data, false);
	}
	
	public static String decryptByPublicKey(String data, boolean update) throws Exception {
		
		String key = CawConfig.getConfig("ce01.publicKey");
		
		// With no configured public key the result is "", no cryptography runs and no flags are
		// loaded.
		if (StringLib.isEmpty(key)) return "";
		
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);	
		
	    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decodeBase64(key));
        PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        String sfKey = new String(cipher.doFinal(Base64.decodeBase64(data)));
        
        // Plaintext not prefixed with CawLib's installation id yields "", so a key issued for
        // another id is rejected.
        if (!StringLib.isEmpty(sfKey) && sfKey.startsWith(CawLib.getCawId())) {
        	if (update) processSFKey(sfKey);
        	return sfKey;
        }
        
        return "";
	}
	
	public static boolean isFlagEnable(String flagName) {
		
		boolean enabled = false;
		
		if (sfMap.containsKey(flagName)) {
			enabled = sfMap.get(flagName);
		} else {
			enabled = ConvertLib.toBoolean(CawLib.getAppFlagInfo("ce01"+flagName));
		}
		
		return enabled;		
	}
	
	private static void processSFKey(String sfKey) {
		
		// This skips the id plus one separator character. For id "AB" and key "AB;x:true,y:false",
		// the remainder is "x:true,y:false", giving x=true and y=false.
		String flagStr = sfKey.substring(CawLib.getCawId().length() + 1);
		
		String[] flagArr = flagStr.split(",");
		
		for (String flag : flagArr) {
			
			String[] key = flag.split(":");
			// Entries without exactly one colon are ignored, and a repeated flag name overwrites
			// the earlier value.
			if (key.length == 2) {
				sfMap.put(key[0], ConvertLib.toBoolean(key[1]));
			}
		}
		
	}
	
	
}
