/*
 * Frames and parses binary packets exchanged with a board over a serial link. Incoming bytes are
 * pushed into a 500-byte ring buffer (QUEUE_TYPE) with AddQueue. process_xbow_packet then finds
 * the 0xB5 0x62 header, checks the length and a two-byte running-sum checksum, copies the payload
 * into an XBOW_PACKET and removes the frame from the queue. The Parse methods decode fixed byte
 * offsets of a payload into the IMU_Data, GNSS_Data, dE0_DATA and ans_Data holders. In the other
 * direction, the set, start, stop and calibration methods fill a cmd_Data, getCMDBytes packs it
 * into 56 bytes, and sendCMD wraps that in a 64-byte frame with the same checksum before routing
 * it to a UART chosen by WorkActivity.gIsApollo and the device string.
 */
package com.example.gnsslevel;

import android.util.Log;

import com.example.gnsslevel.Activity.WorkActivity;
import com.example.gnsslevel.SerialPort.SerialPortManager;
import com.example.gnsslevel.Util.BitConverter;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.Utils;
import com.example.gnsslevel.Util.vec4;

public class FMIMUHelper {
    /**
     * Serial port wrapper used only by sendDataToBoard; the no-argument constructor leaves it
     * null.
     */
    private SerialPortManager vanManager;
    /**
     * Capacity of every QUEUE_TYPE ring buffer; indices wrap modulo this value, so a frame longer
     * than 500 bytes can never be held whole.
     */
    final private int MAXQUEUE = 500;

    /**
     * Holds one checked frame: packet_type is bytes 2–3 read high byte first, length is the
     * payload size, crc is the received checksum, and data is the payload; the 256-byte buffer
     * sets the largest payload process_xbow_packet accepts.
     */
    public class XBOW_PACKET {
        public int packet_type;
        public int crc;
        public int length;
        public byte[] data;

        public XBOW_PACKET() {
            this.data = new byte[256];
        }
    }

    /**
     * Filled by ParseImuData; angles are stored in degrees and Speed in km/h after conversion,
     * while Status is the raw word from bytes 88–91.
     */
    public class IMU_Data {
        public double Lon;
        public double Lat;
        public double Tilt;
        public double Yaw;
        public double Pitch;
        public double Speed;
        public long Status;
    }

    /**
     * Filled by ParseGnssData from the single bytes 84–86 of the payload.
     */
    public class GNSS_Data {
        public int RtkTime;
        public int Status;
        public int StaliteNum;
    }

    /**
     * Decoded E0 payload produced by ParseE0Data; integer fields come from single bytes or
     * little-endian byte groups, and the float fields come from bytes 60–91.
     */
    public class dE0_DATA {
        public long m_count;
        public long rtk_time;
        public int gps_status;
        public int imu_status;              //输出数据有效
        public int rtk_status;               //1：定位定向模糊
        //0：不动模式，2：单点，3：rtk
        public int motor_status;             //1：4 G模块连接
        public int fix_type;                 //1 差分，2 定向，0 没有定位，没有定向
        public int satellites_used;          //定位使用的有效卫星数
        public int rtk_type;                 //1: 信标机  0:4g模块
        //3:百度  4:千寻
        public int track_dist_per;           //0~100%
        public int task_end_flag;            //任务完成
        public int p00_status;               //1:NS电机处于正在运行
        public int p01_status;               //1:R电机处于正在运行
        public int p02_status;               //1:PTO电机处于正在运行

        public int align_status;             //收敛情况
        public int sys_status;               //0:IMU 为初始化 1:GPS信号丢失 2:IMU为初始化
        public int year;
        public int month;
        public int day;
        public int hour;
        public int min;
        public int sec;
        public int week;
        public int verH;
        public int verL;                    //版本 高，低

        public int lon;                     //  *10000000
        public int lat;                     //  *10000000
        public int alt;                     //  CMM
        public int A_h;                     //  *1000
        public int res[] = new int[2];
        public int res8[] = new int[2];
        public long res32[] = new long[1];

