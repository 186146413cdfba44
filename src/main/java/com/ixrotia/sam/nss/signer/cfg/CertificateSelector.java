/*
 * Lists the certificates of an already loaded keystore that can sign, in a modal Swing table, and
 * returns the alias of the row the user picks. An entry is kept only if it has a certificate, is
 * valid at the current time and has a key readable with the given password. Each kept alias is
 * appended to a list and to the table in the same step, so a selected row index maps straight back
 * to its alias.
 */
package com.ixrotia.sam.nss.signer.cfg;

import com.ixrotia.sam.nss.signer.exception.SignerException;
import com.ixrotia.sam.nss.signer.util.SignerUtils;

import java.awt.Dimension;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateSelector {
	private static Logger logger = LogManager.getLogger();

	/**
	 * storePass is passed unchanged to getKey, and the Windows store caller passes null. Every
	 * exception raised inside, including the SignerExceptions thrown below, reaches the caller
	 * wrapped once more by the final catch.
	 */
	public static String showCertificateSelectionDialog(KeyStore keystore, char[] storePass) throws SignerException {
		logger.debug("Initializing certificate selector");
		try {
			Enumeration<String> aliases = keystore.aliases();
			Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
			List<String> aliasesList = new ArrayList<String>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				logger.info("Read and alias {}", alias);
				X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
				if (cert == null) {
					continue;
				}
				logger.info("Issuer DN for alias {} is {}", alias, cert.getIssuerDN().toString());
				try {
					// checkValidity compares against the current time, so an expired or
					// not-yet-valid certificate throws and is only logged, never reaching the
					// table.
					cert.checkValidity();
					// A null key means the entry cannot sign and is dropped. A getKey exception
					// other than the two caught below ends the whole scan through the outer catch.
					Key priv = keystore.getKey(alias, storePass);
					if (priv != null) {
						certs.put(alias, cert);
					} else {
						logger.warn("Alias {} doesn't contain a valid private key", alias);
					}

				} catch (CertificateExpiredException e) {
					logger.warn("Certificate with alias {} is exired on {}",
							alias, cert.getNotAfter(), e);
				} catch (CertificateNotYetValidException e) {
					logger.warn("Certificate with alias {} wil be valid from {}",
							alias, cert.getNotBefore(), e);
				}
			}
			if (certs.isEmpty()) {
				logger.error("Cert map is empty, throwing exception");
				throw new SignerException("No valid signing certificate present in selected keystore", true);
			}
			JTable certViewTable = new JTable();
			DefaultTableModel model = new DefaultTableModel() {
				private static final long serialVersionUID = -7967344992420139442L;

				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			model.setColumnIdentifiers(new Object[] { "Issuing Authority", "Serial Number", "Valid Upto", "DSC Owner" });
			certViewTable.setToolTipText("Expired certificates are not shown");
			certViewTable.setShowGrid(true);
			certViewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// HashMap order is arbitrary, but aliasesList and the model rows grow together here,
			// so row i always shows the certificate of aliasesList.get(i).
			for (String al : certs.keySet()) {
				X509Certificate c = certs.get(al);
				String issuingAuthority = SignerUtils.parseIssuerDnString(c.getIssuerDN().toString()).get("CN");
				// The serial is shown in hexadecimal, so a serial of 255 appears as ff.
				String serialNum = c.getSerialNumber().toString(16);
				String validUpto = (new SimpleDateFormat("dd MMM yyyy HH:mm:ss")).format(c.getNotAfter());
				String dscOwner = SignerUtils.parseIssuerDnString(c.getSubjectDN().toString()).get("CN");
				aliasesList.add(al);
				model.addRow(new Object[] { issuingAuthority, serialNum, validUpto, dscOwner });
			}

			certViewTable.setModel(model);
			certViewTable.getColumnModel().getColumn(0).setMinWidth(200);
			certViewTable.getColumnModel().getColumn(1).setMinWidth(50);
			certViewTable.getColumnModel().getColumn(2).setMinWidth(150);
			certViewTable.getColumnModel().getColumn(3).setMinWidth(200);
			JScrollPane scrollPane = new JScrollPane(certViewTable);
			scrollPane.setPreferredSize(new Dimension(600, 150));
			int option = JOptionPane.showConfirmDialog(null, scrollPane, "Select Signing Certificate",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// OK_OPTION and YES_OPTION share the value 0, so this accepts OK, while Cancel or
			// closing the dialog throws.
			if (option != JOptionPane.YES_OPTION) {
				throw new SignerException("Configuration cancelled by end user", true);
			}
			// No row sorter is set, so the view row equals the model row that indexes aliasesList.
			// A value of -1 means OK was pressed with no row highlighted.
			int row = certViewTable.getSelectedRow();
			if (row == -1) {
				JOptionPane.showMessageDialog(null, "No DSC selected", "Error!", JOptionPane.WARNING_MESSAGE);
				throw new SignerException("No DSC selected", true);
			} else {
				return aliasesList.get(row);
			}
		} catch (Exception e) {
			throw new SignerException(e);
		}
	}

}
