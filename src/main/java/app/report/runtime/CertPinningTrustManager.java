/*
 * Validates a server certificate chain by pinning: the chain is accepted only if some certificate
 * in it has a fingerprint in the given set. Walking from the leaf upward, each certificate's
 * fingerprint is checked first. If that certificate is not pinned, it must verify against the next
 * one's public key before the walk continues. Every failure, including an empty chain, surfaces as
 * a CertificateException.
 */
package app.report.runtime;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.DefaultHttpProvider;

/**
 * <p>证书校验</p>
 */
public final class CertPinningTrustManager implements X509TrustManager {
    /**
     * Matched with contains against DefaultHttpProvider.fingerprint output, so entries must be
     * strings in that same format.
     */
    public final Set trustedFingerprints;

    public CertPinningTrustManager(Set trustedFingerprints) {
        this.trustedFingerprints = trustedFingerprints;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("X509Certificate is null or empty");
        }
        try {
            boolean trusted = false;
            for (int i = 0; i < chain.length; i++) {
                // Example: for [leaf, intermediate, root] with only the root pinned, the leaf
                // verifies against the intermediate's key, then the intermediate against the
                // root's key, and then the root's fingerprint matches.
                String finger = DefaultHttpProvider.fingerprint(chain[i]);
                if (trustedFingerprints.contains(finger)) {
                    trusted = true;
                    break;
                }
                // A pinned certificate further up counts only if each one below it is signed by
                // the next; verify throws otherwise.
                if (i + 1 < chain.length) {
                    chain[i].verify(chain[i + 1].getPublicKey());
                }
            }
            if (!trusted) {
                throw new CertificateException("Trust  certification not found");
            }
        } catch (Exception e) {
            CommonUtil.logErrorWithThrowable("DefaultBufferedHttpProvider", "", e);
            // Wraps every error, including the not-found one thrown above, so the original is kept
            // as the cause.
            throw new CertificateException(e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Returns no issuers; acceptance rests only on the pins.
        return new X509Certificate[0];
    }
}
