/*
 * Hash algorithms, each pairing an algorithm name with a short file-extension string.
 * getHashTypeFromString looks a constant up by its exact name and falls back to MD5 when none
 * matches. getHashName and getTypeAsString both return that name, and isKeccakj picks out the SHA3
 * group.
 */
package com.tp.tpservice.utils.hash;

public enum HashType {
    MD5("MD5","md5"),
    SHA_1("SHA-1","sha1"),
    SHA_224("SHA-224","sha224"),
    SHA_256("SHA-256","sha256"),
    SHA_384("SHA-384","sha384"),
    SHA_512("SHA-512","sha512"),
    SHA3_224("SHA3-224","sha3_224"),
    SHA3_256("SHA3-256","sha3_256"),
    SHA3_384("SHA3-384","sha3_384"),
    SHA3_512("SHA3-512","sha3_512"),
    CRC_32("CRC-32","crc32"),
    BLAKE_2B("BLAKE2b","blake2b"),
    FNV_1A_32("FNV-1a-32","fnv1a32"),
    FNV_1A_64("FNV-1a-64","fnv1a64"),
    FNV_1A_128("FNV-1a-128","fnv1a128"),
    FNV_1A_256("FNV-1a-256","fnv1a256"),
    FNV_1A_512("FNV-1a-512","fnv1a512"),
    FNV_1A_1024("FNV-1a-1024","fnv1a1024");


    /**
     * The name getHashTypeFromString compares against, such as "SHA-256".
     */
    private final String hashName;
    /**
     * The lowercase, punctuation-free form, such as "sha256".
     */
    private final String hashFileExtension;

    HashType(String hashName, String fileExtension){
        this.hashName = hashName;
        this.hashFileExtension = fileExtension;
    }

    /**
     * The match is exact and case-sensitive. For example, "SHA-256" yields SHA_256, while
     * "sha256", an unknown name or null all yield MD5, because equals returns false for a null
     * argument.
     */
    public static HashType getHashTypeFromString(String name){
        for(HashType hashType : values()){
            if(hashType.hashName.equals(name)){
                return hashType;
            }
        }
        return MD5;
    }

    public String getHashName(){
        return hashName;
    }

    /**
     * Returns the same string as getHashName.
     */
    public String getTypeAsString(){ return hashName; }

    /**
     * True only for the four SHA3 constants, false for all the others.
     */
    public boolean isKeccakj(){
        return this == SHA3_224 || this == SHA3_256 || this == SHA3_384 || this == SHA3_512;
    }

}
