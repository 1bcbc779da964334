/*
 * Builds a TLS 1.2 socket factory that trusts a CA certificate read from the given stream. It
 * parses the certificate and stores it in an in-memory BKS keystore. It then derives trust
 * managers from that keystore and initialises an SSLContext with them.
 */
package app.mqtt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SSL认证证书
 */
public class SslSocketUtil {
    public static SSLSocketFactory getSocketFactory(InputStream caCrtFile) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLSocketFactory factory = null;
        // Bouncy Castle supplies the BKS keystore type used below; Security.addProvider returns -1
        // without adding anything when the provider is already installed, so repeated calls don't
        // stack providers.
        Security.addProvider(new BouncyCastleProvider());
        // load CA certificate
        BufferedInputStream PEMbuffIS = new BufferedInputStream(caCrtFile);
        CertificateFactory CAcf = CertificateFactory.getInstance("X.509");
        X509Certificate ca = null;
        // Each pass overwrites ca, so if the stream holds several certificates, only the last one
        // read goes into the keystore. The stream is not closed here.
        while (PEMbuffIS.available() > 0) {
            ca = (X509Certificate) CAcf.generateCertificate(PEMbuffIS);
        }

        //generate a keystore
        KeyStore store = KeyStore.getInstance("BKS");
        store.load(null, null);//initialize keystore
        store.setCertificateEntry("cert-certificate", ca);

        // trust only certificates issued by the loaded CA
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(store);
        TrustManager[] trustArray = trustManagerFactory.getTrustManagers();
        // TLS VERSION SETTING
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, trustArray, new SecureRandom());
        factory = context.getSocketFactory();
        return factory;
    }
}
