/*
 * Checked exception that passes only a message string to its superclass.
 */
package com.raldaro.wcf.help;

@SuppressWarnings("serial")
public class HelpSetException extends Exception {
	
	public HelpSetException(String msg) {
		super(msg);
	}
}
