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
    final String _url = adjustUrl(url);
    logger.debug("adjust url:{}", _url);
    byte[] buffer = null;
    if (url.startsWith("elneno://")) {
      buffer = readElnenoUrl(url);
    } else {
      URLConnection connection = new URL(_url).openConnection();
      try (InputStream rs = connection.getInputStream();) {
        buffer = IoUtils.getByteBuffer2(rs);
      } catch (IOException e) {
        buffer = IoUtils.get404ByteBuffer(_url);
      }
    }
    return buffer;
  }

  private String adjustUrl(final String url) {
    URI uri = URI.create(url);
    String jarUrlPrefix = "http://jar/";
    String jar2UrlPrefix = "https://jar/";
    String platformUrlPrefix = "http://platform/";
    String platfrom2UrlPrefix = "https://platform/";

    if (url.startsWith(jarUrlPrefix) || url.startsWith(jar2UrlPrefix)) {
      return "jar:" + uri.getPath().substring(1);
    }

    if (url.startsWith(platformUrlPrefix) || url.startsWith(platfrom2UrlPrefix)) {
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
