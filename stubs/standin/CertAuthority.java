/*
 * Stand-in for the cert server's certificate checks, the sec server's OCSP request, the key
 * server's CSR and, plainly, the certificate authority's web sites (request, revoke, CRL). Not
 * part of the library: the CA is one key and certificate made at start; URLs are kept as given
 * and nothing is fetched.
 */
package standin;

import com.syrorex.isecurityachn.Base64;
import com.syrorex.isecurityachn.CertInfo;
import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityDataNotFoundException;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityFormatException;
import com.syrorex.isecurityachn.ISecurityIssuerNotFoundException;
import com.syrorex.isecurityachn.X500NameStruct;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/** Certificate checks, OCSP, CSR and the stand-in certificate authority of the first port. */
public class CertAuthority {

    public final KeyPair caKeys;
    public final X509Certificate caCert;
    private final List<BigInteger> revoked = new ArrayList<BigInteger>();
    private final CertStore certs;
    private final KeyServer keys;

    CertAuthority(StandInServer.Node node) throws Exception {
        certs = node.certs;
        keys = node.keys;
        caKeys = KeyServer.rsa(2048);
        String name = "CN=Stand-in CA,O=Stand-in,C=TW";
        caCert = sign(new JcaX509v3CertificateBuilder(new X500Principal(name), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 3650L * 86400000L),
                new X500Principal(name), caKeys.getPublic()), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        certs.store(caCert, CertInfo.TYPE_CA, "standin-ca", null);

        node.on(ISecurityAPI.OP_CERT_VERIFY_CERT, a -> CertStore.one(String.valueOf(verify(a.bytes(0))).getBytes()));
        node.on(ISecurityAPI.OP_CERT_VERIFY_SELF, a -> {
            X509Certificate cert = CertStore.parse(a.bytes(0));
            boolean valid;
            try {
                cert.checkValidity();
                valid = issuer(cert) != null;
            } catch (Exception ex) {
                valid = false;
            }
            return CertStore.one(String.valueOf(valid).getBytes());
        });
        node.on(ISecurityAPI.OP_CERT_VERIFY_FROM_RADB, a -> {
            CertStore.Entry e = certs.find(CertStore.name(a.bytes(0)), a.str(1));
            int status = e == null ? 3 : CertInfo.STATUS_REVOKED.equals(e.status) ? 1
                    : CertInfo.STATUS_SUSPEND.equals(e.status) ? 8
                    : e.cert.getNotAfter().before(new Date()) ? 9 : 0;
            return CertStore.one(String.valueOf(status).getBytes());
        });
        node.on(ISecurityAPI.OP_CERT_VERIFY_FROM_CRL, a -> {
            X509CRL crl = certs.ca(CertStore.name(a.bytes(0))).crl;
            if (crl == null) throw new ISecurityDataNotFoundException("no CRL of that issuer");
            return CertStore.one(String.valueOf(
                    crl.getRevokedCertificate(new BigInteger(a.str(1), 16)) == null).getBytes());
        });
        node.on(ISecurityAPI.OP_PKCS7_GET_OCSP_RQST, a -> {
            X509Certificate cert = CertStore.parse(a.bytes(0));
            OCSPReq request = new OCSPReqBuilder().addRequest(id(cert, issuer(cert))).build();
            return CertStore.one(request.getEncoded());
        });
        // 3008: the stand-in answers as the responder from what the store knows.
        node.on(ISecurityAPI.OP_CERT_VERIFY_FROM_OCSP, a -> {
            X509Certificate cert = CertStore.parse(a.bytes(0));
            try {
                CertificateID asked = new OCSPReq(a.bytes(4)).getRequestList()[0].getCertID();
                if (!asked.equals(id(cert, issuer(cert)))) throw new IllegalArgumentException("other certificate");
            } catch (Exception ex) {
                throw new ISecurityFormatException("not an OCSP request for this certificate");
            }
            CertStore.Entry e = certs.find(cert);
            int status = e == null ? 2 : CertInfo.STATUS_REVOKED.equals(e.status) ? 1
                    : CertInfo.STATUS_VALID.equals(e.status) ? 0 : 2;
            return CertStore.one(String.valueOf(status).getBytes());
        });
        node.on(ISecurityAPI.OP_KEY_GET_CSR, a -> {
            PublicKey publicKey = KeyServer.get(keys.keys, KeyServer.info("Public", "RSA", a.str(1))).publicKey;
            X500Name subject = X500Name.getInstance(new X500Principal(
                    new X500NameStruct(a.bytes(2)).getX500NameStringInverse()).getEncoded());
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.keyUsage, true, new KeyUsage(CertInfo.USAGE_SIGN.equals(a.str(3))
                    ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                    : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, publicKey)
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.privateKey(a.str(0)).privateKey));
            return CertStore.one(Base64.encode(csr.getEncoded()).getBytes());
        });
        node.on(ISecurityAPI.OP_CERT_ONLINE_REQ_CERT, a -> {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                    Base64.decode(a.str(0).replaceAll("-----[A-Z ]+-----", "")));
            Extensions requested = csr.getRequestedExtensions();
            KeyUsage usage = requested == null ? null : KeyUsage.fromExtensions(requested);
            if (usage == null) usage = new KeyUsage(KeyUsage.digitalSignature);
            Date now = new Date();
            X509Certificate cert = sign(new JcaX509v3CertificateBuilder(new JcaX509CertificateHolder(caCert).getSubject(),
                    BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000L),
                    new Date(now.getTime() + 365L * 86400000L), csr.getSubject(), csr.getPublicKey()), usage);
            return CertStore.one(Base64.encode(cert.getEncoded()).getBytes());
        });
        node.on(ISecurityAPI.OP_CERT_ONLINE_REVK_CERT, a -> {
            BigInteger serial = new BigInteger(a.str(1), 16);
            revoked.add(serial);
            CertStore.Entry e = certs.find(CertStore.name(a.bytes(0)), a.str(1));
            if (e != null) e.status = CertInfo.STATUS_REVOKED;
            return CertStore.none();
        });
        node.on(ISecurityAPI.OP_CERT_GET_CRL, a -> {
            X509v2CRLBuilder builder = new X509v2CRLBuilder(
                    new JcaX509CertificateHolder(caCert).getSubject(), new Date());
            for (BigInteger serial : revoked) {
                builder.addCRLEntry(serial, new Date(), CRLReason.privilegeWithdrawn);
            }
            X509CRL crl = new JcaX509CRLConverter().getCRL(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
            return CertStore.one(crl.getEncoded());
        });
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder builder, KeyUsage keyUsage) throws Exception {
        builder.addExtension(Extension.keyUsage, true, keyUsage);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private static CertificateID id(X509Certificate cert, X509Certificate issuer) throws Exception {
        if (issuer == null) throw new ISecurityIssuerNotFoundException("issuer not in the store");
        return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
    }

    /** The stored certificate whose key verifies this one (itself when self-signed); null when none. */
    X509Certificate issuer(X509Certificate cert) {
        String issuerName = CertStore.name(cert.getIssuerX500Principal().getName());
        List<X509Certificate> candidates = new ArrayList<X509Certificate>();
        for (CertStore.Entry e : certs.entries) {
            if (e.subject().equals(issuerName)) candidates.add(e.cert);
        }
        if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) candidates.add(cert);
        for (X509Certificate candidate : candidates) {
            try {
                cert.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception ex) {
                // not this one
            }
        }
        return null;
    }

    /** 3006: CertificateProc's status codes. */
    private int verify(byte[] data) throws ISecurityException {
        X509Certificate cert;
        try {
            cert = CertStore.parse(data);
        } catch (ISecurityException ex) {
            return 6;
        }
        try {
            cert.checkValidity();
        } catch (Exception ex) {
            return 9;
        }
        String issuerName = CertStore.name(cert.getIssuerX500Principal().getName());
        boolean issuerHeld = false;
        for (CertStore.Entry e : certs.entries) issuerHeld |= e.subject().equals(issuerName);
        if (!issuerHeld) return 10;
        if (issuer(cert) == null) return 11;
        CertStore.Entry e = certs.find(cert);
        if (e != null && CertInfo.STATUS_REVOKED.equals(e.status)) return 1;
        if (e != null && CertInfo.STATUS_SUSPEND.equals(e.status)) return 8;
        X509CRL crl = certs.ca(issuerName).crl;
        if (crl != null && crl.getRevokedCertificate(cert.getSerialNumber()) != null) return 7;
        if (e == null) return 3;
        if (CertInfo.TYPE_PARTNER.equals(e.type)) return certs.ca(issuerName).ocspUrl != null ? 4 : 5;
        return 0;
    }
}
