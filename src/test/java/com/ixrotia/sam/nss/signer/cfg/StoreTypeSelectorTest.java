package com.ixrotia.sam.nss.signer.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixrotia.sam.nss.signer.api.SignerConfig;

class StoreTypeSelectorTest {

	@TempDir
	Path dir;

	/** Chooses "Pfx / P12 File" and picks the file, or cancels the file chooser when it is null. */
	private static StoreTypeSelector choosePfx(File pfx) throws Exception {
		StoreTypeSelector frame = User.chooseStoreType("Pfx / P12 File");
		User.answer("Message", JOptionPane.OK_OPTION);
		User.chooseFile(pfx);
		return frame;
	}

	@Test
	void showsTheStoreTypesInProgress() throws Exception {
		StoreTypeSelector frame = StoreTypeSelector.getInstance();
		JComboBox<?> combo = User.find(frame.getContentPane(), JComboBox.class);

		assertEquals("Select Store Type", frame.getTitle());
		assertEquals(3, combo.getItemCount());
		assertEquals("Windows Keystore", combo.getItemAt(0));
		assertEquals("USB e-Token", combo.getItemAt(1));
		assertEquals("Pfx / P12 File", combo.getItemAt(2));
		// Before Ok is clicked the state is "I", the value that awaitState and the caller poll on.
		assertEquals("I", frame.getConfigState());
		frame.dispose();
	}

	@Test
	void pfxFileGivesTheChosenCertificate() throws Exception {
		File pfx = User.keypair(new File(dir.toFile(), "signer.p12"), "signer", "CN=Signer, O=Acme, C=IN");

		StoreTypeSelector frame = choosePfx(pfx);
		User.typePassword("Enter PFX password", User.PASSWORD);
		User.selectFirstCertificate();

		assertEquals("D", User.awaitState(frame));
		SignerConfig config = frame.getSignerConfig();
		X509Certificate certificate = (X509Certificate) config.getKeystore().getCertificate("signer");
		assertEquals("PKCS12", config.getStoreType());
		assertEquals("signer", config.getAlias());
		assertEquals("CN=Signer, O=Acme, C=IN", config.getSubjectDN());
		assertEquals("CN=Signer, O=Acme, C=IN", config.getIssuerDN());
		assertEquals(certificate.getSerialNumber().toString(16), config.getSerialNo());
		assertNotNull(config.getPrivateKey());
		// A finished selection disposes of the window itself.
		assertFalse(frame.isDisplayable());
	}

	@Test
	void windowsKeystoreGivesTheChosenCertificate() throws Exception {
		File store = User.keypair(new File(dir.toFile(), "windows.p12"), "mine", "CN=Windows User");
		// The WINDOWS-MY stub reads these properties when the store loads, so they must be set
		// before the store type is chosen.
		System.setProperty("windowsmy.file", store.getPath());
		System.setProperty("windowsmy.password", User.PASSWORD);

		StoreTypeSelector frame = User.chooseStoreType("Windows Keystore");
		// No password prompt comes before the certificate table for this store type.
		User.selectFirstCertificate();

		assertEquals("D", User.awaitState(frame));
		SignerConfig config = frame.getSignerConfig();
		assertEquals("WINDOWS-MY", config.getStoreType());
		assertEquals("mine", config.getAlias());
		assertNotNull(config.getPrivateKey());
	}

	@Test
	void wrongPfxPasswordEndsInError() throws Exception {
		File pfx = User.keypair(new File(dir.toFile(), "signer.p12"), "signer", "CN=Signer");

		StoreTypeSelector frame = choosePfx(pfx);
		User.typePassword("Enter PFX password", "wrong");

		assertEquals("E", User.awaitState(frame));
		// This error carries the JDK's own PKCS12 load message unchanged, unlike the written
		// end-user text for a wrong PIN.
		assertEquals("keystore password was incorrect", frame.getConfigError());
		frame.dispose();
	}

	@Test
	void cancellingTheFileOrPasswordOrClosingTheWindowEndsInCancelled() throws Exception {
		StoreTypeSelector frame = choosePfx(null);
		assertEquals("C", User.awaitState(frame));
		assertEquals("Configuration cancelled by end user", frame.getConfigError());
		frame.dispose();

		// This file never exists. Cancelling the password prompt ends the flow before the file is
		// read.
		frame = choosePfx(dir.resolve("signer.p12").toFile());
		User.answer("Enter PFX password", JOptionPane.CANCEL_OPTION);
		assertEquals("C", User.awaitState(frame));
		assertEquals("Configuration cancelled by end user", frame.getConfigError());
		frame.dispose();

		StoreTypeSelector closed = StoreTypeSelector.getInstance();
		// invokeAndWait has finished the close handling on return, so the state is checked at
		// once, without awaitState.
		User.onEdt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		assertEquals("C", closed.getConfigState());
		// Closing only hides the window, so dispose still follows.
		assertFalse(closed.isVisible());
		closed.dispose();
	}
}
