/*
 * Loads the server's key material and decrypts a password-protected private key.
 * getServerPublicKey reads the kmCert file and getServerPrivateKey reads the kmPri file, both from
 * paths given by properties, and the latter passes the decrypted password to PKCS8Utils. The other
 * helpers read salt, iteration count and initial vector from an EncryptedPrivateKeyInfo SEQUENCE
 * by fixed positions. getSeed derives a 128-bit key from salt, count and password with PKCS #5
 * scheme 2, and decryptWithSeed then runs SEED in CBC mode with that key and vector, so getSeed
 * has to run first.
 */
package SK.Beldelix;

import SK.Exception.MydataException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 * PKCS5Utils
 * 
 * kmCert, kmPri 파일과 관련하여 필요한 함수들을 구현하는 클래스
 * packet : SK.Beldelix
 * 
 */
class PKCS5Utils {
	/**
	 * Derived key length in bits; 128 bits is the 16-byte key that SEED takes.
	 */
	private static final int KEY_BIT_SIZE = 128;

	/**
	 * kmCert 파일에서 인증서 정보를 읽어오기 위한 method
	 * 
	 * @return server public key
	 */
	protected static byte[] getServerPublicKey() { 
		byte[] result = null;
		String kmCert_path = VarUtils.getResourceFromProperty("kmCert");
		
		// The file bytes are returned as read, without parsing.
		result = VarUtils.getFromFile(kmCert_path);
		return result;
	}
	
	/**
	 * kmPri 파일에서 private key 정보를 추출해내기 위한 method
	 * 
	 * @return Server private key
	 */
	protected static PrivateKey getServerPrivateKey() {
		String kmPri_path = VarUtils.getResourceFromProperty("kmPri");

		byte[] kmPri = VarUtils.getFromFile(kmPri_path);
		// The password for the key file comes from VarUtils rather than from the caller.
		String password = VarUtils.getDecryptedPassword();
		// PKCS8Utils receives the raw kmPri bytes and the password, and does the parsing and
		// decryption itself.
		PrivateKey privateKey = PKCS8Utils.getPrivateKeyFromKeyFile(kmPri,password);
		
		return privateKey;
	}
	
	
	/**
	 * Seed Key 생성을 위한 method
	 * 
	 * @param salt
	 * @param iterationCount
	 * @param PWD
	 * @return seed key
	 */
	protected static byte[] getSeed(ASN1OctetString salt, ASN1Integer iterationCount, String PWD) { //salt, iteration, password
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
		byte[] seed = null;
		
		// All three inputs are checked before init, so an empty one throws MydataException instead
		// of deriving a key.
		if(VarUtils.isEmpty(PWD)) {
			throw new MydataException("password is empty in getting seed key.",101);			
		}
		if(VarUtils.isEmpty(iterationCount)) {
			throw new MydataException("iterationCount is empty in getting seed key.",101);
		}
		if(VarUtils.isEmpty(salt)) {
			throw new MydataException("salt is empty in etting seed key.",101);
		}

		// The password becomes bytes in the platform default charset, and intValue keeps only the
		// low 32 bits of the count.
		gen.init(PWD.getBytes(), salt.getOctets(), iterationCount.getValue().intValue());
		
		// PKCS5S2ParametersGenerator uses HMAC-SHA1 by default, and asking for 128 bits returns a
		// 16-byte key.
		seed = ((KeyParameter) gen.generateDerivedParameters(KEY_BIT_SIZE)).getKey();
		
		return seed;
	}
	
	/**
	 * salt 값을 받기 위한 method
	 * 
	 * @param encryptedPrivateKeyInfo
	 * @return salt
	 */
	protected static ASN1OctetString getSalt(ASN1Sequence encryptedPrivateKeyInfo) {
		ASN1OctetString salt = null;
		
		if(VarUtils.isEmpty(encryptedPrivateKeyInfo))
			throw new MydataException("your .key file is empty in getting salt.",101);
		
		if(VarUtils.isValidSize(encryptedPrivateKeyInfo,0,"your .key file's structure is invalid in getting salt.")) {
			ASN1Sequence step1 = (ASN1Sequence)encryptedPrivateKeyInfo.getObjectAt(0);
			
			if(VarUtils.isValidSize(step1,1,"your .key file's structure is invalid in getting salt.")) {
				ASN1Sequence step2 = (ASN1Sequence)step1.getObjectAt(1);
				ASN1Sequence step3 = (ASN1Sequence)step2.getObjectAt(0);
				// Path: element 0 is the encryption AlgorithmIdentifier, its index 1 the
				// parameters, their index 0 the key-derivation AlgorithmIdentifier, whose
				// parameters hold the salt at index 0.
				salt = (ASN1OctetString)((ASN1Sequence)step3.getObjectAt(1)).getObjectAt(0);
			}			
		}
		return salt;
	}
	
