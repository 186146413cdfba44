/*
 * A plain data holder for the signing certificate the end user picked. Each field has one getter
 * and one setter that neither checks nor copies its argument, so a field never set reads back as
 * null.
 */
package com.ixrotia.sam.nss.signer.api;

import java.security.KeyStore;
import java.security.PrivateKey;

/*
 * The signing certificate chosen by the end user, as the signer reads it.
 */
public class SignerConfig {

	private String storeType;
	private KeyStore keystore;
	private String alias;
	private PrivateKey privateKey;
	private String issuerDN;
	private String subjectDN;
	/**
	 * Hex digits of the certificate's serial number: the e-Token test expects exactly
	 * getSerialNumber().toString(16) here.
	 */
	private String serialNo;

	public String getStoreType() {
		return storeType;
	}

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public void setKeystore(KeyStore keystore) {
		this.keystore = keystore;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
