package com.ixrotia.sam.nss.signer.cfg;

import com.ixrotia.sam.nss.signer.api.SignerConfig;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * GUI to ask the end user to select the store type for signing DSC:
 * Windows Store, PKCS11 or PKCS12 file.
 */
public class StoreTypeSelector extends JFrame {

	private static final Logger logger = LogManager.getLogger();
	private static final long serialVersionUID = -9146952286127935091L;

	/**
	 * These strings go straight to KeyStore.getInstance, so each must be a keystore type name
	 * known to the installed providers.
	 */
	public static final String STORETYPE_WINDOWS_MY = "WINDOWS-MY";
	public static final String STORETYPE_PKCS11 = "PKCS11";
	public static final String STORETYPE_PKCS12 = "PKCS12";

	public static final String CONFIG_STATE_IN_PROGRESS = "I";
	public static final String CONFIG_STATE_DONE = "D";
	public static final String CONFIG_STATE_CANCELLED = "C";
	public static final String CONFIG_STATE_ERROR = "E";

	/**
	 * LinkedHashMap keeps insertion order, which fixes the combo box order and makes Windows
	 * Keystore the initial choice. Keys are the shown labels and values the store types.
	 */
	private static final Map<String, String> STORE_TYPE_MAP = new LinkedHashMap<String, String>();
	static {
		STORE_TYPE_MAP.put("Windows Keystore", STORETYPE_WINDOWS_MY);
		STORE_TYPE_MAP.put("USB e-Token", STORETYPE_PKCS11);
		STORE_TYPE_MAP.put("Pfx / P12 File", STORETYPE_PKCS12);
	}

	private static StoreTypeSelector instance;

	/**
	 * Each call builds and shows a new frame and replaces the stored instance instead of reusing
	 * it.
	 */
	public static StoreTypeSelector getInstance() {
		instance = new StoreTypeSelector();
		return instance;
	}

	private JPanel contentPanel;
	private final JComboBox<String> storeTypeComboBox;
	private JButton okBtn;
	private SignerConfig signerConfig;
	/**
	 * volatile so a thread other than the event thread that polls getConfigState sees the writes
	 * made by the listeners.
	 */
	private volatile String configState;
	private volatile String configError;

