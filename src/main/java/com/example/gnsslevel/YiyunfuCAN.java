/*
 * Parses CAN frames out of a byte stream held in a 500-byte circular queue. Callers push bytes
 * with AddQueue, then call process_can_frame, which resynchronises on the 0x41 0x54 header, reads
 * a big-endian ID word and a length byte, copies the data into a CAN_DATA and removes the frame.
 * The peek helpers read relative to front without removing anything, while Pop removes from the
 * front.
 */
package com.example.gnsslevel;

import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.Utils;

public class YiyunfuCAN {
    private String TAG = "YiyunfuCAN";

    private final int MAXQUEUE = 500;

    public class CAN_DATA {
        public long id;
        public byte[] data = new byte[8];
        public int length;
        public boolean exId;
    }

    /**
     * rear starts at -1 so the first AddQueue writes slot 0; count, not front and rear, tells a
     * full queue from an empty one.
     */
    public class QUEUE_TYPE {
        public int count = 0;                       // 队列中现有元素数量
        public int front = 0;
        public int rear = -1;                       // 代表队尾位置的数值
        public byte[] entry = new byte[MAXQUEUE];    // 存放队列数据
    }

    /*
    *   CAN帧：
    *
    *   帧头       ID(4字节)      数据长度(1字节)    数据(最多8字节)
    *   41 54
    *
    * */
    public int process_can_frame(QUEUE_TYPE rx_queue, CAN_DATA curMsgRxMy) {
        int i = 0;
        byte be0 = 0;
        byte be1 = 0;
        long ide = 0;
        boolean exId = false;
        int dataLength = 0;

        if (0 < Empty(rx_queue))      // 异常退出
            return 0;

        // If no header is found, i stops at Size-1, so every byte but the last is dropped, keeping
        // a trailing 0x41 that may start the next header.
        while (i + 1 < Size(rx_queue)) {
            be0 = peekByte(rx_queue, i);
            be1 = peekByte(rx_queue, i + 1);

            if (((0x41 == be0) && (0x54 == be1)))
                break;

            i++;
        }

        // The header now sits at offset 0; with fewer than 7 bytes (header, ID word, length) 0 is
        // returned and the bytes stay queued for the next call.
        Pop(rx_queue, i);

        /* not enough data for header? */
        if (Size(rx_queue) < 7)
            return 0;


        ide = peekDWord(rx_queue, 2);

        exId = (ide & 0x02) != 0;
        // Bit 1 of the ID word flags an extended frame. Example: word 0x20000000 has bit 1 clear,
        // so it shifts right 21 to give ID 0x100.
        ide = ide >> (exId ? 3 : 21);        //标准帧取高11位，扩展帧取高29位

        LogUtil.i(TAG, Utils.byteArray2String(rx_queue.entry, rx_queue.count, true));

        dataLength = peekByte(rx_queue, 6) & 0xff;

        LogUtil.i(TAG, String.format("dataLength:%d", dataLength));

        // For a length above 8, the header plus the claimed length, up to 262 bytes, are discarded
        // and 0 is returned.
        if (dataLength > 8)    //数据长度超过8为无效帧
        {
            Pop(rx_queue, 7 + dataLength);

            return 0;
        }

        curMsgRxMy.id = ide;

        curMsgRxMy.exId = exId;

        curMsgRxMy.length = dataLength;

        // curMsgRxMy is already partly written here, but a 0 return means the frame is incomplete
        // and the next call parses the same header again.
        if (Size(rx_queue) < 7 + (curMsgRxMy.length))
            return 0;


        for (i = 7; i < 7 + (curMsgRxMy.length); i++) {
            curMsgRxMy.data[i - 7] = peekByte(rx_queue, i);
        }


        Pop(rx_queue, 7 + (curMsgRxMy.length));

        return 1;
    }

    /**
     * Returns 1 when stored, or 0 when 500 bytes are already queued, in which case the byte is
     * lost.
     */
    public int AddQueue(byte coming, QUEUE_TYPE rx_queue)
//消息入队，coming是入队的消息
    {
        if (rx_queue.count >= MAXQUEUE)                             //当队列未满时，才能入队。
            return 0;
        rx_queue.count++;
        rx_queue.rear = (rx_queue.rear + 1) % MAXQUEUE;           //消息入队，rear相应加1
        rx_queue.entry[rx_queue.rear] = coming;
        return 1;
    }

    public int DeleteQueue(byte outgoing, QUEUE_TYPE rx_queue)
//消息出队，outgoing是出队的消息
    {
        if (rx_queue.count <= 0)                                      //当队列非空时，才能出队。
            return 0;
        rx_queue.count--;
        outgoing = rx_queue.entry[rx_queue.front];            //消息出队，front相应加1
        rx_queue.front = (rx_queue.front + 1) % MAXQUEUE;
        return 1;
    }

    /**
     * index is an offset from front, wrapped at 500, and is not checked against count, so callers
     * check Size first.
     */
    public byte peekByte(QUEUE_TYPE rx_queue, int index) {
        index = (rx_queue.front + index) % MAXQUEUE;

        return rx_queue.entry[index];
    }

    public int peekWord(QUEUE_TYPE rx_queue, int index) {
        int temp = 0;
        int temp1 = 0;

        int index1;

        index1 = (rx_queue.front + index) % MAXQUEUE;
        index = (rx_queue.front + index + 1) % MAXQUEUE;

        temp1 = (rx_queue.entry[index1] << 8) & 0xFF00;

        temp = (temp1 | (rx_queue.entry[index] & 0xFF));

        return temp;
    }

    /**
     * Big-endian unsigned read: bytes FF 00 00 02 give 0xFF000002 as a positive long.
     */
    public long peekDWord(QUEUE_TYPE rx_queue, int index) {
        long temp = 0x00000000;
        long temp1 = 0x00000000;

        int index0;
        int index1;
        int index2;
        int index3;

        index0 = (rx_queue.front + index) % MAXQUEUE;
        index1 = (rx_queue.front + index + 1) % MAXQUEUE;
        index2 = (rx_queue.front + index + 2) % MAXQUEUE;
        index3 = (rx_queue.front + index + 3) % MAXQUEUE;


        temp = (rx_queue.entry[index0] & 0xFFL) << 24;

        temp1 = (rx_queue.entry[index1] & 0xFFL) << 16;
        temp = (temp | temp1) & 0xFFFF0000;

        temp1 = (rx_queue.entry[index2] & 0xFFL) << 8;
        temp = (temp | temp1) & 0xFFFFFF00;

        temp1 = (rx_queue.entry[index3] & 0xFFL);
        temp = (temp | temp1);

        return temp;
    }

    //!< 删除前面的nLen个字节
    public int Pop(QUEUE_TYPE rx_queue, int nLen) {
        // Returns how many bytes were actually removed, fewer than nLen if the queue empties
        // first.
        int i = 0;
        for (i = 0; i < nLen; i++) {
            if (0 == DeleteQueue((byte) 0, rx_queue)) {
                break;
            }
        }

        return i;
    }

    public int Empty(QUEUE_TYPE rx_queue) {
        if (rx_queue.count <= 0)
            return 1;
        else
            return 0;
    }

    public int Size(QUEUE_TYPE rx_queue) {
        return rx_queue.count;
    }
}
