/*
 * Decides whether a signed license file unlocks the full program, and tracks trial periods.
 * loadLicense finds the license file, copies its expiry date, purchase date and enabled features
 * out of the text, and checks a DSA signature over that text with a bundled public key. The expiry
 * and purchase-age checks run only after the signature is valid, and they read the static date
 * fields that loadLicense filled. The trial checks stand apart: one stores a first-run time in
 * user preferences, one in a file in the home directory, and one counts from a fixed build date.
 */
package codegen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class LicenseChecker {

	/**
	 * This value is fed to the verifier after the license text, so a license verifies only for
	 * this value.
	 */
	private static final String version = "1.x";
	private static final String buildDate = "29.07.2023";

	/**
	 * loadLicense appends characters to these fields, and an empty value means the field was
	 * absent from the license.
	 */
	private static String expiryDate = "";
	private static String purchaseDate = "";

	public LicenseChecker() {
	}

	private PublicKey loadPublicKey() {
		PublicKey result = null;
		try {
			/*
			 * read keys
			 */
			InputStream is = this.getClass().getResourceAsStream("default.dat");
			/* get the size and create an array */
			int size = is.available();
			byte data[] = new byte[size];
			/* read the contents into the array */
			int num_read = is.read(data);
			// available() gives the resource size, but read may return fewer bytes, so the loop
			// keeps reading into the rest of the array until it is full.
			while (num_read != size) {
				num_read += is.read(data, num_read, size - num_read);
			}
			is.close();
			/* create the key */
			X509EncodedKeySpec ks = new X509EncodedKeySpec(data);
			KeyFactory kf = KeyFactory.getInstance("DSA", "SUN");
			result = kf.generatePublic(ks);
		} catch (Exception e) {
			// Any failure, a missing resource included, leaves the key null, and loadLicense then
			// verifies with it.
			System.err.print("Info: Can not find default.dat file\n");
		}
		return result;
	}

	/**
	 * Each byte takes a five-character group whose third and fourth characters are the hex digits.
	 * The length formula lets the last group lack its trailing separator, so a 14-character string
	 * of three groups gives (14 + 1) / 5 = 3 bytes.
	 */
	public final byte[] hexToBytes(String str) {
		int len = (str.length() + 1) / 5;
		byte[] bytes = new byte[len];
		int strindex = 0;
		for (int i = 0; strindex < str.length(); i++) {
			String byteString = str.substring(strindex + 2, strindex + 4);

			Integer intVal = Integer.parseInt(byteString, 16);

			byte b = intVal.byteValue();

			bytes[i] = (byte) (b & 0xFF);
			strindex += 5;
		}
		return bytes;
	}

	/**
	 * Adds sixty days to the build date and returns true only when the dd.MM.yyyy text of that day
	 * equals today's, or when the build date cannot be parsed.
	 */
	final boolean isTrialExpired() {

		boolean result;
		Date currentDate = new Date();
		Date expirationDate = null;
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(currentDate);

		try {
			expirationDate = (Date) format.parse(buildDate);
			gc.setTime(expirationDate);
			gc.add(GregorianCalendar.DAY_OF_MONTH, 60);

			expirationDate = gc.getTime();

			String todayDate = format.format(currentDate);
			String expirationDate2 = format.format(expirationDate);

			result = (todayDate.toString().equals(expirationDate2.toString()));
		} catch (ParseException pe) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true when there is no purchase date, when either date fails to parse, or when the
	 * purchase date is not after the release date from CodegenConfig, so a purchase on the release
	 * day itself counts as too old.
	 */
	private boolean isPurchaseTooOld() {
		boolean result;

		// If the license does not contain a purchase date, it is too old.
		if (CodegenConfig.getInstance().isSilent()) {
			System.out.println("Purchase date found is: " + purchaseDate);
			System.out.println("Oldest allowed purchase date is: " + CodegenConfig.getInstance().getReleaseDate());
		}

		if (purchaseDate.isEmpty()) {
			return true;

		}

		Date purchaseD = null;
		Date expiryD = null;

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		try {

			expiryD = dateFormat.parse(CodegenConfig.getInstance().getReleaseDate());
			purchaseD = dateFormat.parse(purchaseDate);

		} catch (ParseException pe) {
			System.out.println("Exception while parsing the a license relevant date. Issue a bug report.");
			return true;
		}

		result = !purchaseD.after(expiryD);

		return result;
	}

	/**
	 * An absent or unparsable expiry date means the license never expires. A parsed date falls at
	 * the start of its day, so any moment on that day already counts as expired.
	 */
	private boolean isLicenseExpired() {
		boolean result;

		if (CodegenConfig.getInstance().isSilent()) {
			System.out.println("Expiry date found is: " + expiryDate);
		}

		if (expiryDate.isEmpty()) {
			return false;

		}

		Date t1 = new Date();

		Date t2 = null;

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		try {

			t2 = (Date) dateFormat.parse(expiryDate);

			System.out.println("This license expires " + t2);

		} catch (ParseException pe) {
			return false;
		}

		if (CodegenConfig.getInstance().isSilent()) {
			System.out.println("Today=" + t1 + " ; Expiry Date = " + t2);
		}

		result = t1.after(t2);

		return result;
	}

	/**
	 * Checks the trial period stored in the user preferences.
	 *
	 * @return true if the trial period of 30 days is over
	 */
	final boolean isPrefsTrialExpired() {
		boolean result = false;

		// The first call finds no key, records the current time and returns false, and later calls
		// measure from that stored time. A preferences store that cannot be read counts as
		// expired.
		Preferences preferences = Preferences.userRoot().node("sila");
		String keys[];
		try {
			keys = preferences.keys();
		} catch (BackingStoreException e) {
			return true;
		}

		int length = keys.length;
		boolean found = false;
		for (int i = 0; i < length; i++) {
			if (keys[i].equals("sila")) {
				found = true;
			}
		}

		String time = "";
		if (!found) { // not found, so initialize
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			long currMSeconds = cal.getTimeInMillis();
			preferences.put("sila", Long.valueOf(currMSeconds).toString());
		} else { // found, so check
			time = preferences.get("sila", time);
			long startMSeconds = Long.valueOf(time);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			long currMSeconds = cal.getTimeInMillis();

			// Elapsed milliseconds are turned into seconds and compared with thirty days, 30 × 24
			// × 60 × 60 = 2,592,000 seconds.
			if (((currMSeconds - startMSeconds) / 1000) >= (30 * 24 * 60 * 60)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Uses the same timestamp scheme as the preferences check, but keeps it in a .sila file in the
	 * home directory. A missing file, a missing key (Long.valueOf of the empty default throws) or
	 * a bad value lands in the catch, which writes a fresh timestamp and leaves the result false.
	 */
	final boolean isFileTrialExpired() {
		boolean result = false;
		String filename = System.getProperty("user.home") + File.separator + ".sila";

		try {
			File f = new File(filename);
			FileInputStream is;
			is = new FileInputStream(f);

			Properties properties = new Properties();
			properties.load(is);

			String timeStr = "";
			timeStr = properties.getProperty("sila", timeStr);
			long startMSeconds = Long.valueOf(timeStr);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			long currMSeconds = cal.getTimeInMillis();

			if (((currMSeconds - startMSeconds) / 1000) >= (30 * 24 * 60 * 60)) {
				result = true;
			}
		} catch (Exception e2) {
			try {
				Properties properties = new Properties();

				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				long currMSeconds = cal.getTimeInMillis();
				properties.put("sila", Long.valueOf(currMSeconds).toString());

				File f = new File(filename);
				FileOutputStream os = new FileOutputStream(f);
				properties.store(os, "Dont't change manually");
			} catch (Exception e) {
				System.out.println("Error storing properties\n");
				e.printStackTrace();
			}
		} // end catch

		return result;
	}

	/* Loads the license file, reads its dates and features and verifies its signature */
	final void loadLicense() {
		String fileName = "";
		try {
			PublicKey pk = loadPublicKey();

			// Use the configured license path if set, otherwise the user's
			// License.txt if found, if not the one next to the codegen installation.
			if (CodegenConfig.getInstance().isOutputNameSet()) {
				fileName = CodegenConfig.getInstance().getOutputFileName();
				GeneratorLog.logger.log(Level.INFO, "User defined license path =" + fileName);
			} else {
				fileName = System.getProperty("user.home") + File.separator + "License.txt";
				File licenseFile = new File(fileName);
				if (!licenseFile.exists() || !licenseFile.isFile()) {
					URL url = this.getClass().getResource("/codegen/default.cfg");
					String decodedURL = URLDecoder.decode(url.getFile(), System.getProperty("file.encoding"));
					if (CodegenConfig.getInstance().isSilent()) {
						System.out.println("url=" + url);
						System.out.println("decodedURL=" + decodedURL);
					}
					// When the resource lives inside codegen.jar, the directory holding the jar is
					// kept and the URL scheme is stripped, so
					// file:/opt/app/codegen.jar!/codegen/default.cfg gives /opt/app/License.txt.
					// Otherwise the directory above the codegen folder is used.
					int index = decodedURL.indexOf("codegen.jar!/codegen/default.cfg");
					if (index > 0) {
						fileName = decodedURL.substring(0, index) + "License.txt";
						if (fileName.startsWith("jar:file:")) {
							fileName = fileName.substring(9);
						} else if (fileName.startsWith("file:")) {
							fileName = fileName.substring(5);
						}
					} else {
						index = decodedURL.indexOf("/codegen/default.cfg");
						fileName = decodedURL.substring(0, index) + System.getProperty("file.separator")
								+ "License.txt";
					}
				}
			}
			String encodedData2 = null;

			byte[] raw = null;
			FileInputStream f = new FileInputStream(fileName);

			byte[] signedMessageBytes = new byte[f.available()];
			f.read(signedMessageBytes);
			encodedData2 = new String(signedMessageBytes);

			// Begin of signature block
			int start = encodedData2.indexOf("-- Begin Signature --\n");
			// End of signature block
			int end = encodedData2.indexOf("\n-- End Signature --");

			// Load Expiry Date
			int pos = encodedData2.indexOf("Expiry Date");
			// A field counts only if its label lies before the signature block and not at index 0.
			// Its value starts two characters after the label and runs to the next newline, and a
			// missing newline throws into the demo-mode handler.
			if (pos > 0 && pos < start) {
				int offset = pos + "Expiry Date".length();
				++offset; // :
				++offset; // \s
				while (encodedData2.charAt(offset) != '\n') {
					expiryDate += encodedData2.charAt(offset);
					++offset;
				}
			}
			// Load Enabled Features
			pos = encodedData2.indexOf("Enabled Features");
			String enabledFeatures = null;
			if (pos > 0 && pos < start) {
				enabledFeatures = "";
				int offset = pos + "Enabled Features".length();
				++offset; // :
				++offset; // \s
				while (encodedData2.charAt(offset) != '\n') {
					enabledFeatures += encodedData2.charAt(offset);
					++offset;
				}
			}

			// Load Purchase Date
			pos = encodedData2.indexOf("Purchase Date");
			if (pos > 0 && pos < start) {
				int offset = pos + "Purchase Date".length();
				++offset; // :
				++offset; // \s
				while (encodedData2.charAt(offset) != '\n') {
					purchaseDate += encodedData2.charAt(offset);
					++offset;
				}
			}

			String sigType = "-- Begin Signature --\n";

			// Signed text
			String mailtxt = encodedData2.substring(0, start);
			String signature = encodedData2.substring(start);
			raw = hexToBytes(
					signature.substring(sigType.length(), signature.indexOf("\n-- End Signature --")));

			// Prepare for verifying
			byte[] msgBytes = mailtxt.getBytes();

			// create a signing algorithm, sha1 signature of DSA
			java.security.Signature sig = java.security.Signature.getInstance("SHA1withDSA", "SUN");
			sig.initVerify(pk);
			sig.update(msgBytes);
			sig.update(version.getBytes());

			// Features are enabled for any valid signature, even when the date checks then fail.
			// setReady(false) is reached only when the license is neither expired nor too old for
			// the release date.
			if (sig.verify(raw)) {
				if (enabledFeatures != null) {
					CodegenConfig.getInstance().enableSpecialFeatures(enabledFeatures);
				}
				if (isLicenseExpired()) {
					System.out.println("Your License is expired.");
				} else {
					if (isPurchaseTooOld()) {
						System.out.println("Your License is too old for this VERSION.");
					} else {
						CodegenConfig.getInstance().setReady(false);
					}
				}
			} else {
				System.out.println("License invalid.");
			}
			f.close();
		} catch (Exception e) {
			// Any exception from locating, reading, parsing or verifying ends here, and the
			// message shows the path that was tried.
			System.out.println("Can't find the License.txt file or invalid file. Codegen is running in demo mode");
			System.out.println("Expected license file location: " + fileName);

		}
	}

}
