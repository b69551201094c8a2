package SK.Exception;

/**
 * Unchecked error of the library. The code tells the cause apart: 101 empty parameter, 102 bytes
 * not a sequence, 103 empty value from a function, 104 empty value in the properties file,
 * 105 invalid structure.
 */
public class MydataException extends RuntimeException {
	private int errCode;

	public MydataException(String message, int errCode) {
		super(message);
		this.errCode = errCode;
	}

	/**
	 * Leaves errCode at 0, which is none of the listed codes.
	 */
	public MydataException(String message) {
		super(message);
	}

	public int getErrCode() {
		return errCode;
	}
}
