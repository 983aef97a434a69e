/** Stand-in for Play services' MessageApi: records sent messages and hands the peer's messages to listeners. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
    private final List<MessageEvent> sent = new CopyOnWriteArrayList<>();
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public interface MessageListener {
        void onMessageReceived(MessageEvent event);
    }

    public interface SendMessageResult extends Result {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // Ignores client and nodeId and always reports success; the real call sends to that node
        // and can fail.
        sent.add(new MessageEvent("local", path, data));
        return new PendingResult<>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        listeners.add(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    /** For a run: the messages sent so far, in order. */
    public List<MessageEvent> sent() {
        return new ArrayList<>(sent);
    }

    /** For a run: each sent message's data as text, in order. */
    public List<String> sentTexts() {
        List<String> texts = new ArrayList<>();
        for (MessageEvent e : sent) texts.add(e.getData() == null ? null : new String(e.getData()));
        return texts;
    }

    /** For a run. */
    public void clearSent() {
        sent.clear();
    }

    /** For a run: the peer sends a message to this app's listeners, on the calling thread. */
    public void deliver(String path, byte[] data) {
        MessageEvent event = new MessageEvent("peer", path, data);
        for (MessageListener l : listeners) l.onMessageReceived(event);
    }

    void reset() {
        sent.clear();
        listeners.clear();
    }
}
