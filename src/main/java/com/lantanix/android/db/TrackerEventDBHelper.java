/*
 * Joins batch and share records into one time-ordered event list per direction and tells observers
 * when either kind changes. Schema creation and upgrade go to the batch helper first, then the
 * share helper. Writers call setUpdated, which only marks the direction's Observable. Observers
 * are called later by notifyUpdates, so a mark with no following notifyUpdates is never delivered.
 */
package com.lantanix.android.db;

import android.database.sqlite.SQLiteDatabase;

import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTShare;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.model.TrackerEvent.Direction;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TrackerEventDBHelper {
    
    private static TrackerObservable inObservable = new TrackerObservable();
    private static TrackerObservable outObservable = new TrackerObservable();
    
    public static void create(SQLiteDatabase db) {
        SRTBatchDBHelper.create(db);
        SRTShareDBHelper.create(db);
    }
    
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SRTBatchDBHelper.upgrade(db, oldVersion, newVersion);
        SRTShareDBHelper.upgrade(db, oldVersion, newVersion);
    }
    
    public static List<TrackerEvent> getAllTrackerEvents(Direction dxn) {
        // Batches are fetched by the batch type that matches the direction.
        return mergeNSort(SRTBatchDBHelper.getAllSRTBatches(SRTBatch.BatchType.fromDirection(dxn)),
                SRTShareDBHelper.getAllSRTShares(dxn));
    }
    
    public static int getTotalNumEvents() {
        return SRTBatchDBHelper.getRowCount() + SRTShareDBHelper.getRowCount();
    }
    
    public static void addObserver(Observer observer, Direction dxn) {
        switch (dxn) {
        case IN:
            inObservable.addObserver(observer);
            break;
        case OUT:
            outObservable.addObserver(observer);
            break;
        default:
            break;
        }
    }
    
    public static void deleteObserver(Observer observer, Direction dxn) {
        switch (dxn) {
        case IN:
            inObservable.deleteObserver(observer);
            break;
        case OUT:
            outObservable.deleteObserver(observer);
            break;
        default:
            break;
        }
    }
    
    public static void setUpdated(Direction dxn) {
        switch (dxn) {
        case IN:
            inObservable.setChanged();
            break;
        case OUT:
            outObservable.setChanged();
            break;
        default:
            break;
        }
    }
    
    /**
     * notifyObservers calls observers only for a marked direction and then clears the mark.
     */
    public static void notifyUpdates() {
        inObservable.notifyObservers();
        outObservable.notifyObservers();
    }

    /**
     * Expects both lists newest first and repeatedly takes the later time, ties going to the
     * share; an exhausted list reports -1. Example: batch times 50 and 20 with share time 40 give
     * 50, 40, 20.
     */
    private static List<TrackerEvent> mergeNSort(List<SRTBatch> inA, List<SRTShare> inB) {

        List<TrackerEvent> out = new ArrayList<TrackerEvent>(inA.size() + inB.size());
        int idxA = 0, idxB = 0;
        while (idxA < inA.size() || idxB < inB.size()) {
            long nextA = (idxA >= inA.size()) ? -1 : inA.get(idxA).getTime();
            long nextB = (idxB >= inB.size()) ? -1 : inB.get(idxB).getTime();

            TrackerEvent nextEvent;
            if (nextA > nextB) {
                nextEvent = inA.get(idxA);
                idxA++;
            } else {
                nextEvent = inB.get(idxB);
                idxB++;
            }
            
            out.add(nextEvent);
        }

        return out;
    }
    
    /**
     * Makes setChanged public, because Observable declares it protected.
     */
    private static class TrackerObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        };
    }
}
