/*
 * Drives CertificateSelector.showCertificateSelectionDialog against PKCS12 files that keytool
 * makes in a JUnit temp folder, clicking its dialogs through User. Each dialog runs as a
 * FutureTask on the event thread while the test thread answers it. The test then checks the task's
 * result, or the message of its SignerException cause.
 */
package com.ixrotia.sam.nss.signer.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixrotia.sam.nss.signer.exception.SignerException;

class CertificateSelectorTest {

	@TempDir
	Path dir;

	private static KeyStore load(File file) throws Exception {
		return KeyStore.getInstance(file, User.PASSWORD.toCharArray());
	}

	/** Shows the dialog on the event thread, as the Ok handler does. */
	private FutureTask<String> show(KeyStore keystore) {
		// The modal dialog blocks the thread that shows it, so it goes through invokeLater; that
		// leaves the test thread free to click, and get() waits until a button ends the task.
		FutureTask<String> task = new FutureTask<>(
				() -> CertificateSelector.showCertificateSelectionDialog(keystore, User.PASSWORD.toCharArray()));
		SwingUtilities.invokeLater(task);
		return task;
	}

	private static String failure(FutureTask<String> task) {
		ExecutionException ex = assertThrows(ExecutionException.class, task::get);
		// The SignerException comes wrapped in ExecutionException; assertInstanceOf fails the test
		// if the cause has any other type.
		return assertInstanceOf(SignerException.class, ex.getCause()).getMessage();
	}

	@Test
	void listsOnlyValidCertificatesWithKeysAndReturnsTheChosenAlias() throws Exception {
		File file = new File(dir.toFile(), "mixed.p12");
		User.keypair(file, "signer", "CN=\"Signer, Test\", O=\"Acme, Inc\", C=IN");
		User.keypair(file, "expired", "CN=Expired", "-startdate", "-2y", "-validity", "30");
		User.keypair(file, "future", "CN=Future", "-startdate", "+1y");
		KeyStore keystore = load(file);
		// Adds the same certificate as an entry with no key. The table must still hold one row, so
		// neither this entry nor the expired or not yet valid key pairs may be listed.
		keystore.setCertificateEntry("trusted", keystore.getCertificate("signer"));

		FutureTask<String> chosen = show(keystore);
		JTable table = User.selectFirstCertificate();

		assertEquals("signer", chosen.get());
		assertEquals(1, table.getRowCount());
		assertEquals("Signer, Test", table.getValueAt(0, 0));
		assertEquals("Signer, Test", table.getValueAt(0, 3));
	}

	@Test
	void failsWithoutValidCertificateOnCancelAndWithoutSelection() throws Exception {
		File expired = User.keypair(new File(dir.toFile(), "expired.p12"), "old", "CN=Old", "-startdate", "-2y",
				"-validity", "30");
		assertEquals("No valid signing certificate present in selected keystore", failure(show(load(expired))));

		KeyStore keystore = load(User.keypair(new File(dir.toFile(), "valid.p12"), "signer", "CN=Signer"));
		FutureTask<String> cancelled = show(keystore);
		User.answer("Select Signing Certificate", JOptionPane.CANCEL_OPTION);
		assertEquals("Configuration cancelled by end user", failure(cancelled));

		FutureTask<String> unselected = show(keystore);
		User.answer("Select Signing Certificate", JOptionPane.OK_OPTION);
		// Ok without a selected row first shows an Error! dialog with the same text, and it must
		// be dismissed before the task fails.
		assertEquals("No DSC selected", User.answer("Error!", JOptionPane.OK_OPTION).getMessage());
		assertEquals("No DSC selected", failure(unselected));
	}
}
