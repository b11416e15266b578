/*
 * Checks that the running app's package and signing certificate match one of the enum's entries,
 * and in debug compile mode picks the debug server for the package instead. Each constant pairs a
 * package name with a debug server and an uppercase, colon-separated SHA-1 fingerprint.
 * validateCertificateSHA1Fingerprint computes the app's fingerprint through byte2HexFormatted and
 * compares it against those entries.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Packages allowed to use the SDK, with the debug SaaS server and the SHA1 fingerprint of their signing certificate.
 */
enum ValidSigningCert {
	SDK_DEMO_APP("com.selnenia.ddgmobilesdkdemo", "https://api.debug-saas.example", "19:CA:C9:A9:DD:2E:1C:F6:E2:BE:4A:D8:0F:42:F3:52:F5:E0:8F:B2"), DG_APP_RELEASE("com.selnenia.securelifecycle", "https://api.debug-saas.example", "19:CA:C9:A9:DD:2E:1C:F6:E2:BE:4A:D8:0F:42:F3:52:F5:E0:8F:B2"), DG_APP_PROD("com.selnenia.securelifecycle", "https://api.debug-saas.example", "56:30:94:87:1A:1C:57:D7:FA:23:A8:FA:B8:2B:DC:C4:37:C9:A0:63");

	private String mPackage;
	private String mDebugSaasServer;
	private String mSigningCert;

	private ValidSigningCert(String pack, String saasServer, String signing) {
		this.mPackage = pack;
		this.mDebugSaasServer = saasServer;
		this.mSigningCert = signing;
	}

	/**
	 * Validate if the certificate signature is the valid
	 * 
	 * @return True if it has a valid signature
	 */
	static boolean validateCertificateSHA1Fingerprint(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		// In debug compile mode the result is always true. The loop only stores the debug server
		// of the first entry, in declaration order, whose package matches, and an unknown package
		// changes nothing.
		if (SdkSession.isDebugCompileMode()) {
			try {
				ValidSigningCert[] signers = ValidSigningCert.values();
				for (ValidSigningCert signer : signers) {
					if (signer.mPackage.equalsIgnoreCase(packageName)) {
						Storage.setDebugSaasServer(signer.mDebugSaasServer);
						return true;
					}
				}
			} catch (Throwable e) {
				return true;
			}
			return true;
		}
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		Signature[] signatures = packageInfo.signatures;
		// Only the first signature of the package is checked.
		byte[] signature = signatures[0].toByteArray();
		final InputStream input = new ByteArrayInputStream(signature);
		CertificateFactory certFactory;
		try {
			certFactory = CertificateFactory.getInstance("X509");
		} catch (CertificateException e1) {
			e1.printStackTrace();
			return false;
		}
		X509Certificate x509cert = null;
		try {
			x509cert = (X509Certificate) certFactory.generateCertificate(input);
		} catch (CertificateException e1) {
			e1.printStackTrace();
			return false;
		}
		String sha1 = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			// The digest is taken over the whole encoded certificate, not just its public key.
			byte[] publicKey = digest.digest(x509cert.getEncoded());
			sha1 = byte2HexFormatted(publicKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		// If the digest failed, sha1 is null and equalsIgnoreCase returns false for every entry,
		// so the method returns false. Otherwise the fingerprint and the package must both match
		// the same entry, ignoring case.
		try {
			ValidSigningCert[] signers = ValidSigningCert.values();
			for (ValidSigningCert signer : signers) {
				if (signer.mSigningCert.equalsIgnoreCase(sha1) && signer.mPackage.equalsIgnoreCase(packageName)) {
					return true;
				}
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Turns each byte into two uppercase hex digits joined by colons; for example, {10, -1} gives
	 * "0A:FF".
	 */
	static String byte2HexFormatted(byte[] arr) {
		final StringBuilder s = new StringBuilder(arr.length * 2);

		for (int i = 0; i < arr.length; i++) {
			// Negative bytes are sign-extended, so -1 gives "ffffffff" and only its last two
			// digits are kept below; values under 16 give one digit and get a leading zero.
			String hex = Integer.toHexString(arr[i]);
			final int len = hex.length();

			if (len == 1) {
				hex = "0" + hex;
			}

			if (len > 2) {
				hex = hex.substring(len - 2, len);
			}

			s.append(hex.toUpperCase());

			if (i < (arr.length - 1)) {
				s.append(':');
			}
		}

		return s.toString();
	}

}
