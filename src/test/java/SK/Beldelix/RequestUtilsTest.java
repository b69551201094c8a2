/*
 * Tests RequestUtils.getUCPIDRequest end to end against files it reads through a properties file.
 * Setup maps the host name to an IPv4 address of an interface with a six-byte MAC and keeps part
 * of that MAC as the AES key for the stored password. It then writes a signing certificate, a KM
 * certificate and a PBES2-encrypted private key to a temporary folder. Each test writes a
 * properties file and calls setPropertiesPath before building a request, so setup must run first.
 */
package SK.Beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestUtilsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String PASSWORD = "server-key-password";
	/**
	 * Fixed IV for encryptPassword, so the same password and MAC always give the same stored text.
	 */
	private static final byte[] AES_IV = {38, -115, 102, -89, 53, -88, 26, -127, 111, -70, -39, -6, 54, 22, 37, 1};
	/**
	 * Filled in setup: a six-byte MAC formatted as XX- per byte is 18 characters, and keeping 16
	 * gives exactly an AES-128 key.
	 */
	private static String macKey;
	private static X509Certificate signCert;
	private static byte[] kmCert;
	/**
	 * SignedData over "{}" made with the server key; the request must embed these bytes unchanged.
	 */
	private static byte[] signedPersonInfoReq;
	private static String keyPath;
	private static String certPath;
	private static String kmCertPath;

	/** Maps this host's name to an interface that has a MAC address, as on the servers the library runs on. */
	@BeforeClass
	public static void setUpHostAndServerFiles() throws Exception {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = nif.getHardwareAddress();
			// Once macKey is set every later interface is skipped, so the first non-loopback
			// interface with a six-byte MAC and an IPv4 address wins.
			if (macKey != null || nif.isLoopback() || mac == null || mac.length != 6) continue;
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				if (!(address instanceof Inet4Address)) continue;
				// Files.write replaces the file, so it holds only this mapping of the host name to
				// the chosen address, in the file named by the jdk.net.hosts.file property.
				Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), (address.getHostAddress() + " " + hostname() + "\n").getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) sb.append(String.format("%02X-", b));
				macKey = sb.substring(0, 16);
				break;
			}
		}
		assertNotNull("no network interface with a MAC address and an IPv4 address", macKey);

		KeyPair caKeys = TestPki.rsaKeyPair();
		KeyPair serverKeys = TestPki.rsaKeyPair();
		signCert = TestPki.certificate("server", serverKeys.getPublic(), "ca", caKeys, 2);
		// The KM certificate's key is never used; only its encoding is compared with what the
		// request carries.
		kmCert = TestPki.certificate("server-km", TestPki.rsaKeyPair().getPublic(), "ca", caKeys, 3).getEncoded();
		signedPersonInfoReq = TestPki.signedCms("{}".getBytes(), signCert, serverKeys.getPrivate());

		certPath = write("signCert.der", signCert.getEncoded());
		kmCertPath = write("kmCert.der", kmCert);
		// The key file is encrypted with PASSWORD, so only a properties file carrying that
		// password should let the request be signed.
		keyPath = write("signPri.key", keyFile(serverKeys.getPrivate().getEncoded()));
	}

	@Test
	public void buildsSignedRequestWithAndWithoutSignedAttributes() throws Exception {
		VarUtils.setPropertiesPath(properties("password=" + encryptPassword(PASSWORD)));
		byte[] certificate = VarUtils.getFromFile(VarUtils.getResourceFromProperty("signCert"));
		// getExtensionValue returns the extension wrapped in an OCTET STRING, so it is unwrapped
		// before being parsed as an AuthorityKeyIdentifier, whose key identifier the request
		// carries first.
		byte[] aki = AuthorityKeyIdentifier.getInstance(ASN1OctetString.getInstance(signCert.getExtensionValue(Extension.authorityKeyIdentifier.getId())).getOctets()).getKeyIdentifier();

		for (int flag : new int[] {1, 0}) {
			ASN1Sequence request = ASN1Sequence.getInstance(RequestUtils.getUCPIDRequest("ucpid-nonce", "CP0001", "REQ-42", certificate, signedPersonInfoReq, flag));

			assertArrayEquals(aki, ASN1OctetString.getInstance(request.getObjectAt(0)).getOctets());
			assertEquals("CP0001", DERPrintableString.getInstance(request.getObjectAt(1)).getString());

			CMSSignedData signed = new CMSSignedData(ContentInfo.getInstance(request.getObjectAt(2)));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signCert)));
			// Signed attributes exist only for flag 1, matching setDirectSignature(flag == 0) in
			// PKCS7Utils.
			assertEquals(flag == 1, signer.getSignedAttributes() != null);
			assertEquals(new JcaX509CertificateHolder(signCert), signed.getCertificates().getMatches(signer.getSID()).iterator().next());

			// The signed content is the ISPReqInfo: version 2, the nonce octets, the request id,
			// the KM certificate and the signed PersonInfoReq, in that order.
			ASN1Sequence ispReqInfo = ASN1Sequence.getInstance(signed.getSignedContent().getContent());
			assertEquals(2, ASN1Integer.getInstance(ispReqInfo.getObjectAt(0)).getValue().intValue());
			assertArrayEquals("ucpid-nonce".getBytes(), ASN1OctetString.getInstance(ispReqInfo.getObjectAt(1)).getOctets());
			assertEquals("REQ-42", DERPrintableString.getInstance(ispReqInfo.getObjectAt(2)).getString());
			assertArrayEquals(kmCert, ispReqInfo.getObjectAt(3).toASN1Primitive().getEncoded());
			assertArrayEquals(signedPersonInfoReq, ispReqInfo.getObjectAt(4).toASN1Primitive().getEncoded());
		}
	}

	@Test
	public void wrongOrMissingPasswordBuildsNoRequest() throws Exception {
		byte[] certificate = signCert.getEncoded();
		Runnable request = () -> RequestUtils.getUCPIDRequest("ucpid-nonce", "CP0001", "REQ-42", certificate, signedPersonInfoReq, 1);
		// The password is encrypted correctly under the MAC key but does not match the key file,
		// and the expected code is 101.
		VarUtils.setPropertiesPath(properties("password=" + encryptPassword("another-password")));
		TestPki.expectCode(101, request);
		// With no password line the properties file lacks the value, which the codes list as 104.
		VarUtils.setPropertiesPath(properties(""));
		TestPki.expectCode(104, request);
	}

	private static String hostname() throws Exception {
		try (InputStream in = new ProcessBuilder("hostname").start().getInputStream(); Scanner scanner = new Scanner(in)) {
			return scanner.next();
		}
	}

	/** The password the way it is stored: AES/CBC under the first 16 characters of the MAC, then Base64. */
	private static String encryptPassword(String password) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// macKey is 16 ASCII characters, so its bytes form a 16-byte AES key.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(macKey.getBytes(), "AES"), new IvParameterSpec(AES_IV));
		return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes()));
	}

	/** The PKCS#8 key encrypted with PBES2: PBKDF2-HMAC-SHA1 gives a 16-byte SEED-CBC key. */
	private static byte[] keyFile(byte[] pkcs8) throws Exception {
		byte[] salt = new byte[8];
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(salt);
		new SecureRandom().nextBytes(iv);
		// PBKDF2-HMAC-SHA1 with 2048 iterations and a 128-bit length yields the 16-byte SEED key;
		// the same salt and count are written into the structure below.
		byte[] seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(PASSWORD.toCharArray(), salt, 2048, 128)).getEncoded();
		// Registering again after the first call has no effect, since addProvider skips a provider
		// whose name is already installed.
		Security.addProvider(new BouncyCastleProvider());
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "SEED"), new IvParameterSpec(iv));

		DERSequence kdf = new DERSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.id_PBKDF2,
				new DERSequence(new ASN1Encodable[] {new DEROctetString(salt), new ASN1Integer(2048)})});
		DERSequence encryption = new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(iv)});
		DERSequence algorithm = new DERSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.id_PBES2, new DERSequence(new ASN1Encodable[] {kdf, encryption})});
		// A SEQUENCE of the PBES2 algorithm identifier and the encrypted PKCS#8 bytes, the
		// EncryptedPrivateKeyInfo layout.
		return new DERSequence(new ASN1Encodable[] {algorithm, new DEROctetString(cipher.doFinal(pkcs8))}).getEncoded();
	}

	private static String properties(String passwordLine) throws Exception {
		// Always the same file name, so each call replaces the previous properties file.
		return write("mydata.properties", ("signCert=" + certPath + "\nsignPri=" + keyPath + "\nkmCert=" + kmCertPath + "\n" + passwordLine + "\n").getBytes("UTF-8"));
	}

	private static String write(String name, byte[] data) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file.getAbsolutePath();
	}
}