        public float track_dist;            //cm
        public float u_km_h;
        public float AB_head;               //ab轨道方向
        public float head;                  //车头方向
        public float xr;                    //car direction
        public float yr;

        public float hdop;                  //水平精度因子
        public float err_y;                 //距离AB轨迹偏差
        public float resf[] = new float[4];

    }

    /**
     * Outgoing command; getCMDBytes packs the four codes as one byte each, then cmd_count, six
     * integer parameters and six float parameters.
     */
    public class cmd_Data {
        public int cmd;
        public int sub_cmd;
        public int cmd_ex;
        public int sub_cmd_ex;
        public long cmd_count;
        public long iparam[] = new long[6];
        public float fparam[] = new float[6];
    }

    /**
     * Board reply decoded by ParseAnsData from a payload of at least 36 bytes.
     */
    public class ans_Data {
        public int cmd;
        public int sub_cmd;
        public int ack;
        public int dbg_res[] = new int[5];
        public long resp_count;
        public float dbg_fparam[] = new float[6];
    }

    /**
     * Circular byte buffer: front indexes the oldest byte, rear the newest and count the bytes
     * held; rear starts at -1 so the first AddQueue lands in slot 0.
     */
    public class QUEUE_TYPE {
        public int count;
        public int front;
        public int rear;
        public byte entry[] = new byte[MAXQUEUE];

        public QUEUE_TYPE() {
            this.count = 0;
            this.front = 0;
            this.rear = -1;
            this.entry = new byte[MAXQUEUE];
        }
    }

    public FMIMUHelper(String info, SerialPortManager van) {
        gDevice = info;
        vanManager = van;
    }

    public FMIMUHelper() {
    }

    /**
     * Resets the indices without clearing entry; the old bytes stay in the array but cannot be
     * reached because count is 0.
     */
    public void Initialize(QUEUE_TYPE Q) {
        Q.count = 0;
        Q.front = 0;
        Q.rear = -1;
    }

    /**
     * Returns 1 after storing the byte. When the buffer already holds MAXQUEUE bytes it returns 0
     * and drops the byte, so a reader that falls behind loses the newest input rather than the
     * oldest.
     */
    public int AddQueue(byte item, QUEUE_TYPE Q) {
        int Status = 0;
        if (Q.count >= MAXQUEUE) {
            Status = 0;
        } else {
            Status = 1;
            Q.count++;
            Q.rear = (Q.rear + 1) % MAXQUEUE;
            Q.entry[Q.rear] = item;
        }
        return (Status);
    }

    //出队
    public int DeleteQueue(byte item, QUEUE_TYPE Q) {
        // Removes the oldest byte by advancing front and returns 1, or returns 0 when empty; only
        // the status and the removal reach the caller, because assigning item changes a local
        // copy.
        int Status = 0;
        if (Q.count <= 0) {
            Status = 0;
        } else {
            Status = 1;
            Q.count--;
            item = Q.entry[Q.front];
            Q.front = (Q.front + 1) % MAXQUEUE;
        }
        return (Status);
    }

    //取一字节
    public byte peekByte(QUEUE_TYPE Q, int nbyte) {
        // The offset is relative to front and wraps at MAXQUEUE; count is not checked, so callers
        // keep nbyte below Size(Q).
        int nt = (Q.front + nbyte) % MAXQUEUE;
        return (Q.entry[nt]);
    }

    //取一字（高字节在前）
    public int peekWord(QUEUE_TYPE Q, int nbyte) {
        int nt1 = (Q.front + nbyte) % MAXQUEUE;
        int nt2 = (Q.front + nbyte + 1) % MAXQUEUE;

        // Masking after the shift drops the sign bits that a negative byte brings in, so bytes
        // 0xFF, 0x01 give 0xFF01 rather than a negative value.
        int nword = (Q.entry[nt1] << 8) & 0xFF00;
        nword = (nword | (Q.entry[nt2] & 0x00FF));

        return (nword);
    }

