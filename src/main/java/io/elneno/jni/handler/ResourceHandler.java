package io.elneno.jni.handler;

import io.elneno.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceHandler {
  private static final Logger logger = LoggerFactory.getLogger(ResourceHandler.class);

  public byte[] read(String url) throws Exception {
    logger.debug("read url:{}", url);
    final String adjustedUrl = adjustUrl(url);
    logger.debug("adjust url:{}", adjustedUrl);
    byte[] buffer = null;
    if (url.startsWith("elneno://")) {
      buffer = readElnenoUrl(url);
    } else {
      URLConnection connection = new URL(adjustedUrl).openConnection();
      // Only an IOException from getInputStream or reading becomes a 404 page. Failures from new
      // URL or openConnection propagate to the caller.
      try (InputStream rs = connection.getInputStream();) {
        buffer = IoUtils.getByteBuffer(rs);
      } catch (IOException e) {
        buffer = IoUtils.get404ByteBuffer(adjustedUrl);
      }
    }
    return buffer;
  }

  private String adjustUrl(final String url) {
    URI uri = URI.create(url);
    String jarUrlPrefix = "http://jar/";
    String jarHttpsUrlPrefix = "https://jar/";
    String platformUrlPrefix = "http://platform/";
    String platformHttpsUrlPrefix = "https://platform/";

    if (url.startsWith(jarUrlPrefix) || url.startsWith(jarHttpsUrlPrefix)) {
      return "jar:" + uri.getPath().substring(1);
    }

    if (url.startsWith(platformUrlPrefix) || url.startsWith(platformHttpsUrlPrefix)) {
      return "platform:" + uri.getPath();
    }
    return url;
  }

  private byte[] readElnenoUrl(final String url) throws IOException {
    String blankUrlPrefix = "elneno://blank";
    String errorUrlPrefix = "elneno://network-error";
    byte[] buffer = null;
    if (url.startsWith(blankUrlPrefix)) {
      buffer = IoUtils.getBlankPageByteBuffer();
    } else if (url.startsWith(errorUrlPrefix)) {
      buffer = IoUtils.getNetworkErrorByteBuffer();
    } else {
      buffer = IoUtils.get404ByteBuffer(url);
    }
    return buffer;
  }
}
