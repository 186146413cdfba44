package com.ixrotia.sam.nss.signer.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/*
 * Acts on the library's dialogs as a user would, and makes certificates with the JDK's keytool.
 */
final class User {

	/**
	 * Used for every generated store and for its key entry.
	 */
	static final String PASSWORD = "changeit";
	/**
	 * The running JDK's keytool, so the tests don't depend on PATH.
	 */
	static final String KEYTOOL = System.getProperty("java.home") + "/bin/keytool";

	/** Adds a key pair with a self-signed certificate to a PKCS12 file; extra keytool options follow. */
	static File keypair(File store, String alias, String dname, String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of(KEYTOOL, "-genkeypair", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", PASSWORD, "-alias", alias, "-dname", dname, "-keyalg",
				"RSA"));
		// Extra options come last, such as -startdate and -validity for expired or future
		// certificates.
		command.addAll(List.of(options));
		run(command.toArray(new String[0]));
		return store;
	}

	static void run(String... command) throws Exception {
		// Errors are merged into the output so that a failing command shows it in the assertion
		// message. The output is read before waitFor so a full pipe cannot block the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	/** Opens the window the way the library's caller does, picks a store type and clicks Ok. */
	static StoreTypeSelector chooseStoreType(String label) {
		StoreTypeSelector frame = StoreTypeSelector.getInstance();
		JComboBox<?> combo = find(frame.getContentPane(), JComboBox.class);
		// The Ok button is the combo box's sibling; the combo box holds an arrow button of its own.
		JButton ok = (JButton) combo.getParent().getComponent(1);
		// invokeLater, not invokeAndWait: the click opens modal dialogs, and the test thread must
		// stay free to answer them.
		SwingUtilities.invokeLater(() -> {
			combo.setSelectedItem(label);
			ok.doClick();
		});
		return frame;
	}

	static String awaitState(StoreTypeSelector frame) throws InterruptedException {
		// Gives up after 600 × 50 ms = 30 s and returns the state as it is then, so the caller's
		// assert fails.
		for (int i = 0; i < 600 && StoreTypeSelector.CONFIG_STATE_IN_PROGRESS.equals(frame.getConfigState()); i++) {
			Thread.sleep(50);
		}
		return frame.getConfigState();
	}

	/** Waits for a showing dialog with this title, any title when null, that holds such a component. */
	static <T extends Component> T await(String title, Class<T> type) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (Window window : Window.getWindows()) {
				// isShowing skips dialogs already closed with the same title from an earlier step.
				if (window.isShowing() && window instanceof Dialog
						&& (title == null || title.equals(((Dialog) window).getTitle()))) {
					T found = find(window, type);
					if (found != null) {
						return found;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + title + " with a " + type.getSimpleName());
	}

	static <T> T find(Container parent, Class<T> type) {
		for (Component child : parent.getComponents()) {
			// Searches depth-first and returns the first match, or null when nothing matches.
			T found = type.isInstance(child) ? type.cast(child)
					: child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Clicks a button of the option pane in the dialog with this title. */
	static JOptionPane answer(String title, int option) throws Exception {
		JOptionPane pane = await(title, JOptionPane.class);
		// Setting the value closes the option pane's dialog with that answer, as clicking the
		// button would.
		onEdt(() -> pane.setValue(option));
		return pane;
	}

	static void typePassword(String title, String password) throws Exception {
		JPasswordField field = await(title, JPasswordField.class);
		onEdt(() -> field.setText(password));
		answer(title, JOptionPane.OK_OPTION);
	}

	/** Picks the file in the showing file chooser, or cancels it when the file is null. */
	static void chooseFile(File file) throws Exception {
		// A null title matches the file chooser whatever title it shows.
		JFileChooser chooser = await(null, JFileChooser.class);
		onEdt(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	/** Selects the first row of the certificate table and clicks Ok; returns the table. */
	static JTable selectFirstCertificate() throws Exception {
		JTable table = await("Select Signing Certificate", JTable.class);
		// Needs at least one row. An empty table makes this throw.
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		answer("Select Signing Certificate", JOptionPane.OK_OPTION);
		return table;
	}
}
