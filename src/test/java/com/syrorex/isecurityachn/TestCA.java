/*
 * Builds throwaway RSA keys, X.509 certificates and CRLs with BouncyCastle so tests can feed real
 * certificates to the library. A root TestCA signs its own certificate. sub() makes a child whose
 * certificate is signed by the parent's key, and issue() makes end certificates signed by this
 * CA's key. Every certificate goes through one private static builder. It takes a unique serial
 * from a counter shared by all instances, adds a critical key-usage extension and, for CAs only, a
 * critical basic-constraints CA flag. The static helpers turn a certificate into the Base64,
 * X500NameStruct and hex-serial forms that the library calls take.
 */
package com.syrorex.isecurityachn;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A small test CA on BouncyCastle: makes keys, certificates and CRLs for the tests. */
public class TestCA {

    /**
     * Milliseconds in a day, 86,400,000. Being a long, it keeps products such as days * DAY in
     * long arithmetic: 3650 days is 315,360,000,000 ms, far past the int range.
     */
    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Seeded from the clock and incremented before each use, so each certificate issued in one JVM
     * run gets a distinct serial, whichever TestCA issues it.
     */
    private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis());

    /**
     * The CA's key pair; its private key signs every certificate and CRL this instance produces.
     */
    public final KeyPair keys;
    /**
     * The CA's own certificate; its subject name becomes the issuer name of everything this CA
     * issues.
     */
    public final X509Certificate cert;

    /** A self-signed CA with the given name, e.g. "CN=Test CA,O=Test,C=TW". */
    public TestCA(String name) throws Exception {
        keys = rsa();
        // Self-signed: the subject key and the signing key come from one pair and the issuer
        // equals the subject. It is valid from one day back for 3650 days, so a check made right
        // away already falls inside the window.
        cert = issue(name, keys.getPublic(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign,
                new Date(System.currentTimeMillis() - DAY), 3650, keys.getPrivate(), name);
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** An end certificate for the key, valid from yesterday for the given days. */
    public X509Certificate issue(String subject, PublicKey key, int keyUsage) throws Exception {
        // Starts one day before now and lasts 365 days, so a certificate issued now runs from
        // yesterday to 364 days ahead.
        return issue(subject, key, keyUsage, new Date(System.currentTimeMillis() - DAY), 365);
    }

    /**
     * Not a CA certificate, so it carries no basic constraints. It is signed with this CA's
     * private key, and the issuer is this CA's subject in getName() form, which the builder parses
     * back into an X500Principal.
     */
    public X509Certificate issue(String subject, PublicKey key, int keyUsage, Date from, int days)
            throws Exception {
        return issue(subject, key, false, keyUsage, from, days, keys.getPrivate(),
                cert.getSubjectX500Principal().getName());
    }

    /** A subordinate CA certified by this one. */
    public TestCA sub(String name) throws Exception {
        // The child gets fresh keys, and its certificate chains to this CA; calling sub on a child
        // gives a deeper chain.
        return new TestCA(this, name);
    }

    private TestCA(TestCA parent, String name) throws Exception {
        keys = rsa();
        // Though called through parent, this resolves to the static eight-argument issue, so the
        // parent's key and subject are passed explicitly. The child is therefore not self-signed.
        cert = parent.issue(name, keys.getPublic(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign,
                new Date(System.currentTimeMillis() - DAY), 3650, parent.keys.getPrivate(),
                parent.cert.getSubjectX500Principal().getName());
    }

    private static X509Certificate issue(String subject, PublicKey key, boolean ca, int keyUsage,
            Date from, int days, PrivateKey signer, String issuer) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Principal(issuer), BigInteger.valueOf(SERIALS.incrementAndGet()), from,
                new Date(from.getTime() + days * DAY), new X500Principal(subject), key);
        // The usage bits are taken as given, usually KeyUsage constants OR'ed together, and the
        // extension is marked critical.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        // End certificates get no basic-constraints extension at all, rather than one with cA set
        // to false.
        if (ca) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /** A CRL of this CA listing the given certificates, revoked at the given time. */
    public X509CRL crl(Date revoked, X509Certificate... certs) throws Exception {
        // The issuer name is built from the DER bytes of the CA subject, so it matches the
        // certificate byte for byte without a string round trip. thisUpdate is now, and no
        // nextUpdate is set.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(
                org.bouncycastle.asn1.x500.X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()),
                new Date());
        // Each certificate becomes one entry keyed by its serial, with the same revocation date
        // and reason keyCompromise. No arguments give a signed CRL with no entries.
        for (X509Certificate c : certs) {
            builder.addCRLEntry(c.getSerialNumber(), revoked, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    public static String b64(X509Certificate cert) throws Exception {
        // Uses the library's own Base64 class in this package, not java.util.Base64.
        return Base64.encode(cert.getEncoded());
    }

    /** The library's X500NameStruct of a certificate's subject. */
    public static X500NameStruct subject(X509Certificate cert) throws Exception {
        X500NameStruct name = new X500NameStruct();
        // Filled from the RFC 2253 string of the subject.
        name.putX500NameString(cert.getSubjectX500Principal().getName());
        return name;
    }

    public static String serial(X509Certificate cert) {
        // Hex without leading zeros or prefix, in upper case: serial 255 gives "FF". This matches
        // the serial strings passed to CertificateDBProc in the tests.
        return cert.getSerialNumber().toString(16).toUpperCase();
    }
}
