package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls which markers can be collided with others.
 * Highlighted markers found in a collision set are grouped into clustered markers.
 * @hide
 */
public class HighlightedMarkers extends Marker
{
    /**
     * Each entry starts with a null highlighted marker. replaceHighlightedMarker must fill it in
     * before updateFromLog runs, because updateFromLog calls getId on it.
     */
    private ArrayList<HighlightedEntry> highlightedEntries = new ArrayList<HighlightedEntry>();
    private long lastUpdateTime;

    /**
     * Copy-on-write, so updateFromLog can remove a record while it is iterating over the list.
     */
    private CopyOnWriteArrayList<ClusterRecord> clusterRecords = new CopyOnWriteArrayList<>();

    ArrayList<HighlightedEntry> getHighlightedEntries()
    {
        return highlightedEntries;
    }

    /**
     * The two transactions run with no animation. Each original marker is re-added with the alpha
     * it had when its entry was created.
     */
    ArrayList<Transaction> buildTransactions()
    {
        Transaction.Builder addTransaction = new Transaction.Builder().setAnimationDuration(0).setType(Transaction.Type.UPDATE);
        Transaction.Builder removeTransaction = new Transaction.Builder().setAnimationDuration(0).setType(Transaction.Type.REMOVE);
        ArrayList<Transaction> transactions = new ArrayList<>();

        for(ClusterRecord cluster : clusterRecords)
        {
            removeTransaction.addMarker(cluster.clusteredMarker);
        }
        for(HighlightedEntry entry : highlightedEntries)
        {
            removeTransaction.addMarker(entry.getHighlightedMarker());
            Marker entryMarker = entry.getMarker();
            entryMarker.setAlpha(entry.getAlpha());
            addTransaction.addMarker(entryMarker);
        }
        transactions.add(addTransaction.build());
        transactions.add(removeTransaction.build());
        return transactions;
    }

    /**
     * These lookups compare by reference, not equals, so only the exact marker instance matches.
     */
    public boolean containsHighlightedMarker(Marker marker)
    {
        for(HighlightedEntry entry : highlightedEntries)
        {
            if(entry.highlightedMarker == marker)
            {
                return true;
            }
        }
        return false;
    }

    public boolean containsMarker(Marker marker)
    {
        for(HighlightedEntry entry : highlightedEntries)
        {
            if(entry.marker == marker)
            {
                return true;
            }
        }
        return false;
    }

    public Marker markerForHighlightedMarker(Marker highlightedMarker)
    {
        for(HighlightedEntry entry : highlightedEntries)
        {
            if(entry.highlightedMarker == highlightedMarker)
            {
                return entry.marker;
            }
        }
        return null;
    }

    public static class Builder
    {
        private ArrayList<Marker> markers;

        public Builder(@NonNull ArrayList<Marker> markersToHighlight)
        {
            if(markersToHighlight == null)
            {
                throw new UnsupportedOperationException("Must pass a non-null markersToHighlight object to HighlightMarkersBuilder()");
            }
            this.markers = markersToHighlight;
        }

        public HighlightedMarkers build()
        {
            return new HighlightedMarkers(markers);
        }

        public Builder setHighlightedMarkers(@NonNull ArrayList<Marker> markers)
        {
            this.markers = markers;
            return this;
        }
    }


    private HighlightedMarkers(@NonNull ArrayList<Marker> highlightedMarkers)
    {
        this(highlightedMarkers, null);
    }

    void replaceHighlightedMarker(Marker newMarker, Marker currentMarker)
    {
        for(HighlightedEntry entry : highlightedEntries)
        {
            if(entry.marker == currentMarker)
            {
                entry.highlightedMarker = newMarker;
            }
        }
    }

    private HighlightedMarkers(@NonNull ArrayList<Marker> highlightedMarkers, Marker.MarkerListener listener)
    {
        super(-1, -1, 0, 0, 1.0f);
        for(Marker m : highlightedMarkers)
        {
            highlightedEntries.add(new HighlightedEntry(m, null));
        }

        setListener(listener);
        setShowsCallout(false);
        setCollisionCondition(Marker.CollisionType.MATCHING_WEIGHT);
        lastUpdateTime = SystemClock.uptimeMillis();
    }

    @Override
    public boolean canBeSelected()
    {
        return false;
    }

    @Override
    public Bitmap getBitmap()
    {
        return null;
    }

