/*
 * An exception that carries a numeric code, which is 1 unless one is passed in or set later, and
 * an optional detail text beside the message.
 */
package codegen;

public class CodegenException extends Exception {

	private static final long serialVersionUID = 7068355839685866702L;

	String detail;
	int code = 1;

	public CodegenException(String aMessage) {
		super(aMessage);
	}

	public CodegenException(String aMessage, int code) {
		super(aMessage);
		this.code = code;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
