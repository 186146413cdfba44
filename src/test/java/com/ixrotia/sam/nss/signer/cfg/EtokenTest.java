/*
 * Runs the USB e-Token choice of StoreTypeSelector end to end against one SoftHSM2 token made for
 * the whole class. makeToken creates that token and copies a keytool-made key pair into it through
 * SunPKCS11. Each test points nss.home at a fresh temp folder, where the selector keeps
 * pkcs11.cfg. The states C, E and D returned by awaitState go with the cancel message, the error
 * messages and a finished SignerConfig.
 */
package com.ixrotia.sam.nss.signer.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.ixrotia.sam.nss.signer.api.SignerConfig;

/*
 * The e-Token is a SoftHSM2 token that the build's SOFTHSM2_CONF places under target/. A PKCS#11
 * login lasts for the whole JVM, so the wrong PIN is tried before the right one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EtokenTest {

	private static final File DRIVER = new File("/usr/lib/softhsm/libsofthsm2.so");
	private static final String PIN = "1234";
	/**
	 * Static because makeToken fills it once, and the second test reads the expected serial number
	 * back from this file.
	 */
	private static File pfx;

	@TempDir
	Path nssHome;

	private File pkcs11Cfg;

	@BeforeAll
	static void makeToken() throws Exception {
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "tokens");
		if (conf.getParentFile().exists()) {
			try (Stream<Path> old = Files.walk(conf.getParentFile().toPath())) {
				// Reverse order deletes each file before its folder. This clears tokens left by an
				// earlier run, so --init-token starts from an empty token directory.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		tokens.mkdirs();
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\n");
		User.run("softhsm2-util", "--init-token", "--free", "--label", "signer", "--pin", PIN, "--so-pin", "5678");
		pfx = User.keypair(new File(conf.getParentFile(), "token.p12"), "token", "CN=Token Signer");
		File importCfg = new File(conf.getParentFile(), "import.cfg");
		Files.writeString(importCfg.toPath(), "name = import\nlibrary = " + DRIVER + "\n");
		// keytool logs in with the user PIN and writes the key pair under alias token, the alias
		// the second test expects.
		User.run(User.KEYTOOL, "-importkeystore", "-srckeystore", pfx.getPath(),
				"-srcstoretype", "PKCS12", "-srcstorepass", User.PASSWORD, "-destkeystore", "NONE", "-deststoretype",
				"PKCS11", "-addprovider", "SunPKCS11", "-providerArg", importCfg.getPath(), "-deststorepass", PIN);
	}

	@BeforeEach
	void setNssHome() {
		// Runs before every test, since each test gets its own nssHome and the selector looks
		// there for pkcs11.cfg.
		System.setProperty("nss.home", nssHome.toString());
		pkcs11Cfg = new File(nssHome.toFile(), "pkcs11.cfg");
	}

	private static StoreTypeSelector chooseDriver(File driver) throws Exception {
		// Without pkcs11.cfg the selector first shows a Message dialog, then a file chooser for
		// the driver library.
		StoreTypeSelector frame = User.chooseStoreType("USB e-Token");
		User.answer("Message", JOptionPane.OK_OPTION);
		User.chooseFile(driver);
		return frame;
	}

	@Test
	@Order(1)
	void cancelledPinWrongPinAndWrongDriverLeaveNoLogin() throws Exception {
		// With pkcs11.cfg present the driver is not asked for: the PIN prompt comes first.
		Files.writeString(pkcs11Cfg.toPath(), "name = eTokenAccelerator\nlibrary = " + DRIVER + "\n");
		StoreTypeSelector frame = User.chooseStoreType("USB e-Token");
		User.answer("Enter e-Token PIN", JOptionPane.CANCEL_OPTION);
		assertEquals("C", User.awaitState(frame));
		assertEquals("Configuration cancelled by end user", frame.getConfigError());
		frame.dispose();

		frame = User.chooseStoreType("USB e-Token");
		User.typePassword("Enter e-Token PIN", "0000");
		assertEquals("E", User.awaitState(frame));
		assertEquals("Error while loading keystore, Please make sure correct PIN is entered", frame.getConfigError());
		// The wrong PIN removed the pkcs11.cfg written above, so the next attempt asks for the
		// driver again.
		assertFalse(pkcs11Cfg.exists());
		frame.dispose();

		File notADriver = Files.writeString(nssHome.resolve("not-a-driver.so"), "no library").toFile();
		// A file that is not a library ends in an error without any PIN prompt, and leaves no
		// pkcs11.cfg.
		frame = chooseDriver(notADriver);
		assertEquals("E", User.awaitState(frame));
		assertEquals("Error during configuration, make sure correct driver is selected", frame.getConfigError());
		assertFalse(pkcs11Cfg.exists());
		frame.dispose();
	}

	@Test
	@Order(2)
	void etokenGivesTheChosenCertificate() throws Exception {
		StoreTypeSelector frame = chooseDriver(DRIVER);
		User.typePassword("Enter e-Token PIN", PIN);
		User.selectFirstCertificate();

		assertEquals("D", User.awaitState(frame));
		SignerConfig config = frame.getSignerConfig();
		KeyStore file = KeyStore.getInstance(pfx, User.PASSWORD.toCharArray());
		assertEquals("PKCS11", config.getStoreType());
		assertEquals("token", config.getAlias());
		assertEquals(((X509Certificate) file.getCertificate("token")).getSerialNumber().toString(16), config.getSerialNo());
		// On success the pkcs11.cfg naming the chosen driver stays. The first test shows that such
		// a file skips the driver prompt.
		assertTrue(Files.readString(pkcs11Cfg.toPath()).contains("library = " + DRIVER));
	}
}
