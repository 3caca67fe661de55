/*
 * Parses a comma-separated X.500 name string into country, organization, organizational unit,
 * common name and locality fields, and writes those fields back out either country-first or
 * CN-first. putX500NameString splits the string into attr=value segments, keeping
 * backslash-escaped characters and commas that belong to a value, stores the recognized
 * attributes, and then reorders the OU and O lists so they run from country toward CN. getBytes
 * and the byte[] constructor share one length-prefixed binary layout, so a change to field order
 * or encoding must be made in both. The public fields are the state that the parsing, formatting
 * and byte methods read and write.
 */
package com.syrorex.isecurityachn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class X500NameStruct
{
    public String        countryName              = null;
    public String        organizationName         = null;
    /**
     * Holds every OU value in order of appearance, or null when none was given; putX500NameString
     * may reverse it so it runs from country toward CN.
     */
    public Vector        organizationUnitName     = null;
    public String        commonName               = null;
    public String        localityName             = null;
    /**
     * Collects every O value, while organizationName keeps only the last one seen;
     * getX500NameString prefers this list when it is not null.
     */
    public Vector        organizationNameVector   = null;

    public X500NameStruct()
    {
    }

    /**
     * Throws ISecurityFormatException on a null or empty name. Parsing runs in three passes: split
     * into segments, assign the known attributes, then reorder the lists.
     */
    public void putX500NameString( String x500Name ) throws ISecurityFormatException
    {
        this.countryName = null;
        this.organizationName = null;
        this.organizationUnitName = null;
        this.commonName = null;
        this.organizationNameVector = null;

        if( ( x500Name == null ) || ( x500Name.length() == 0 ) )
        {
            throw new ISecurityFormatException( "X500Name is invalid" );
        }

        // Delimiters come back as tokens so the loop can see each backslash and comma; tokenNo is
        // counted up front, so every extra nextToken() inside the loop is matched by an i++ to
        // keep the count in step.
        StringTokenizer stk = new StringTokenizer( x500Name, "\\,", true );
        int tokenNo = stk.countTokens();
        StringBuffer sb = new StringBuffer();
        Vector vt = new Vector();

        for( int i = 0; i < tokenNo; i++ )
        {
            String token = stk.nextToken();
            // A name may not end with a backslash or a comma.
            if( ( token.equals( "\\" ) || token.equals( "," ) ) && !stk.hasMoreTokens() )
            {
                throw new ISecurityFormatException( "X500Name is invalid" );
            }
            // A backslash makes the following token literal, so a backslash followed by a comma
            // adds the comma to the current segment instead of splitting there.
            if( token.equals( "\\" ) )
            {
                sb.append( stk.nextToken() );
                i++;
            }
            else
            {
                if( !token.equals( "," ) )
                {
                    sb.append( token );
                }
                else
                {
                    // A comma starts a new segment only when the token after it contains "=".
                    // Example: "O=A,Inc,CN=x" gives the segments "O=A,Inc" and "CN=x", because
                    // "Inc" has no "=".
                    String next = stk.nextToken();
                    i++;
                    if( next.indexOf( "=" ) == -1 )
                    {
                        sb.append( "," );
                        sb.append( next );
                    }
                    else
                    {
                        vt.addElement( sb.toString() );
                        sb = new StringBuffer( next );
                    }
                }
            }
        }
        // Pushes the last segment, which has no following comma to trigger the push.
        if( sb.length() != 0 )
        {
            vt.addElement( sb.toString() );
        }

        for( int i = 0; i < vt.size(); i++ )
        {
            String token = ( String )vt.get(i);
            // Splits at the first "=", so "CN=a=b" yields attribute CN with value "a=b". Segments
            // without "=" and unknown attributes are dropped. Attribute names must match exactly:
            // in "O=a, CN=b" the second key is " CN", so commonName stays unset. A repeated C, CN
            // or L keeps the last value.
            int pos = token.indexOf( "=" );
            if( pos != -1 )
            {
                String attr = token.substring( 0, pos );
                String data = token.substring( pos+1 );

                if( attr.equals( "C" ) )
                {
                    this.countryName = data;
                }
                else if( attr.equals( "O" ) )
                {
                    this.organizationName = data;
                    if( this.organizationNameVector == null )
                    {
                        this.organizationNameVector = new Vector( 1 );
                    }
                    this.organizationNameVector.add( data );
                }
                else if( attr.equals( "OU" ) )
                {
                    if( this.organizationUnitName == null )
                    {
                        this.organizationUnitName = new Vector( 1 );
                    }
                    this.organizationUnitName.add( data );
                }
                else if( attr.equals( "CN" ) )
                {
                    this.commonName = data;
                }
                else if( attr.equals( "L" ) )
                {
                    this.localityName = data;
                }
            }
        }

        // Compares raw string positions. CN-first names such as "CN=x,OU=b,OU=a,C=TW" get their OU
        // and O lists reversed, so the lists always run from country toward CN. With no "CN=", the
        // lists are reversed only when "C=" stands after the start, as in "OU=b,O=a,C=TW".
        int cnPos = x500Name.indexOf( "CN=" );
        // When "C=" is absent the right side is -1, so the lists are never reversed. Example:
        // "C=TW,O=a,CN=x" compares 9 < 0, which is false, so the order stays as written.
        if( ( ( cnPos == -1 ) ? 0 : cnPos ) < x500Name.indexOf( "C=" ) )
        {
            if( this.organizationUnitName != null )
            {
                reverseVector( this.organizationUnitName );
            }
            if( ( this.organizationNameVector != null ) && ( this.organizationNameVector.size() > 1 ) )
            {
                reverseVector( this.organizationNameVector );
            }
        }
    }

    /**
     * Reverses the list in place through a temporary copy, so the field that was passed in sees
     * the new order.
     */
    private void reverseVector( Vector v )
    {
        int cnt = v.size();
        ArrayList tmp = new ArrayList();
        for( int i = 0; i < cnt; i++ )
        {
            tmp.add( v.get( cnt-1-i ) );
        }
        v.clear();

        for( int i = 0; i < cnt; i++ )
        {
            v.add( tmp.get( i ) );
        }
        tmp.clear();
    }

    /**
     * Builds a country-first name: C, then the O values, OU values, CN and finally L. A comma is
     * added only when text is already present, so no leading comma appears and all-null fields
     * yield "". Example: C=TW, O list [a], OU list [b, c] and CN=x give "C=TW,O=a,OU=b,OU=c,CN=x".
     */
    public String getX500NameString()
    {
        String x500Name = "";
        if( this.countryName != null )
        {
            x500Name = x500Name + "C=" + this.countryName;
        }
        // The O list wins; organizationName is written on its own only when the list is null, as
        // after the byte constructor reads an organization name together with an O count of zero.
        if( this.organizationNameVector != null )
        {
            for( int i = 0; i < this.organizationNameVector.size(); i++ )
            {
                if( x500Name.length() > 0 )
                {
                    x500Name = x500Name + ",";
                }
                x500Name = x500Name + "O=" + ( String )this.organizationNameVector.get( i );
            }
        }
        else if( this.organizationName != null )
        {
            if( x500Name.length() > 0 )
            {
                x500Name = x500Name + ",";
            }
            x500Name = x500Name + "O=" + this.organizationName;
        }
        if( this.organizationUnitName != null )
        {
            for( int i = 0; i < this.organizationUnitName.size(); i++ )
            {
                if( x500Name.length() > 0 )
                {
                    x500Name = x500Name + ",";
                }
                x500Name = x500Name + "OU=" + ( String )this.organizationUnitName.get( i );
            }
        }
        if( this.commonName != null )
        {
            if( x500Name.length() > 0 )
            {
                x500Name = x500Name + ",";
            }
            x500Name = x500Name + "CN=" + this.commonName;
        }
        if( this.localityName != null )
        {
            if( x500Name.length() > 0 )
            {
                x500Name = x500Name + ",";
            }
            x500Name = x500Name + "L=" + this.localityName;
        }
        return( x500Name );
    }

    /**
     * Writes parts in CN-first order: L, CN, OU reversed, O reversed, then C.
     */
    public String getX500NameStringInverse()
    {
        String x500Name = "";
        if( this.localityName != null )
        {
            x500Name = x500Name + "L=" + this.localityName;
        }
        if( this.commonName != null )
        {
            if( x500Name.length() > 0 )
            {
                x500Name = x500Name + ",";
            }
            x500Name = x500Name + "CN=" + this.commonName;
        }
        if( this.organizationUnitName != null )
        {
            // Walks backward, so an OU list stored as [b, c] is written as "OU=c,OU=b".
            for( int i = this.organizationUnitName.size()-1; i >= 0; i-- )
            {
                if( x500Name.length() > 0 )
                {
                    x500Name = x500Name + ",";
                }
                x500Name = x500Name + "OU=" + ( String )this.organizationUnitName.get( i );
            }
        }
        // Only the O list is written here; a lone organizationName with a null list does not
        // appear in this form.
        if( this.organizationNameVector != null )
        {
            for( int i = this.organizationNameVector.size()-1; i >= 0; i-- )
            {
                if( x500Name.length() > 0 )
                {
                    x500Name = x500Name + ",";
                }
                x500Name = x500Name + "O=" + ( String )this.organizationNameVector.get( i );
            }
        }
        if( this.countryName != null )
        {
            if( x500Name.length() > 0 )
            {
                x500Name = x500Name + ",";
            }
            x500Name = x500Name + "C=" + this.countryName;
        }
        return( x500Name );
    }

    /**
     * Serializes the fields in the fixed order the byte[] constructor reads back: country,
     * organization name, OU count and entries, common name, locality, then O count and entries.
     * Each string is a 4-byte big-endian length followed by its bytes in the platform default
     * charset. Example: with only countryName "TW" set, the result is 4+2 bytes followed by five
     * zero ints, 26 bytes in all.
     */
    public final byte[] getBytes()
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream( byteOut );
        try
        {
            // Null and empty strings both write length 0, and the reader turns 0 back into null.
            if( this.countryName == null )
            {
                dataOut.writeInt( 0 );
            }
            else
            {
                byte[] data = this.countryName.getBytes();
                dataOut.writeInt( data.length );
                dataOut.write( data, 0, data.length );
            }

            if( this.organizationName == null )
            {
                dataOut.writeInt( 0 );
            }
            else
            {
                byte[] data = this.organizationName.getBytes();
                dataOut.writeInt( data.length );
                dataOut.write( data, 0, data.length );
            }

            if( this.organizationUnitName == null )
            {
                dataOut.writeInt( 0 );
            }
            else
            {
                int count = this.organizationUnitName.size();
                dataOut.writeInt( count );
                for( int i = 0; i < count; i++ )
                {
                    String ouName = ( String )this.organizationUnitName.get( i );

                    byte[] data = ouName.getBytes();
                    dataOut.writeInt( data.length );
                    dataOut.write( data, 0, data.length );
                }
            }

            if( this.commonName == null )
            {
                dataOut.writeInt( 0 );
            }
            else
            {
                byte[] data = this.commonName.getBytes();
                dataOut.writeInt( data.length );
                dataOut.write( data, 0, data.length );
            }

            if( this.localityName == null )
            {
                dataOut.writeInt( 0 );
            }
            else
            {
                byte[] data = this.localityName.getBytes();
                dataOut.writeInt( data.length );
                dataOut.write( data, 0, data.length );
            }

            if( this.organizationNameVector == null )
            {
                dataOut.writeInt( 0 );
            }
            else
            {
                int count = this.organizationNameVector.size();
                dataOut.writeInt( count );
                for( int i = 0; i < count; i++  )
                {
                    String oName = ( String )this.organizationNameVector.get( i );

                    byte[] data = oName.getBytes();
                    dataOut.writeInt( data.length );
                    dataOut.write( data, 0, data.length );
                }
            }

        }
        catch( Exception ex )
        {
        }
        byte[] objData = byteOut.toByteArray();
        return( objData );
    }

    /**
     * Throws EOFException when a length is negative or asks for more than the remaining bytes
     * allow. For list counts unitSize is 4, because every entry needs at least its 4-byte length.
     * Example: a count of 1 with 3 bytes left gives 3/4 = 0, so 1 > 0 fails.
     */
    private static void checkLength( DataInputStream dataIn, int len, int unitSize ) throws IOException
    {
        if( ( len < 0 ) || ( len > dataIn.available() / unitSize ) )
        {
            throw new EOFException();
        }
    }

    /**
     * Reads the layout written by getBytes in the same order. Any exception, such as one from a
     * short or corrupt array, ends reading silently: fields read so far keep their values and the
     * rest stay null.
     */
    public X500NameStruct( byte[] objData )
    {
        ByteArrayInputStream byteIn = new ByteArrayInputStream( objData );
        DataInputStream dataIn = new DataInputStream( byteIn );
        try
        {
            int len = 0;
            len = dataIn.readInt();
            if( len == 0 )
            {
                this.countryName = null;
            }
            else
            {
                checkLength( dataIn, len, 1 );
                byte[] data = new byte[len];
                dataIn.read( data, 0, len );
                this.countryName = new String( data );
            }

            len = dataIn.readInt();
            if( len == 0 )
            {
                this.organizationName = null;
            }
            else
            {
                checkLength( dataIn, len, 1 );
                byte[] data = new byte[len];
                dataIn.read( data, 0, len );
                this.organizationName = new String( data );
            }

            int count = dataIn.readInt();
            if( count == 0 )
            {
                this.organizationUnitName = null;
            }
            else
            {
                // Checked before new Vector(count), so a huge count from corrupt data fails at
                // once instead of sizing a large vector.
                checkLength( dataIn, count, 4 );
                this.organizationUnitName = new Vector( count );
                for( int i = 0; i < count; i++ )
                {
                    len = dataIn.readInt();
                    checkLength( dataIn, len, 1 );
                    byte[] data = new byte[len];
                    dataIn.read( data, 0, len );
                    String ouName = new String( data );

                    this.organizationUnitName.add( ouName );
                }
            }

            len = dataIn.readInt();
            if( len == 0 )
            {
                this.commonName = null;
            }
            else
            {
                checkLength( dataIn, len, 1 );
                byte[] data = new byte[len];
                dataIn.read( data, 0, len );
                this.commonName = new String( data );
            }

            len = dataIn.readInt();
            if( len == 0 )
            {
                this.localityName = null;
            }
            else
            {
                checkLength( dataIn, len, 1 );
                byte[] data = new byte[len];
                dataIn.read( data, 0, len );
                this.localityName = new String( data );
            }

            int oNameCount = dataIn.readInt();
            if( oNameCount == 0 )
            {
                this.organizationNameVector = null;
            }
            else
            {
                checkLength( dataIn, oNameCount, 4 );
                this.organizationNameVector = new Vector( oNameCount );
                for( int i = 0; i < oNameCount; i++ )
                {
                    len = dataIn.readInt();
                    checkLength( dataIn, len, 1 );
                    byte[] data = new byte[len];
                    dataIn.read( data, 0, len );
                    String oName = new String( data );

                    this.organizationNameVector.add( oName );
                }
            }

        }
        catch( Exception ex )
        {
        }
    }
}
