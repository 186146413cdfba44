package windowsmy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/*
 * STAND-IN for the Windows certificate store, which only Windows has. Its KeyStore type "WINDOWS-MY"
 * is backed by a real PKCS12 file that the system properties windowsmy.file and windowsmy.password
 * name. getKey answers with the file's key whatever password is passed, as the Windows store asks
 * for none. stubs/windows-my.java.security registers it.
 */
public final class WindowsMyProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsMyProvider() {
		super("WindowsMyStandIn", "1.0", "Stand-in for the Windows certificate store");
		put("KeyStore.WINDOWS-MY", Store.class.getName());
	}

	public static final class Store extends KeyStoreSpi {

		private interface Call<T> {
			T on(KeyStore file) throws Exception;
		}

		private KeyStore file;
		private char[] password;

		private <T> T call(Call<T> call) {
			try {
				return call.on(file);
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		@Override
		public void engineLoad(InputStream stream, char[] ignored) throws IOException {
			password = System.getProperty("windowsmy.password").toCharArray();
			// Entries come from the PKCS12 file named by the two system properties, and load
			// ignores the stream and password it is given; if a property is missing, this fails
			// with NullPointerException. The real WINDOWS-MY store reads the current user's
			// certificates from Windows instead.
			try (InputStream in = new FileInputStream(System.getProperty("windowsmy.file"))) {
				file = KeyStore.getInstance("PKCS12");
				file.load(in, password);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored) {
			return call(f -> f.getKey(alias, password));
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(f -> f.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(f -> f.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(f -> f.getCreationDate(alias));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] ignored, Certificate[] chain) {
			call(f -> { f.setKeyEntry(alias, key, password, chain); return null; });
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			call(f -> { f.setKeyEntry(alias, key, chain); return null; });
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			call(f -> { f.setCertificateEntry(alias, cert); return null; });
		}

		@Override
		public void engineDeleteEntry(String alias) {
			call(f -> { f.deleteEntry(alias); return null; });
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(f -> f.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(f -> f.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(f -> f.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(f -> f.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(f -> f.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(f -> f.getCertificateAlias(cert));
		}

		@Override
		public void engineStore(OutputStream stream, char[] ignored) {
			call(f -> { f.store(stream, password); return null; });
		}
	}
}
