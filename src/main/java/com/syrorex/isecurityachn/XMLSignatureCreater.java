package com.syrorex.isecurityachn;

import com.syrorex.isecurityachn.client.ClientConnection;
import com.syrorex.isecurityachn.client.ClientEnv;

import java.io.File;
import java.io.FileInputStream;

/**
 * Builds XMLSignatureProc objects, either as signing templates or from parsing a signed document
 * through the "sec" client connection.
 */
public class XMLSignatureCreater
{
    public static final String   defaultEncode    = "UTF-8";

    public XMLSignatureCreater()
    {
    }



    /**
     * Create a XML Template for signature use.
     * <br>
     * @param templateFile
     *              XMLdocument filename.
     * @param signatureId
     *              A ID value of signature.
     * @return
     *              A XMLSignatureProc object.
     * @exception ISecurityFileNotFoundException
     *              not file found.
     */
    public XMLSignatureProc createTemplateByFile( String templateFile, String signatureId )
            throws ISecurityException
    {
        // Only checks that the path exists; the file is not read here. A null templateContent
        // marks the template as file-based.
        File file = new File( templateFile );
        if( !file.exists() )
        {
            throw( new ISecurityFileNotFoundException( templateFile + " file not found !" ) );
        }

        XMLSignatureProc tmplProc = new XMLSignatureProc();
        tmplProc.templateContent = null;
        tmplProc.templateFile = templateFile;
        tmplProc.signatureId = signatureId;
        return( tmplProc );
    }

    /**
     * Create a XML Template for signature use.
     * <br>
     * @param templateContent
     *              XMLdocument content.
     * @param signatureId
     *              A ID value of signature.
     * @return
     *              A XMLSignatureProc object.
     * @exception ISecurityFormatException
     *              Invalid format parameter(s).
     */
    public XMLSignatureProc createTemplateByString( String templateContent, String signatureId )
            throws ISecurityException
    {
        return( this.createTemplateByString( templateContent, signatureId, defaultEncode ) );
    }

    public XMLSignatureProc createTemplateByString( String templateContent, String signatureId, String encode )
            throws ISecurityException
    {
        byte[] content = null;
        try
        {
            // Any failure here, including an unsupported encoding name, is rethrown as
            // ISecurityFormatException with the original message.
            content = templateContent.getBytes( encode );
        }
        catch( Exception ex )
        {
            throw( new ISecurityFormatException( ex.getMessage() ) );
        }

        return( createTemplateByBytes( content, signatureId) );
    }

    public XMLSignatureProc createTemplateByBytes( byte[] templateContent, String signatureId )
            throws ISecurityException
    {
        XMLSignatureProc tmplProc = new XMLSignatureProc();
        // Stores the caller's array itself, so later changes to it show in the template.
        tmplProc.templateContent = templateContent;
        tmplProc.templateFile = null;
        tmplProc.signatureId = signatureId;
        return( tmplProc );
    }


    /**
     * Parse a signed document, and return signature information stored in a XMLSignatureProc object.
     * <br>
     * @param signedDocPath
     *                Local file path of signed document.
     * <br>
     * @return
     *                XMLSignatureProc[] containing information of signatures.
     * @exception ISecurityFormatException
     *              The signed document is invalid or the format is not supported.
     * @exception ISecurityConfigException
     *              The iSecurity configuration file is invalid.
     * @exception ISecurityEncryptException
     *              Sign message encryption algorithm not supported.
     * @exception ISecurityIOException
     *              Client IO error.
     * @exception ISecurityConnectException
     *              connection failed.
     * @exception ISecurityAccessException
     *              Access denied.
     * @exception ISecurityTimeoutException
     *              timeout while waiting for server reply.
     * @exception ISecurityInterException
     *              internal error of server.
     * @exception ISecurityException
     *              undefined protocol error.
     */
    public XMLSignatureProc[] parseSignedDocumentFile( String signedDocPath )
            throws ISecurityException
    {
        byte[] signedDocContent = null;

        FileInputStream in = null;
        try
        {
            in = new FileInputStream( signedDocPath );

            // Sizes the buffer from available() and fills it with one read call.
            signedDocContent = new byte[in.available()];
            in.read( signedDocContent );

            // The limit is 10*1024*1000 = 10,240,000 bytes. It is checked only after the whole
            // file has been read.
            if( signedDocContent.length > (10*1024*1000) )
            {
                System.out.println( "File size is too large !" );
                throw( new ISecurityException( "File size is too large !" ) );
            }
        }
        catch( Exception ex )
        {
            System.out.println( ex.getMessage() );
            throw( new ISecurityException( ex.getMessage() ) );
        }
        finally
        {
            try { if( in != null ) in.close(); } catch( Exception ex ) { }
        }

        return( parseSignedDocument( signedDocContent ) );
    }

