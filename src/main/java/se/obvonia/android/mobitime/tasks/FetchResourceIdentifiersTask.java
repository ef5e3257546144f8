/*
 * Background task that loads the saved identifier list from the global PbDB store under KEY and
 * registers it with ResourceIdentifier; when no entry was stored, nothing is added.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Reads back the resource identifiers whose cached copies WriteResourceIdentifiersTask saved.
 */
public class FetchResourceIdentifiersTask extends AsyncTask<Void, Void, Void> {

    static final String KEY = "resource_identifiers";

    @Override
    protected Void doInBackground(Void... voids) {
        ProtocolBufferInput stored = new PbDB(PbDB.NAME.GLOBAL).getProtocolBufferInput(KEY);
        if (stored != null) {
            // Field 1 of the stored message holds the identifier entries.
            ResourceIdentifier.addIdentifiers(stored.getProtocolBufferInputArray(1));
        }
        return null;
    }
}
