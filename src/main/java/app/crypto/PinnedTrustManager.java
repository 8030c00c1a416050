/*
 * Validates a server certificate chain by pinning. Walking from the first certificate, each one
 * must be in date and signed by the next. The walk succeeds as soon as one certificate's lowercase
 * hex SHA-256 fingerprint is in the given set. Any failure, including finding no pin, is logged
 * and rethrown as CertificateException, which rejects the handshake.
 */
package app.crypto;

import android.util.Log;

import com.qihoo360.ld.sdk.util.HexUtil;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * @Description :  按证书的 SHA-256 指纹校验服务端证书链
 */
public final class PinnedTrustManager implements X509TrustManager {
    /**
     * Must hold lowercase hex strings, since computed fingerprints are lowercased before lookup;
     * the constructor stores the caller's set by reference.
     */
    public final Set fingerprints;
    public PinnedTrustManager(Set fingerprints) {
        this.fingerprints = fingerprints;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("X509Certificate is null or empty");
        }
        try {
            boolean formatted = false;
            X509Certificate previous = null;
            // Certificates after the first match are never checked: with leaf, intermediate and
            // root and only the intermediate pinned, the loop checks two and stops.
            for (X509Certificate x509Certificate : chain) {
                // The chain up to the pinned certificate must be in date, each one signed by the next.
                x509Certificate.checkValidity();
                if (previous != null) {
                    previous.verify(x509Certificate.getPublicKey());
                }
                previous = x509Certificate;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] encoded = x509Certificate.getEncoded();
                digest.update(encoded);
                // The fingerprint covers the certificate's full DER encoding, not just its public
                // key.
                String digestedStr = HexUtil.toHex(digest.digest()).toLowerCase();
                if (fingerprints.contains(digestedStr)) {
                    formatted = true;
                    break;
                }
            }
            if (!formatted) {
                throw new CertificateException("Trust  certification not found");
            }
        } catch (Exception e) {
            // This also catches the pin-miss exception thrown above, so every failure reaches the
            // caller wrapped in a further CertificateException.
            Log.e("SSLCheck",e.toString());
            throw new CertificateException(e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