    //出n个队列
    public int Pop(QUEUE_TYPE Q, int nbyte) {
        int i;
        // Stops as soon as the queue empties and returns how many bytes were actually removed,
        // which can be fewer than nbyte.
        for (i = 0; i < nbyte; i++) {

            if (DeleteQueue((byte) 0, Q) == 0) {
                break;
            }
        }
        return (i);
    }

    //队列长度
    public int Size(QUEUE_TYPE Q) {
        return (Q.count);
    }

    //队列是否空
    public int Empty(QUEUE_TYPE Q) {
        if (Q.count <= 0) return (1);
        else return (0);
    }

    public int Full(QUEUE_TYPE Q) {
        if (Q.count >= MAXQUEUE) return (1);
        else return (0);
    }

    //校验和
    public int calcCRC(QUEUE_TYPE Q, int nstart, int nlength) {
        int i;
        int chk1 = 0, chk2 = 0;

        // Two running sums over the bytes at offsets nstart to nstart+nlength-1 counted from
        // front; chk2 adds up every intermediate value of chk1.
        for (i = nstart; i < (nstart + nlength); i++) {
            chk1 += peekByte(Q, i);
            chk2 += chk1;
        }
        // Puts the low byte of chk1 high and the low byte of chk2 low, the order in which peekWord
        // reads the stored checksum; for bytes 1 and 2, chk1 ends at 3 and chk2 at 4, giving
        // 0x0304.
        chk2 = ((chk1 << 8) & 0xff00) | (chk2 & 0xff);
        return (chk2);
    }

    //从队列中解析一帧数据
    public int process_xbow_packet(QUEUE_TYPE Q, XBOW_PACKET packet) {
        // Returns 1 with packet filled when a complete frame was consumed, or 0 when more bytes
        // are needed or a bad frame was discarded, so a 0 after a discard does not mean no further
        // frame is queued. Frame: B5 62, two type bytes, two length bytes low first, the payload,
        // then two checksum bytes.
        int i;
        int datalength = 0;
        int packetcrc = 0;

        if (Empty(Q) > 0) return (0);

        i = 0;
        // Scans byte pairs for the header. If none is found, i stops at Size-1, so the last byte
        // is kept in case it is the first half of a header still arriving. With 3 junk bytes
        // before B5 62, i is 3 and those 3 bytes are popped.
        while (i + 1 < Size(Q)) {
            int b1 = peekByte(Q, i) & 0xFF;
            int b2 = (peekByte(Q, i + 1)) & 0xFF;
            if ((0xb5 == b1) &&
                    (0x62 == b2)) {
                LogUtil.d("FMIHelper", String.format("find head:%d", i));
                break;
            }
            i++;
        }

        // delete the bytes before the head
        Pop(Q, i);

        // Fewer than six bytes do not hold the header with its length, so the caller waits for
        // more input.
        if (Size(Q) < 6) {
            return (0);
        }
        // The length is little-endian: bytes 0x38, 0x00 give 56, so the whole frame needs 56 + 8 =
        // 64 bytes, the size sendCMD builds.
        datalength = (peekByte(Q, 4) & 0xff) | ((peekByte(Q, 5) << 8) & 0xff00);
        LogUtil.d("FMIHelper", String.format("dataLength:%d", datalength));
        // A length beyond the 256-byte payload buffer marks a false header; dropping just the two
        // header bytes lets the next call resync on later data.
        if (datalength > packet.data.length) {
            Pop(Q, 2);
            Log.i("FMIHelper", "length error");
            return (0);
        }
        // Waits until the header, the payload and both checksum bytes are all queued.
        if (Size(Q) < datalength + 8) {
            return (0);
        }

        // The checksum covers the type and length bytes plus the payload, offsets 2 through
        // 5+datalength, and is stored right after the payload.
        int crc = calcCRC(Q, 2, 4 + datalength);
        packetcrc = peekWord(Q, datalength + 6);
        Log.i("FMIHelper", String.format("packetCRC:%d", packetcrc));
        if (crc != packetcrc) {
            // On a mismatch the whole claimed frame length is discarded, not just the header.
            Pop(Q, 8 + datalength);
            Log.i("FMIHelper", "CRC error");
            return (0);
        }
        packet.packet_type = peekWord(Q, 2);
        packet.crc = packetcrc;
        packet.length = datalength;

        // The payload copy starts after the six header bytes; the frame is popped only after
        // copying because peekByte reads relative to front.
        for (i = 6; i < (6 + datalength); i++) {
            packet.data[i - 6] = peekByte(Q, i);
        }
        Pop(Q, 8 + datalength);
        return (1);
    }

