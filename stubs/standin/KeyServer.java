/*
 * Stand-in for the key server and its hardware security module (and, on the second port, a
 * key-backup server). Not part of the library. Keys live in memory.
 */
package standin;

/** The key operations of one port. */
public class KeyServer {

    KeyServer(StandInServer.Node node) {
    }
}