	private StoreTypeSelector() {
		logger.debug("Initializing store type selector");
		this.configState = CONFIG_STATE_IN_PROGRESS;
		contentPanel = new JPanel(new BorderLayout());
		okBtn = new JButton("Ok");
		super.setTitle("Select Store Type");
		super.setLocation(300, 300);
		super.setSize(200, 200);

		this.storeTypeComboBox = new JComboBox<String>(STORE_TYPE_MAP.keySet().toArray(new String[STORE_TYPE_MAP.size()]));
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.add(this.storeTypeComboBox, BorderLayout.NORTH);
		contentPanel.add(this.okBtn, BorderLayout.SOUTH);

		okBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				String selectedItem = (String) storeTypeComboBox.getSelectedItem();
				// The shown label is turned back into its store type through STORE_TYPE_MAP, and
				// that type picks one of the three branches below.
				final String selectedItemStoreType = STORE_TYPE_MAP.get(selectedItem);
				logger.info("Ok button clicked on store type selctor with option: {}", selectedItem);
				try {
					if (STORETYPE_WINDOWS_MY.equals(selectedItemStoreType)) {
						KeyStore keystore = KeyStore.getInstance(STORETYPE_WINDOWS_MY);
						// The Windows store is loaded with no stream or password, and null is also
						// used later as the key password.
						keystore.load(null);
						String alias = CertificateSelector.showCertificateSelectionDialog(keystore, null);
						setUpSignerConfig(selectedItemStoreType, keystore, alias, null);
					} else if (STORETYPE_PKCS11.equals(selectedItemStoreType)) {
						// The config file sits under the nss.home system property. Once written,
						// it is reused on later attempts and the driver prompt is skipped.
						File pkcs11CfgFile = new File(System.getProperty("nss.home") + File.separator + "pkcs11.cfg");
						if (!pkcs11CfgFile.exists()) {
							JFileChooser chooser = new JFileChooser("C:\\Windows\\System32");
							chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
							chooser.setMultiSelectionEnabled(false);
							JOptionPane.showMessageDialog(null, "Please select the e-Token driver file");
							int option = chooser.showOpenDialog(null);
							if (option != JFileChooser.APPROVE_OPTION) {
								configState = CONFIG_STATE_CANCELLED;
								configError = "No driver for e-Token selected";
								logger.warn("No driver for e-Token selected");
								return;
							}
							logger.debug("Driver file selected {}", chooser.getSelectedFile());
							File driverFile = chooser.getSelectedFile();
							// Writes a two-line SunPKCS11 config that names the provider and
							// points library at the chosen driver file.
							FileWriter writer = new FileWriter(pkcs11CfgFile);
							writer.write("name = eTokenAccelerator");
							writer.write(System.getProperty("line.separator"));
							writer.write("library = " + driverFile.getAbsolutePath());
							writer.close();
							logger.info("written the PKCS11 config file");
						}
						try {
							// Security.getProvider returns the unconfigured SunPKCS11 template.
							// configure returns a new provider bound to this file, which must be
							// registered before KeyStore.getInstance(PKCS11) can find it.
							Provider sunPkcs11Provider = Security.getProvider("SunPKCS11").configure(pkcs11CfgFile.getAbsolutePath());
							Security.addProvider(sunPkcs11Provider);
						} catch (ProviderException ex) {
							// A config that fails to load is deleted, so the next attempt asks for
							// the driver again instead of reusing it.
							pkcs11CfgFile.delete();
							pkcs11CfgFile.deleteOnExit();
							configState = CONFIG_STATE_ERROR;
							configError = "Error during configuration, make sure correct driver is selected";
							logger.error("Error during configuration", ex);
							return;
						}
						logger.debug("PKCS11 provider registered, prompting for e-Token PIN");
						JPasswordField pf = new JPasswordField();
						int option = JOptionPane.showConfirmDialog(null, pf, "Enter e-Token PIN",
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
						if (option == JOptionPane.YES_OPTION) {
							char etokenPass[] = pf.getPassword();
							logger.info("Password entered by user, initializing keystore");
							try {
								KeyStore keystore = KeyStore.getInstance(STORETYPE_PKCS11);
								// With a null stream the token itself is opened and the PIN logs
								// in. A wrong PIN surfaces as IOException, which the catch below
								// maps to the PIN message.
								keystore.load(null, etokenPass);
								String alias = CertificateSelector.showCertificateSelectionDialog(keystore, etokenPass);
								setUpSignerConfig(selectedItemStoreType, keystore, alias, etokenPass);
							} catch (IOException ex) {
								pkcs11CfgFile.delete();
								pkcs11CfgFile.deleteOnExit();
								logger.error("Keystore exception while loading PKCS11 keysotore, wrong pin entered", ex);
								configState = CONFIG_STATE_ERROR;
								configError = "Error while loading keystore, Please make sure correct PIN is entered";
							} catch (KeyStoreException ex) {
								pkcs11CfgFile.delete();
								pkcs11CfgFile.deleteOnExit();
								logger.error("Keystore exception while loading PKCS11 keysotore", ex);
								configState = CONFIG_STATE_ERROR;
								configError = "Error while loading keystore, Please ensure valid certificate is present and correct password entered";
							}
						} else {
							configState = CONFIG_STATE_CANCELLED;
							configError = "Configuration cancelled by end user";
						}
					} else if (STORETYPE_PKCS12.equals(selectedItemStoreType)) {
						JFileChooser chooser = new JFileChooser();
						chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
						chooser.setMultiSelectionEnabled(false);
						JOptionPane.showMessageDialog(null, "Please select the pfx file");
						int option = chooser.showOpenDialog(null);
						if (option == JFileChooser.APPROVE_OPTION) {
							File pfxFile = chooser.getSelectedFile();
							JPasswordField pf = new JPasswordField();
							option = JOptionPane.showConfirmDialog(null, pf, "Enter PFX password",
									JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
							if (option == JOptionPane.YES_OPTION) {
								char pfxPass[] = pf.getPassword();
								try {
									KeyStore keystore = KeyStore.getInstance(STORETYPE_PKCS12);
									// try-with-resources closes the pfx stream once load returns
									// or throws.
									try (FileInputStream fis = new FileInputStream(pfxFile)) {
										keystore.load(fis, pfxPass);
									}
									String alias = CertificateSelector.showCertificateSelectionDialog(keystore, pfxPass);
									setUpSignerConfig(selectedItemStoreType, keystore, alias, pfxPass);
								} catch (KeyStoreException ex) {
									logger.error("Keystore exception while loading PKCS12 keysotore", evt);
									configState = CONFIG_STATE_ERROR;
									configError = "Error while loading keystore, Please ensure valid certificate is present and correct password entered";
								}
							} else {
								configState = CONFIG_STATE_CANCELLED;
								configError = "Configuration cancelled by end user";
							}
						} else {
							configState = CONFIG_STATE_CANCELLED;
							configError = "Configuration cancelled by end user";
						}
					}
				} catch (Exception ex) {
					configState = CONFIG_STATE_ERROR;
					configError = ex.getMessage();
					logger.error("Error during configuration", ex);
				}
			}
		});

