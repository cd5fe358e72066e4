package io.elneno.web.event.downlaad;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to downloads.
 */
public class DownloadEventAdapter extends BaseEventAdapter implements DownloadEventListener {

    @Override
    public void handle(DownloadEvent event) {
        // nothing to do
    }
}
