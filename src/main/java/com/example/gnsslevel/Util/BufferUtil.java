package com.example.gnsslevel.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Turns vertex lists into buffers for the OpenGL calls.
 */
public class BufferUtil {

    /**
     * Packs the floats into a direct buffer in native byte order, positioned at 0, as
     * glVertexPointer(…, GL_FLOAT, …) expects. {1f, 2f} gives 8 bytes.
     */
    public static ByteBuffer list2ByteBuffer(List<Float> list) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(list.size() * 4);
        buffer.order(ByteOrder.nativeOrder());
        for (Float f : list) {
            buffer.putFloat(f);
        }
        buffer.position(0);
        return buffer;
    }
}
