package io.elneno.web.event.downlaad;

import java.util.EventListener;

/**
 * Receives DownloadEvent instances; DownloadEventAdapter gives an empty implementation to extend.
 */
public interface DownloadEventListener extends EventListener {

    void handle(DownloadEvent event);
}
