/*
 * Keeps a saved back stack of launched activities as intent URI strings in a static list.
 * Whichever public method first needs the list loads it from the global PbDB store under
 * "intent_stack"; lastIndex does not load it. add turns an intent into a URI, resets the stack
 * when the target class is TicketWizardActivity or PlanTripActivity, removes any earlier entry for
 * the same component along with everything above it, and then pushes the new URI. Readers look at
 * the top entry or parse entries back into intents, and get(Context) also empties the stack.
 * Changes stay in memory until save writes the list as JSON, while clear wipes both memory and
 * storage.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;

public class IntentStack {

    /**
     * Null until first loaded; holds URIs in push order, with the last element as the top of the
     * stack.
     */
    private static List<String> intents;

    /**
     * Loading falls back to an empty list when restore yields null, so the later steps never see a
     * null list. Nothing is saved here, so call save afterwards to keep the change.
     */
    public static void add(Intent i, Context context){
        if(intents == null){
            intents = restore(context);
            if(intents == null){
                intents = new ArrayList<>();
            }
        }
        String uri = i.toUri(Intent.URI_INTENT_SCHEME);
        String className = getClassName(uri);
        // Starting either of these two activities begins a fresh stack and also deletes the stored
        // copy.
        if(className.equals(TicketWizardActivity.class.getSimpleName()) || className.equals(PlanTripActivity.class.getSimpleName())){
           clear(context);
        }
        // Re-adding a component pops back to it: with [A, B, C], adding B removes B and C, then
        // appends B, giving [A, B].
        findAndRemove(uri);
        intents.add(uri);
        logit();
    }

    public static void removeNonRoot(Context context){
        if(intents == null){
            intents = restore(context);
            if(intents == null){
                intents = new ArrayList<>();
            }
        }

        List<String> stringToRemove = new ArrayList<>();

        // Drops every entry whose class is TicketWizardActivity or PlanTripActivity and keeps the
        // rest in their order; the stored copy is not touched.
        for(String uri : intents){
            String className = getClassName(uri);
            if(className.equals(TicketWizardActivity.class.getSimpleName()) || className.equals(PlanTripActivity.class.getSimpleName())){
                stringToRemove.add(uri);
            }
        }
        intents.removeAll(stringToRemove);
    }

    // Removes the first entry with the same component and every entry after it.
    private static boolean findAndRemove(String uri){
        List<String> toRemove = new ArrayList<>();
        String component = getComponent(uri);
        boolean foundSelf = false;
        for(String line : intents){
            if(!foundSelf){
                String lineComponent = getComponent(line);
                LogUtils.d(component + "==" + lineComponent + "?");
                if(lineComponent.equals(component)){
                    foundSelf = true;
                    toRemove.add(line);
                }
            }else{
                toRemove.add(line);
            }
        }
        intents.removeAll(toRemove);
        return toRemove.size() > 0;
    }

    /**
     * Returns the text between "component=" and the next ";", e.g. "p/p.X" for a URI containing
     * "component=p/p.X;". A URI without "component=" makes the index 1 lookup throw, and the
     * result is then the empty string.
     */
    private static String getComponent(String s){
        String stripped = "";
        try {
            stripped = s.split("component=")[1].split(";")[0];
        }catch (Exception e){
            LogUtils.d(s);
            LogUtils.print_stacktrace(e);
        }
        return stripped;
    }

    /**
     * Takes what follows the last dot of the component, so "p/p.main.PlanTripActivity" gives
     * "PlanTripActivity". An empty component splits into one empty piece and gives the empty
     * string.
     */
    private static String getClassName(String s){
        String stripped = getComponent(s);
        try{
            String[] splitted = stripped.split("\\.");
            stripped = splitted[splitted.length - 1];
        }catch (Exception e){
            LogUtils.d(stripped);
            LogUtils.print_stacktrace(e);
            stripped = "";
        }

        return stripped;
    }

    /**
     * Returns the class name of the top entry, or the empty string when the stack is empty.
     */
    public static String getLastClassName(Context context){
        if(intents == null){
            intents = restore(context);
            if(intents == null){
                intents = new ArrayList<>();
            }
        }
        String result = "";
        if(intents.size()>0)
            result = getClassName(intents.get(intents.size()-1));
        return result;
    }

    /**
     * Returns the whole component of the top entry, or the empty string when the stack is empty.
     */
    public static String getLastName(Context context){
        if(intents == null){
            intents = restore(context);
            if(intents == null){
                intents = new ArrayList<>();
            }
        }
        String str = "";
        if(intents.size()>0)
            str = getComponent(intents.get(intents.size()-1));
        return str;
    }

    /**
     * Unlike the other readers, this does not load from storage, so it gives -1 before the first
     * load and also when the list is empty.
     */
    public static int lastIndex(){
        int lastIndex = -1;
        if(intents != null){
            lastIndex = intents.size()-1;
        }
        return lastIndex;
    }

    public static Intent get(Context context,int position){
        if(intents == null){
            intents = restore(context);
            if(intents == null){
                intents = new ArrayList<>();
            }
        }
        // Any failure, including a position outside the list or a URI that cannot be parsed,
        // returns null.
        Intent i;
        try {
            String uri = intents.get(position);
            i = Intent.parseUri(uri,Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
            i = null;
        }
        return i;
    }

    /**
     * Returns all entries bottom to top as intents and skips any URI that fails to parse. It then
     * clears the stack in memory and storage, so a second call returns an empty list.
     */
    public static List<Intent> get(Context context){
        if(intents == null){
            intents = restore(context);
            if(intents == null){
                intents = new ArrayList<>();
            }
        }
        logit();
        List<Intent> result = new ArrayList<>();
        for(String uri : intents){
            try {
                result.add(Intent.parseUri(uri,Intent.URI_INTENT_SCHEME));
            } catch (URISyntaxException e) {
                LogUtils.print_stacktrace(e);

            }
        }
        clear(context);
        return result;
    }

    /**
     * Builds "[A, B]" from class names. The substring drops the trailing ", " and leaves "[]" for
     * an empty list.
     */
    private static void logit(){
        String s = "";
        s += "[";
        for(String str : intents){
            str = IntentStack.getClassName(str);
            s += str + ", ";
        }
        if(s.length() > 2) {
            s = s.substring(0, s.length() - 2);
        }
        s += "]";
        LogUtils.d(s);
    }

    /**
     * Writes the in-memory list as a JSON array of strings; this is the only method that stores
     * additions.
     */
    public static void save(Context context){
        PbDB db = new PbDB(context, PbDB.NAME.GLOBAL);
        Type type = new TypeToken<List<String>>(){}.getType();
        db.putJson("intent_stack", new Gson().toJson(intents, type));
        db.commit();
    }

    public static void clear(Context context){
        intents = new ArrayList<>();
        PbDB db = new PbDB(context, PbDB.NAME.GLOBAL);
        db.remove("intent_stack");
        db.commit();
    }

    /**
     * Reads the JSON back with the same List<String> type token that save uses.
     */
    private static List<String> restore(Context context){
        PbDB db = new PbDB(context, PbDB.NAME.GLOBAL);
        Type type = new TypeToken<List<String>>(){}.getType();
        List<String> result = new Gson().fromJson(db.getJson("intent_stack"), type);
        return result;
    }
}