    //解析IMU
    public int ParseImuData(byte[] data, IMU_Data Imu) {
        try {
            // 92 bytes is the minimum length that covers the status word at offsets 88–91.
            if (data.length < 92) return (0);

            byte[] bLon = new byte[8];
            byte[] bLat = new byte[8];
            byte[] bVE = new byte[4];
            byte[] bVN = new byte[4];
            byte[] bVU = new byte[4];
            byte[] bTilt = new byte[4];
            byte[] bPitch = new byte[4];
            byte[] bYaw = new byte[4];
            byte[] bStatus = new byte[4];
            double dTemp = 0.0;
            // Lat sits at 8–15 and Lon at 16–23 as 8-byte doubles; the 4-byte floats are east,
            // north and up velocity at 32, 36 and 40, then tilt, pitch and yaw at 44, 48 and 52.
            for (int i = 0; i < 8; i++)
            {
                if (i < 4) {
                    bVE[i] = data[i + 32];
                    bVN[i] = data[i + 36];
                    bVU[i] = data[i + 40];
                    bTilt[i] = data[i + 44];
                    bPitch[i] = data[i + 48];
                    bYaw[i] = data[i + 52];
                    bStatus[i] = data[i + 88];
                }
                bLat[i] = data[i + 8];
                bLon[i] = data[i + 16];
            }
            Imu.Lon = BitConverter.toDouble(bLon, 0);
            Imu.Lat = BitConverter.toDouble(bLat, 0);

            dTemp = BitConverter.toFloat(bVE, 0);
            double dVe2 = Math.pow(dTemp, 2);
            dTemp = BitConverter.toFloat(bVN, 0);
            double dVn2 = Math.pow(dTemp, 2);
            dTemp = BitConverter.toFloat(bVU, 0);
            double dVu2 = Math.pow(dTemp, 2);

            // Magnitude of the 3-D velocity converted from m/s: components 3, 4 and 0 give 5 m/s,
            // stored as 18 km/h.
            Imu.Speed = Math.sqrt(dVe2 + dVn2 + dVu2) * 3.6;                        //m/s-->km/h

            // Angles arrive in radians and are stored in degrees, so 1.5708 becomes about 90.
            Imu.Tilt = BitConverter.toFloat(bTilt, 0) / Math.PI * 180;
            Imu.Pitch = BitConverter.toFloat(bPitch, 0) / Math.PI * 180;
            Imu.Yaw = BitConverter.toFloat(bYaw, 0) / Math.PI * 180;

            Imu.Status = BitConverter.toLong(bStatus, 0);
            return (1);
        } catch (Exception ex) {
            // Any exception turns into a 0 return, and Imu may be left partly updated by the
            // assignments made before it.
            return (0);
        }
    }

    //解析gps
    public int ParseGnssData(byte[] data, GNSS_Data Gnss) {
        try {
            if (data.length < 87) return (0);

            // Bytes are copied without masking, so each field holds a signed value from -128 to
            // 127.
            Gnss.StaliteNum = data[84];
            Gnss.Status = data[85];
            Gnss.RtkTime = data[86];

            return (1);
        } catch (Exception err) {
            return (0);
        }
    }

