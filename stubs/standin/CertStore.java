/*
 * Stand-in for the certificate store of the cert server. Not part of the library: it keeps the
 * certificates, the per-CA settings and the transaction records in memory.
 */
package standin;

import com.syrorex.isecurityachn.Base64;
import com.syrorex.isecurityachn.CertInfo;
import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityCertNotFoundException;
import com.syrorex.isecurityachn.ISecurityDataNotFoundException;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityExpiredException;
import com.syrorex.isecurityachn.ISecurityFormatException;
import com.syrorex.isecurityachn.RSAKeyValue;
import com.syrorex.isecurityachn.X500NameStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The certificate store operations of the first port. */
public class CertStore {

    /** One stored certificate. */
    public static class Entry {
        public final X509Certificate cert;
        public String type;
        public String status = CertInfo.STATUS_VALID;
        public String nameId;
        public String keyLabel;

        Entry(X509Certificate cert, String type) {
            this.cert = cert;
            this.type = type;
        }

        String issuer() {
            return name(cert.getIssuerX500Principal().getName());
        }

        String subject() {
            return name(cert.getSubjectX500Principal().getName());
        }

        String serial() {
            return CertStore.serial(cert.getSerialNumber());
        }
    }

    /** What the store keeps per CA (issuer name). */
    public static class CaInfo {
        String crlUrl;
        String ocspUrl;
        public X509CRL crl;
        String renewString;
        final String[][] ocspCerts = new String[3][];
    }

    /** One transaction record (4023), its seven fields as sent. */
    public static class TxRecord {
        public final byte[][] fields = new byte[7][];

        public String field(int i) {
            return new String(fields[i]);
        }
    }

    public final List<Entry> entries = new ArrayList<Entry>();
    public final Map<String, CaInfo> cas = new HashMap<String, CaInfo>();
    public final List<TxRecord> records = new ArrayList<TxRecord>();
    private String defaultOcspUrl;

