package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Requests.PersonalInformationRequests;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Stand-in for the app's backend: the personal-data requests. The documents to agree to come from
 * agreements.txt; what each user (uuid) has agreed to starts from agreed.txt and changes as users
 * agree. Each user has an event log of what was done with their data.
 */
class Gdpr {

    /** uuid → document id → agreed version. */
    private static final Map<String, Map<String, Integer>> agreed = new HashMap<>();
    private static final Map<String, List<String>> logs = new HashMap<>();
    private static boolean loaded;

    static void register(Router router) {
        router.register(PersonalInformationRequests.URI, Gdpr::answer);
    }

    private static synchronized Map<String, Integer> agreedBy(String uuid) throws Exception {
        if (!loaded) {
            for (String line : Backend.lines("agreed.txt")) {
                String[] f = line.split("\\|");
                agreed.computeIfAbsent(f[0].trim(), k -> new HashMap<>()).put(f[1].trim(), Integer.parseInt(f[2].trim()));
            }
            loaded = true;
        }
        return agreed.computeIfAbsent(uuid, k -> new HashMap<>());
    }

    private static synchronized void log(String uuid, String event) {
        logs.computeIfAbsent(uuid, k -> new ArrayList<>()).add(0, StringUtils.dateToText(System.currentTimeMillis(), 1422) + " " + event);
    }

    private static synchronized Router.Reply answer(Router.Request request) throws Exception {
        String uuid = request.get("uuid");
        if (uuid == null) {
            return Router.Reply.status(403);
        }
        ProtocolBufferInput body = new ProtocolBufferInput(request.body == null ? new byte[0] : request.body);
        Map<String, Integer> mine = agreedBy(uuid);
        switch (String.valueOf(request.get("cmd"))) {
            case "agree":
                ProtocolBufferInput[] agreements = body.getProtocolBufferInputArray(PersonalInformationRequests.KEY_AGREEMENT);
                for (ProtocolBufferInput a : agreements == null ? new ProtocolBufferInput[0] : agreements) {
                    ResourceAgreement agreement = new ResourceAgreement(a);
                    mine.put(agreement.id, agreement.version);
                    log(uuid, "Agreed to " + agreement.title + ", version " + agreement.version);
                }
                // fall through: the reply is every agreement as it now stands
            case "agreements":
                ProtocolBufferOutput out = new ProtocolBufferOutput();
                for (String line : Backend.lines("agreements.txt")) {
                    String[] f = line.split("\\|");
                    String id = f[0].trim();
                    out.write(1, new ProtocolBufferOutput().write(ResourceAgreement.KEY_ID, id)
                            .write(ResourceAgreement.KEY_VERSION, Integer.parseInt(f[1].trim()))
                            .write(ResourceAgreement.KEY_AGREED_VERSION, mine.getOrDefault(id, 0))
                            .write(ResourceAgreement.KEY_TITLE, f[2].trim()).write(ResourceAgreement.KEY_TEXT, f[3].trim()));
                }
                return Router.Reply.ok(out.toByteArray());
            case "order":
                String email = body.getString(PersonalInformationRequests.KEY_EMAIL);
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return Router.Reply.status(400);
                }
                log(uuid, "A copy of the personal data was sent to " + email);
                // fall through: the reply is the event log
            case "log":
                ProtocolBufferOutput events = new ProtocolBufferOutput();
                for (String event : logs.getOrDefault(uuid, new ArrayList<>())) {
                    events.write(1, event);
                }
                return Router.Reply.ok(events.toByteArray());
            case "delete":
                agreed.remove(uuid);
                logs.remove(uuid);
                log(uuid, "The personal data was deleted");
                return Router.Reply.ok(new byte[0]);
            default:
                return Router.Reply.status(400);
        }
    }
}
