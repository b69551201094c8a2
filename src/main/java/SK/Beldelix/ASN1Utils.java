package SK.Beldelix;

import SK.Exception.MydataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

/*
 * ASN1Utils
 * 
 * asn.1 인코딩과 관련하여 필요한 함수들을 구현하는 클래스
 * packet : SK.Beldelix
 * 
 */
class ASN1Utils {
	
	/**
	 * byte 형태의 data를 ASN1Sequence 형태로 바꿔주는 method
	 * 
	 * @param  target		값을 꺼내어 ASN1Sequence형태로 바꿔줄 byte형태의 값
	 * @param  targetName	target의 이름
	 * @return ASN1Sequence 형태의 data
	 */
	protected static ASN1Sequence getSequenceFromByte(byte[] target, String targetName) { 
		ASN1Sequence result = null;		
		// 입력값이 없을 경우 예외 처리
		if(!VarUtils.isEmpty(target)) {
			// getInstance parses the bytes as one DER sequence; input that is not a sequence makes
			// it throw instead of returning null.
			result = ASN1Sequence.getInstance(target);
		} else {
			throw new MydataException(targetName + " is empty. please check this variable.",101);
		}
		return result;
	}
	
	/**
	 * ASN1Sequence의 File data에서 data를 가져오는 method
	 * 
	 * @param file_path		ASN1Sequence값을 얻어 올 file path
	 * @return ASN1Sequence type의 값
	 */
	protected static ASN1Sequence getSequenceFromFile(String file_path) {
		ASN1Sequence asn1Sequence = null;
		byte[] buffer = null; 
		try {
			File file = new File(file_path);
			FileInputStream fileInputStream = new FileInputStream(file);
			
			// available() is taken as the whole file size, so the buffer is sized once; bytes
			// beyond that estimate are never read.
			buffer = new byte[fileInputStream.available()];
			// Each read refills from offset 0 of the same buffer, so this loop relies on one read
			// taking the whole file.
			while (fileInputStream.read(buffer) > 0) {}
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// If reading failed above, buffer is still null here and the parse fails instead of
			// returning an empty sequence.
			asn1Sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(buffer);
		} catch (IOException e) {
			throw new MydataException("error in converting byte to asn.1 sequence. : " + e.getMessage(), 102);
		}
		return asn1Sequence;
	}
}
