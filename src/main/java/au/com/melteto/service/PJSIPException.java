/*
 * Checked exception carrying a text message for a failed PJSIP operation.
 */
package au.com.melteto.service;

public class PJSIPException extends Exception {
	private static final long serialVersionUID = 6834103837700138412L;
	
	public PJSIPException(String detail) {
		super(detail);
		
	}
}
