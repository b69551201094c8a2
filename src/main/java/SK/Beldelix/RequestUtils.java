/*
 * Builds the encoded bytes of a UCPID request. getUCPIDRequest loads the signing key through
 * VarUtils, getISPReqInfo assembles the inner ISPReqInfo sequence, PKCS7Utils signs it with that
 * key and the caller's certificate, and makeUCPIDRequest wraps the signed result with the
 * certificate's authority key identifier and cpCode. Empty inputs throw MydataException code 101;
 * an encoding IOException is printed and the request comes back null.
 */
package SK.Beldelix;

import SK.Exception.MydataException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class RequestUtils {
	
	// Publicly Available Method
	public static byte[] getUCPIDRequest(String ucpidNonce, String cpCode, String cpRequestNumber, byte[] certificate, byte[] signed_personInfoReq, int flag) {
		// flag goes unchanged to the signing step, and the AKI is read from the same certificate
		// bytes that were used for signing.
		byte[] aki = null;
		byte[] result = null;
		
		// Import user's PrivateKey for signing
		PrivateKey privateKey = VarUtils.getSignPrivateKey();
		
		BERSequence ISPReqInfo = getISPReqInfo(ucpidNonce, cpRequestNumber, signed_personInfoReq);
		BERSequence signed_ISPReqInfo = PKCS7Utils.signingISPReqInfo(privateKey, ISPReqInfo, certificate, flag);
		
		X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);
		aki = CertUtils.getAkiInCert(x509Certificate);
		
		try {
			result = makeUCPIDRequest(cpCode, aki, signed_ISPReqInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// Private Method
	private static byte[] makeUCPIDRequest(String cpCode, byte[] aki, BERSequence signed_ISPReqInfo) throws IOException {
		if (VarUtils.isEmpty(cpCode)) throw new MydataException("cpCode is empty in making UCPIDRequest.", 101);
		if (VarUtils.isEmpty(aki)) throw new MydataException("aki is empty in making UCPIDRequest.", 101);
		if (VarUtils.isEmpty(signed_ISPReqInfo)) throw new MydataException("signed_ISPReqInfo is empty in making UCPIDRequest.", 101);
		
		ASN1OctetString issuerKeyHash = new DEROctetString(aki);
		
		// The outer sequence is OCTET STRING AKI, PrintableString cpCode, then the signed
		// ISPReqInfo; these are positional fields, so reordering the adds changes the request.
		ASN1EncodableVector asn1Vector = new ASN1EncodableVector();
		asn1Vector.add(issuerKeyHash);
		asn1Vector.add(new DERPrintableString(cpCode));
		asn1Vector.add(signed_ISPReqInfo);

		BERSequence result = new BERSequence(asn1Vector);
		return result.getEncoded();
	}
	
	/**
	 * Produces SEQUENCE { INTEGER 2, OCTET STRING nonce, PrintableString cpRequestNumber, kmCert
	 * sequence, signed person-info sequence }. Both byte inputs are parsed before the emptiness
	 * checks run, so malformed bytes fail inside ASN1Utils first; the nonce is turned into bytes
	 * with the platform default charset.
	 */
	private static BERSequence getISPReqInfo(String ucpidNonce, String cpRequestNumber, byte[] signed_personInfoReq) {
		ASN1Integer version = new ASN1Integer(2);
		byte[] kmCert = PKCS5Utils.getServerPublicKey();
		
		ASN1Sequence ispKmCert = ASN1Utils.getSequenceFromByte(kmCert, "kmCert");
		ASN1Sequence signedPersonInfoReq = ASN1Utils.getSequenceFromByte(signed_personInfoReq, "SignedPersonInfoReq");
		
		if (VarUtils.isEmpty(ispKmCert)) throw new MydataException("kmCert is empty in making ISPReqInfo.", 101);
		if (VarUtils.isEmpty(signedPersonInfoReq)) throw new MydataException("signedPersonInfoReq is empty in making ISPReqInfo.", 101);
		if (VarUtils.isEmpty(ucpidNonce)) throw new MydataException("ucpidNonce is empty in making ISPReqInfo.", 101);
		if (VarUtils.isEmpty(cpRequestNumber)) throw new MydataException("cpRequestNumber is empty in making ISPReqInfo.", 101);

		ASN1EncodableVector asn1Vector = new ASN1EncodableVector();
		asn1Vector.add(version);
		asn1Vector.add(new DEROctetString(ucpidNonce.getBytes()));
		asn1Vector.add(new DERPrintableString(cpRequestNumber));
		asn1Vector.add(ispKmCert);
		asn1Vector.add(signedPersonInfoReq);

		BERSequence result = new BERSequence(asn1Vector);
		return result;
	}
}
