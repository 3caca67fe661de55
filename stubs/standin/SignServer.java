/*
 * Stand-in for the sec server's PKCS#7 operations (sign, parse and check, open enveloped data),
 * done with BouncyCastle's CMS. Not part of the library. The private keys are the key server's
 * own, found by the modulus of the certificate given.
 */
package standin;

import com.syrorex.isecurityachn.Base64;
import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityFormatException;
import com.syrorex.isecurityachn.SignerInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** The sec server's PKCS#7 operations of the first port. */
public class SignServer {

    private final KeyServer keys;

    SignServer(StandInServer.Node node) {
        keys = node.keys;
        node.on(ISecurityAPI.OP_PKCS7_SIGN, a -> {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            int count = a.num(1);
            byte[][] results = new byte[count + 1][];
            for (int i = 0; i < count; i++) {
                String certText = new SignerInfo(a.bytes(2 + i)).getSignerCert();
                X509Certificate cert = CertStore.parse(certText.getBytes());
                generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                        new JcaDigestCalculatorProviderBuilder().build()).build(
                        new JcaContentSignerBuilder("SHA1withRSA").build(keys.privateKeyOf(cert)), cert));
                certs.add(cert);
                results[i + 1] = certText.getBytes();
            }
            generator.addCertificates(new JcaCertStore(certs));
            results[0] = generator.generate(new CMSProcessableByteArray(a.bytes(0)), true).getEncoded();
            return results;
        });
        node.on(ISecurityAPI.OP_PKCS7_VERIFY, a -> {
            CMSSignedData signed;
            try {
                signed = new CMSSignedData(a.bytes(0));
            } catch (Exception ex) {
                throw new ISecurityFormatException("not a PKCS#7 SignedData: " + ex.getMessage());
            }
            List<byte[]> all = new ArrayList<byte[]>();
            List<byte[]> failed = new ArrayList<byte[]>();
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked")
                X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates()
                        .getMatches(signer.getSID()).iterator().next();
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
                SignerInfo info = new SignerInfo(Base64.encode(cert.getEncoded()), "SHA1", "RSA");
                info.setSignatureValue(signer.getSignature());
                all.add(info.getBytes());
                if (!verifies(signer, cert)) failed.add(info.getBytes());
            }
            List<byte[]> results = new ArrayList<byte[]>();
            results.add((byte[]) signed.getSignedContent().getContent());
            results.add(String.valueOf(all.size()).getBytes());
            results.addAll(all);
            results.add(String.valueOf(failed.size()).getBytes());
            results.addAll(failed);
            return results.toArray(new byte[0][]);
        });
        node.on(ISecurityAPI.OP_PKCS7_DecodeEnvelopedData, a -> {
            X509Certificate cert = CertStore.parse(a.bytes(1));
            RecipientInformation recipient = new CMSEnvelopedData(a.bytes(0)).getRecipientInfos()
                    .get(new JceKeyTransRecipientId(cert));
            if (recipient == null) throw new ISecurityFormatException("no recipient for the certificate");
            return CertStore.one(recipient.getContent(new JceKeyTransEnvelopedRecipient(keys.privateKeyOf(cert))));
        });
    }

    /** The signature alone; the certificate's dates are left to 3006. */
    static boolean verifies(SignerInformation signer, X509Certificate cert) {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.getPublicKey()));
        } catch (Exception ex) {
            return false;
        }
    }
}
