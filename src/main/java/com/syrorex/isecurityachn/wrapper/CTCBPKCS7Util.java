/*
 * Unwraps a Base64 PKCS#7 enveloped message, parses the signed data inside it and, when the
 * content carries a zipped file, restores the file bytes. Calls must run in order:
 * deEnvelopedPKCS7 stores the decoded signed data, and parsingSignedPKCS7 refuses to run until
 * that is set. It then fills the content string, the signer list and the processed data content.
 * verifySignedPKCS7 checks one signer through the same signature processor that did the parsing.
 * The getters only return what the last step stored and give null before it.
 */
package com.syrorex.isecurityachn.wrapper;

import com.syrorex.isecurityachn.Base64;
import com.syrorex.isecurityachn.ISecurityException;
import com.syrorex.isecurityachn.ISecurityOperationException;
import com.syrorex.isecurityachn.PKCS7EnvelopedProc;
import com.syrorex.isecurityachn.PKCS7SignatureProc;
import com.syrorex.isecurityachn.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CTCBPKCS7Util {
    private String encryptCert_b64 = null;
    private String pkcs7EnvelopedData_b64 = null;
    private String pkcs7SignedData = null;
    private String pkcs7DataContent = null;
    private String dataContent = null;
    private boolean fileUpload = false;

    /**
     * Filled by parsingSignedPKCS7; a caller picks an entry from here to pass to
     * verifySignedPKCS7.
     */
    private SignerInfo[] signers = null;

    /**
     * A single processor per instance keeps the parse result between parsing and verifying, so
     * both calls must go through the same object.
     */
    private PKCS7SignatureProc pkcs7SignProc = new PKCS7SignatureProc();
    private PKCS7EnvelopedProc pkcs7EnvelopedProc = new PKCS7EnvelopedProc();

    public CTCBPKCS7Util() {};

    // deEnvelopedPKCS7
    public void deEnvelopedPKCS7(String envelopedData_B64, String encryptCert_B64) throws ISecurityException {
        // Both inputs are kept, and the decoded result replaces any signed data left from an
        // earlier call.
        this.encryptCert_b64 = encryptCert_B64;
        this.pkcs7EnvelopedData_b64 = envelopedData_B64;

        this.pkcs7SignedData = pkcs7EnvelopedProc.decodeEnvelopedData(this.pkcs7EnvelopedData_b64, this.encryptCert_b64);
    }

    // parsingSignedPKCS7
    public void parsingSignedPKCS7() throws ISecurityException, ISecurityOperationException, java.io.IOException {
        // Guards the required order: without a prior deEnvelopedPKCS7 call there is nothing to
        // parse.
        if(this.pkcs7SignedData == null)
            throw new ISecurityOperationException("pkcs7 signed data can't be null, should be deEnvelopedPKCS7 first!");

        pkcs7SignProc.parseSignedEnvelopString(this.pkcs7SignedData);
        // The raw content is kept as it is for getPKCS7DataContent; the processed form goes to
        // dataContent in parsingDataContent.
        this.pkcs7DataContent = pkcs7SignProc.getDataContentString();

        this.signers = pkcs7SignProc.getSigners();

        parsingDataContent(this.pkcs7DataContent);
    }

    private void parsingDataContent(String dataContent) throws ISecurityException, IOException {
        String zipedDataContent_b64 = "";
        String desc_b64 = "";

        // Base64 text has no commas, so the first comma marks where the zipped part ends and the
        // description begins; any later commas stay inside the description.
        int pos = dataContent.indexOf(",");

        if(pos > -1) {
            this.fileUpload = true;

            zipedDataContent_b64 = dataContent.substring(0, pos);
            // For example, "AAAA,BBBB" gives pos 4, a zip part of "AAAA" and a description of
            // "BBBB".
            desc_b64 = dataContent.substring(pos +1);

            byte[] unZipDataBytes = null;

            try {

                // Any failure in decoding or unzipping, including an archive with no entry, is
                // printed and rethrown as an IOException carrying the cause's text.
                unZipDataBytes = unZip(new ByteArrayInputStream(Base64.decode(zipedDataContent_b64)));

            } catch(Exception ex) {
                ex.printStackTrace();

                throw new java.io.IOException("unZip error:" + ex);
            }

            // The unzipped bytes are Base64 encoded again and the original description is
            // reattached. dataContent keeps the same "data,description" shape as the input, but
            // with the file content unzipped.
            this.dataContent = Base64.encode(unZipDataBytes)+","+ desc_b64;
        } else {
            this.fileUpload = false;

            // Without a comma the content is passed through unchanged and no file is assumed.
            this.dataContent = dataContent;
        }
    }

    // verifySignedPKCS7
    public void verifySignedPKCS7(SignerInfo signer) throws ISecurityException {
    	 verifySignedPKCS7(signer, null);
    }

  // verifySignedPKCS7
    public void verifySignedPKCS7(SignerInfo signer, String transId) throws ISecurityException {
    	 // A null transId leaves whatever the processor already holds, so an id set by an earlier
    	 // call stays in effect.
    	 if(transId != null) {
    		 pkcs7SignProc.setTransId(transId);
    	 }

         pkcs7SignProc.verify(signer);
    }

    public String getPKCS7DataContent() {
        return this.pkcs7DataContent;
    }

    public String getPKCS7SignedData() {
        return this.pkcs7SignedData;
    }

    public String getDataContent() {
        return this.dataContent;
    }

    public boolean isFileUpload() {
        return this.fileUpload;
    }

    public SignerInfo[] getSigners() {
        return this.signers;
    }

    /**
     * Only the first archive entry is read; ZipInputStream.read returns -1 at the end of that
     * entry, so any later entries are ignored.
     */
    private byte[] unZip(InputStream is) throws IOException, ISecurityOperationException{
        ZipInputStream zin = new ZipInputStream(is);
        ZipEntry entry = null;

        if((entry = zin.getNextEntry()) == null)
            throw new ISecurityOperationException("unZip gexNextEntry is null !");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The entry is copied in 4096-byte chunks, and the output buffer grows to the entry's full
        // uncompressed size.
        byte[] buf = new byte[4096];
        int count = 0;

        while((count = zin.read(buf, 0, buf.length)) != -1)
            out.write(buf, 0, count);

      return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        String x = "x";
        x.getBytes("ISO_8859-1");

        // Encodes the literal's bytes in the platform default charset and prints the result.
        String b64 = Base64.encode("e1wwss".getBytes());
        System.out.println("b64:"+b64);

        b64 = "MIIJXwYJKoZIhvcNAQcDoIIJUDCCCUwCAQAxggEkMIIBIAIBADCBiDB0MQswCQYDVQQGEwJUVzEVMBMGA1UEChMMSGlUUlVTVCBJbmMuMSYwJAYDVQQLEx1IaVRSVVNUIEZYTUwgVXNlciBDQSAtIFRlc3QgMTEmMCQGA1UEAxMdSGlUUlVTVCBGWE1MIEJhbmtpbmcgLSBUZXN0IDECEEo2EC0N8ifa6y9Xj8BkdmgwDQYJKoZIhvcNAQEBBQAEgYBUfyHUFodF76hbnLPISBYnAeQ2ToTvfUTxUw9sWl/Msrp1GY0EWIlWLKw02+KhTlXwP3vAtzcpV+UW/1SSGuKl6dTiLr11mcYBfEzXlaXfjyB3l+fw0KuHuAhvYuV0iOXIBVlo3spkzDZZ288iJnE+5+rGD2rta4SjcQaDK8WkNzCCCB0GCSqGSIb3DQEHATAMBggqhkiG9w0DBAUAgIIIAPXkAMzD3JGMePway0JMhmdnuz8rNkxiFykM1uem4//MV+xYa7ofWMAZZVUUiQM53i0yEBNr5D39RLxVgVnG1KiF5A0TV2m62bp8mXTmtrbYBz0EofvT2txvhr0x8sz5zD3PAw/pZBVWv19qCNiIOJKD/1PSxZeoWBuCjuIwrcfay774anIsRNMlks/G+dwUN4qiasrZPe13g4b7Kbc8BjJZcLgQC1xmn/jSYaKnoDNP29lL0L+39Mkb3fwA7CFvf3GBExgZ7eYGQ4fw9hyta0cHDBT+AqmjjiPpfJXbqEFSPAv6ELzkjVqOrDZXJLO882ilu4CJfB1Wf2pMico0EWq5WGUjQThXDWcK5OvFECoZ0jhS2AwTDvZmtT6Zt4a+b/wb//H+TfkzsAcfAPDPaS3Pwy0zv2dd4ipoVjjDZVfbpOmYkt4Jt757WkowPyl7bQa/5TmmhxB6ygX2b9hdwn1bRfW8Dhkm1PJoW+90DfoyQ5teJgY8JC4geg9QGrfDoMXtoOly7foy9s8BjAHk3jwpsKw604qA7OelJThhN99aYkrzwUMHiQwd5fKm9UVbpEfCI8SYqS+p0c/tvR8D4wTdG9mx5cJ7tPhJHzOeiHYSSKtNMaaS+ktZv9sV//p+BNVbbDsNROEwp0V4y9zqoRhcx+K4x9tHMuK881Bn3lvYs+ylV0sJWx5cIyjHzXIlgDiqJvcgzEgNIQm8jFaeZJA+hVoflDSaIdD2+BaIt/5NNthqzHH+4yUKrQoFSTsS7nFB5vYqNDePASwO1yRlqmqE0kdSDBvH3gO/4RPB9uDjwHCnx3ljw72qX/znYS1hAKZv/n5goNuJ6Z+QecHyzDRfYu0R7C458U2lZPlgDz41SClDZzpgBZnQrrGRENcbmoAPRTIzQ8yh4OSMP+UizNEetg7mzf0bfTtJJdgsbhNbN0ghxCOS/Se7Gg9+IBIEMph559MeheB4gV9NRYMzSU0cF8GhmNKL/jG6wuEv0uZPK6Xlqg1WDGDn6evuvZYboTsrBphsqQwbQxTVgYn/LI6knlJmdLzypxfjXDZdt+L3niek6RJmv3JobTEC+G+mWcg7D0UQT1kUUI6m0uqbv8+ichHO+AOWdUyd1kq7ZJ06ozLzawH3J6RkQ4vAVitlEwf7x1uZfnJRTuJm/aWRFvg4w6+6uR25FWFkFsR6ONRVwwy4UhXWA82SFps2W5W9fbAbBZsdsonR+avwZT0JKCT45XpM56MxaUlR1F//IvBMBGIlP7ljBT8Lref4zGC20XPYlc86BuCV2uBkwdZ4HDWgcSNtTiHP0IAIcbD7XJIdC/hHmy/Fp2MDZOoBpvngPZpJb1TvNxAXDTqE993L4vvzvGqZGGszl0F2Nqm32Qqwre883Q7lFI4N+RTyi30a0Xa7azLJk7l2v6QV1DNhxw920hbl2iJP4/FsZnJtAOEBM5LPTAgNYSzR/VdFDWvpBNUYClaZnel0zLTqLR0pVd1PnjZqw7s9TwbqIyPWPY9JOfnkPNiTbDI+UG75RWN+8ir7vL4PgVoxQzgmH8cCIIS4yeRZCYU3G+61ctkPNwe696xw6mcTY5Bz0xq1n5vBGawTsza1Y0YqK2Qw5qbqhQaJaLC17RyskvEMCo7eX/WJIZvRH0Pj1h0EYkCSA1qZN1jN+uIC2rRIfQrnmzxa0TN3AMxgnmweMbGGNpzi8kHM9VIVM2Oue+MH+YS4854vI0DOBS/RH4qU5FjyAs42lt2l+6Mq30YgO7AKPh1toXLrMUosmzLNK8/Rz+oDftmyPWOUngm0dlpGbb2BFYt75tkJ/canU9f4Zx7+a1JdJCu9qMhaU2Y8kUUCQbuz5zauQ6Slgl+Tkewq+PBlkeav+aETD5QWsxaAdUEyLmNpIc+qZCwjQ+brEyb9D+2Q4mpEuOoGdVbtCbG6EqOcroD+1C4n68NgXZxgA/7Ak9hYjQ7BYyI7H8/OcweCrjqksFtv6TK/XvCx1KLeun0+xykNtfBu2LGxiKQi59TCDPAO6JK33pG2j9xWN27Zqs7l3elggEzJl+4fuKB89wFLcmooAkPbnq5Ychcjtd1QH4rQAgVzbEVVc5KClm7a4GiZ+LLcKYweHhS96xsmNTDc020urYBZAWA9ko1D0bZoCicxqIe97xctcft/RmzguQku8gFx4X3j6iOprDAVwn6xz7S09Hzb60E5DVaCOe4/J6b9mX2ZTP9JXK8k30BBYEZf0zFKXkjniv20513Ree0bs5IT41bRskUPMid0r0+9fMyztcBHIlapBwu6Z7JYAJwvkSUPRMamdIctjrT5T0JVEmVdkBSILSX6FnjT2dnXjkvQKzkuWOEI69Aa5kXC7oM7GxZWxDjIraxLggaxxc0yvmdp27JzA1GeTiw0GBYUlthqiOk7zAe/F0zBLp4ZDOkx5bEGYBa8L3PmPTL7nHUTJqI96hdiuTlOqJwqnWuXc81HyZFfyqlpHMELfKSc9L7GdnBFnjfX1daE2FTIlPN98qYiBK7JBWbnEl95AcxAra81wqxqT179Whvfpt0A22Ti+1nJUOULVMuVlzsWDmR2iwGXeW3ZHLqJjscyhygsymY5qDfXqKU+3tg209ST1P1T8xlG4ufg5SlLj/c6DCXTFfG0/Kw0BJddpAtkFXWTA6KdSjgoyI3lurJSI0kQbhp622wcN6fRc9glSwbYEiYu7fvJ+IpLdjeKClDjOHywjRfBCg+F";

        // Decodes a fixed sample and discards the bytes, only checking that decoding runs without
        // an exception.
        Base64.decode(b64);
    }
}
