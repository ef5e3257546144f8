/*
 * Background task that serialises ResourceIdentifier.getIdentifiers() into the global PbDB store
 * under FetchResourceIdentifiersTask.KEY, the key that task reads back.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.res.ResourceIdentifier;

/**
 * Saves the resource identifiers with cached copies, so the next run knows what its cache holds.
 */
public class WriteResourceIdentifiersTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        // The writer and the reader share one key, so the two must change together.
        new PbDB(PbDB.NAME.GLOBAL).putProtocolBufferOutput(FetchResourceIdentifiersTask.KEY, ResourceIdentifier.getIdentifiers()).commit();
        return null;
    }
}
