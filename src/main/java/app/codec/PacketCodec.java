/*
 * Builds and parses framed binary packets for a login exchange. Readers expect '~' in byte 0, a
 * 16-bit little-endian message type in bytes 2–3 and a 16-bit little-endian length in bytes 4–5
 * that counts every byte after byte 5. encodeLogin fills a caller's buffer with a login frame.
 * extractPayload and extractInteger each consume one frame from the front of a CloudCache, move
 * any leftover bytes down to index 0 and shrink its length, so frames must be read in arrival
 * order.
 */
package app.codec;

import frame.ParsedFrame;
import app.util.HashCalculator;
import app.util.HexUtils;

import com.tp.tpservice.common.CloudCache;
import com.tp.tpservice.common.LoginParams;
import com.tp.tpservice.common.TPConfig;

/**
 * 数据包编码器
 */
public class PacketCodec {
    public HashCalculator hasher;// 哈希算法
    public ParsedFrame manager;

    public LoginParams loginParams;// 登录入参
    /**
     * Goes after the device ID in the frame and into the hashed text as well; if it is null,
     * encodeLogin returns -1.
     */
    public String suffix = "";
    /**
     * When non-empty, this is copied as the last field of the login frame in place of a freshly
     * computed hash.
     */
    public byte[] cachedPayload = null;

    public PacketCodec(LoginParams loginParams) {
        this.loginParams = loginParams;
        hasher = new HashCalculator();
        manager = new ParsedFrame();
    }

    /**
     * 发起登录
     */
    public int encodeLogin(byte[] target) {
        // Fields are written at bit offsets (8 × byte index). The method returns the frame's byte
        // count, or -1 if suffix is null or the hash is null; System.arraycopy throws if target is
        // too short for the fields.
        if (suffix == null) {
            return -1;
        }
        int encodeLength = -1;
        HexUtils.writeBits(target, 0, 8, '~');// 起始标志
        HexUtils.writeBits(target, 16, 8, TPConfig.MsgType.MSGTYPE_CONNECT_NRTK);// 报文类型
        int userLen = loginParams.getUser().length();
        HexUtils.writeBits(target, 48, 8, userLen);// 用户长度
        int deviceLen = loginParams.getDeviceID().length();
        HexUtils.writeBits(target, 56, 8, deviceLen);// 设备信息长度
        // fieldLen is a running bit offset; 64 puts the first variable field at byte 8, right
        // after the two one-byte length fields.
        int fieldLen = 64;
        for (int i = 0; i < userLen; ++i) {
            HexUtils.writeBits(target, fieldLen, 8, loginParams.getUser().charAt(i));
            fieldLen += 8;
        }
        for (int i = 0; i < deviceLen; ++i) {
            HexUtils.writeBits(target, fieldLen, 8, loginParams.getDeviceID().charAt(i));
            fieldLen += 8;
        }
        int suffixLen = suffix.length();
        for (int i = 0; i < suffixLen; ++i) {
            HexUtils.writeBits(target, fieldLen, 8, suffix.charAt(i));
            fieldLen += 8;
        }
        // 密码验证信息
        if (cachedPayload != null && cachedPayload.length != 0) {
            System.arraycopy(cachedPayload, 0, target, fieldLen / 8, cachedPayload.length);
            fieldLen += cachedPayload.length * 8;
        } else {
            // The hash covers user, device ID, suffix and password in that order, encoded with the
            // platform default charset.
            String pwdInfo = loginParams.getUser() + loginParams.getDeviceID() + suffix + loginParams.getPwd();
            byte[] payload = hasher.hash(pwdInfo.getBytes());
            if (payload == null) {
                fieldLen = encodeLength;
            } else {
                System.arraycopy(payload, 0, target, fieldLen / 8, payload.length);
                fieldLen += payload.length * 8;
            }
        }
        if (fieldLen < 0) {
            return -1;
        }
        encodeLength = fieldLen / 8;
        // Example: user "ab", device "xyz", an empty suffix and a 16-byte hash give 8 + 2 + 3 + 16
        // = 29 bytes, so 23 is stored as 0x17 in byte 4 and 0 in byte 5, and 29 is returned.
        int length = encodeLength - 6;
        HexUtils.writeBits(target, 32, 8, length & 0xff);// 数据包长度低位
        HexUtils.writeBits(target, 40, 8, (length >> 8) & 0xff);// 数据包长度高位
        return encodeLength;
    }