    ArrayList<Transaction> updateFromLog(Context context, String collisionLog)
    {
        // Updates that arrive within 125 ms of the previous one are applied without animation;
        // slower ones animate over 400 ms.
        long duration = SystemClock.uptimeMillis() - lastUpdateTime > 125 ? 400 : 0;
        lastUpdateTime = SystemClock.uptimeMillis();
        Transaction.Builder addTransaction = new Transaction.Builder().setAnimationDuration(duration).setType(Transaction.Type.UPDATE);
        Transaction.Builder removeTransaction = new Transaction.Builder().setAnimationDuration(200).setType(Transaction.Type.REMOVE);
        ArrayList<Marker> uncollidedMarkers = new ArrayList<>();

        ArrayList<Transaction> transactions = new ArrayList<>();
        // Copy-on-write, so matched sets can be removed while the reconcile loop is iterating over
        // it.
        CopyOnWriteArrayList<ArrayList<Integer>> parsedLog = new CopyOnWriteArrayList<>();

        try
        {
            JSONObject collisionObject = new JSONObject(collisionLog);
            /* Parse the collision log into a raw structure
               {
                "log": [
                    {
                        "collisionSets": [
                            {"ids": [514412,514422,514340,514356]},
                            {"ids": [458781,269,294]},
                        ]
                    }
                ],
                }
               */
            JSONArray logList = collisionObject.getJSONArray("log");
            for(int i = 0; i < logList.length(); i++)
            {
                JSONArray collisionSets = logList.getJSONObject(i).getJSONArray("collisionSets");
                for(int j = 0; j < collisionSets.length(); j++)
                {
                    ArrayList<Integer> clusterIds = new ArrayList<>();
                    JSONArray idArray = collisionSets.getJSONObject(j).getJSONArray("ids");
                    for(int k = 0; k < idArray.length(); k++)
                    {
                        int currentId = idArray.getInt(k);
                        clusterIds.add(currentId);
                    }
                    parsedLog.add(clusterIds);
                }
            }
        }
        catch (JSONException ignored)
        {
            //Error parsing the log, continue with what was parsed.
        }

        for(ClusterRecord record : clusterRecords)
        {
            boolean found = false;
            for(ArrayList<Integer> parsedClusterRecord : parsedLog)
            {
                // List equality depends on order, so [1,2] and [2,1] count as different sets. A
                // matched set is removed so that no second cluster is built for it.
                if(record.clusterIds.equals(parsedClusterRecord))
                {
                    parsedLog.remove(parsedClusterRecord);
                    found = true;
                    break;
                }
            }
            // A cluster whose set no longer appears is removed, and its members are queued to fade
            // back in.
            if(!found)
            {
                removeTransaction.addMarker(record.clusteredMarker);
                uncollidedMarkers.addAll(record.clusteredMarker.getClusteredMarkers());
                clusterRecords.remove(record);
            }
        }

        for(ArrayList<Integer> parsedIds : parsedLog)
        {
            ArrayList<Marker> clusteredMarkers = new ArrayList<>();

            float x = 0;
            float y = 0;
            int nullMarkers = 0;

            for (int parsedId : parsedIds)
            {
                boolean markerFound = false;

                for (HighlightedEntry entry : highlightedEntries)
                {
                    Marker hMarker = entry.getHighlightedMarker();
                    // Ids with no matching entry are counted, so they are left out of the average
                    // position.
                    if (hMarker.getId() == parsedId)
                    {
                        markerFound = true;
                        hMarker.setAlpha(0.0f);
                        addTransaction.addMarker(hMarker);

                        x += hMarker.getPosition()[0];
                        y += hMarker.getPosition()[1];

                        clusteredMarkers.add(hMarker);
                        // A marker that leaves one cluster and joins a new one in the same update
                        // is taken off the restore list, so it stays hidden.
                        uncollidedMarkers.remove(hMarker);
                        break;
                    }
                }

                if(!markerFound)
                {
                    nullMarkers++;
                }
            }

            // A set none of whose ids is known here gives no cluster.
            if(clusteredMarkers.isEmpty())
            {
                continue;
            }
            // Averages only the markers that were found. For ids [5,6,9] with 9 unknown and
            // positions (10,0) and (30,20), the divisor is 2 and the centre is (20,10). The empty
            // check above keeps the divisor positive.
            x /= (parsedIds.size() - nullMarkers);
            y /= (parsedIds.size() - nullMarkers);
            ClusteredMarker clusteredMarker = new ClusteredMarker.Builder(context, this, clusteredMarkers)
                    .setPosition(x, y)
                    .build();

            addTransaction.addMarker(clusteredMarker);
            clusterRecords.add(new ClusterRecord(clusteredMarker, parsedIds));
        }

        for(Marker unCollidedMarker : uncollidedMarkers)
        {
            unCollidedMarker.setAlpha(1.0f);
            addTransaction.addMarker(unCollidedMarker);
        }

        // The update transaction is listed before the remove transaction.
        transactions.add(addTransaction.build());
        transactions.add(removeTransaction.build());

        return transactions;
    }

    /**
     * alpha is a snapshot taken at construction, so later alpha changes made by updateFromLog do
     * not affect what buildTransactions restores.
     */
    class HighlightedEntry
    {
        private Marker marker;
        private Marker highlightedMarker;
        private float alpha;

        HighlightedEntry(Marker m, Marker hm)
        {
            marker = m;
            highlightedMarker = hm;
            alpha = marker.getAlpha();
        }

        float getAlpha()
        {
            return alpha;
        }

        Marker getMarker()
        {
            return marker;
        }

        Marker getHighlightedMarker()
        {
            return highlightedMarker;
        }
    }

    /**
     * Stores the id list exactly as parsed, so the next updateFromLog can compare it by equality.
     */
    class ClusterRecord
    {
        private ClusteredMarker clusteredMarker;
        private ArrayList<Integer> clusterIds;
        ClusterRecord(ClusteredMarker clusterMarker, ArrayList<Integer> ids)
        {
            clusteredMarker = clusterMarker;
            clusterIds = ids;
        }
    }
}
