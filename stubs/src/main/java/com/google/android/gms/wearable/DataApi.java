/** Stand-in for Play services' DataApi: records stored items and hands the peer's items to listeners. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    private final List<DataItem> items = new CopyOnWriteArrayList<>();
    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    public interface GetFdForAssetResult extends Result {
        InputStream getInputStream();
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = request.toDataItem();
        // Each put appends, so repeated puts to one path all stay listed; the real data layer
        // keeps one item per uri and replaces the old one.
        items.add(item);
        return new PendingResult<>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        // The stream reads the asset's in-memory bytes and is null for an asset without bytes; the
        // real call fetches the asset through the data layer.
        InputStream in = asset == null || asset.getData() == null ? null : new ByteArrayInputStream(asset.getData());
        return new PendingResult<>(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public Status getStatus() {
                return Status.SUCCESS;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(Status.SUCCESS);
    }

    /** For a run: the items stored so far, in order. */
    public List<DataItem> items() {
        return new ArrayList<>(items);
    }

    /** For a run: the peer stores an item; every listener hears of it on the calling thread. */
    public void deliver(PutDataRequest request) {
        DataItem item = request.toDataItem();
        DataEvent event = new DataEvent() {
            @Override
            public int getType() {
                return TYPE_CHANGED;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        };
        for (DataListener l : listeners) l.onDataChanged(new DataEventBuffer(List.of(event)));
    }

    void reset() {
        items.clear();
        listeners.clear();
    }
}
