/*
 * Mutable holder pairing a type flag (bytes by default, or file) with a byte array or a file path.
 */
package com.syrorex.isecurityachn;

public class Parameter
{
    public final static int PARM_BYTES = 0 ;
    public final static int PARM_FILE  = 1 ;

    public int parmType = PARM_BYTES;
    public byte [] data = null;
    public String filePath = null;

    public Parameter() {
    }
}