		// Closing the window sets "C", and the default close operation then hides the frame.
		super.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				logger.warn("Store type selector dialog closed by end user");
				configState = CONFIG_STATE_CANCELLED;
				configError = "Configuration cancelled by end user";
			}

		});

		super.getContentPane().add(contentPanel);
		super.setVisible(true);
		try {
			// The icon is set after the frame is shown, and any failure to read it is ignored so
			// the frame works without it.
			super.setIconImage(ImageIO.read(StoreTypeSelector.class.getResourceAsStream("/nsdl-icon.png")));
		} catch (Exception e) {
		}
		super.toFront();
		logger.debug("Store type initialized and shown to end user");

	}

	/**
	 * Fills a fresh SignerConfig for the chosen alias. configState becomes D only after every
	 * field is set, so if getKey throws the state is left for the outer catch to set to E. dispose
	 * then closes the frame without firing windowClosing.
	 */
	private final void setUpSignerConfig(String storeType, KeyStore keystore, String alias, char[] storePass)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		logger.debug("Selecting certificate from ");
		this.signerConfig = new SignerConfig();
		this.signerConfig.setStoreType(storeType);
		this.signerConfig.setKeystore(keystore);
		this.signerConfig.setAlias(alias);
		this.signerConfig.setPrivateKey((PrivateKey) keystore.getKey(alias, storePass));
		X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
		this.signerConfig.setIssuerDN(certificate.getIssuerDN().toString());
		logger.info("Retrived Issuer DN {}", this.signerConfig.getIssuerDN());
		this.signerConfig.setSubjectDN(certificate.getSubjectDN().toString());
		logger.info("Retrived Subject DN {}", this.signerConfig.getSubjectDN());
		// Stored in hexadecimal, matching the serial shown in the selection table.
		this.signerConfig.setSerialNo(certificate.getSerialNumber().toString(16));
		logger.info("Retrived Serial Number {}", this.signerConfig.getSerialNo());
		this.configState = CONFIG_STATE_DONE;
		logger.info("Config state changed to {}", configState);
		super.dispose();
	}

	public SignerConfig getSignerConfig() {
		// Throws for any state other than D, and getConfigState tells beforehand whether the call
		// will succeed.
		if (!this.configState.equals(CONFIG_STATE_DONE)) {
			throw new RuntimeException("Not configured yet");
		}
		return this.signerConfig;
	}

	public String getConfigState() {
		return configState;
	}

	/**
	 * Null if no cancel or failure has occurred. It is not cleared on success, so after a retry it
	 * can still hold an earlier message.
	 */
	public String getConfigError() {
		return configError;
	}
}
