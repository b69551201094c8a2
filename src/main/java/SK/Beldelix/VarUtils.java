/*
 * Collects helpers for base64url conversion, file reading and writing, a minimal JSON-to-map
 * split, emptiness and size checks on ASN.1 and key types, hex encoding and configuration lookups.
 * All configuration comes through the static propertiesPath, set by setPropertiesPath and reread
 * on each getResourceFromProperty call. getSignPrivateKey chains these: it looks up the key path
 * and stored password, AES-decrypts the password under a key built from this machine's network
 * hardware address, reads the key file and hands both to PKCS8Utils. Caught I/O and cipher
 * exceptions are printed and become null or empty results rather than being rethrown.
 */
package SK.Beldelix;

import SK.Exception.MydataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.util.encoders.Base64;

/*
 * Variable Manipulation Util
 * */

public class VarUtils {
	/*
	 * 
	 * PUBLICLY AVAILABLE METHOD
	 * 
	 * */
	
	// Manual System Properties path
	public static void setPropertiesPath(String path) {
		// Sets the file every later property lookup reads; it must be called before any lookup,
		// including the ones getSignPrivateKey makes.
		propertiesPath = path;
	}
	
	// Convert base64url data to standard padded base64 before passing to CMSVerify method.
	public static String get_data_for_CMSVerify(String encoded_data) {
		// Example: "YWI" becomes "YWI=" and "a-b_" becomes "a+b/"; a length with remainder 1 mod 4
		// is passed on unpadded.
		String result = encoded_data;
		result = convert_char_url_to_base(result);
		result = base64_padding(result);
		
		return result;
	}
	
	// Base64url decoding using DatatypeConverter.
	public static byte[] base64_url_decoding(String encoded_data) {
		// Normalises exactly as get_data_for_CMSVerify does, so url-safe and standard base64 input
		// decode alike.
		encoded_data = convert_char_url_to_base(encoded_data);
		encoded_data = base64_padding(encoded_data);
		byte[] result = DatatypeConverter.parseBase64Binary(encoded_data);
		return result;
	}
	
	// Base64url encoding using DatatypeConverter.
	public static String base64_url_encoding(byte[] data) {
		// printBase64Binary already emits padded output, so the result keeps its '=' characters
		// and only '+' and '/' are swapped.
		String base64_encoded = DatatypeConverter.printBase64Binary(data);
		base64_encoded = base64_padding(base64_encoded);
		base64_encoded = convert_char_base_to_url(base64_encoded);
		
		return base64_encoded;
	}
	
