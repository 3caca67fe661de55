/*
 * Stand-in for the sec server's XML signature operations (sign, check, parse), done with the
 * JDK's javax.xml.crypto.dsig. Not part of the library. The private keys are the key server's
 * own, found by the modulus of the certificate given.
 */
package standin;

import com.syrorex.isecurityachn.Base64;
import com.syrorex.isecurityachn.ISecurityAPI;
import com.syrorex.isecurityachn.ISecurityFormatException;
import com.syrorex.isecurityachn.ISecurityTemplateFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The sec server's XML signature operations of the first port. */
public class XmlSignServer {

    static final String SIGNATURE_FAILED = "Signature Validation has failed, but Reference Validation was successful !";
    static final String REFERENCE_FAILED = "Reference Validation has failed, but Signatured Validation was successful !";

    private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

    XmlSignServer(StandInServer.Node node) {
        // 2001: an enveloped signature over the whole document, RSA with SHA-256.
        node.on(ISecurityAPI.OP_XML_SIGN, a -> {
            String encoding = a.str(3);
            Document doc = parse(a.bytes(0), encoding);
            X509Certificate cert = CertStore.parse(a.bytes(1));
            PrivateKey privateKey = node.keys.privateKeyOf(cert);
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
            XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfos.newKeyInfo(Collections.singletonList(
                    keyInfos.newX509Data(Collections.singletonList(cert)))), null, a.str(2), null);
            signature.sign(new DOMSignContext(privateKey, doc.getDocumentElement()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return new byte[][] {out.toByteArray(), signature.getSignatureValue().getValue()};
        });
        node.on(ISecurityAPI.OP_XML_VERIFY, a -> {
            Document doc = parse(a.bytes(0), null);
            Element element = null;
            for (Element signature : signatures(doc)) {
                if (a.str(1).equals(signature.getAttribute("Id"))) element = signature;
            }
            if (element == null) throw new ISecurityTemplateFormatException("no signature " + a.str(1));
            X509Certificate cert = certificate(element);
            String message = check(element, cert);
            if (message.equals("OK") && !a.str(2).equals("X") && !unsigned(doc).getDocumentElement()
                    .isEqualNode(parse(a.bytes(2), null).getDocumentElement())) {
                message = "The signed document does not match the verify template !";
            }
            return new byte[][] {message.getBytes(), Base64.encode(cert.getEncoded()).getBytes(),
                    value(element)};
        });
        node.on(ISecurityAPI.OP_XML_PARSE, a -> {
            List<byte[]> results = new ArrayList<byte[]>();
            List<Element> signatures = signatures(parse(a.bytes(0), null));
            results.add(String.valueOf(signatures.size()).getBytes());
            for (Element signature : signatures) {
                X509Certificate cert = certificate(signature);
                results.add(signature.getAttribute("Id").getBytes());
                results.add(cert == null ? "NULL".getBytes() : cert.getEncoded());
                results.add(value(signature));
                results.add(check(signature, cert).getBytes());
            }
            return results.toArray(new byte[0][]);
        });
    }

    static Document parse(byte[] data, String encoding) throws ISecurityFormatException {
        try {
            DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
            builders.setNamespaceAware(true);
            InputSource source = new InputSource(new ByteArrayInputStream(data));
            if (encoding != null) source.setEncoding(encoding);
            return builders.newDocumentBuilder().parse(source);
        } catch (Exception ex) {
            throw new ISecurityFormatException("not an XML document: " + ex.getMessage());
        }
    }

    static List<Element> signatures(Document doc) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** The document without its Signature elements. */
    static Document unsigned(Document doc) {
        Document copy = (Document) doc.cloneNode(true);
        for (Element signature : signatures(copy)) signature.getParentNode().removeChild(signature);
        return copy;
    }

    static X509Certificate certificate(Element signature) throws Exception {
        NodeList certs = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        return certs.getLength() == 0 ? null : CertStore.parse(certs.item(0).getTextContent().getBytes());
    }

    static byte[] value(Element signature) {
        NodeList values = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
        return values.getLength() == 0 ? new byte[0] : Base64.decode(values.item(0).getTextContent());
    }

    /** "OK", or which of the signature value and the references failed. */
    String check(Element element, X509Certificate cert) throws Exception {
        if (cert == null) return "No signer certificate in the signature !";
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), element);
        XMLSignature signature = factory.unmarshalXMLSignature(context);
        boolean signatureValid = signature.getSignatureValue().validate(context);
        boolean referencesValid = true;
        for (Object reference : signature.getSignedInfo().getReferences()) {
            referencesValid &= ((Reference) reference).validate(context);
        }
        if (signatureValid && referencesValid) return "OK";
        if (referencesValid) return SIGNATURE_FAILED;
        if (signatureValid) return REFERENCE_FAILED;
        return "Signature and Reference Validation have failed !";
    }
}
