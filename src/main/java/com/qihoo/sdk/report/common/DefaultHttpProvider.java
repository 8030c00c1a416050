/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the whole body as a
 * buffered response. Both verbs go through request, which sets headers and timeouts. For HTTPS it
 * can pin certificates against QHConfig.pinnedKeys, then writes any body, reads the response as
 * UTF-8 and disconnects. Pinning replaces the trust manager and adds a hostname verifier. The
 * verifier needs the platform host name check to pass and one chain certificate whose SHA-256
 * fingerprint is in the pinned set.
 */
package com.qihoo.sdk.report.common;

import com.qihoo.sdk.report.HttpBufferedProvider;
import com.qihoo.sdk.report.HttpBufferedResponse;
import com.qihoo.sdk.report.QHConfig;

import app.report.runtime.BufferedResponse;
import app.report.runtime.CertPinningTrustManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class DefaultHttpProvider implements HttpBufferedProvider {
    @Override
    public final HttpBufferedResponse doGet(String url, Map<String, String> properties) throws Exception {
        return request(url, "GET", properties, null);
    }

    @Override
    public final HttpBufferedResponse doPost(String url, Map<String, String> properties, byte[] bytes) throws Exception {
        return request(url, "POST", properties, bytes);
    }

    private HttpBufferedResponse request(String url, String method, Map<String, String> properties, byte[] bytes) throws Exception {
        // openConnection does not connect yet, so all settings below must come before
        // getOutputStream or getResponseCode.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        if (properties != null)
            for (String key : properties.keySet())
                conn.setRequestProperty(key, properties.get(key));

        // Connect timeout 45 s, read timeout 60 s.
        conn.setConnectTimeout(45000);
        conn.setReadTimeout(60000);
        conn.setAllowUserInteraction(false);
        // Redirects are not followed, so a 3xx status comes back to the caller as its code.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // A copy, so this request uses one snapshot of the pins even if QHConfig.pinnedKeys
        // changes meanwhile.
        Set<String> pinnedKeys = new HashSet<String>(QHConfig.pinnedKeys);
        if (conn instanceof HttpsURLConnection) {
            // With no pins, the platform's default TLS checks apply.
            if (!pinnedKeys.isEmpty()) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                try {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{new CertPinningTrustManager(pinnedKeys)}, new SecureRandom());
                    SSLSocketFactory factory = sslContext.getSocketFactory();
                    httpsConn.setSSLSocketFactory(factory);
                    httpsConn.setHostnameVerifier(new PinnedHostnameVerifier(pinnedKeys));
                } catch (Exception e) {
                    // If building the pinned context fails, this is logged and the connection
                    // keeps the default socket factory and verifier.
                    CommonUtil.logErrorWithThrowable("DefaultBufferedHttpProvider", "", e);
                }
            }
        }

        if (bytes != null) {
            OutputStream os = null;
            long length = bytes.length;

            // Fixed-length streaming sends the body without buffering it and needs exactly length
            // bytes written.
            conn.setFixedLengthStreamingMode(length);

            conn.setRequestProperty("Content-Length", String.valueOf(length));
            conn.setDoOutput(true);
            os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
        }

        int code = -1;
        String res = null;
        try {
            // HttpURLConnection throws from getInputStream on error statuses, so those also end
            // here wrapped in an Exception; disconnect runs in every case.
            code = conn.getResponseCode();
            res = CommonUtil.readStreamToString(conn.getInputStream(), "UTF-8");
        } catch(Throwable throwable) {
            throw new Exception(throwable);
        } finally {
            conn.disconnect();
        }

        return new BufferedResponse(this, code, res);
    }

    /**
     * Hashes the certificate's encoded form with SHA-256 and returns 64 lowercase hex characters,
     * the form pinned keys are compared in.
     */
    public static String fingerprint(Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(certificate.getEncoded());
        return CommonUtil.bytesToHex(digest).toLowerCase();
    }

    static final class PinnedHostnameVerifier implements HostnameVerifier {
        public final Set<String> pinnedKeys;

        public PinnedHostnameVerifier(Set<String> keys) {
            this.pinnedKeys = keys;
        }

        @Override
        public final boolean verify(String sslHost, SSLSession session) {
            try {
                // The pin is checked besides the platform's host name check, not instead of it.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(sslHost, session)) {
                    return false;
                }
                Certificate[] certs = session.getPeerCertificates();
                // One matching certificate anywhere in the peer chain is enough.
                for (Certificate cert : certs) {
                    String key = fingerprint(cert);
                    if (pinnedKeys.contains(key)) {
                        return true;
                    }
                }
            } catch (Throwable e) {
            }
            // Any error, or no match, rejects the host.
            return false;
        }
    }
}
