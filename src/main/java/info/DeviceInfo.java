/*
 * Holds a device's identifying strings and a byte array; toString prints every field, and
 * Arrays.toString renders shaValue as a list of signed numbers, or as null.
 */
package info;

import java.util.Arrays;

/*
 * the device information
 */
public class DeviceInfo {
    public String productNumber;
    public String serialNumber;
    public String effuseId;
    public String publicKey;
    public byte[] shaValue;

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "pn='" + productNumber + '\'' +
                ", sn='" + serialNumber + '\'' +
                ", effuseid='" + effuseId + '\'' +
                ", cPubkey='" + publicKey + '\'' +
                ", shaValue=" + Arrays.toString(shaValue) +
                '}';
    }
}