	/**
	 * initial Vector의 값을 받기 위한 method
	 * 
	 * @param encryptedPrivateKeyInfo
	 * @return initial Vector
	 */
	protected static ASN1OctetString getInitialVector(ASN1Sequence encryptedPrivateKeyInfo) {
		ASN1OctetString initVector = null; //initial Vector for seed encryption		
		String errorMsg = "your .key file's structure is invalid in getting initial Vector.";
		
		if(VarUtils.isEmpty(encryptedPrivateKeyInfo)) throw new MydataException("your .key file is empty in gettin initial Vector.",101);
		
		if(VarUtils.isValidSize(encryptedPrivateKeyInfo,0,errorMsg)) {
			ASN1Sequence step1 = (ASN1Sequence)encryptedPrivateKeyInfo.getObjectAt(0);
			
			if(VarUtils.isValidSize(step1,1,errorMsg)) {
				ASN1Sequence step2 = (ASN1Sequence)step1.getObjectAt(1);
				
				if(VarUtils.isValidSize(step2,1,errorMsg)) {
					// Index 1 of the parameters is the encryption-scheme AlgorithmIdentifier,
					// whose index 1 holds the IV octets.
					ASN1Sequence step3 = (ASN1Sequence)step2.getObjectAt(1);
					if(VarUtils.isValidSize(step3,1,errorMsg)) {
						initVector = (ASN1OctetString)step3.getObjectAt(1); //initial Vector for seed encryption
					}
				}				
			}
		}		
		return initVector;
	}
	
	/**
	 * iteration count  값을 받기 위한 method
	 * 
	 * @param encryptedPrivateKeyInfo
	 * @return iteration count
	 */
	protected static ASN1Integer getIterationCount(ASN1Sequence encryptedPrivateKeyInfo) {
		String errorMsg = "your .key file's structure is invalid in getting iterationCount.";
		ASN1Integer iterationCount = null;
				
		if(VarUtils.isEmpty(encryptedPrivateKeyInfo))
			throw new MydataException("your .key file is empty in getting IterationCount.",101);
		
		if(VarUtils.isValidSize(encryptedPrivateKeyInfo,0,errorMsg)) {
			ASN1Sequence step1 = (ASN1Sequence)encryptedPrivateKeyInfo.getObjectAt(0);
			
			if(VarUtils.isValidSize(step1,1,errorMsg)) {
				ASN1Sequence step2 = (ASN1Sequence)step1.getObjectAt(1);
				
				if(VarUtils.isValidSize(step2,0,errorMsg)) {
					ASN1Sequence step3 = (ASN1Sequence)step2.getObjectAt(0);
					
					if(VarUtils.isValidSize(step3,0,errorMsg)) {
						// Within the key-derivation parameters, index 0 is the salt and index 1
						// the iteration count.
						iterationCount = (ASN1Integer)((ASN1Sequence)step3.getObjectAt(1)).getObjectAt(1);
					}				
				}
			}
		}
		
		return iterationCount;
	}
	
	
	/**
	 * Seed Key를 활용하여 복호화를 하기 위한 method
	 * 
	 * @param target
	 * @param seed
	 * @param initVector
	 * @return 복호화된 data
	 */
	protected static byte[] decryptWithSeed(byte[] target, byte[] seed, byte[] initVector) { 
		// Security.addProvider does nothing and returns -1 when BouncyCastle is already installed,
		// so repeated calls do not stack providers.
		Security.addProvider(new BouncyCastleProvider());
		byte[] privateKeyInfo = null;
		
	    SecretKeySpec key = new SecretKeySpec(seed, "SEED"); //seed key
	    IvParameterSpec ivSpec = new IvParameterSpec(initVector); //initial value(with seed)
	    
	    
		try {
			// The "BC" provider name resolves only because of the registration above.
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC"); //seed방식을 쓸거임
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			
			// doFinal strips the PKCS #5 padding, and a wrong key or IV usually shows up as
			// BadPaddingException.
			privateKeyInfo = cipher.doFinal(target);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		// Null here means one of the exceptions above was caught and printed.
		return privateKeyInfo;
	}
	
}