    /**
     * 属性解析
     */
    public final int getMsgType(byte[] bytes, int length) {
        // Returns -1 for null input or fewer than 4 bytes, 0 when byte 0 isn't '~', and otherwise
        // the type; for example bytes 2 and 3 holding 0x05 and 0x01 give 0x0105 = 261.
        if (bytes != null && length >= 4) {
            int tmps = HexUtils.readBits(bytes, 0, 8);
            if (tmps != '~') {
                return 0;
            } else {
                tmps = HexUtils.readBits(bytes, 16, 8);
                int msgType = tmps;
                tmps = HexUtils.readBits(bytes, 24, 8);
                msgType |= tmps << 8;
                return msgType;
            }
        } else {
            return -1;
        }
    }

    /**
     * 数据包解析
     */
    public byte[] extractPayload(CloudCache integCache) {
        if (integCache == null || integCache.getLen() == 0) {
            return null;
        }
        byte[] payload = null;
        byte[] target;
        int temp;
        int msgType;
        target = integCache.getData();
        msgType = getMsgType(target, integCache.getLen());
        // Only a CONNECT_SALT frame is consumed; any other type, or a bad header, returns null and
        // leaves the cache as it was.
        if (msgType == TPConfig.CloudRespMsgType.MSGTYPE_CONNECT_SALT) {
            temp = HexUtils.readBits(target, 32, 8);
            temp |= HexUtils.readBits(target, 40, 8) << 8;
            // The declared length must be at least 1 and fit in the bytes after the 6-byte header.
            if (temp <= 0 || temp > integCache.getLen() - 6) {
                return null;
            }
            payload = new byte[temp];
            System.arraycopy(target, 6, payload, 0, temp);
            // (6*8 + temp*8)/8 is simply 6 + temp, the whole frame. Example: a 20-byte cache with
            // a 10-byte payload consumes 16 bytes, moves the other 4 to index 0 and sets the
            // length to 4.
            temp = ((6 * 8 + temp * 8) / 8);
            temp = integCache.getLen() - temp;
            if (temp > 0) {
                System.arraycopy(target, (6 * 8 + payload.length * 8) / 8, target, 0, temp);
            }
            integCache.setLen(integCache.getLen() - ((6 * 8 + payload.length * 8) / 8));
        }
        return payload;
    }

    /**
     * 提取数据
     */
    public int extractInteger(CloudCache integCache, int msg_type) {
        if (integCache == null || integCache.getLen() == 0) {
            return -1;
        }
        int msgType;
        msgType = getMsgType(integCache.getData(), integCache.getLen());
        if (msgType != msg_type) {
            return -1;
        }
        byte[] target = integCache.getData();
        byte[] payload = null;
        int length = 0;
        length |= HexUtils.readBits(target, 32, 8);
        length |= HexUtils.readBits(target, 40, 8) << 8;
        // Unlike extractPayload, a zero length passes here, so toNumber gets an empty array.
        if (length > integCache.getLen() - 6) {
            return -1;
        }
        payload = new byte[length];
        System.arraycopy(target, 6, payload, 0, length);
        int integer = HexUtils.toNumber(payload, Integer.class);
        length = ((6 * 8 + payload.length * 8) / 8);
        length = integCache.getLen() - length;
        if (length > 0) {
            System.arraycopy(target, ((6 * 8 + payload.length * 8) / 8), target, 0, length);
        }
        integCache.setLen(integCache.getLen() - ((6 * 8 + payload.length * 8) / 8));
        return integer;
    }


}
