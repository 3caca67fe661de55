/*
 * Stand-in for the certificate store of the cert server. Not part of the library. Certificates
 * live in memory.
 */
package standin;

/** The certificate store operations of the first port. */
public class CertStore {

    CertStore(StandInServer.Node node) {
    }
}
