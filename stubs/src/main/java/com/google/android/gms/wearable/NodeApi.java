/** Stand-in for Play services' NodeApi: the only peer is node "peer", seen while the client is connected. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.Collections;
import java.util.List;

public class NodeApi {
    private static final Node PEER = new Node() {
        @Override
        public String getId() {
            return "peer";
        }

        @Override
        public String getDisplayName() {
            return "peer";
        }
    };

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = client != null && client.isConnected() ? List.of(PEER) : Collections.emptyList();
        return new PendingResult<>(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }
}