    CertStore(StandInServer.Node node) {
        node.on(ISecurityAPI.OP_CERT_ANLZ_CERT, a -> one(info(parse(a.bytes(0)))));
        node.on(ISecurityAPI.OP_CERT_ANLZ_CERT_PKCS7, a -> one(info(endCert(parseAll(a.bytes(0))))));
        node.on(ISecurityAPI.OP_CERT_GET_CERT_PUBLICKEY, a -> one(publicKey(parse(a.bytes(0)))));
        node.on(ISecurityAPI.OP_CERTDB_SERL, a -> one(Base64.encode(get(a, 0).cert.getEncoded()).getBytes()));
        node.on(ISecurityAPI.OP_CERTDB_KEYLABEL_SERL, a -> one(required(get(a, 0).keyLabel, "key label").getBytes()));
        node.on(ISecurityAPI.OP_CERTDB_SBJ_AND_USAGE, a -> list(e -> e.issuer().equals(name(a.bytes(0)))
                && e.subject().equals(name(a.bytes(1))) && a.str(2).equals(usage(e.cert))
                && a.str(3).equals(oldNew(e))));
        node.on(ISecurityAPI.OP_CERTDB_ALL_SELF_CERT, a -> list(e -> CertInfo.TYPE_SELF.equals(e.type)));
        node.on(ISecurityAPI.OP_CERTDB_ALL_PRTN_CERT, a -> list(e -> CertInfo.TYPE_PARTNER.equals(e.type)));
        node.on(ISecurityAPI.OP_CERTDB_ALL_CA_CERT, a -> list(e -> CertInfo.TYPE_CA.equals(e.type)));
        node.on(ISecurityAPI.OP_CERTDB_SBJ_PRTN_CERT, a -> list(e -> CertInfo.TYPE_PARTNER.equals(e.type)
                && e.subject().equals(name(a.bytes(0)))));
        node.on(ISecurityAPI.OP_CERTDB_SBJCN_PRTN, a -> list(e -> CertInfo.TYPE_PARTNER.equals(e.type)
                && a.str(0).equals(struct(e.subject()).commonName)));
        node.on(ISecurityAPI.OP_CERTDB_CERT_CHAIN, a -> {
            CertInfo user = new CertInfo();
            user.putBytes(a.bytes(0));
            return chain(user);
        });
        node.on(ISecurityAPI.OP_CERTDB_EXPIRED_CERT, a -> {
            Date limit = day(a.str(0));
            return list(e -> e.cert.getNotAfter().before(limit));
        });
        node.on(ISecurityAPI.OP_CERTDB_RMV_CERT_EXPR, a -> {
            Date limit = day(a.str(0));
            entries.removeIf(e -> e.cert.getNotAfter().before(limit));
            return none();
        });
        node.on(ISecurityAPI.OP_CERTDB_LOAD_SELF_CERT, a -> none(load(a.bytes(0), CertInfo.TYPE_SELF, null, a.str(1))));
        node.on(ISecurityAPI.OP_CERTDB_LOAD_PRTN_CERT,
                a -> none(load(a.bytes(0), CertInfo.TYPE_PARTNER, a.str(1), null)));
        node.on(ISecurityAPI.OP_CERTDB_LOAD_CA_CERT, a -> none(load(a.bytes(0), CertInfo.TYPE_CA, a.str(1), null)));
        node.on(ISecurityAPI.OP_CERTDB_LOAD_SELF_CERT_P7B, a -> {
            List<X509Certificate> certs = parseAll(a.bytes(0));
            X509Certificate end = endCert(certs);
            for (X509Certificate cert : certs) {
                // A chain CA the store already holds keeps its entry.
                if (cert != end && find(cert) != null) continue;
                store(cert, cert == end ? CertInfo.TYPE_SELF : CertInfo.TYPE_CA, null,
                        cert == end ? a.str(1) : null);
            }
            return none();
        });
        node.on(ISecurityAPI.OP_CERTDB_IMPORT_PKCS12, a -> {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(new ByteArrayInputStream(a.bytes(1)), a.str(0).toCharArray());
            X509Certificate cert = (X509Certificate) p12.getCertificate(KeyServer.keyAlias(p12));
            // The store takes no own certificate that is outside its dates.
            try {
                cert.checkValidity();
            } catch (Exception ex) {
                throw new ISecurityExpiredException(ex.getMessage());
            }
            return none(store(cert, CertInfo.TYPE_SELF, null, a.str(2)));
        });
        node.on(ISecurityAPI.OP_CERTDB_EXPORT_PKCS12, a -> {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            p12.setKeyEntry("key", KeyServer.pkcs8(a.bytes(0)), a.str(2).toCharArray(),
                    new Certificate[] {parse(a.bytes(1))});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p12.store(out, a.str(2).toCharArray());
            return one(out.toByteArray());
        });
        node.on(ISecurityAPI.OP_CERTDB_IMPORT_ENC_CERT_P7B, a -> {
            X509Certificate cert = endCert(parseAll(a.bytes(0)));
            store(cert, CertInfo.TYPE_SELF, null, a.str(1));
            return one(Base64.encode(cert.getEncoded()).getBytes());
        });
        node.on(ISecurityAPI.OP_CERTDB_UPDATE_STTS, a -> {
            get(a, 0).status = a.str(2);
            return none();
        });
        node.on(ISecurityAPI.OP_CERTDB_UPDATE_CRL, a -> {
            try {
                ca(a.bytes(0)).crl = (X509CRL) CertificateFactory.getInstance("X.509")
                        .generateCRL(new ByteArrayInputStream(a.bytes(1)));
            } catch (Exception ex) {
                throw new ISecurityFormatException("not a CRL: " + ex.getMessage());
            }
            return none();
        });
        node.on(ISecurityAPI.OP_CERTDB_CRLURL, a -> one(required(ca(a.bytes(0)).crlUrl, "CRL URL").getBytes()));
        node.on(ISecurityAPI.OP_CERTDB_SET_CRLURL, a -> none(ca(a.bytes(0)).crlUrl = a.str(1)));
        node.on(ISecurityAPI.OP_CERTDB_OCSPURL, a -> one(required(ca(a.bytes(0)).ocspUrl != null
                ? ca(a.bytes(0)).ocspUrl : defaultOcspUrl, "OCSP URL").getBytes()));
        node.on(ISecurityAPI.OP_CERTDB_SET_OCSPURL, a -> none(ca(a.bytes(0)).ocspUrl = a.str(1)));
        node.on(ISecurityAPI.OP_CERTDB_SET_DFLT_OCSP, a -> none(defaultOcspUrl = a.str(0)));
        node.on(ISecurityAPI.OP_CERTDB_RMV_CERT_SERL, a -> none(entries.remove(get(a, 0))));
        node.on(ISecurityAPI.OP_CERTDB_INSERT_ISEC_OPRT, a -> {
            TxRecord record = new TxRecord();
            for (int i = 0; i < 7; i++) {
                record.fields[i] = a.bytes(i);
            }
            records.add(record);
            return none();
        });
        for (int i = 0; i < 3; i++) {
            final int which = i;
            node.on(ISecurityAPI.OP_CERTDB_OCSP_SIGNER_CERT + i, a -> {
                String[] ref = ca(a.bytes(0)).ocspCerts[which];
                if (ref == null) {
                    throw new ISecurityCertNotFoundException("no OCSP certificate set");
                }
                return one(Base64.encode(get(ref[0], ref[1]).cert.getEncoded()).getBytes());
            });
            node.on(ISecurityAPI.OP_CERTDB_SET_OCSP_SIGNER_CERT_ISSR_SERL + i,
                    a -> none(ca(a.bytes(0)).ocspCerts[which] =
                            new String[] {name(a.bytes(1)), a.str(2)}));
        }
        node.on(ISecurityAPI.OP_CERTDB_CA_RENEW_STRING,
                a -> one(required(ca(a.bytes(0)).renewString, "renew string").getBytes()));
        node.on(ISecurityAPI.OP_CERTDB_SET_CA_RENEW_STRING, a -> none(ca(a.bytes(0)).renewString = a.str(1)));
        node.on(ISecurityAPI.OP_CERTDB_CRL_CERT, a -> {
            Entry caEntry = null;
            for (Entry e : entries) {
                if (CertInfo.TYPE_CA.equals(e.type) && a.str(0).equals(e.nameId)) caEntry = e;
            }
            X509CRL crl = caEntry == null ? null : ca(caEntry.subject()).crl;
            List<byte[]> results = new ArrayList<byte[]>();
            if (crl != null && crl.getRevokedCertificates() != null) {
                Date from = day(a.str(1));
                Date to = new Date(day(a.str(2)).getTime() + 24L * 3600 * 1000);
                for (X509CRLEntry revoked : crl.getRevokedCertificates()) {
                    Date when = revoked.getRevocationDate();
                    if (when.before(from) || !when.before(to)) continue;
                    Entry held = find(caEntry.subject(), serial(revoked.getSerialNumber()));
                    CertInfo info = held != null ? info(held, held.cert) : new CertInfo();
                    if (held == null) {
                        info.issuerName = struct(caEntry.subject());
                        info.serialNumber = serial(revoked.getSerialNumber());
                    }
                    results.add(info.getBytes());
                }
            }
            return results.toArray(new byte[0][]);
        });
    }

