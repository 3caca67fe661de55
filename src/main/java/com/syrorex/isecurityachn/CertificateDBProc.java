package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Client for certificate storage and lookup. Each public method checks its arguments locally,
 * borrows a pooled connection, adds the request fields in a fixed order, runs one numeric request
 * code and reads the results by position. Results are numbered from 1. The connection is handed
 * back in a finally block on every path.
 */
public class CertificateDBProc {

    /**
     * Get a certificate (PEM format) by certificate issuer X500 name and certificate serial number.
     *
     * @param certIssuer       certificate issuer
     * @param cerSerialNumber certificate serial number
     * @return <String> certificate in X.509 PEM format
     * @throws com.syrorex.isecurityachn.ISecurityException include exception
     */
    public String getCertificateBySerial(X500NameStruct certIssuer, String cerSerialNumber)
            throws ISecurityException {
        // A null issuer is rejected before any connection is taken, so bad input never uses up a
        // pooled connection.
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // The issuer is rejected only when all four name parts are null. Setting any one of them,
        // for example only commonName, passes this check. Empty strings count as set.
        if (
                certIssuer.countryName == null &&
                        certIssuer.organizationName == null &&
                        certIssuer.organizationUnitName == null &&
                        certIssuer.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        // Only null is rejected here. An empty serial number is still sent.
        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        // conn starts as null so the finally block can reference it. If getConnection throws,
        // returnConnection is still called, with null.
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // The request carries issuer bytes first and serial bytes second. Swapping these calls
            // changes what request 4001 receives.
            conn.addBytes(certIssuer.getBytes());
            // String.getBytes() with no argument encodes in the platform default charset. The same
            // applies to every other getBytes() call in this class.
            conn.addBytes(cerSerialNumber.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SERL);
            // A single-value reply is read at index 1, not 0.
            byte[] cert = conn.getBytes(1);
            // The bytes are decoded with the platform default charset, which matches how the
            // request strings were encoded.
            return new String(cert);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get the private key label of a certificate which corresponding private key the component loaded.
     *
     * @param certIssuer       certificate issuer
     * @param cerSerialNumber certificate serial number
     * @return <String> the private key label of a certificate
     * @throws ISecurityException
     */
    public String getCertificatePrivateKeyLabelBySerial(X500NameStruct certIssuer, String cerSerialNumber)
            throws ISecurityException {
        // This method uses the same argument rules as getCertificateBySerial. Only the request
        // code 4036 differs.
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                certIssuer.countryName == null &&
                        certIssuer.organizationName == null &&
                        certIssuer.organizationUnitName == null &&
                        certIssuer.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(certIssuer.getBytes());
            conn.addBytes(cerSerialNumber.getBytes());
            // The reply is a private key label, not a certificate.
            conn.execute(ISecurityAPI.OP_CERTDB_KEYLABEL_SERL);
            byte[] keylabel = conn.getBytes(1);
            return new String(keylabel);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get certificates by certificate issuer X500 name、the certificate subject X500 name、
     * certificate key usage and whether the certificate's old or new.
     *
     * @param certIssuer        certificate issuer
     * @param certSubject       certificate subject
     * @param keyUsage         certificate key usage :"Sign" or "Encrypt"
     * @param oldNewFlag certificate state:"New" or "Old"
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getCertificateBySubjectAndUsage(
            X500NameStruct certIssuer, X500NameStruct certSubject, String keyUsage, String oldNewFlag)
            throws ISecurityException {
        // Both names are checked for null before either name's fields are read. This ordering
        // keeps the field checks below from throwing NullPointerException.
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (certSubject == null)
            throw new ISecurityDataNotFoundException("subject Name not set !");
        if (
                certIssuer.countryName == null &&
                        certIssuer.organizationName == null &&
                        certIssuer.organizationUnitName == null &&
                        certIssuer.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                certSubject.countryName == null &&
                        certSubject.organizationName == null &&
                        certSubject.organizationUnitName == null &&
                        certSubject.commonName == null
                )
            throw new ISecurityDataNotFoundException("subject Name not set !");

        // A null keyUsage or oldNewFlag is reported as missing data. Any other unrecognised value
        // is reported as a parameter error further down.
        if (keyUsage == null)
            throw new ISecurityDataNotFoundException("key usage not set !");
        if (oldNewFlag == null)
            throw new ISecurityDataNotFoundException("old new flag not set !");

        // Matching ignores case, but the canonical spelling is what gets sent. For example, "sign"
        // or "SIGN" is sent as "Sign".
        if (keyUsage.equalsIgnoreCase("Sign"))
            keyUsage = "Sign";
        else if (keyUsage.equalsIgnoreCase("Encrypt"))
            keyUsage = "Encrypt";
        else
            throw new ISecurityParameterException("Key Usage must be Sign or Encrypt");

        // This follows the same rule as keyUsage. "new" is sent as "New", and anything other than
        // New or Old is rejected.
        if (oldNewFlag.equalsIgnoreCase("New"))
            oldNewFlag = "New";
        else if (oldNewFlag.equalsIgnoreCase("Old"))
            oldNewFlag = "Old";
        else
            throw new ISecurityParameterException("Certificate OldNew flag must be New or Old");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // The request fields go in the order issuer, subject, key usage, old/new flag.
            conn.addBytes(certIssuer.getBytes());
            conn.addBytes(certSubject.getBytes());
            conn.addBytes(keyUsage.getBytes());
            conn.addBytes(oldNewFlag.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SBJ_AND_USAGE);
            // When the reply has no results, the array is never created and null is returned, not
            // an empty array. Callers must check for null.
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            // Array slot i is filled from result i + 1 because results are numbered from 1. With 3
            // results, slots 0..2 receive results 1..3.
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            // The return value is null when nothing matched, otherwise an array with one entry per
            // result.
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get all certificates themself, who is the subject of this component.
     *
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getAllSelfCertInfos()
            throws ISecurityException {
        // This request takes no input fields. It has the same null-on-empty return as the other
        // array methods.
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.execute(ISecurityAPI.OP_CERTDB_ALL_SELF_CERT);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get all partner certificates.
     *
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getAllPartnerCertInfos()
            throws ISecurityException {
        // This is the same pattern as getAllSelfCertInfos, using request code 4004.
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.execute(ISecurityAPI.OP_CERTDB_ALL_PRTN_CERT);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);

                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get all certificates which subject are as same as the X500 certificate subject name.
     *
     * @param certSubject X500 name format certificate subject name
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getPartnerCertInfosBySubject(X500NameStruct certSubject)
            throws ISecurityException {
        // The subject is rejected only when it is null or all four name parts are null.
        if (certSubject == null)
            throw new ISecurityDataNotFoundException("subject Name not set !");
        if (
                certSubject.countryName == null &&
                        certSubject.organizationName == null &&
                        certSubject.organizationUnitName == null &&
                        certSubject.commonName == null
                )
            throw new ISecurityDataNotFoundException("subject Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(certSubject.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SBJ_PRTN_CERT);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get all certificates which subject are as same as the common name of certificate subject name.
     *
     * @param certSubjectCN String format common name of certificate subject name
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */

    public CertInfo[] getPartnerCertInfosBySubjectCN(String certSubjectCN)
            throws ISecurityException {
        // Only null is rejected. An empty common name is sent to request 4021 as is.
        if (certSubjectCN == null)
            throw new ISecurityDataNotFoundException("subject Common Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(certSubjectCN.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SBJCN_PRTN);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get all CA certificates member of this component have kept.
     *
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getAllCACertInfos()
            throws ISecurityException {
        // This request takes no input fields. It returns null when the reply has no results.
        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.execute(ISecurityAPI.OP_CERTDB_ALL_CA_CERT);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get certificate chain of the user certificate.
     *
     * @param userCertInfo user certificate info
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */

    public CertInfo[] getCertChain(CertInfo userCertInfo)
            throws ISecurityException {
        // The request is rejected when no CertInfo is given or every one of its nine fields is
        // null. A CertInfo with just one field set, such as serialNumber, passes this check.
        if (userCertInfo == null ||
                userCertInfo.issuerName == null &&
                        userCertInfo.subjectName == null &&
                        userCertInfo.serialNumber == null &&
                        userCertInfo.startDate == null &&
                        userCertInfo.endDate == null &&
                        userCertInfo.keyUsage == null &&
                        userCertInfo.oldNew == null &&
                        userCertInfo.status == null &&
                        userCertInfo.certType == null
                )
            throw new ISecurityDataNotFoundException("user Certificate Information not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // The whole CertInfo is serialised by its own getBytes and sent as a single field.
            conn.addBytes(userCertInfo.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_CERT_CHAIN);
            CertInfo[] certs = null;
            // No chain entries means a null return, the same as the other lookups.
            if (conn.getResultCount() > 0) {
                certs = new CertInfo[conn.getResultCount()];
            }

            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get all certificates expired by the expire date.
     *
     * @param expireDate String format expire date : "yyyyMMdd"
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getExpiredCertInfos(String expireDate)
            throws ISecurityException {
        // A missing date is reported as missing data. A date in the wrong format is reported as a
        // parameter error.
        if (expireDate == null)
            throw new ISecurityDataNotFoundException("expire date not set !");
        // The date must be exactly eight digits in yyyyMMdd form, and it must name a real calendar
        // day. See isValidDate.
        if (!isValidDate(expireDate))
            throw new ISecurityParameterException("not valid Expire Date, the format must be \"yyyyMMdd\" !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(expireDate.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_EXPIRED_CERT);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get information of the CRL certificates of a CA in a certain interval.
     *
     * @param nameId  String format description of an international name.
     * @param beginDate String format interval begin date
     * @param endDate String format interval end date
     * @return <CertInfo[]> CertInfo array
     * @throws ISecurityException exception description
     */
    public CertInfo[] getCRLCertInfos(String nameId, String beginDate, String endDate)
            throws ISecurityException {
        // nameId is only checked for null. Its content is sent as is.
        if (nameId == null)
            throw new ISecurityDataNotFoundException("CA name not set !");
        if (beginDate == null)
            throw new ISecurityDataNotFoundException("begin date not set !");
        // Each date is checked on its own. Nothing here requires beginDate to come before endDate.
        if (!isValidDate(beginDate))
            throw new ISecurityParameterException("not valid begin date, the format must be \"yyyyMMdd\" !");
        if (endDate == null)
            throw new ISecurityDataNotFoundException("end date not set !");
        if (!isValidDate(endDate))
            throw new ISecurityParameterException("not valid end date, the format must be \"yyyyMMdd\" !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // The request fields go in the order name id, begin date, end date.
            conn.addBytes(nameId.getBytes());
            conn.addBytes(beginDate.getBytes());
            conn.addBytes(endDate.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_CRL_CERT);
            CertInfo[] certs = null;
            if (conn.getResultCount() > 0)
                certs = new CertInfo[conn.getResultCount()];
            for (int i = 0; i < conn.getResultCount(); i++) {
                byte[] cert = conn.getBytes(i + 1);
                certs[i] = new CertInfo();
                certs[i].putBytes(cert);
            }
            return certs;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Load self certificate into the component.
     *
     * @param certificate PEM format certificate
     * @param privateKeyLabel     the label of the private key that will load to the component
     * @throws ISecurityException exception description
     */

    public void loadSelfCertificate(String certificate, String privateKeyLabel)
            throws ISecurityException {
        // Only the certificate text is checked for null here. privateKeyLabel is used without a
        // check.
        if (certificate == null)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        ClientConnection connKeyServer = null;
        ClientConnection connCertServer = null;
        // isCertOK stays false unless the key server's reply parses to true.
        boolean isCertOK = false;
        try {
            // Both connections are taken before any request is sent, so both are held for the
            // whole method.
            connKeyServer = ClientEnv.getConnection("key");
            connCertServer = ClientEnv.getConnection("cert");

            // The key service checks the certificate against the private key label first. The
            // certificate service is only asked to store it when that check passes.
            connKeyServer.addBytes(certificate.getBytes());
            connKeyServer.addBytes(privateKeyLabel.getBytes());
            connKeyServer.execute(ISecurityAPI.OP_KEY_VERIFY_CERT);
            // Boolean of a String is true only for "true" in any letter case. Any other reply,
            // including an empty one, counts as a failed check and stops the load.
            isCertOK = new Boolean(new String(connKeyServer.getBytes(1))).booleanValue();
            if (!isCertOK)
                throw new ISecurityFormatException("憑證錯誤 !");

            // This step runs only after the key check succeeds. When the check fails, nothing is
            // sent to the certificate service.
            connCertServer.addBytes(certificate.getBytes());
            connCertServer.addBytes(privateKeyLabel.getBytes());
            connCertServer.execute(ISecurityAPI.OP_CERTDB_LOAD_SELF_CERT);
        } finally {
            // Both connections are returned whether the method succeeds or fails. The cert
            // connection goes back first, then the key connection. If getConnection("key") threw,
            // both variables are still null at this point.
            ClientEnv.returnConnection("cert", connCertServer);
            ClientEnv.returnConnection("key", connKeyServer);
        }
    }

    /**
     * Load self certificate into the component.
     *
     * @param certificateP7B PKCS#7 format certificate
     * @param privateKeyLabel     the label of the private key that will load to the component
     * @throws ISecurityException exception description
     */
    public void loadSelfCertificateByPKCS7(String certificateP7B, String privateKeyLabel)
            throws ISecurityException {
        // Unlike loadSelfCertificate, the PKCS#7 path skips the key service check and sends the
        // data straight to the certificate service.
        if (certificateP7B == null)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        ClientConnection connCertServer = null;
        boolean isCertOK = false;
        try {
            connCertServer = ClientEnv.getConnection("cert");

            // The PKCS#7 text is sent as one field, followed by the key label.
            connCertServer.addBytes(certificateP7B.getBytes());
            connCertServer.addBytes(privateKeyLabel.getBytes());
            connCertServer.execute(ISecurityAPI.OP_CERTDB_LOAD_SELF_CERT_P7B);
        } finally {
            ClientEnv.returnConnection("cert", connCertServer);
        }
    }

    /**
     * Load partner certificate into the component.
     *
     * @param certificate PEM format certificate
     * @param nameId   String format description of an international name.
     * @throws ISecurityException exception description
     */

    public void loadPartnerCertificate(String certificate, String nameId)
            throws ISecurityException {
        // Only null is rejected here. loadCACertificate also rejects blank text.
        if (certificate == null)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(certificate.getBytes());
            conn.addBytes(nameId.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_LOAD_PRTN_CERT);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Load CA certificate into the component.
     *
     * @param certificate The PEM format certificate.
     * @param nameId   String format description of an international name.
     * @throws ISecurityException
     */
    public void loadCACertificate(String certificate, String nameId)
            throws ISecurityException {
        // Blank text is rejected as well as null. A certificate made only of spaces or newlines is
        // treated as not set.
        if (certificate == null || certificate.trim().length() == 0)
            throw new ISecurityDataNotFoundException("certificate content not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(certificate.getBytes());
            conn.addBytes(nameId.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_LOAD_CA_CERT);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Update the status of a certificate.
     *
     * @param certIssuer       certificate issuer
     * @param cerSerialNumber certificate serial number
     * @param status certificate status:"Valid", "Revoked" or "Suspend"
     * @throws ISecurityException exception description
     */

    public void updateCertificateStatus(X500NameStruct certIssuer, String cerSerialNumber, String status)
            throws ISecurityException {
        // The status rules mirror the key usage rules: matching ignores case, and the canonical
        // spelling is sent.
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                certIssuer.countryName == null &&
                        certIssuer.organizationName == null &&
                        certIssuer.organizationUnitName == null &&
                        certIssuer.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        if (cerSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        if (status == null)
            throw new ISecurityDataNotFoundException("certificate status not set !");
        // For example, "REVOKED" is sent as "Revoked". Any value outside the three allowed names
        // is rejected before a connection is taken.
        if (status.equalsIgnoreCase("Valid"))
            status = "Valid";
        else if (status.equalsIgnoreCase("Revoked"))
            status = "Revoked";
        else if (status.equalsIgnoreCase("Suspend"))
            status = "Suspend";
        else
            throw new ISecurityParameterException("Certificate Status must be Valid, Revoked or Suspend");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // The request fields go in the order issuer, serial number, normalised status.
            conn.addBytes(certIssuer.getBytes());
            conn.addBytes(cerSerialNumber.getBytes());
            conn.addBytes(status.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_UPDATE_STTS);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Update CRL of a CA.
     *
     * @param issuerX500Name CA issuer X500 name
     * @param issuerCRLPath The path to save the CA CRL.
     * @throws ISecurityException exception description
     */

    public void updateCRL(X500NameStruct issuerX500Name, String issuerCRLPath) throws ISecurityException {
        if (issuerX500Name == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerX500Name.countryName == null &&
                        issuerX500Name.organizationName == null &&
                        issuerX500Name.organizationUnitName == null &&
                        issuerX500Name.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        // A null path is rejected. The content of the path is not checked here.
        if (issuerCRLPath == null)
            throw new ISecurityDataNotFoundException("the path to save CRL, not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerX500Name.getBytes());
            // The path goes in through addFilePath, not addBytes, so it travels as a file path
            // rather than as raw string bytes.
            conn.addFilePath(issuerCRLPath);
            conn.execute(ISecurityAPI.OP_CERTDB_UPDATE_CRL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get the CRL URL of a CA.
     *
     * @param issuerName certificate issuer
     * @return CRL URL
     * @throws ISecurityException exception description
     */

    public String getCRLURL(X500NameStruct issuerName) throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_CRLURL);
            // The single reply at index 1 is decoded with the platform default charset.
            String crlURL = new String(conn.getBytes(1));
            return crlURL;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }


    /**
     * Get the OCSP URL of a CA.
     *
     * @param issuerName certificate issuer
     * @return OCSP URL
     * @throws ISecurityException exception description
     */

    public String getOCSPURL(X500NameStruct issuerName) throws ISecurityException {
        // This method uses the same issuer checks as getCRLURL. Only the request code 4015
        // differs.
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSPURL);
            String ocspURL = new String(conn.getBytes(1));
            return ocspURL;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get the CA renew string.
     *
     * @param issuerName certificate issuer
     * @return CA renew string
     * @throws ISecurityException exception description
     */

    public String getCARenewString(X500NameStruct issuerName) throws ISecurityException {
        // This method uses the same issuer checks as getCRLURL, with request code 4030.
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_CA_RENEW_STRING);
            String renewString = new String(conn.getBytes(1));
            return renewString;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }


    /**
     * Get OCSP signer certificate of a CA.
     *
     * @param issuerName certificate issuer
     * @return PEM format certificate
     * @throws ISecurityException exception description
     */

    public String getOCSPSignerCert(X500NameStruct issuerName) throws ISecurityException {
        // The reply to request 4024 is returned as text, decoded with the platform default
        // charset.
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSP_SIGNER_CERT);
            String ocspSignerCert = new String(conn.getBytes(1));
            return ocspSignerCert;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get OCSP responder certificate of a CA.
     *
     * @param issuerName certificate issuer
     * @return PEM format certificate
     * @throws ISecurityException exception description
     */
    public String getOCSPResponderCert(X500NameStruct issuerName) throws ISecurityException {
        // This method uses the same issuer checks, with request code 4025.
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSP_RESPONDER_CERT);
            String ocspResponderCert = new String(conn.getBytes(1));
            return ocspResponderCert;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Get OCSP responder CA certificate of a CA.
     *
     * @param issuerName certificate issuer
     * @return PEM format certificate
     * @throws ISecurityException exception description
     */

    public String getOCSPResponderCACert(X500NameStruct issuerName) throws ISecurityException {
        // This method uses the same issuer checks, with request code 4026.
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_OCSP_RESPONDERCA_CERT);
            String ocspResponderCACert = new String(conn.getBytes(1));
            return ocspResponderCACert;
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Set CRL URL of a CA.
     *
     * @param issuerName certificate issuer
     * @param crlURL CA CRL URL
     * @throws ISecurityException exception description
     */

    public void setCRLURL(X500NameStruct issuerName, String crlURL) throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        // A null URL is rejected. Its content is not checked here.
        if (crlURL == null)
            throw new ISecurityDataNotFoundException("CRL URL not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.addBytes(crlURL.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_CRLURL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Set OCSP URL of a CA.
     *
     * @param issuerName certificate issuer
     * @param ocspURL CA OCSP URL
     * @throws ISecurityException exception description
     */

    public void setOCSPURL(X500NameStruct issuerName, String ocspURL) throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        // A null URL is rejected. Its content is not checked here.
        if (ocspURL == null)
            throw new ISecurityDataNotFoundException("OCSP URL not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.addBytes(ocspURL.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSPURL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Set CA renew string of a CA.
     *
     * @param issuerName certificate issuer
     * @param renewString CA renew string
     * @throws ISecurityException exception description
     */

    public void setCARenewString(X500NameStruct issuerName, String renewString) throws ISecurityException {
        if (issuerName == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                issuerName.countryName == null &&
                        issuerName.organizationName == null &&
                        issuerName.organizationUnitName == null &&
                        issuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        // A null renew string is rejected. An empty one is sent.
        if (renewString == null)
            throw new ISecurityDataNotFoundException("CA renew string not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(issuerName.getBytes());
            conn.addBytes(renewString.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_CA_RENEW_STRING);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * set OCSP signer certificate in a CA.
     *
     * @param OCSPIssuerName The issuer name of the CA that signer certificate belongs to.
     * @param signerCertIssuerName The issuer name of OCSP signer certificate.
     * @param signerCertSerialNo The serial number of OCSP signer certificate.
     * @throws ISecurityException exception description
     */

    public void setOCSPSignerCertIssuerSerial(X500NameStruct OCSPIssuerName, X500NameStruct signerCertIssuerName, String signerCertSerialNo)
            throws ISecurityException {
        // There are two separate names here. The CA being configured and the issuer of the signer
        // certificate are each checked with the same all-parts-null rule, and each has its own
        // message.
        if (OCSPIssuerName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (
                OCSPIssuerName.countryName == null &&
                        OCSPIssuerName.organizationName == null &&
                        OCSPIssuerName.organizationUnitName == null &&
                        OCSPIssuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");

        if (signerCertIssuerName == null)
            throw new ISecurityDataNotFoundException("signerCert issuer Name not set !");
        if (
                signerCertIssuerName.countryName == null &&
                        signerCertIssuerName.organizationName == null &&
                        signerCertIssuerName.organizationUnitName == null &&
                        signerCertIssuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("signerCert issuer Name not set !");

        if (signerCertSerialNo == null)
            throw new ISecurityDataNotFoundException("OCSP signer certificate serial no not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            // The request fields go in the order CA name, signer certificate issuer, signer serial
            // number.
            conn.addBytes(OCSPIssuerName.getBytes());
            conn.addBytes(signerCertIssuerName.getBytes());
            conn.addBytes(signerCertSerialNo.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSP_SIGNER_CERT_ISSR_SERL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }


    /**
     * set OCSP responder certificate of a CA.
     *
     * @param OCSPIssuerName The issuer name of the CA that responder certificate belongs to.
     * @param responderCertIssuerName The issuer name of OCSP responder certificate.
     * @param responderCertSerialNo The serial number of OCSP responder certificate.
     * @throws ISecurityException exception description
     */

    public void setOCSPResponderCertIssuerSerial(X500NameStruct OCSPIssuerName, X500NameStruct responderCertIssuerName, String responderCertSerialNo)
            throws ISecurityException {
        // This method has the same three-part structure as setOCSPSignerCertIssuerSerial, using
        // request code 4028.
        if (OCSPIssuerName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (
                OCSPIssuerName.countryName == null &&
                        OCSPIssuerName.organizationName == null &&
                        OCSPIssuerName.organizationUnitName == null &&
                        OCSPIssuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");

        if (responderCertIssuerName == null)
            throw new ISecurityDataNotFoundException("responderCert issuer Name not set !");
        if (
                responderCertIssuerName.countryName == null &&
                        responderCertIssuerName.organizationName == null &&
                        responderCertIssuerName.organizationUnitName == null &&
                        responderCertIssuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("responderCert issuer Name not set !");

        if (responderCertSerialNo == null)
            throw new ISecurityDataNotFoundException("OCSP responder certificate serial no not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(OCSPIssuerName.getBytes());
            conn.addBytes(responderCertIssuerName.getBytes());
            conn.addBytes(responderCertSerialNo.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSP_RESPONDER_CERT_ISSR_SERL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Set OCSP responder CA certificate of a CA.
     *
     * @param OCSPIssuerName The issuer name of the CA that responder CA certificate belongs to.
     * @param responderCACertIssuerName The issuer name of OCSP responder CA certificate.
     * @param responderCACertSerialNo The serial number of OCSP responder CA certificate.
     * @throws ISecurityException exception description
     */

    public void setOCSPResponderCACertIssuerSerial(X500NameStruct OCSPIssuerName, X500NameStruct responderCACertIssuerName, String responderCACertSerialNo)
            throws ISecurityException {
        // This method has the same three-part structure as setOCSPSignerCertIssuerSerial, using
        // request code 4029.
        if (OCSPIssuerName == null)
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");
        if (
                OCSPIssuerName.countryName == null &&
                        OCSPIssuerName.organizationName == null &&
                        OCSPIssuerName.organizationUnitName == null &&
                        OCSPIssuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("OCSP issuer Name not set !");

        if (responderCACertIssuerName == null)
            throw new ISecurityDataNotFoundException("responderCACert issuer Name not set !");
        if (
                responderCACertIssuerName.countryName == null &&
                        responderCACertIssuerName.organizationName == null &&
                        responderCACertIssuerName.organizationUnitName == null &&
                        responderCACertIssuerName.commonName == null
                )
            throw new ISecurityDataNotFoundException("responderCACert issuer Name not set !");

        if (responderCACertSerialNo == null)
            throw new ISecurityDataNotFoundException("OCSP responderCACert certificate serial no not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(OCSPIssuerName.getBytes());
            conn.addBytes(responderCACertIssuerName.getBytes());
            conn.addBytes(responderCACertSerialNo.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_OCSP_RESPONDERCA_CERT_ISSR_SERL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * set the default OCSP URL of the system.
     *
     * @param ocspURL the OCSP URL
     * @throws ISecurityException exception description
     */

    public void setDefaultOCSPURL(String ocspURL) throws ISecurityException {
        // This is the only setter that takes no issuer name. The URL applies system wide.
        if (ocspURL == null)
            throw new ISecurityDataNotFoundException("OCSP URL not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(ocspURL.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_SET_DFLT_OCSP);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Delete a certificate in the component.
     *
     * @param certIssuer       certificate issuer.
     * @param certSerialNumber certificate serial number.
     * @throws ISecurityException exception description
     */

    public void removeCertificateBySerial(X500NameStruct certIssuer, String certSerialNumber)
            throws ISecurityException {
        // The argument rules match getCertificateBySerial. This request, 4019, deletes the
        // certificate instead of reading it.
        if (certIssuer == null)
            throw new ISecurityDataNotFoundException("issuer Name not set !");
        if (
                certIssuer.countryName == null &&
                        certIssuer.organizationName == null &&
                        certIssuer.organizationUnitName == null &&
                        certIssuer.commonName == null
                )
            throw new ISecurityDataNotFoundException("issuer Name not set !");

        if (certSerialNumber == null)
            throw new ISecurityDataNotFoundException("certificate serial number not set !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(certIssuer.getBytes());
            conn.addBytes(certSerialNumber.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_RMV_CERT_SERL);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    /**
     * Delete certificates by last date.
     *
     * @param expireDate last date. The format is "yyyyMMdd".
     * @throws ISecurityException exception description
     */

    public void removeCertificatesByExpireDate(String expireDate)
            throws ISecurityException {
        // The date is checked by the same round-trip rule as getExpiredCertInfos before request
        // 4020 removes anything.
        if (expireDate == null)
            throw new ISecurityDataNotFoundException("expire date not set !");
        if (!isValidDate(expireDate))
            throw new ISecurityParameterException("not valid Expire Date, the format must be \"yyyyMMdd\" !");

        ClientConnection conn = null;
        try {
            conn = ClientEnv.getConnection("cert");
            conn.addBytes(expireDate.getBytes());
            conn.execute(ISecurityAPI.OP_CERTDB_RMV_CERT_EXPR);
        } finally {
            ClientEnv.returnConnection("cert", conn);
        }
    }

    // private method

    private boolean isValidDate(String str) {
        // A new formatter is created on each call. SimpleDateFormat holds mutable state and is not
        // thread-safe, so one instance is not shared between calls.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // The parser is lenient by default. It rolls an out-of-range day or month into the next
        // one, and it ignores trailing characters.
        try {
            // the date is valid only if formatting it back gives the same string
            Date dt = format.parse(str);
            if (dt == null)
                return false;
            // Formatting the parsed date back and comparing it to the input catches what lenient
            // parsing lets through. A day 30 in February becomes a day in March, so the formatted
            // text differs from the input. A nine-character input can never equal the
            // eight-character output.
            if (str.equals(format.format(dt)))
                return true;
            else
                return false;
        } catch (ParseException e) {
            // Text that does not parse at all is reported as invalid here rather than raising an
            // exception.
            return false;
        }
    }

}
