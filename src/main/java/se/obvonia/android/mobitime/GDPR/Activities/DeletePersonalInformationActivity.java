/*
 * On creation, wipes every local trace of the user: the databases, the shared preferences, every
 * PbDB store and everything under the files directory. A restart button then launches
 * SplashActivity in a fresh task. getIntent also clears the current task, so no screen built on
 * the deleted data stays behind.
 */
package se.obvonia.android.mobitime.GDPR.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.io.File;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.SplashActivity;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * Shown once the server has deleted the user's personal data: the app's own data is deleted too,
 * and the app can be started anew.
 */
public class DeletePersonalInformationActivity extends ActivityX {

    public static Intent getIntent(Context context, Region region) {
        return new Intent(context, DeletePersonalInformationActivity.class)
                .putExtra("key_region_id", region.regionId).putExtra("key_region", region)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pi_deleted);
        clearApplicationData();
        Button restart = findViewById(R.id.restart);
        restart.setOnClickListener(v -> {
            // New task plus clear task drops this screen and starts the app again from its splash
            // screen, with the data now empty.
            startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }

    /** Deletes the database, the preferences and the stores, and the cached files. */
    private void clearApplicationData() {
        // The shared helper is closed first, so no open connection holds the database files while
        // they are deleted.
        MobiTimeDBOpenHelper.getInstance().close();
        // Deletes every database the app owns, not only the one the helper opened.
        for (String database : databaseList()) {
            deleteDatabase(database);
        }
        // commit, unlike apply, writes the cleared preferences synchronously before the files
        // below are removed.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().commit();
        // Every store named in PbDB.NAME is cleared through this context, so none is missed.
        for (PbDB.NAME name : PbDB.NAME.values()) {
            new PbDB(this, name).clear().commit();
        }
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        File[] files = getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * File.delete removes a directory only when it is empty, so children go first. For a plain
     * file, listFiles returns null and only the file itself is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
