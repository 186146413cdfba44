package com.ixrotia.sam.nss.signer.example;

import java.io.File;

import com.ixrotia.sam.nss.signer.api.SignerConfig;
import com.ixrotia.sam.nss.signer.cfg.StoreTypeSelector;

/*
 * Plays the library's caller: opens the store type window, waits while the end user chooses, then
 * prints the resulting SignerConfig, or the state and the error.
 */
public class SelectSigner {

	public static void main(String[] args) throws InterruptedException {
		// The e-Token choice writes its pkcs11.cfg into this folder.
		new File(System.getProperty("nss.home")).mkdirs();
		StoreTypeSelector selector = StoreTypeSelector.getInstance();
		// Polls every 200 ms until the window leaves the in-progress state. Any other state than
		// done, such as cancelled or error, falls to the else branch.
		while (StoreTypeSelector.CONFIG_STATE_IN_PROGRESS.equals(selector.getConfigState())) {
			Thread.sleep(200);
		}
		if (StoreTypeSelector.CONFIG_STATE_DONE.equals(selector.getConfigState())) {
			SignerConfig config = selector.getSignerConfig();
			System.out.println("Store type: " + config.getStoreType());
			System.out.println("Alias:      " + config.getAlias());
			System.out.println("Subject DN: " + config.getSubjectDN());
			System.out.println("Issuer DN:  " + config.getIssuerDN());
			System.out.println("Serial:     " + config.getSerialNo());
		} else {
			System.out.println("State: " + selector.getConfigState() + ", error: " + selector.getConfigError());
		}
		// Exits explicitly, since a Swing window that has not been disposed keeps the JVM running.
		System.exit(0);
	}
}
