/*
 * Pulls values out of DER-encoded CMS SignedData byte arrays with BouncyCastle: the signer's
 * certificate and its serial number, the signing time from the first signer's signed attributes,
 * and two nonces held in the encapsulated content. Each public method parses the ContentInfo again
 * and walks down by fixed element positions, with ContentInfo index 1 taken as the tagged
 * SignedData. Empty input throws MydataException, while an IOException during parsing is printed
 * and the method returns null. The methods are static and share no state.
 */
package SK.Beldelix;

import SK.Exception.MydataException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.Certificate;

/*
 * ClientUtils
 * 
 * packet : SK.Beldelix
 * 
 */
public class ClientUtils {

	/**
	 * cert Serial Number를 얻어내는 method
	 * 
	 * @param cms_data	signed_personInfoReq
	 * @return certSerialNumber
	 */
	public static BigInteger get_certSerialNumber_from_cms(byte[] cms_data) {		
		// A null or empty certificate from this call reaches CertUtils.getX509Certificate, which
		// throws MydataException on empty input.
		byte[] certificate = get_certificate_from_cms(cms_data);
		
		X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);
		
		BigInteger serialNumber = x509Certificate.getSerialNumber();
		
		return serialNumber;
	}

	/**
	 * cms data에 들어있는 인증서를 꺼내는 method
	 * 
	 * @param cms_data	cms 데이터
	 * @return encoding된 certificate
	 */
	public static byte[] get_certificate_from_cms(byte[] cms_data) {
		byte[] certificate = null;
		String errorMsg = "cms data's structure is invalid in getting certificate.";
		
		if(VarUtils.isEmpty(cms_data))		
			throw new MydataException("cms data is empty in getting certificate.", 101);			
		try {
			ASN1Sequence contentInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(cms_data);
			
			if(VarUtils.isValidSize(contentInfo,1,errorMsg)) {
				ASN1TaggedObject content = (ASN1TaggedObject) contentInfo.getObjectAt(1);
				ASN1Sequence signedData = (ASN1Sequence)content.getObject();
				
				if(VarUtils.isValidSize(signedData,3,errorMsg)) {
					// Index 3 of SignedData is taken as the implicitly tagged certificate set. The
					// certificate that the first signer's issuer and serial number name is encoded, or
					// the first one when none matches; a chain may list the issuer's certificate first.
					ASN1TaggedObject taggedCertificates = (ASN1TaggedObject) signedData.getObjectAt(3);
					// Passing false reads the tag as implicit, so the tagged object's contents are
					// taken directly as the SEQUENCE of certificates.
					ASN1Sequence certificates = ASN1Sequence.getInstance(taggedCertificates, false);
					// SignerInfos is taken as the last SignedData element, which holds whether or
					// not the optional crls field comes before it.
					ASN1Set signerInfos = ASN1Set.getInstance(signedData.getObjectAt(signedData.size() - 1));
					// sid stays null when there are no signers; when the signer is named by
					// subject key identifier it is an octet string, which no IssuerAndSerialNumber
					// equals.
					ASN1Encodable sid = signerInfos.size() > 0 ? SignerInfo.getInstance(signerInfos.getObjectAt(0)).getSID().getId() : null;
					
					for (ASN1Encodable cert : certificates.toArray()) {
						// The first certificate is always taken, and a later one replaces it only
						// when its issuer and serial equal sid, so with two matches the last one
						// wins.
						if (certificate == null || new IssuerAndSerialNumber(Certificate.getInstance(cert)).equals(sid))
							certificate = cert.toASN1Primitive().getEncoded();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return certificate;
	}
	
	/**
	 * Signing Time을 얻기 위한 method
	 * 
	 * @param signed_personInfoReq	signed_personInfoReq(signed 데이터)
	 * @return Signing time
	 */
	public static Date getSigningTime(byte[] signed_personInfoReq) {
		String errorMsg = "signed_personInfoReq is empty in getting signing time.";
		Date time = null;
		
		if (VarUtils.isEmpty(signed_personInfoReq))		
			throw new MydataException("signed_personInfoReq is empty in getting Signing Time.",101);
		
		// getSignerInfos gives null when parsing fails or a structure check does not pass, and
		// that is turned into a MydataException here.
		DERSet signerInfos = getSignerInfos(signed_personInfoReq);
		if (signerInfos == null)
			throw new MydataException("signed_personInfoReq's structure is invalid in getting signing time.", 102);
		// Only the first SignerInfo is read.
		ASN1Sequence signerInfo = (ASN1Sequence) signerInfos.getObjectAt(0);
		
		if(VarUtils.isValidSize(signerInfo,3,errorMsg)) {
			// In a SignerInfo, index 3 follows version, sid and digestAlgorithm, and is read as
			// the [0]-tagged signedAttrs.
			ASN1TaggedObject taggedAttributes = (ASN1TaggedObject) signerInfo.getObjectAt(3);
			ASN1Sequence signedAttributes = (ASN1Sequence)taggedAttributes.getObject();
			
			if(VarUtils.isValidSize(signedAttributes,1,errorMsg)) {
				// The attribute at position 1 is taken as signing time without checking its type,
				// so the result depends on the order in which the signer wrote its attributes.
				ASN1Sequence signingTimeAttribute = (ASN1Sequence)signedAttributes.getObjectAt(1);
				
				if(VarUtils.isValidSize(signingTimeAttribute,1,errorMsg)) {
					// Within an attribute, index 0 is the type and index 1 the SET of values; only
					// the first value is read, as a UTCTime.
					DERSet attributeValues = (DERSet)signingTimeAttribute.getObjectAt(1);
					ASN1UTCTime signingTime = (ASN1UTCTime)attributeValues.getObjectAt(0);
					
					try {
						// A ParseException is printed and leaves time null.
						time = signingTime.getDate();
					} catch (ParseException e) {
						e.printStackTrace();
					}					
				}
			}			
		}		
		return time;
	}
	
	/**
	 * Returns the SET at SignedData index 4, or null on a parse error or a failed structure check;
	 * index 4 lands on signerInfos when certificates is present and crls is absent.
	 */
	private static DERSet getSignerInfos(byte[] signed_personInfoReq) {
		DERSet signerInfos = null;
		String errorMsg = "signed_personInfoReq's structure is invalid in getting singerInfos.";

		
		try {
			ASN1Sequence contentInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(signed_personInfoReq);
			
			if(VarUtils.isValidSize(contentInfo,1,errorMsg)) {
				ASN1TaggedObject content = (ASN1TaggedObject)contentInfo.getObjectAt(1);
				ASN1Sequence signedData = (ASN1Sequence)content.getObject();
				
				if(VarUtils.isValidSize(signedData,4,errorMsg)) {
					signerInfos = (DERSet)signedData.getObjectAt(4);
				}					
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return signerInfos;
	}
	
	/**
	 * consentNonce 값을 얻기 위한 method
	 * 
	 * @param signed_consentInfo	signed_consentInfo(signed 데이터)
	 * @return consentNonce값
	 */
	public static String get_consentNonce_from_signdConsentInfo(byte[] signed_consentInfo) {
		String consentNonce = null;

		if(VarUtils.isEmpty(signed_consentInfo))		
			throw new MydataException("signed_consentInfo is empty in getting consentNonce.", 101);

		try {
			// eContent is the full DER encoding of the content OCTET STRING, tag and length
			// included, so it is parsed once more to reach the raw octets.
			byte[] eContent = getEcontent_From_CMSData(signed_consentInfo);
			ASN1OctetString octStr = (ASN1OctetString) ASN1OctetString.fromByteArray(eContent);
			
			// The octets are decoded as JSON text in the platform default charset and then turned
			// into a map.
			String consent_json = new String(octStr.getOctets());
			Map<String,String> map = VarUtils.jStr2Map(consent_json);
			
			consentNonce = map.get("consentNonce");
			if (VarUtils.isEmpty(consentNonce))
				throw new MydataException("consentNonce is empty in signed_consentInfo.", 103);
			// The bytes of the nonce string itself are base64url-encoded for the return value.
			consentNonce = VarUtils.base64_url_encoding(consentNonce.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return consentNonce;
	}
	
	/**
	 * ucpidNonce 값을 얻기 위한 method
	 * 
	 * @param signed_personInfoReq	signed_personInfoReq(signed 데이터)
	 * @return ucpidNonce값
	 */
	public static String get_ucpidNonce_from_signedPersonInfoReq(byte[] signed_personInfoReq) {
		if(VarUtils.isEmpty(signed_personInfoReq))		
			throw new MydataException("signed_peronInfoReq is empty in getting ucpidNonce.", 101);
		
		String ucpidNonce = null;
		String structErrorMsg = "signed_personInfoReq's structure is invalid. please check this data.";
		// eContent still carries the OCTET STRING's tag and length bytes, which are skipped below
		// to reach the inner personInfoReq SEQUENCE.
		byte[] eContent = getEcontent_From_CMSData(signed_personInfoReq);
		
		if(eContent == null || eContent.length < 2)
			throw new MydataException(structErrorMsg, 102);
		
		// eContent[1] is the first length byte, and %02x prints a byte as unsigned, so 0x81
		// becomes "81".
		int len = getLengthOfOctetString(String.format("%02x",eContent[1]));
		
		// len counts header bytes: 2 in short form, more in long form.
		if(len < 2 || len > eContent.length)
			throw new MydataException(structErrorMsg, 102);
		
		// Example: a header 04 81 xx gives len 3, so the copy starts at index 3 and holds only the
		// encoded SEQUENCE.
		byte[] seq_in_eContent = new byte[eContent.length - len];
		System.arraycopy(eContent, len, seq_in_eContent, 0, eContent.length - len);
		
		try {
			ASN1Sequence personInfoReq = (ASN1Sequence) ASN1Sequence.fromByteArray(seq_in_eContent);		
			
			if(VarUtils.isValidSize(personInfoReq,1,"signed_personInfoReq's structure is invalid. please check this data.")) {
				// Index 1 of personInfoReq is read as the nonce OCTET STRING, and its raw bytes
				// are base64url-encoded.
				DEROctetString nonceOctetString = (DEROctetString)personInfoReq.getObjectAt(1);
				ucpidNonce = VarUtils.base64_url_encoding(nonceOctetString.getOctets());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return ucpidNonce;		
	}
	
	/**
	 * Walks ContentInfo index 1 to SignedData, SignedData index 2 to encapContentInfo, and its
	 * index 1 to the tagged eContent; returns null on a parse error or a failed structure check.
	 */
	protected static byte[] getEcontent_From_CMSData(byte[] bSigned_personInfoReq){
		if(VarUtils.isEmpty(bSigned_personInfoReq))		
			throw new MydataException("signed_personInfoReq is empty. please check this data.",101);
		
		byte[] eContent = null;

		try {
			String errorMsg = "signed_personInfoReq's structure is invalid. please check this data.";
			ASN1Sequence signed_personInfoReq = (ASN1Sequence) ASN1Sequence.fromByteArray(bSigned_personInfoReq);

			if(VarUtils.isValidSize(signed_personInfoReq,1,errorMsg)) {
				DERTaggedObject content = (DERTaggedObject)signed_personInfoReq.getObjectAt(1);
				
				ASN1Sequence signedData = (ASN1Sequence)content.getObject();
				
				if(VarUtils.isValidSize(signedData,2,errorMsg)) {
					ASN1Sequence encapContentInfo = (ASN1Sequence)signedData.getObjectAt(2);
					
					if(VarUtils.isValidSize(encapContentInfo,1,errorMsg)) {
						DERTaggedObject taggedEContent = (DERTaggedObject)encapContentInfo.getObjectAt(1);
						DEROctetString derOctetString = (DEROctetString) taggedEContent.getObject();
						
						// getEncoded returns tag, length and contents rather than just the octets,
						// and both nonce readers above depend on that.
						eContent = derOctetString.getEncoded();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return eContent;
	}
	
	// octet string의 tag와 length 부분이 차지하는 byte 수 (short form이면 2, long form이면 2 + length byte 수)
	private static int getLengthOfOctetString(String tagOfLen) {
		
		int len = 0;
		// getNumericValue maps the hex digits 0-9 and a-f to 0-15, so front is the high nibble of
		// the length byte.
		int front = Character.getNumericValue(tagOfLen.charAt(0));
		
		if(isLongForm(front)) {
			// Long form: the length byte's 8 bits minus the top bit give the count of length
			// octets, e.g. "82" gives "10000010", then "0000010" = 2, so len is 4 (tag, the 0x82
			// byte and two length bytes).
			String subStr = getBinaryOfLongForm(tagOfLen).substring(1);
			len = Integer.parseInt(subStr,2)+2;
		}
		else {
			// Short form: one tag byte and one length byte.
			len = 2; 
		}
		return len;		
	}
	
	private static boolean isLongForm(int front) {
		boolean result = false;
		
		// Padding the nibble to 4 bits makes charAt(0) its top bit, which is set for values 8 and
		// above.
		char firstBit = String.format("%4s", Integer.toBinaryString(front)).replace(" ", "0").charAt(0);
		
		if(firstBit=='1')
			result = true;
		return result;
	}

	private static String getBinaryOfLongForm(String tagOfLen) {
		
		int front = Character.getNumericValue(tagOfLen.charAt(0));	
		int back = Character.getNumericValue(tagOfLen.charAt(1));
		
		StringBuilder sb = new StringBuilder();
		// Each nibble is padded to 4 bits, giving the whole length byte as an 8-character bit
		// string.
		sb.append(String.format("%4s", Integer.toBinaryString(front)).replace(" ", "0"));
		sb.append(String.format("%4s", Integer.toBinaryString(back)).replace(" ", "0"));
		
		return sb.toString();
	}
}