    /**
     * Parse a signed document, and return signature information stored in a XMLSignatureProc object.
     * <br>
     * @param signedDocContent
     *                The SignedDoc content.
     * <br>
     * @return
     *                XMLSignatureProc[] containing information of signatures.
     * @exception ISecurityFormatException
     *              The signed document is invalid or the format is not supported.
     * @exception ISecurityConfigException
     *              The iSecurity configuration file is invalid.
     * @exception ISecurityEncryptException
     *              Sign message encryption algorithm not supported.
     * @exception ISecurityIOException
     *              Client IO error.
     * @exception ISecurityConnectException
     *              connection failed.
     * @exception ISecurityAccessException
     *              Access denied.
     * @exception ISecurityTimeoutException
     *              timeout while waiting for server reply.
     * @exception ISecurityInterException
     *              internal error of server.
     * @exception ISecurityException
     *              undefined protocol error.
     */
    public XMLSignatureProc[] parseSignedDocumentString( String signedDocContent )
            throws ISecurityException
    {
        return( this.parseSignedDocumentString( signedDocContent, defaultEncode ) );
    }

    public XMLSignatureProc[] parseSignedDocumentString( String signedDocContent, String encode )
            throws ISecurityException
    {
        byte[] content = null;
        try
        {
            content = signedDocContent.getBytes( encode );
        }
        catch( Exception ex )
        {
            throw( new ISecurityFormatException( ex.getMessage() ) );
        }

        return( parseSignedDocumentBytes( content ) );
    }

    /**
     * Parse a signed document, and return signature information stored in a XMLSignatureProc object.
     * <br>
     * @param signedDocContent
     *                The SignedDoc content.
     * <br>
     * @return
     *                XMLSignatureProc[] containing information of signatures.
     * @exception ISecurityFormatException
     *              The signed document is invalid or the format is not supported.
     * @exception ISecurityConfigException
     *              The iSecurity configuration file is invalid.
     * @exception ISecurityEncryptException
     *              Sign message encryption algorithm not supported.
     * @exception ISecurityIOException
     *              Client IO error.
     * @exception ISecurityConnectException
     *              connection failed.
     * @exception ISecurityAccessException
     *              Access denied.
     * @exception ISecurityTimeoutException
     *              timeout while waiting for server reply.
     * @exception ISecurityInterException
     *              internal error of server.
     * @exception ISecurityException
     *              undefined protocol error.
     */
    public XMLSignatureProc[] parseSignedDocumentBytes( byte[] signedDocContent )
            throws ISecurityException
    {
        return( parseSignedDocument( signedDocContent ) );
    }

    private XMLSignatureProc[] parseSignedDocument( byte[] signedDocContent )
            throws ISecurityException
    {
        ClientConnection conn = null;
        try
        {
            // Connections are pooled by name. The finally block returns this one whether or not
            // the request succeeds.
            conn = ClientEnv.getConnection( "sec" );

            //serialize
            conn.addBytes( signedDocContent );

            // Request code 2003 parses a signed document.
            conn.execute( ISecurityAPI.OP_XML_PARSE );

            //deserialize
            int xmlsigNo = Integer.parseInt( new String( conn.getBytes( 1 ) ) );
            XMLSignatureProc[] xmlsigs = new XMLSignatureProc[xmlsigNo];
            // From field 2 on, each signature takes four fields: id, certificate, signature value
            // and verify message. With two signatures they are fields 2-5 and 6-9.
            int index = 2;
            for( int i = 0; i < xmlsigNo; i++ )
            {
                xmlsigs[i] = new XMLSignatureProc();
                // Every entry shares the same input array.
                xmlsigs[i].signedData = signedDocContent;
                xmlsigs[i].signatureId = new String( conn.getBytes( index++ ) );
                byte[] certData = conn.getBytes( index++ );
                // A certificate field of exactly 4 bytes means there is no certificate. Any other
                // length is Base64-encoded.
                if( certData.length == 4 )
                {
                    xmlsigs[i].signerCert = null;
                }
                else
                {
                    xmlsigs[i].signerCert = Base64.encode( certData );
                }
                xmlsigs[i].signValue = conn.getBytes( index++ );
                xmlsigs[i].verifyMsg = new String( conn.getBytes( index++) );
            }

            return( xmlsigs );
        }
        finally
        {
            ClientEnv.returnConnection( "sec", conn );
        }
    }

}
