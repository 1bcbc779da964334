/*
 * Buffers bytes received from the cloud connection with a valid-byte count and a flag for whether
 * they parse as protocol data; isContinueRead combines both to tell the reader to fetch more.
 */
package com.tp.tpservice.common;

public class CloudCache {

    private int len = 0; //有效数据长度
    private byte[] data = new byte[TPConfig.TPSize.ARRAY_MAX_BUF * 2]; //缓存实时请求接收处理接收数据
    private boolean recognizable = true; //缓存区的数据是否可以识别成协议数据

    public CloudCache() {
    }

    /**
     * Only the count resets; old bytes stay in data until they are overwritten.
     */
    public void clear() {
        len = 0;
    }

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return len;
    }

    public boolean isContinueRead() {
        //缓存区为空或缓存区数据无法识别成协议数据,则认为需要继续从连接中读取数据
        return this.len == 0 || !recognizable;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setRecognizable(boolean recognizable) {
        this.recognizable = recognizable;
    }

}