    //解析E0数据
    public int ParseE0Data(byte[] data, dE0_DATA dE) {
        try {
            if (data.length < 108) {
                LogUtil.d("MainParse", "data too short");
                return (0);
            }
            LogUtil.d("MainParse", Utils.byteArray2String(data, data.length, false));
            // Counters are little-endian unsigned 32-bit values: bytes 01 00 00 80 give 0x80000001
            // = 2147483649. Widening each byte to long before shifting keeps bit 31 from making
            // the result negative.
            dE.m_count = ((long) data[0] & 0xFF) | (((long) data[1] & 0xFF) << 8) | (((long) data[2] & 0xFF) << 16) | ((0xFF & (long) data[3]) << 24);
            dE.m_count = dE.m_count & 0xFFFFFFFFL;
            dE.rtk_time = ((long) data[4] & 0xFF) | (((long) data[5] & 0xFF) << 8) | (((long) data[6] & 0xFF) << 16) | (((long) data[7] & 0xFF) << 24);
            dE.rtk_time = dE.rtk_time & 0xFFFFFFFFL;
            dE.gps_status = data[8] & 0xFF;
            dE.imu_status = data[9] & 0xFF;

            dE.rtk_status = data[10] & 0xFF;
            dE.motor_status = data[11] & 0xFF;

            dE.fix_type = data[12] & 0xff;
            dE.satellites_used = data[13] & 0xFF;
            dE.rtk_type = data[14] & 0xFF;
            dE.track_dist_per = data[15] & 0xFF;

            dE.task_end_flag = data[16] & 0xFF;
            dE.p00_status = data[17] & 0xFF;
            dE.p01_status = data[18] & 0xFF;
            dE.p02_status = data[19] & 0xFF;

            dE.align_status = data[20] & 0xFF;
            dE.sys_status = data[21] & 0xFF;

            // The year is two bytes with the low byte at 24: 0x34 at 24 and 0x12 at 25 give
            // 0x1234. Bytes 22–23 and 32–33 are not read.
            dE.year = ((data[25] & 0xFF) << 8) & 0xFF00;
            dE.year |= (data[24] & 0xFF);
            dE.month = data[26] & 0xFF;
            dE.day = data[27] & 0xFF;
            dE.hour = data[28] & 0xFF;
            dE.min = data[29] & 0xFF;
            dE.sec = data[30] & 0xFF;
            dE.week = data[31] & 0xFF;

            // Version bytes are not masked, so they keep their signed byte value.
            dE.verH = data[34];
            dE.verL = data[35];

            // lon, lat, alt and A_h are signed little-endian 32-bit ints in bytes 36–51, and the
            // sign of the top byte carries into the int. Bytes 52–59 are not read.
            dE.lon = ((data[39] & 0xFF) << 24) | ((data[38] & 0xFF) << 16) | ((data[37] & 0xFF) << 8) | (data[36] & 0xFF);

            dE.lat = ((data[43] & 0xFF) << 24) | ((data[42] & 0xFF) << 16) | ((data[41] & 0xFF) << 8) | (data[40] & 0xFF);

            dE.alt = ((data[47] & 0xFF) << 24) | ((data[46] & 0xFF) << 16) | ((data[45] & 0xFF) << 8) | (data[44] & 0xFF);

            dE.A_h = ((data[51] & 0xFF) << 24) | ((data[50] & 0xFF) << 16) | ((data[49] & 0xFF) << 8) | (data[48] & 0xFF);

            byte[] bb1 = new byte[4];
            byte[] bb2 = new byte[4];
            byte[] bb3 = new byte[4];
            byte[] bb4 = new byte[4];
            byte[] bb5 = new byte[4];
            byte[] bb6 = new byte[4];
            byte[] bb7 = new byte[4];
            byte[] bb8 = new byte[4];

            // Eight 4-byte groups from 60 to 91 are copied in order into bb1..bb8, and each is
            // decoded by BitConverter.toFloat.
            bb1[0] = data[60];
            bb1[1] = data[61];
            bb1[2] = data[62];
            bb1[3] = data[63];

            bb2[0] = data[64];
            bb2[1] = data[65];
            bb2[2] = data[66];
            bb2[3] = data[67];

            bb3[0] = data[68];
            bb3[1] = data[69];
            bb3[2] = data[70];
            bb3[3] = data[71];

            bb4[0] = data[72];
            bb4[1] = data[73];
            bb4[2] = data[74];
            bb4[3] = data[75];

            bb5[0] = data[76];
            bb5[1] = data[77];
            bb5[2] = data[78];
            bb5[3] = data[79];

            bb6[0] = data[80];
            bb6[1] = data[81];
            bb6[2] = data[82];
            bb6[3] = data[83];

            bb7[0] = data[84];
            bb7[1] = data[85];
            bb7[2] = data[86];
            bb7[3] = data[87];

            bb8[0] = data[88];
            bb8[1] = data[89];
            bb8[2] = data[90];
            bb8[3] = data[91];

            dE.track_dist = BitConverter.toFloat(bb1);
            dE.u_km_h = BitConverter.toFloat(bb2);
            dE.AB_head = BitConverter.toFloat(bb3);
            dE.head = BitConverter.toFloat(bb4);

            dE.xr = BitConverter.toFloat(bb5);
            dE.yr = BitConverter.toFloat(bb6);

            dE.hdop = BitConverter.toFloat(bb7);
            dE.err_y = BitConverter.toFloat(bb8);

            return (1);

        } catch (Exception err) {
            LogUtil.e("MainParse", "EO data parse error:" + err.getMessage());
            return (0);
        }
    }

