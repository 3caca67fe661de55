import com.syrorex.isecurityachn.SecurityUtil;

/**
 * Hashes its argument with SecurityUtil.hash on the key server and prints the SHA-1 in hex.
 * Start the stand-in server first (see README.md).
 */
public class HashExample {

    public static void main(String[] args) throws Exception {
        byte[] data = (args.length > 0 ? args[0] : "").getBytes("UTF-8");
        byte[] digest = SecurityUtil.hash("SHA1", data, 0, data.length);
        System.out.println(new String(SecurityUtil.bin2Hex(digest)));
        com.syrorex.isecurityachn.client.ClientEnv.close();
    }
}
