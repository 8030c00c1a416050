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
            for (X509Certificate cer : chain) {
                String finger = DefaultHttpProvider.fingerprint(cer);
                if (trustedFingerprints.contains(finger)) {
                    trusted = true;
                    break;
                }
            }
            if (!trusted) {
                throw new CertificateException("Trust  certification not found");
            }
        } catch (Exception e) {
            CommonUtil.logErrorWithThrowable("DefaultBufferedHttpProvider", "", e);
            throw new CertificateException(e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
