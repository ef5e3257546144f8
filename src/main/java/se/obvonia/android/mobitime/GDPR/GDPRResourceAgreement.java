/*
 * Holds the list of ResourceAgreement entries and keeps it in step with the server.
 * instanceAndLoadAgreements starts from the copy saved in the global PbDB, replaces it with the
 * server's list when the request succeeds, and saves that again. The query methods compare
 * agreedVersion with version to find documents never agreed to, or agreed to in an older version.
 * Between screens the list travels as a Parcelable, written as one serialized ArrayList.
 */
package se.obvonia.android.mobitime.GDPR;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Requests.PersonalInformationRequests;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * The documents the user must agree to and what the user has agreed to. The server keeps the
 * truth; the last known state is saved for when it cannot be reached.
 */
public class GDPRResourceAgreement implements Parcelable {

    private static final String KEY_SAVED = "gdpr_agreements";

    /**
     * Replaced wholesale by updateAgreements and by the parcel creator; changed in place by
     * addOrReplace.
     */
    private ArrayList<ResourceAgreement> agreements = new ArrayList<>();

    /** Reads the saved agreements, then the server's. */
    public static GDPRResourceAgreement instanceAndLoadAgreements() {
        GDPRResourceAgreement gdpr = new GDPRResourceAgreement();
        // The saved copy is read first, so without a network the last known state is still
        // returned.
        ProtocolBufferInput saved = new PbDB(PbDB.NAME.GLOBAL).getProtocolBufferInput(KEY_SAVED);
        if (saved != null) {
            gdpr.agreements = ResourceAgreement.readAll(saved);
        }
        try {
            // The region saved in preferences, or -1 when none is saved.
            int region = ActivityX.readSharedPrefsInt(MobiTimeApplication.instance, ActivityX.PREFS, "key_region", -1);
            // If the request throws, the saved list stays as it was and nothing is written back.
            gdpr.updateAgreements(PersonalInformationRequests.getAgreements(region));
            gdpr.saveRids();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gdpr;
    }

    /**
     * Returns the agreements the user has never agreed to, and with includeUpdates also those
     * agreed to in an older version; null when there are none.
     */
    public Vector<ResourceAgreement> agreementNeeded(boolean includeUpdates) {
        Vector<ResourceAgreement> needed = new Vector<>();
        for (ResourceAgreement a : agreements) {
            // agreedVersion 0 means never agreed. An older agreedVersion counts only with
            // includeUpdates, e.g. version 3 agreed at 2 is returned only when includeUpdates is
            // true.
            if (a.agreedVersion == 0 || (includeUpdates && a.agreedVersion < a.version)) {
                needed.add(a);
            }
        }
        // Null rather than an empty vector, so callers test for null.
        return needed.isEmpty() ? null : needed;
    }

    /** Returns the agreements agreed to in an older version than the current one, or null. */
    public Vector<ResourceAgreement> getUpdateNeeded() {
        Vector<ResourceAgreement> needed = new Vector<>();
        for (ResourceAgreement a : agreements) {
            // Only documents agreed to before: version 3 agreed at 2 counts, but agreed at 0 does
            // not.
            if (a.agreedVersion != 0 && a.agreedVersion < a.version) {
                needed.add(a);
            }
        }
        return needed.isEmpty() ? null : needed;
    }

    public List<ResourceAgreement> getAgreements() {
        return agreements;
    }

    /** Puts each agreement in place of the one with the same id, or adds it. */
    public void addOrReplace(ArrayList<ResourceAgreement> list) {
        // Matches by id through indexOf. When the incoming list holds the same id twice, the last
        // one ends up in place.
        for (ResourceAgreement a : list) {
            int i = indexOf(a.id);
            if (i >= 0) {
                agreements.set(i, a);
            } else {
                agreements.add(a);
            }
        }
    }

    /** Takes the state the server gave, which replaces what is known. */
    public void updateAgreements(ArrayList<ResourceAgreement> list) {
        // Copies the list, so later changes to the caller's list don't reach this one.
        agreements = new ArrayList<>(list);
    }

    private int indexOf(String id) {
        for (int i = 0; i < agreements.size(); i++) {
            if (agreements.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** Saves the agreements as now known. */
    public void saveRids() {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        for (ResourceAgreement a : agreements) {
            // Each agreement is written as repeated field 1, the field readAll reads back in
            // instanceAndLoadAgreements.
            out.write(1, a.getProtocolBufferOutput());
        }
        new PbDB(PbDB.NAME.GLOBAL).putProtocolBufferOutput(KEY_SAVED, out).commit();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole list goes as one Serializable, which works because ResourceAgreement is
        // Serializable.
        dest.writeSerializable(agreements);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<GDPRResourceAgreement> CREATOR = new Creator<GDPRResourceAgreement>() {
        @Override
        public GDPRResourceAgreement createFromParcel(Parcel in) {
            GDPRResourceAgreement gdpr = new GDPRResourceAgreement();
            // Reads back the ArrayList that writeToParcel wrote; the unchecked cast relies on that
            // pairing.
            gdpr.agreements = (ArrayList<ResourceAgreement>) in.readSerializable();
            return gdpr;
        }

        @Override
        public GDPRResourceAgreement[] newArray(int size) {
            return new GDPRResourceAgreement[size];
        }
    };
}
