package io.elneno.stub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Stand-in for Eclipse's handler of platform: urls, which ResourceHandler opens for
 * http(s)://platform/ pages. platform:/plugin/BUNDLE/PATH reads the class-path resource /PATH;
 * a missing one fails when it is read, as a missing bundle entry does.
 */
public class PlatformUrlHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"platform".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String[] parts = url.getPath().split("/", 4);
                URL resource = parts.length == 4 && "plugin".equals(parts[1])
                        ? PlatformUrlHandlerProvider.class.getResource("/" + parts[3]) : null;
                if (resource != null) {
                    return resource.openConnection();
                }
                return new URLConnection(url) {
                    @Override
                    public void connect() throws IOException {
                        throw new FileNotFoundException(url.toString());
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        connect();
                        return null;
                    }
                };
            }
        };
    }
}
