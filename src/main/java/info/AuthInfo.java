/*
 * Holds the parsed fields of an authentication record, and toString prints each field.
 */
package info;

/**
 * TP Authentication Information
 */
public class AuthInfo {
    public String header;
    public String version;
    public int method;
    public int keyId;
    public int dataLen;
    public String hexData;

    /**
     * Strings become empty, method and keyId become -1, and dataLen becomes 0, so a reused
     * instance shows no values left from earlier.
     */
    public void reset() {
        header = "";
        version = "";
        method = -1;
        keyId = -1;
        dataLen = 0;
        hexData = "";
    }

    @Override
    public String toString() {
        return "TPAuthInfo{" +
                "header='" + header + '\'' +
                ", version='" + version + '\'' +
                ", method=" + method +
                ", keyid=" + keyId +
                ", datalen=" + dataLen +
                ", hexdata='" + hexData + '\'' +
                '}';
    }
}
