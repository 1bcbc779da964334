/*
 * Wraps one hash backend chosen by HashType. create fills exactly one backend field and, for every
 * backend except MessageDigest, sets its matching flag. A caller can therefore test isCrc,
 * isBlake2b and isFnv, and use digest when all three are false.
 */
package app.hash;

import com.tp.tpservice.utils.hash.HashType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.zip.CRC32;

public class HashComputer {
    public MessageDigest digest;
    public CRC32 crc;
    public Blake2bHasher blake2b;
    public HashConstants fnvHasher;
    public boolean isFnv;
    public boolean isBlake2b;
    public boolean isCrc;

    // Picks the backing implementation for the hash type; anything not CRC, BLAKE2b or FNV goes to MessageDigest.
    public static HashComputer create(HashType hash) throws NoSuchAlgorithmException, NoSuchProviderException {
        HashComputer hashData = new HashComputer();
        if (hash == HashType.CRC_32) {
            hashData.crc = new CRC32();
            hashData.isCrc = true;
        } else if (hash == HashType.BLAKE_2B) {
            // BLAKE2b is the only backend built with an argument, 512 here.
            hashData.blake2b = new Blake2bHasher(512);
            hashData.isBlake2b = true;
        } else if (hash == HashType.FNV_1A_32 ||
                hash == HashType.FNV_1A_64 ||
                hash == HashType.FNV_1A_128 ||
                hash == HashType.FNV_1A_256 ||
                hash == HashType.FNV_1A_512 ||
                hash == HashType.FNV_1A_1024) {
            // The FNV holder gets only its type name; its value field is left null here.
            hashData.fnvHasher = new HashConstants();
            hashData.fnvHasher.typeName = hash.getTypeAsString();
            hashData.isFnv = true;
        } else {
            // Any HashType not matched above lands here, and a name MessageDigest does not know
            // makes getInstance throw NoSuchAlgorithmException to the caller.
            hashData.digest = MessageDigest.getInstance(hash.getHashName());
        }
        return hashData;
    }
}
