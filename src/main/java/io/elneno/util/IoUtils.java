/*
 * Reads a stream fully into a byte array, and builds small UTF-8 HTML pages used as bodies for a
 * missing resource, a blank page and a network error.
 */
package io.elneno.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IoUtils {

    /**
     * 读取流内容
     */
    public static byte[] getByteBuffer(final InputStream in) throws IOException {
        // available() only sets the starting buffer size; the array still grows to fit the whole
        // stream.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(in.available());
        final byte[] buffer = new byte[1024];
        int n = -1;
        // Reads until end of stream. The caller keeps ownership, and the stream is not closed
        // here.
        while ((n = in.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 404资源不存在
     */
    public static byte[] get404ByteBuffer(String url) {
        String msg = "<html><head><title>Error 404</title></head><body><h1>Error 404</h1>" + "File " + " " + url.substring(url.lastIndexOf('/') + 1) + " does not exist" + "</body></html>";
        return msg.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 空白页
     */
    public static byte[] getBlankPageByteBuffer() {
        String msg = "<html><head></head><body><h1>空白页</h1></body></html>";
        return msg.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 网络连接错误
     */
    public static byte[] getNetworkErrorByteBuffer() {
        String msg = "<html><head></head><body><h1>网络连接错误</h1></body></html>";
        return msg.getBytes(StandardCharsets.UTF_8);
    }
}
