/*
 * Holds FNV-1a parameters for widths from 32 to 1024 bits: the offset basis, the prime, and 2
 * raised to the width for use as a modulus. An instance carries a running value and the typeName
 * that HashComputer.create copies from HashType.getTypeAsString. In FNV-1a each input byte is
 * XORed into the value, and the result is multiplied by the prime and reduced by the matching
 * power of two.
 */
package app.hash;

import java.math.BigInteger;

public class HashConstants {
    /**
     * Worked 32-bit step: 0x811c9dc5 XOR 0x61 ('a') is 0x811c9da4, and multiplying by FNV32_PRIME
     * mod TWO_POW_32 gives 0xe40c292c.
     */
    public static final BigInteger FNV32_OFFSET = new BigInteger("811c9dc5", 16);
    public static final BigInteger FNV64_OFFSET = new BigInteger("cbf29ce484222325", 16);
    public static final BigInteger FNV128_OFFSET = new BigInteger("6c62272e07bb014262b821756295c58d", 16);
    public static final BigInteger FNV256_OFFSET = new BigInteger("dd268dbcaac550362d98c384c4e576ccc8b1536847b6bbb31023b4c8caee0535", 16);
    public static final BigInteger FNV512_OFFSET = new BigInteger("b86db0b1171f4416dca1e50f309990acac87d059c90000000000000000000d21e948f68a34c192f62ea79bc942dbe7ce182036415f56e34bac982aac4afe9fd9", 16);
    /**
     * Leading zeros in these hex strings do not change the value BigInteger parses.
     */
    public static final BigInteger FNV1024_OFFSET = new BigInteger("0000000000000000005f7a76758ecc4d32e56d5a591028b74b29fc4223fdada16c3bf34eda3674da9a21d9000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000004c6d7eb6e73802734510a555f256cc005ae556bde8cc9c6a93b21aff4b16c71ee90b3", 16);

    public static final BigInteger FNV32_PRIME = new BigInteger("01000193", 16);
    public static final BigInteger FNV64_PRIME = new BigInteger("100000001b3", 16);
    public static final BigInteger FNV128_PRIME = new BigInteger("0000000001000000000000000000013B", 16);
    public static final BigInteger FNV256_PRIME = new BigInteger("0000000000000000000001000000000000000000000000000000000000000163", 16);
    public static final BigInteger FNV512_PRIME = new BigInteger("00000000000000000000000000000000000000000100000000000000000000000000000000000000000000000000000000000000000000000000000000000157", 16);
    public static final BigInteger FNV1024_PRIME = new BigInteger("000000000000000000000000000000000000000000000000000000000000000000000000000000000000010000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000018D", 16);

    /**
     * Taking mod by the matching power keeps only that many low bits, which imitates fixed-width
     * overflow with BigInteger.
     */
    public static final BigInteger TWO_POW_32 = new BigInteger("2").pow(32);
    public static final BigInteger TWO_POW_64 = new BigInteger("2").pow(64);
    public static final BigInteger TWO_POW_128 = new BigInteger("2").pow(128);
    public static final BigInteger TWO_POW_256 = new BigInteger("2").pow(256);
    public static final BigInteger TWO_POW_512 = new BigInteger("2").pow(512);
    public static final BigInteger TWO_POW_1024 = new BigInteger("2").pow(1024);

    /**
     * Running hash state, which stays null until it is assigned, since create does not set it.
     */
    public BigInteger value;
    public String typeName;
}