    //解析回传
    public int ParseAnsData(byte[] data, ans_Data ans) {
        try {
            // 36 bytes covers the leading fields plus six floats at 12 + 4i, the last of which
            // ends at offset 35.
            if (data.length < 36) return (0);

            ans.cmd = data[0] & 0xFF;
            ans.sub_cmd = data[1] & 0xFF;
            ans.ack = data[2] & 0xFF;

            // dbg_res takes the five bytes 3–7.
            for (int i = 0; i < ans.dbg_res.length; i++) {
                ans.dbg_res[i] = data[i + 3] & 0xFF;
            }
            // Unlike the E0 counters, resp_count is read high byte first: bytes 00 00 01 02 give
            // 258.
            ans.resp_count = (((long) data[8] & 0xFF) << 24) | (((long) data[9] & 0xFF) << 16) | (((long) data[10] & 0xFF) << 8) | ((long) data[11] & 0xFF);
            ans.resp_count = ans.resp_count & 0xFFFFFFFFL;

            for (int i = 0; i < ans.dbg_fparam.length; i++) {
                byte[] floatBytes = new byte[4];
                floatBytes[0] = data[12 + i * 4];
                floatBytes[1] = data[12 + i * 4 + 1];
                floatBytes[2] = data[12 + i * 4 + 2];
                floatBytes[3] = data[12 + i * 4 + 3];
                ans.dbg_fparam[i] = BitConverter.toFloat(floatBytes);
            }
            return (1);
        } catch (Exception Err) {
            LogUtil.e("MainParse", "ans data parse error:" + Err.getMessage());
            return (0);
        }
    }

    //set ab line point
    public void setABPoint(vec4 ptA, vec4 ptB) {
        // Command 220 carries lon, lat and alt of point A in iparam 0–2 and of point B in iparam
        // 3–5, with each point's ah in fparam 0 and 1. Like every builder here, it sets cmd_ex to
        // 2 and leaves cmd_count at 0.
        cmd_Data cmd = new cmd_Data();
        cmd.cmd = 220;
        cmd.sub_cmd = 0;
        cmd.cmd_ex = 2;

        cmd.sub_cmd_ex = 0;
        cmd.iparam[0] = ptA.lon;
        cmd.iparam[1] = ptA.lat;
        cmd.iparam[2] = ptA.alt;
        cmd.iparam[3] = ptB.lon;
        cmd.iparam[4] = ptB.lat;
        cmd.iparam[5] = ptB.alt;

        cmd.fparam[0] = ptA.ah;
        cmd.fparam[1] = ptB.ah;
        sendCMD(cmd);
    }