    // ---- names, serials and parsing

    /** The store's form of a name: through X500NameStruct, as the library writes it. */
    public static String name(String rfc2253) {
        return struct(rfc2253).getX500NameString();
    }

    static String name(byte[] x500NameStruct) {
        return new X500NameStruct(x500NameStruct).getX500NameString();
    }

    public static X500NameStruct struct(String name) {
        X500NameStruct struct = new X500NameStruct();
        try {
            struct.putX500NameString(name);
        } catch (ISecurityException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        return struct;
    }

    public static String serial(BigInteger serial) {
        return serial.toString(16).toUpperCase();
    }

    static Date day(String yyyyMMdd) throws Exception {
        return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd);
    }

    /** A certificate given as DER, or as Base64 text with or without PEM lines. */
    public static X509Certificate parse(byte[] data) throws ISecurityException {
        List<X509Certificate> certs = parseAll(data);
        if (certs.size() != 1) throw new ISecurityFormatException("not one certificate");
        return certs.get(0);
    }

    /** Every certificate of a DER, PEM or Base64 certificate or PKCS#7. */
    @SuppressWarnings("unchecked")
    public static List<X509Certificate> parseAll(byte[] data) throws ISecurityException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            byte[] der = data;
            String text = new String(data, "ISO-8859-1");
            if (text.matches("(?s)\\s*[A-Za-z0-9+/=\\s]+")) {
                der = Base64.decode(text.trim());
            }
            return new ArrayList<X509Certificate>((Collection<X509Certificate>)
                    factory.generateCertificates(new ByteArrayInputStream(der)));
        } catch (Exception ex) {
            throw new ISecurityFormatException("not a certificate: " + ex.getMessage());
        }
    }

    /** The certificate that certifies no other of the list. */
    static X509Certificate endCert(List<X509Certificate> certs) throws ISecurityException {
        for (X509Certificate cert : certs) {
            boolean issuesOther = false;
            for (X509Certificate other : certs) {
                issuesOther |= other != cert && other.getIssuerX500Principal()
                        .equals(cert.getSubjectX500Principal());
            }
            if (!issuesOther) return cert;
        }
        throw new ISecurityFormatException("no end certificate");
    }

    /** Sign, Encrypt or null from the certificate's key usage. */
    public static String usage(X509Certificate cert) {
        boolean[] usage = cert.getKeyUsage();
        if (usage == null) return null;
        if (usage[0] || usage[1]) return CertInfo.USAGE_SIGN;
        if (usage[2] || usage[3]) return CertInfo.USAGE_ENC;
        return null;
    }

    static RSAKeyValue rsaValue(RSAPublicKey key) {
        RSAKeyValue value = new RSAKeyValue();
        value.modulus = key.getModulus().toByteArray();
        value.modulusBits = key.getModulus().bitLength();
        value.publicExp = key.getPublicExponent().toByteArray();
        return value;
    }

    static byte[] publicKey(X509Certificate cert) throws ISecurityException {
        if (!(cert.getPublicKey() instanceof RSAPublicKey)) {
            throw new ISecurityFormatException("not an RSA certificate");
        }
        return rsaValue((RSAPublicKey) cert.getPublicKey()).getBytes();
    }

    // ---- the store

    public CaInfo ca(String name) {
        CaInfo info = cas.get(name);
        if (info == null) {
            cas.put(name, info = new CaInfo());
        }
        return info;
    }

    CaInfo ca(byte[] x500NameStruct) {
        return ca(name(x500NameStruct));
    }

    public Entry find(String issuer, String serial) {
        for (Entry e : entries) {
            if (e.issuer().equals(issuer) && e.serial().equalsIgnoreCase(serial)) return e;
        }
        return null;
    }

    Entry find(X509Certificate cert) {
        return find(name(cert.getIssuerX500Principal().getName()), serial(cert.getSerialNumber()));
    }

    Entry get(String issuer, String serial) throws ISecurityException {
        Entry e = find(issuer, serial);
        if (e == null) throw new ISecurityCertNotFoundException("certificate not found: " + serial);
        return e;
    }

    /** The certificate named by the issuer (argument i) and serial (argument i + 1). */
    Entry get(StandInServer.Args a, int i) throws ISecurityException {
        return get(name(a.bytes(i)), a.str(i + 1));
    }

    public Entry store(X509Certificate cert, String type, String nameId, String keyLabel) {
        entries.remove(find(cert));
        Entry e = new Entry(cert, type);
        e.nameId = nameId;
        e.keyLabel = keyLabel;
        entries.add(e);
        return e;
    }

    Entry load(byte[] certificate, String type, String nameId, String keyLabel)
            throws ISecurityException {
        return store(parse(certificate), type, nameId, keyLabel);
    }

    String oldNew(Entry entry) {
        for (Entry e : entries) {
            if (e != entry && e.issuer().equals(entry.issuer()) && e.subject().equals(entry.subject())
                    && String.valueOf(usage(e.cert)).equals(String.valueOf(usage(entry.cert)))
                    && e.cert.getNotBefore().after(entry.cert.getNotBefore())) {
                return CertInfo.OLDNEW_OLD;
            }
        }
        return CertInfo.OLDNEW_NEW;
    }

    /** The CertInfo of a certificate, with the store's fields where it is held. */
    CertInfo info(X509Certificate cert) {
        return info(find(cert), cert);
    }

    CertInfo info(Entry entry, X509Certificate cert) {
        SimpleDateFormat format = new SimpleDateFormat(CertInfo.DATE_FORMAT);
        CertInfo info = new CertInfo();
        info.issuerName = struct(cert.getIssuerX500Principal().getName());
        info.subjectName = struct(cert.getSubjectX500Principal().getName());
        info.serialNumber = serial(cert.getSerialNumber());
        info.startDate = format.format(cert.getNotBefore());
        info.endDate = format.format(cert.getNotAfter());
        info.keyUsage = usage(cert);
        if (entry != null) {
            info.oldNew = oldNew(entry);
            info.status = entry.status;
            info.certType = entry.type;
            info.nameId = entry.nameId;
            info.keyLabl = entry.keyLabel;
        }
        return info;
    }

    byte[][] one(CertInfo info) {
        return one(info.getBytes());
    }

    byte[][] list(Predicate<Entry> filter) {
        List<byte[]> results = new ArrayList<byte[]>();
        for (Entry e : entries) {
            if (filter.test(e)) results.add(info(e, e.cert).getBytes());
        }
        return results.toArray(new byte[0][]);
    }

    byte[][] chain(CertInfo user) throws ISecurityException {
        List<byte[]> results = new ArrayList<byte[]>();
        Entry e = get(user.issuerName.getX500NameString(), user.serialNumber);
        results.add(info(e, e.cert).getBytes());
        while (!e.issuer().equals(e.subject())) {
            Entry issuer = null;
            for (Entry candidate : entries) {
                if (candidate.subject().equals(e.issuer())
                        && CertInfo.TYPE_CA.equals(candidate.type)) issuer = candidate;
            }
            if (issuer == null) break;
            results.add(info(issuer, issuer.cert).getBytes());
            e = issuer;
        }
        return results.toArray(new byte[0][]);
    }

    static String required(String value, String what) throws ISecurityException {
        if (value == null) throw new ISecurityDataNotFoundException(what + " not found");
        return value;
    }

    static byte[][] one(byte[] result) {
        return new byte[][] {result};
    }

    static byte[][] none(Object ignored) {
        return new byte[0][];
    }

    static byte[][] none() {
        return new byte[0][];
    }
}
