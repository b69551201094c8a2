/*
 * Tests the ClientUtils readers on SignedData built at run time. One CA and one signer are made
 * before any test and shared by all of them. Each test signs its own content through TestPki and
 * compares what ClientUtils extracts with what it put in, including the error codes for empty and
 * malformed input.
 */
package SK.Beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientUtilsTest {
	/**
	 * Its first three bytes encode in standard Base64 as ++//, so the expected value only matches
	 * if the reader uses the URL-safe alphabet.
	 */
	private static final byte[] UCPID_NONCE = {(byte) 0xFB, (byte) 0xEF, (byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
	// Eight bytes wide, so a 32-bit view of it would differ.
	private static final long SERIAL = 0x7EDCBA9876543210L;
	private static X509Certificate signerCert;
	private static X509Certificate caCert;
	private static KeyPair signerKeys;

	@BeforeClass
	public static void makeSigner() throws Exception {
		KeyPair caKeys = TestPki.rsaKeyPair();
		signerKeys = TestPki.rsaKeyPair();
		// Issued by the CA key with the eight-byte SERIAL; the CA certificate itself is
		// self-signed with serial 1.
		signerCert = TestPki.certificate("user", signerKeys.getPublic(), "ca", caKeys, SERIAL);
		caCert = TestPki.certificate("ca", caKeys.getPublic(), "ca", caKeys, 1);
	}

	@Test
	public void readsSignerCertificateAndSerial() throws Exception {
		byte[] cms = TestPki.signedCms("{}".getBytes(), signerCert, signerKeys.getPrivate());
		// In DER order the issuer's shorter certificate comes before the signer's.
		byte[] chainCms = TestPki.signedCms("{}".getBytes(), signerCert, signerKeys.getPrivate(), caCert);

		// Both inputs must give the signer's certificate, so the reader cannot just take the first
		// certificate in the set.
		for (byte[] input : new byte[][] {cms, chainCms}) {
			assertArrayEquals(signerCert.getEncoded(), ClientUtils.get_certificate_from_cms(input));
			assertEquals(BigInteger.valueOf(SERIAL), ClientUtils.get_certSerialNumber_from_cms(input));
		}
	}

	@Test
	public void readsSigningTime() throws Exception {
		// Cut to whole seconds because the signing time is encoded without milliseconds. With
		// start at 10.700 s and signing at 10.800 s, the stored time reads 10.000 s, which an
		// untruncated start would reject.
		long start = System.currentTimeMillis() / 1000 * 1000;
		byte[] cms = TestPki.signedCms("{}".getBytes(), signerCert, signerKeys.getPrivate());
		long end = System.currentTimeMillis();

		Date time = ClientUtils.getSigningTime(cms);
		assertTrue(time + " outside the signing", time.getTime() >= start && time.getTime() <= end);
	}

	@Test
	public void readsUcpidNonceFromLongContent() throws Exception {
		// The padding makes the content longer than 255 bytes, so its length takes the long form.
		byte[] personInfoReq = new DERSequence(new ASN1Encodable[] {
				new DERPrintableString("person"), new DEROctetString(UCPID_NONCE), new DEROctetString(new byte[300])
		}).getEncoded(ASN1Encoding.DER);
		byte[] cms = TestPki.signedCms(personInfoReq, signerCert, signerKeys.getPrivate());

		// The nonce is the second element of the signed sequence, and the reader is expected to
		// return it Base64url-encoded.
		assertEquals(VarUtils.base64_url_encoding(UCPID_NONCE), ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(cms));
	}

	@Test
	public void readsConsentNonce() throws Exception {
		String json = "{\"consent\":\"https://cp.example/consent\", \"consentNonce\": \"nonce-7\"}";
		byte[] cms = TestPki.signedCms(json.getBytes(), signerCert, signerKeys.getPrivate());

		assertEquals(VarUtils.base64_url_encoding("nonce-7".getBytes()), ClientUtils.get_consentNonce_from_signdConsentInfo(cms));
		assertEquals("https://cp.example/consent", VarUtils.jStr2Map(json).get("consent"));
	}

	@Test
	public void rejectsEmptyAndShortInput() throws Exception {
		byte[] shortSequence = new DERSequence(new DERPrintableString("x")).getEncoded();
		for (byte[] input : new byte[][] {new byte[0], shortSequence}) {
			// Per the MydataException codes, empty input is an empty parameter (101) and the
			// one-element sequence is an invalid structure (105).
			int expected = input.length == 0 ? 101 : 105;
			TestPki.expectCode(expected, () -> ClientUtils.get_certificate_from_cms(input));
			TestPki.expectCode(expected, () -> ClientUtils.getSigningTime(input));
			TestPki.expectCode(expected, () -> ClientUtils.get_ucpidNonce_from_signedPersonInfoReq(input));
			TestPki.expectCode(expected, () -> ClientUtils.get_consentNonce_from_signdConsentInfo(input));
		}
	}
}
