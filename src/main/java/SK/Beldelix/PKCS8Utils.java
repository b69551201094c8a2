/*
 * Turns a password-protected .key file into an RSA PrivateKey. getPrivateKeyFromKeyFile parses the
 * bytes as an ASN.1 sequence whose second element holds the encrypted key, has PKCS5Utils read
 * salt, iteration count and IV from that sequence and derive a seed with the password, decrypts,
 * and passes the plaintext to genPrivateKeyObj as PKCS#8 DER. Structural or empty-field problems
 * throw MydataException (codes 101, 102, 105), while KeyFactory failures are only printed and
 * yield null.
 */
package SK.Beldelix;

import SK.Exception.MydataException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

public class PKCS8Utils {
	
	/**
	 * Returns the octets of the sequence's second element; isValidSize with 1 demands at least two
	 * elements and otherwise throws code 105, so the null initial value is never returned, and a
	 * second element that is not a DEROctetString fails the cast with ClassCastException.
	 */
	protected static byte[] getEncryptedData(byte[] key_file) {
		byte[] encryptedData = null;
		ASN1Sequence seq = ASN1Sequence.getInstance(key_file);
		String errorMsg = "your .key file's structure is invalid.";
		if (VarUtils.isEmpty(seq)) throw new MydataException("converting byte to sequence is failed.", 102);
		if (VarUtils.isValidSize(seq, 1, errorMsg)) {
			DEROctetString keyOctetString = (DEROctetString) seq.getObjectAt(1);
			if (VarUtils.isEmpty(keyOctetString)) throw new MydataException(errorMsg, 105);
			encryptedData = keyOctetString.getOctets();
		}
		return encryptedData;
	}
	
	// Private prikey obj generator
	private static PrivateKey genPrivateKeyObj(byte[] byte_prikey) {
		PrivateKey privateKey = null;

		// Null or empty input throws code 101; a spec KeyFactory rejects, or a missing RSA
		// algorithm, is printed and null is returned instead of an exception.
		if (VarUtils.isEmpty(byte_prikey)) throw new MydataException("privateKey's byte value is empty in converting to PrivateKey Object.", 101);

		// Convert private key byte into PrivateKey Object.
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byte_prikey);
		
		try {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return privateKey;
	}
	
	/**
	 * Salt, count, IV and ciphertext are all checked before any crypto work; an iteration count of
	 * zero or below counts as empty because isEmpty(ASN1Integer) tests the sign. The seed has to
	 * exist before decryptWithSeed, which takes it together with the IV octets.
	 */
	protected static PrivateKey getPrivateKeyFromKeyFile(byte[] key_file, String PWD) {

		// Get DEROctetString including encrypted PrivateKey value
		DEROctetString encryptedData = null;
		ASN1OctetString salt = null;
		ASN1Integer iterationCount = null;
		ASN1OctetString initVector = null;
		
		if (VarUtils.isEmpty(key_file)) throw new MydataException(".key file is empty in extracting private key from .key file.", 101);

		ASN1Sequence encryptedPrivateKeyInfo = ASN1Sequence.getInstance(key_file);
		if (VarUtils.isEmpty(encryptedPrivateKeyInfo)) throw new MydataException("converting byte to sequence is failed in getting private key from key file.", 102);

		if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 1, "your .key file structure is invalid.")) {
			encryptedData = (DEROctetString) encryptedPrivateKeyInfo.getObjectAt(1);
			salt = PKCS5Utils.getSalt(encryptedPrivateKeyInfo);
			iterationCount = PKCS5Utils.getIterationCount(encryptedPrivateKeyInfo);
			initVector = PKCS5Utils.getInitialVector(encryptedPrivateKeyInfo);
		}
		
		if (VarUtils.isEmpty(salt)) throw new MydataException("salt value is empty in getting privateKey from ecnryptedData.", 101);
		if (VarUtils.isEmpty(iterationCount)) throw new MydataException("iterationCount value is empty in getting privateKey from encryptedData.", 101);
		if (VarUtils.isEmpty(initVector)) throw new MydataException("initial Vector value is empty in getting privateKey from encryptedData.", 101);
		if (VarUtils.isEmpty(encryptedData)) throw new MydataException("encryptedData value is empty in getting privateKey from ecryptedData.", 101);

		// Get seed using Salt, iterationCount, PWD
		byte[] seed = PKCS5Utils.getSeed(salt, iterationCount, PWD);

		// Decrypt Private Key using seed acquired earlier.
		byte[] toBeDecrypted = encryptedData.getOctets();
		byte[] byte_prikey = PKCS5Utils.decryptWithSeed(toBeDecrypted, seed, initVector.getOctets());
		
		// Generate PrivateKey Object using genPrivateKeyObj() above
		PrivateKey privateKey = genPrivateKeyObj(byte_prikey);
		
		return privateKey;
	}
}
