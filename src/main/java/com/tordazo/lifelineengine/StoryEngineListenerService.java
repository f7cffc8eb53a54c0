/*
 * Wear data-layer listener that pulls save data from a paired watch. When a "/saveData" data item
 * changes, it fetches the attached asset, deserializes a SaveData from it, and passes it to
 * EngineManager if its timestamp is newer than the phone's current save. All the work runs
 * synchronously inside onDataChanged over a blocking GoogleApiClient connection. Nothing is
 * processed unless that connection succeeds and the engine bridge has started.
 */
package com.tordazo.lifelineengine;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.tordazo.lifelineengine.data.SaveData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoryEngineListenerService extends WearableListenerService
{

    private static final String TAG = "StoryEngineService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        // Messages are only logged; save sync happens through data items alone.
        Log.d(TAG, "onMessageReceived() called with: messageEvent = [" + messageEvent + "]");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // freezeIterable makes copies of the events that stay valid apart from the buffer.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // Blocks for up to 30 seconds; WearableListenerService callbacks run on a background
        // thread, so the wait does not hold the main thread.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        // The client is disconnected before the early return, just as it is at the end of the
        // normal path.
        if (!connectionResult.isSuccess() || !EngineManager.getInstance(getApplicationContext()).isBridgeStarted())
        {
            googleApiClient.disconnect();
            return;
        }

        for (DataEvent event : events)
        {
            // Only changed items are handled; deletions are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED)
            {
                // DataItem changed
                DataItem item = event.getDataItem();

                if (item.getUri().getPath().equals("/saveData"))
                {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(item);
                    Asset partnerDrawingAsset = dataMapItem.getDataMap().getAsset("saveData");
                    // await blocks until the asset's file descriptor result arrives; a null stream
                    // is skipped below.
                    InputStream watchSaveDataStream = Wearable.DataApi.getFdForAsset(googleApiClient, partnerDrawingAsset).await().getInputStream();

                    if (null != watchSaveDataStream)
                    {
                        SaveData watchSaveData = parseSaveDataAsset(watchSaveDataStream);

                        //Check if watch is newer save data than from phone
                        if (watchSaveData != null && EngineManager.getInstance(getApplicationContext()).saveData.timestamp < watchSaveData.timestamp)
                        {
                            Log.d(TAG, "onDataChanged: update save file");
                            EngineManager.getInstance(getApplicationContext()).updatetoSaveFile(watchSaveData);
                        }

                        try
                        {
                            // The stream is closed whether or not the save was replaced.
                            watchSaveDataStream.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        googleApiClient.disconnect();
    }

    /**
     * Returns null when the stream cannot be read or holds a class that is not known, so the
     * caller skips the update.
     */
    private SaveData parseSaveDataAsset(InputStream data)
    {
        SaveData saveData = null;
        try
        {
            ObjectInputStream receivedData = new ObjectInputStream(data);
            saveData = (SaveData) receivedData.readObject();
            receivedData.close();
        }catch (IOException e)
        {
            e.printStackTrace();
        }catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return saveData;
    }
}
