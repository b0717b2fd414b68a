/*
 * Allocates heap ByteBuffers and copies a buffer's content into a byte array, working on a
 * duplicate so the caller's position and limit stay as they were.
 */
package com.rz.gms.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

    public static ByteBuffer getFixSizeByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }

    /**
     * 待发送的内容：已写入未翻转的缓冲区取 [0, position)，已翻转或 wrap 的取 [0, limit)；不改动原缓冲区
     */
    public static byte[] getBytes(ByteBuffer buffer) {
        ByteBuffer content = buffer.duplicate();
        // Example: allocate(8) followed by one put leaves position at 1, so the flip yields only
        // that byte.
        if (content.position() > 0) {
            content.flip();
        }
        byte[] bytes = new byte[content.remaining()];
        content.get(bytes);
        return bytes;
    }
}