    //设置车辆参数
    public void setCarStructure(int gwz_track, int aux_num, int att_num, int rtk_host, int ant_structure) {
        LogUtil.d("Set info:", "FMHelper set car para");
        cmd_Data cmd = new cmd_Data();
        // Command 221 carries the five vehicle settings in iparam 0–4 and leaves every fparam at
        // zero.
        cmd.cmd = 221;
        cmd.sub_cmd = 0;
        cmd.cmd_ex = 2;

        cmd.sub_cmd_ex = 0;
        cmd.iparam[0] = gwz_track;
        cmd.iparam[1] = aux_num;
        cmd.iparam[2] = att_num;
        cmd.iparam[3] = rtk_host;
        cmd.iparam[4] = ant_structure;
        sendCMD(cmd);
    }

    //设置作业宽度
    public void setToolWidth(float leftWidth, float rightWidth) {
        cmd_Data cmd = new cmd_Data();
        // Command 222 sends the two widths as the first two float parameters.
        cmd.cmd = 222;
        cmd.sub_cmd = 0;
        cmd.cmd_ex = 2;
        cmd.sub_cmd_ex = 0;

        cmd.fparam[0] = leftWidth;
        cmd.fparam[1] = rightWidth;
        LogUtil.d("set_info: toolWidth", "" + cmd.fparam[0]);
        sendCMD(cmd);
    }

    //start auto
    public void startAuto(int sub_cmd) {
        cmd_Data cmd = new cmd_Data();
        // Command 210 sets only sub_cmd, so all parameters stay zero.
        cmd.cmd = 210;
        cmd.sub_cmd = sub_cmd;
        cmd.cmd_ex = 2;
        cmd.sub_cmd_ex = 0;
        sendCMD(cmd);
    }

    //start auto
    public void startAuto(int sub_cmd, long ab_track, long ab_head) {
        cmd_Data cmd = new cmd_Data();
        cmd.cmd = 210;
        cmd.sub_cmd = sub_cmd;
        cmd.cmd_ex = 2;
        cmd.sub_cmd_ex = 0;
        // This form also sends ab_track in iparam[0] and ab_head in iparam[5], leaving iparam 1–4
        // at zero.
        cmd.iparam[0] = ab_track;
        cmd.iparam[5] = ab_head;
        sendCMD(cmd);
    }

    //stop auto
    public void stopAuto() {
        cmd_Data cmd = new cmd_Data();
        // Command 212 has no parameters.
        cmd.cmd = 212;
        cmd.sub_cmd = 0;
        cmd.cmd_ex = 2;
        cmd.sub_cmd_ex = 0;
        sendCMD(cmd);
    }

    //auto calibration
    public void autoCali() {
        cmd_Data cmd = new cmd_Data();
        // Command 226 has no parameters.
        cmd.cmd = 226;
        cmd.sub_cmd = 0;
        cmd.cmd_ex = 2;
        cmd.sub_cmd_ex = 0;
        sendCMD(cmd);
    }

    /**
     * Device string set only by the two-argument constructor; sendDataToBoard compares it to pick
     * a port when gIsApollo is false.
     */
    private String gDevice;

    public byte[] getOrderBytes(cmd_Data data) {
        // Builds the same 64-byte frame as sendCMD, but with type byte 0x56 instead of 0xB0, and
        // returns it instead of sending it.
        byte[] outBytes = new byte[64];
        outBytes[0] = (byte) 0xb5;
        outBytes[1] = 0x62;
        outBytes[2] = 0x01;
        outBytes[3] = 0x56;
        outBytes[4] = 0x38;
        outBytes[5] = 0x00;

        byte[] bData = getCMDBytes(data);
        for (int i = 0; i < bData.length; i++) {
            outBytes[i + 6] = bData[i];
        }

        byte[] pcrc = calcCRC(outBytes, 2, 60);
        outBytes[62] = pcrc[0];
        outBytes[63] = pcrc[1];

        return (outBytes);
    }

