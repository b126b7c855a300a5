/*
 * Stand-in for Play services' Wearable data layer and the paired phone, which this machine lacks:
 * a Robolectric shadow of Wearable's node and message client getters (registered in
 * robolectric.properties). The watch sees one connected phone node, and each message sent to it is
 * recorded. It answers nothing by itself: what the phone says, the start or a test hands to
 * ListenerService.onMessageReceived as a MessageEvent from message(), as Play services does.
 */
package com.cyratia.stubs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wearable.class)
public class ShadowWearable {

    public static final String PHONE_ID = "phone-1";
    public static final String PHONE_NAME = "Pixel Phone";

    /** Each message sent to the phone as {node id, path, text}; static, so clear it per run. */
    public static final List<String[]> sent = new CopyOnWriteArrayList<>();

    /** Set by a test to answer the connected-node lookup itself; null answers at once with the phone. */
    public static TaskCompletionSource<List<Node>> lookup;

    public static final Node PHONE = new Node() {
        @Override public String getDisplayName() { return PHONE_NAME; }
        @Override public String getId() { return PHONE_ID; }
        @Override public boolean isNearby() { return true; }
    };

    /** A message from the phone, as Play services hands it to a WearableListenerService. */
    public static MessageEvent message(String path, String text) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 0; }
            @Override public String getPath() { return path; }
            @Override public String getSourceNodeId() { return PHONE_ID; }
            @Override public byte[] getData() { return text.getBytes(); }
        };
    }

    @Implementation
    protected static NodeClient getNodeClient(Activity activity) {
        return new NodeClient((Context) activity, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override public Task<List<Node>> getConnectedNodes() {
                // Unlike Play services, which reports the nodes actually connected, this always
                // answers with the one fixed phone unless a test has set lookup, and then waits
                // until the test completes it.
                return lookup != null ? lookup.getTask() : Tasks.forResult(Collections.singletonList(PHONE));
            }
            @Override public Task<Node> getLocalNode() { throw new UnsupportedOperationException(); }
            @Override public Task<String> getNodeId(String address) { throw new UnsupportedOperationException(); }
            @Override public Task<String> getCompanionPackageForNode(String nodeId) { throw new UnsupportedOperationException(); }
        };
    }

    @Implementation
    protected static MessageClient getMessageClient(Activity activity) {
        return new MessageClient((Context) activity, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
                // Play services sends to any connected node and its task result is a request id,
                // while here only the fixed phone id is accepted and the result is the count of
                // messages recorded so far.
                if (!nodeId.equals(PHONE_ID))
                    return Tasks.forException(new IllegalArgumentException("no node " + nodeId));
                sent.add(new String[] {nodeId, path, new String(data)});
                return Tasks.forResult(sent.size());
            }
            // These throw at once instead of returning a Task as Play services does.
            @Override public Task<Void> addListener(OnMessageReceivedListener listener) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addListener(OnMessageReceivedListener listener, android.net.Uri uri, int filter) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addRpcService(RpcService service, String path) { throw new UnsupportedOperationException(); }
            @Override public Task<Void> addRpcService(RpcService service, String path, String pkg) { throw new UnsupportedOperationException(); }
            @Override public Task<Boolean> removeListener(OnMessageReceivedListener listener) { throw new UnsupportedOperationException(); }
            @Override public Task<Boolean> removeRpcService(RpcService service) { throw new UnsupportedOperationException(); }
            @Override public Task<byte[]> sendRequest(String nodeId, String path, byte[] data) { throw new UnsupportedOperationException(); }
        };
    }
}