	// Get byte array by reading file(.der, .key etc ...) after passing path.
	public static byte[] getFromFile(String path) {
		byte[] result = null;
		if (!isEmpty(path)) {
			FileInputStream fis = null;
			try {
				File file = new File(path);
				fis = new FileInputStream(file);

				// The buffer is sized by available() and filled with one read call; an IOException
				// is printed and null is returned, while an empty path throws code 104.
				result = new byte[fis.available()];
				fis.read(result);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else throw new MydataException("path value is empty in getting from properties file.", 104);
		
		return result;
	}

	// Convert String format json data to Map format.
	protected static Map<String, String> jStr2Map(String json) {
		Map<String, String> result = new HashMap<String, String>();

		// Handles only flat objects of quoted strings: outer braces and each key's and value's
		// first and last characters are removed unconditionally, pairs split on every comma and
		// each pair at its first colon. Example: {"a":"1","b":"x:y"} gives a=1 and b=x:y; a pair
		// with no colon throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last
		// value.
		String[] strArray = deleteFirstEnd(json).split(",");
		for (String str : strArray) {
			String[] keyValue = str.split(":", 2);
			String key = deleteFirstEnd(keyValue[0]);
			String value = deleteFirstEnd(keyValue[1]);
			result.put(key, value);
		}

		return result;
	}

	// Helper method for jStr2Map. (Delete { " "{"asfd":"asdf"} " front and } rear })
	private static String deleteFirstEnd(String str) {
		// A trimmed string shorter than two characters makes deleteCharAt throw
		// StringIndexOutOfBoundsException.
		StringBuffer sb = new StringBuffer(str.trim());
		sb.deleteCharAt(sb.length() - 1);
		sb.deleteCharAt(0);
		return sb.toString();
	}
	
	/*
	 * 
	 * PROTECTED METHOD
	 * 
	 * */
	
	// String's(Msg) isEmpty Check
	protected static boolean isEmpty(String target) {
		boolean result = true;
		if (target != null && target.length() > 0) result = false;
		return result;
	}
	
	// ASN1Sequence's isEmpty Check
	protected static boolean isEmpty(ASN1Sequence target) {
		boolean result = true;
		if (target != null && target.size() > 0) result = false;
		return result;
	}
	
	// ASN1OctetString's isEmpty Check
	protected static boolean isEmpty(ASN1OctetString target) {
		if (target != null && target.getOctets().length > 0) return false;
		return true;
	}
	
	// ASN1Integer's isEmpty Check
	protected static boolean isEmpty(ASN1Integer target) {
		// Zero and negative values count as empty, not only null.
		if (target != null && target.getValue().signum() > 0) return false;
		return true;
	}
	
	// Byte's isEmpty Check
	protected static boolean isEmpty(byte[] target) {
		if (target != null && target.length > 0) return false;
		return true;
	}
	
	// AKI's isEmpty Check
	protected static boolean isEmpty(AuthorityKeyIdentifier AKI) {
		// An encoding failure is printed and the value is reported as empty; the certificate and
		// tagged-object overloads behave the same way.
		try {
			if (AKI != null && AKI.getEncoded().length > 0) return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	// X509Certificate's isEmpty Check
	protected static boolean isEmpty(X509Certificate certificate) {
		boolean result = true;
		try {
			if (certificate != null && certificate.getEncoded().length > 0) result = false;
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// PrivateKey's isEmpty Check
	protected static boolean isEmpty(PrivateKey privateKey) {
		boolean result = true;
		if (privateKey != null && privateKey.getEncoded().length > 0) result = false;
		return result;
	}
	
	// DERBitString's isEmpty Check
	protected static boolean isEmpty(DERBitString target) {
		boolean result = true;
		if (target != null && target.getBytes().length > 0) result = false;
		return result;		
	}

	// ASN1TaggedObject's isEmpty Check
	protected static boolean isEmpty(ASN1TaggedObject target) {
		boolean result = true;
		try {
			if (target != null && target.getEncoded().length > 0) result = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * 
	 * PROTECTED METHOD
	 * 
	 * */

	// Store some data(private key, cms message, etc ...) in specific location(path).
	protected static void writeToFile(byte[] data, String path) {
		FileOutputStream fos = null;
		try {
			// Creates or overwrites the file; write errors are printed, not rethrown, so the
			// caller cannot tell whether the data was stored.
			File file = new File(path);
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Import private key for signing
	protected static PrivateKey getSignPrivateKey() {
		byte[] bPrivateKey = null;
		String path = getResourceFromProperty("signPri");
		// The password is fetched before the path is checked, so a missing password property
		// throws code 104 even when signPri is missing too.
		String password = getDecryptedPassword();
		if (isEmpty(path)) throw new MydataException("signPri's path value is empty in properties file.", 104);
	
		bPrivateKey = getFromFile(path);
	
		PrivateKey privateKey = PKCS8Utils.getPrivateKeyFromKeyFile(bPrivateKey, password);
	
		return privateKey;
	}

	/**
	 * Each byte is sign-extended into one char, so 0 to 127 give the same ASCII character and
	 * negative bytes land in U+FF80 to U+FFFF; for example -128 becomes U+FF80.
	 */
	protected static String byte_to_string(byte[] arr) {
		StringBuilder sb = new StringBuilder();
		for (byte b : arr) {
			sb.append((char) b);
		}
		return sb.toString();
	}
	
	/**
	 * Shared by all lookups, written only by setPropertiesPath and null until then.
	 */
	private static String propertiesPath;
	
	// Import property file's variables
	public static String getResourceFromProperty(String key) {
		String value = null;
		FileInputStream fis = null;
		if (!isEmpty(key)) {
			Properties properties = new Properties();
			
			try {
				// The file is reopened and parsed on every call; an absent key returns null, and a
				// read failure is printed and also returns null.
				fis = new FileInputStream(propertiesPath);
				properties.load(fis);
				value = properties.getProperty(key);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else throw new MydataException("variable doesn't exist in properties file.");
		return value;
	}

	protected static String encode(byte[] bytes) {
		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Emits two lowercase hex digits per byte: 0 to 15 need a leading zero, while
			// negatives, masked to 128 to 255, and 16 to 127 already give two. Example: {10, -1}
			// gives "0aff".
			if (bytes[i] <= 15 && bytes[i] >= 0) hexString.append("0" + Integer.toHexString((0xFF & bytes[i])));
			else hexString.append(Integer.toHexString(0xFF & bytes[i]));
		}

		return hexString.toString();
	}

	protected static String getDecryptedPassword() {
		String result = "";
		String base64_encoded_password = VarUtils.getResourceFromProperty("password");
		// The property holds base64 of the AES ciphertext; the decrypted bytes become a String in
		// the platform default charset.
		if (!isEmpty(base64_encoded_password)) {
			byte[] base64_decoded_password = Base64.decode(base64_encoded_password.getBytes());
			byte[] aes_decrypted_password = aesDecrypt(base64_decoded_password);

			result = new String(aes_decrypted_password);
		} else throw new MydataException("password value is empty in properties file.", 104);
		return result;
	}

	private static byte[] aesDecrypt(byte[] encrypted_data) {
		byte[] result = null;
		byte[] iv = new byte[]{38, -115, 102, -89, 53, -88, 26, -127, 111, -70, -39, -6, 54, 22, 37, 1};

		// A six-byte hardware address formats as 17 characters, e.g. "00-1A-2B-3C-4D-5E", and the
		// first 16 become 16 ASCII bytes, an AES-128 key, so the stored password is tied to that
		// interface's address. Cipher failures are printed and null is returned.
		String macAddr = getMacAddr().substring(0, 16);
		SecretKeySpec key = new SecretKeySpec(macAddr.getBytes(), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			result = cipher.doFinal(encrypted_data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String getMacAddr() {
		String result = "";
		try {
			// Uses the interface bound to the local host address and joins each byte as two
			// uppercase hex digits with '-'; on lookup failure the result is "", and the substring
			// in aesDecrypt then throws StringIndexOutOfBoundsException.
			InetAddress ip = InetAddress.getLocalHost();
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = network.getHardwareAddress();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}
			result = sb.toString();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String base64_padding(String encoded_data) {
		StringBuffer sb = new StringBuffer(encoded_data);
		// Restores padding from the length: remainder 2 gets "==", 3 gets "=", 0 and 1 stay
		// unchanged. Example: "YQ" becomes "YQ==".
		switch (sb.length() % 4) {
			case 2 :
				sb.append("==");
				break;
			case 3 :
				sb.append("=");
				break;
		}

		return sb.toString();
	}

	private static String convert_char_url_to_base(String encoded_data) {
		String result = encoded_data;
		// Maps the url-safe alphabet back to standard and also deletes every '.' and '~'.
		result = result.replace("-", "+");
		result = result.replace("_", "/");
		result = result.replace(".", "");
		result = result.replace("~", "");

		return result;
	}

	private static String convert_char_base_to_url(String base64_encoded_data) {
		String result = base64_encoded_data;
		result = result.replace("+", "-");
		result = result.replace("/", "_");

		return result;
	}

	protected static boolean isValidSize(ASN1Sequence sequence, int size, String errorMsg) {
		boolean result = false;
		// Passes only when the count is strictly greater than size, so size 1 needs at least two
		// elements; otherwise code 105 is thrown, so false is never returned.
		if (sequence.size() > size) result = true;
		else throw new MydataException(errorMsg, 105);
		return result;
	}

	protected static boolean isValidSize(ASN1Set set, int size, String errorMsg) {
		boolean result = false;
		if (set.size() > size) result = true;
		else throw new MydataException(errorMsg, 105);
		return result;
	}
}
