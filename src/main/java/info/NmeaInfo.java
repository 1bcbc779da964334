/*
 * Holds the text of one frame, as set by CommandParser.parse.
 */
package info;

/*
 * NMEA info
 */

public class NmeaInfo {
    public String content;

    @Override
    public String toString() {
        return "NmeaInfo{" +
                "content='" + content + '\'' +
                '}';
    }
}