    //发送命令
    public void sendCMD(cmd_Data data) {
        // Frame: header B5 62, type 01 B0, length 0x0038 = 56 with the low byte first, 56 payload
        // bytes at 6–61, and at 62–63 a checksum over bytes 2–61 (60 bytes), the same span
        // process_xbow_packet checks as 4 + length.
        byte[] outBytes = new byte[64];
        outBytes[0] = (byte) 0xb5;
        outBytes[1] = 0x62;
        outBytes[2] = 0x01;
        outBytes[3] = (byte) 0xb0;
        outBytes[4] = 0x38;
        outBytes[5] = 0x00;

        byte[] bData = getCMDBytes(data);
        for (int i = 0; i < bData.length; i++) {
            outBytes[i + 6] = bData[i];
        }

        byte[] pcrc = calcCRC(outBytes, 2, 60);
        outBytes[62] = pcrc[0];
        outBytes[63] = pcrc[1];

        sendDataToBoard(outBytes);
    }

    private byte[] getCMDBytes(cmd_Data data) {
        // Layout: bytes 0–3 hold the four command codes cut to one byte each, cmd_count starts at
        // 4, iparam[i] at 8 + 4i and fparam[i] at 32 + 4i; for example, iparam[2] starts at 16 and
        // fparam[1] at 36.
        byte[] bData = new byte[56];
        bData[0] = (byte) data.cmd;
        bData[1] = (byte) data.sub_cmd;
        bData[2] = (byte) data.cmd_ex;             //扩展
        bData[3] = (byte) data.sub_cmd_ex;         //扩展

        byte[] cmdByte = BitConverter.getBytes(data.cmd_count);
        for (int i = 0; i < cmdByte.length; i++) {
            bData[i + 4] = cmdByte[i];
        }

        for (int i = 0; i < data.iparam.length; i++) {
            cmdByte = BitConverter.getBytes(data.iparam[i]);
            for (int j = 0; j < cmdByte.length; j++) {
                bData[i * 4 + 8 + j] = cmdByte[j];
            }
        }

        for (int i = 0; i < data.fparam.length; i++) {
            cmdByte = BitConverter.getBytes(data.fparam[i]);
            LogUtil.d("Set_info: fparam", i + ":" + data.fparam[i]);
            LogUtil.d("Set_info: fpBytes", Utils.byteArray2String(cmdByte, 4, false));

            for (int j = 0; j < cmdByte.length; j++) {
                bData[i * 4 + 32 + j] = cmdByte[j];
            }
        }

        LogUtil.d("Set_info:" + data.cmd + "->", Utils.byteArray2String(bData, bData.length, false));
        return bData;
    }

    private byte[] calcCRC(byte[] data, int nstart, int nlength) {
        int i;
        int chk1 = 0, chk2 = 0;

        // Array form of the queue checksum. It returns {chk1, chk2} cut to bytes and written in
        // that order, so the receiver's high-byte-first peekWord sees the same value.
        for (i = nstart; i < (nstart + nlength); i++) {
            chk1 += data[i];
            chk2 += chk1;
        }

        return new byte[]{(byte) chk1, (byte) chk2};
    }

    private void sendDataToBoard(byte[] data) {
        LogUtil.i("set_info", gDevice);
        // When gIsApollo is false, data goes to the SL0 port only if gDevice equals the one device
        // string checked; for any other device nothing is sent.
        if (WorkActivity.gIsApollo) {
            vanManager.sendData2Uart6(data);
        } else {
            if (gDevice.equals("msm8953_64")) {
                vanManager.sendData2UartSL0(data);
            }
        }
    }

}
