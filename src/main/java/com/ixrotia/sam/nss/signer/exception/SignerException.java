package com.ixrotia.sam.nss.signer.exception;

/*
 * A failure while configuring or using the signer. Its message is the one shown to the end user.
 */
public class SignerException extends Exception {

	private static final long serialVersionUID = 4375170125871514830L;

	/**
	 * The wrapping constructor always sets this to false, whatever the cause was.
	 */
	private final boolean endUserMessage;

	public SignerException(String message, boolean endUserMessage) {
		super(message);
		this.endUserMessage = endUserMessage;
	}

	/**
	 * Keeps the cause's message, so a wrapped SignerException still reads as the original one.
	 */
	public SignerException(Exception cause) {
		// A cause without a message leaves this one null too.
		super(cause.getMessage(), cause);
		this.endUserMessage = false;
	}
}
