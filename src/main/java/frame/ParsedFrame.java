/*
 * Public fields grouping key, MAC and timestamp values as strings and bytes.
 */
package frame;

public class ParsedFrame {
	public String randomKey,sPubKey;
	public String tpMac, encPrivateKey;
	public byte[] cpubKey,timeMark;
}
