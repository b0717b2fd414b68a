package com.rz.gms.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

    public static ByteBuffer getFixSizeByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }
}
