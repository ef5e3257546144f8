/*
 * Hosts the personal-data screens in one container, swapping four fragments by payload tag and
 * keeping its own trail of payloads for back navigation. onCreate fills the @State fields from the
 * launch intent unless they were restored, then loads the region's language resource on a worker
 * thread before the form fragment is shown. The fragments call back through their Callbacks
 * interfaces to agree to resource terms, fetch the event log, order a copy of personal data or
 * delete it. Each request runs through Async off the UI thread and returns to the UI thread to
 * stop the loading animation and show the result or an error dialog.
 */
package se.obvonia.android.mobitime.GDPR.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.evernote.android.state.State;

import java.util.ArrayList;
import java.util.Vector;

import se.obvonia.android.ResourceRequests;
import se.obvonia.android.helpers.Alert;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.GDPR.Fragments.PIDeleteFragment;
import se.obvonia.android.mobitime.GDPR.Fragments.PIFormFragment;
import se.obvonia.android.mobitime.GDPR.Fragments.PIPolicyFragment;
import se.obvonia.android.mobitime.GDPR.Fragments.PIRequestFragment;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.AgreeToResourcesReply;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.SendPersonalDataReply;
import se.obvonia.android.mobitime.GDPR.Requests.PersonalInformationRequests;
import se.obvonia.android.mobitime.Language.Language;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseActivities.ActivityXBase;
import se.obvonia.android.mobitime.baseFragments.Payload;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.util.XAnimationUtils;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class PersonalInformationActivity extends ActivityX implements XFragment.XFragmentNavigation,
        PIFormFragment.Callbacks, PIDeleteFragment.Callbacks, PIRequestFragment.Callbacks {

    /**
     * Extra keys shared by getIntent and onCreate; both sides must use the same values or the
     * extras are not found.
     */
    private static String KEY = "KEY";
    private static String KEY_STATE = "KEY_STATE";
    private static String KEY_FINISH_INTENT = "KEY_FINISH_INTENT";
    private static String KEY_RESOURCE_AGREEMENTS = "KEY_RESOURCE_AGREEMENTS";
    private static String KEY_GDPR_RESOURCE_AGREEMENT = "KEY_GDPR_RESOURCE_AGREEMENT";
    private static String KEY_SHOW_TICKET_BLOBB = "SHOW_TICKET_BLOBB";

    /**
     * Each constant's getString returns its own name, so onCreate can turn the extra back into the
     * constant with valueOf.
     */
    public enum PI_STATE {
        KNOWN_NO_AGREEMENT {
            @Override
            public String getString() {
                return "KNOWN_NO_AGREEMENT";
            }
        },
        KNOWN_UPDATE_AGREEMENT {
            @Override
            public String getString() {
                return "KNOWN_UPDATE_AGREEMENT";
            }
        },
        KNOWN {
            @Override
            public String getString() {
                return "KNOWN";
            }
        },
        ANONYMOUS {
            @Override
            public String getString() {
                return "ANONYMOUS";
            }
        },
        BECOME_KNOWN {
            @Override
            public String getString() {
                return "BECOME_KNOWN";
            }
        },
        BECOME_KNOWN_NEW_REGION {
            @Override
            public String getString() {
                return "BECOME_KNOWN_NEW_REGION";
            }
        };

        public abstract String getString();
    }

    /**
     * These fields are saved and restored by the generated StateSaver; in onCreate a non-null (or,
     * for key, non-zero) value means it came from saved state and the intent is not read again.
     */
    @State
    public Intent finishIntent;

    /**
     * -1 means the caller passed no key; onAgreeToResources returns finishIntent as a result only
     * when this is above 0, otherwise it starts finishIntent.
     */
    @State
    public int key;

    @State
    public Boolean showTicketBlobb;

    @State
    public ArrayList<ResourceAgreement> resourceAgreements;

    @State
    public PI_STATE state;

    @State
    public GDPRResourceAgreement gdprResourceAgreement;

    @State
    public Language language;

    /**
     * Launches with key -1, so a successful agreement starts returnIntentOnFinish instead of
     * returning it as a result.
     */
    public static Intent getIntent(Context context, GDPRResourceAgreement gdprResourceAgreement, Vector<ResourceAgreement> resourceAgreements, Region region, Intent returnIntentOnFinish, PI_STATE pi_state, boolean show_ticket_blobb) {
        return getIntent(context, gdprResourceAgreement, resourceAgreements, region, -1, returnIntentOnFinish, pi_state, show_ticket_blobb);
    }

    /**
     * region must be non-null because its regionId is read, and pi_state must be non-null because
     * it is stored as its name string.
     */
    public static Intent getIntent(Context context, GDPRResourceAgreement gdprResourceAgreement, Vector<ResourceAgreement> resourceAgreements, Region region, int key, Intent returnIntentOnFinish, PI_STATE pi_state, boolean show_ticket_blobb) {
        Intent intent = new Intent(context, PersonalInformationActivity.class);
        intent.putExtra(KEY_GDPR_RESOURCE_AGREEMENT, gdprResourceAgreement);
        intent.putExtra(KEY_RESOURCE_AGREEMENTS, resourceAgreements);
        intent.putExtra(KEY_FINISH_INTENT, returnIntentOnFinish);
        intent.putExtra("key_region_id", region.regionId);
        intent.putExtra("key_region", region);
        intent.putExtra(KEY, key);
        intent.putExtra(KEY_STATE, pi_state.getString());
        intent.putExtra(KEY_SHOW_TICKET_BLOBB, show_ticket_blobb);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the region theme before the layout is inflated.
        onThemeChange(getRegion());
        setContentView(R.layout.fragment_layout);
        ButterKnife.bind(this);
        // Each field is read from the intent only when restoring left it unset.
        if (gdprResourceAgreement == null)
            gdprResourceAgreement = getIntent().getParcelableExtra(KEY_GDPR_RESOURCE_AGREEMENT);
        if (resourceAgreements == null)
            resourceAgreements = (ArrayList<ResourceAgreement>) getIntent().getSerializableExtra(KEY_RESOURCE_AGREEMENTS);
        if (finishIntent == null)
            finishIntent = getIntent().getParcelableExtra(KEY_FINISH_INTENT);
        // The intent must carry KEY_STATE: valueOf throws on a null or unknown name.
        if (state == null)
            state = PI_STATE.valueOf(getIntent().getStringExtra(KEY_STATE));
        // 0 counts as unset here; a missing extra gives -1.
        if (key == 0)
            key = getIntent().getIntExtra(KEY, -1);
        if (showTicketBlobb == null)
            showTicketBlobb = getIntent().getBooleanExtra(KEY_SHOW_TICKET_BLOBB, true);
        LogUtils.pretty_object(resourceAgreements);
        LogUtils.pretty_object(finishIntent);
        LogUtils.pretty_object(state);
        // Only when no language was restored are the language fetched and the first fragment
        // shown; after a restore neither happens in this method.
        if (language == null) {
            Async.startLoadingAnimation(this);
            Async.startWithRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The resource fetch runs on the worker thread; the Language object and
                        // all UI work are set back on the UI thread.
                        final byte[] bytes = ResourceRequests.getResource(new ResourceIdentifier(region_id, 0, Language.getResourceID()));
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                language = new Language(bytes);
                                Async.stopLoadingAnimation(PersonalInformationActivity.this);
                                continueShowFragments();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Async.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On any failure a Language built from null is used, so the first
                                // fragment is still shown.
                                language = new Language(null);
                                Async.stopLoadingAnimation(PersonalInformationActivity.this);
                                continueShowFragments();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only when the blobb is hidden: tells the helper this screen is entered; onPause sends
        // the matching exit.
        if (showTicketBlobb != null && !showTicketBlobb) ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
    }

    @Override
    public void onBlobbServiceConnected() {
        super.onBlobbServiceConnected();
        // Sends the same enter notice when the service connects, so it is given even if the
        // connection comes after onResume.
        if (showTicketBlobb != null && !showTicketBlobb) ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (showTicketBlobb != null && !showTicketBlobb) ticketBlobbServiceHelper.onExitFromNoTicketBlobbActivity();
    }

    @Override
    public void onBackPressed() {
        // With two or more payloads the top one is dropped and the one below is shown again
        // without being pushed a second time; e.g. trail [form, request] becomes [form] and the
        // form returns with the left-entry animation. With one or none the activity closes.
        if (fragmentBackStack != null && fragmentBackStack.size() >= 2) {
            if (fragmentBackStack != null && fragmentBackStack.size() >= 2) {
                Payload prev = fragmentBackStack.get(fragmentBackStack.size() - 2);
                fragmentBackStack.remove(fragmentBackStack.size() - 1);
                onNavigate(prev, false);
            }
        } else {
            onReturn();
        }
    }

    /**
     * Cancels with finishIntent (or an empty intent when there is none) flagged CLEAR_TOP, then
     * finishes with the exit transition.
     */
    public void onReturn() {
        if (finishIntent == null)
            finishIntent = new Intent();
        finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_CANCELED, finishIntent);
        finish();
        onOverridePendingExit();
    }

    @Override
    public void onNavigate(Payload payload, boolean addToTrail) {
        navigate(payload, addToTrail, true);
    }

    /**
     * addToTrail pushes the payload onto fragmentBackStack; isAddToTrailEnterMode picks
     * right-entry for forward moves and left-entry for back moves, and false skips the animation.
     */
    public void navigate(Payload payload, boolean addToTrail, boolean isAddToTrailEnterMode) {
        int index = -1;
        XFragment fragment = null;
        // Maps the tag to an index; an unknown tag leaves -1 and the default branch below returns
        // with nothing changed.
        switch (payload.getTag()) {
            case "PIFormFragment.tag":
                index = 0;
                break;
            case "PIRequestFragment.tag":
                index = 1;
                break;
            case "PIDeleteFragment.tag":
                index = 2;
                break;
            case "PIPolicyFragment.tag":
                index = 3;
                break;
        }
        switch (index) {
            case 0:
                fragment = new PIFormFragment();
                break;
            case 1:
                fragment = new PIRequestFragment();
                break;
            case 2:
                fragment = new PIDeleteFragment();
                break;
            case 3:
                fragment = new PIPolicyFragment();
                break;
            default:
                return;
        }
        if (index != -1) {
            // The payload's data bundle becomes the new fragment's arguments.
            fragment.setArguments(payload.getData());
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (addToTrail) {
                fragmentBackStack.add(payload);
                if (isAddToTrailEnterMode) {
                    XAnimationUtils.setEnterRightAnimation(ft);
                }
            } else {
                if (isAddToTrailEnterMode) {
                    XAnimationUtils.setEnterLeftAnimation(ft);
                }
            }
            // The fragment is added under its payload tag, so the reply handlers below can find it
            // with findFragmentByTag.
            ft.replace(R.id.container, fragment, payload.getTag());
            ft.addToBackStack(null);
            TransactionCommitHelper.commit(getSupportFragmentManager(), ft);
            LogUtils.pretty_object(fragmentBackStack);
        }
    }

    private void continueShowFragments() {
        // Shows the form only when the trail is empty, without animation; the trail then holds
        // that one payload.
        if (fragmentBackStack.size() == 0) {
            navigate(PIFormFragment.getPayload(), true, false);
        }
    }

    /**
     * These hooks hand this activity to the fragments as their navigator and callback target.
     */
    public XFragment.XFragmentNavigation onRequestNavigationListener(PIFormFragment fragment) {
        return this;
    }

    public PIRequestFragment.Callbacks onRequestListener(PIRequestFragment fragment) {
        return this;
    }

    public PIDeleteFragment.Callbacks onRequestListener(PIDeleteFragment fragment) {
        return this;
    }

    public PIFormFragment.Callbacks onRequestListener(PIFormFragment fragment) {
        return this;
    }

    @Override
    public void onAgreeToResources() {
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server call comes first; local agreements are changed and saved only if
                    // it doesn't throw.
                    final AgreeToResourcesReply agreeToResourcesReply = PersonalInformationRequests.agreeToResource(resourceAgreements, getRegionID());
                    // Merges the agreed list into the stored agreement, applies the server's
                    // returned agreements, then calls saveRids.
                    gdprResourceAgreement.addOrReplace(resourceAgreements);
                    gdprResourceAgreement.updateAgreements(agreeToResourcesReply.agreements);
                    gdprResourceAgreement.saveRids();
                    // Cached program info is invalidated once the agreements have changed.
                    AppProperties.instance().invalidateProgramInfo();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            // A key above 0 returns finishIntent as the OK result to the caller;
                            // otherwise finishIntent, if present, is started as a new screen.
                            // Either way the activity finishes.
                            if (key > 0 && finishIntent != null)
                                setResult(RESULT_OK, finishIntent);
                            else if (finishIntent != null)
                                startActivity(finishIntent);
                            onOverridePendingExit();
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            // On failure the screen stays open and the error is shown in a dialog.
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getEventLog() {
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the current user session and the region id.
                    final SendPersonalDataReply sendPersonalDataReply = PersonalInformationRequests.getEventLog(UserSession.getUserSession().session, getRegionID());
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            // The reply reaches the request fragment only if it is still in the
                            // fragment manager under its tag; otherwise it is dropped.
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIRequestFragment.tag");
                            if (fragment != null && fragment instanceof PIRequestFragment) {
                                ((PIRequestFragment) fragment).onEventLogUpdated(sendPersonalDataReply.log_event);
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void orderPersonalData(final String email) {
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the session, all stored card sessions and the email; the reply's event
                    // log refreshes the request fragment the same way getEventLog does.
                    final SendPersonalDataReply sendPersonalDataReply = PersonalInformationRequests.orderPersonalData(UserSession.getUserSession().session, CardSession.getCardSessions(MobiTimeDBOpenHelper.getInstance()), email, getRegionID());
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIRequestFragment.tag");
                            if (fragment != null && fragment instanceof PIRequestFragment) {
                                ((PIRequestFragment) fragment).onEventLogUpdated(sendPersonalDataReply.log_event);
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onShowDeleteDialog() {
        // Needs language to be set; it is either restored or loaded before the first fragment is
        // shown.
        Alert.show(PersonalInformationActivity.this, language.get(R.string.tr_16_861), language.get(R.string.tr_16_864), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm the delete fragment is told first, then the delete request starts;
                // the cancel button only dismisses.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIDeleteFragment.tag");
                if (fragment != null && fragment instanceof PIDeleteFragment)
                    ((PIDeleteFragment) fragment).onDelete();
                delete();
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void delete() {
        Async.startLoadingAnimation(this);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the loading animation is not stopped here; control passes to
                    // DeletePersonalInformationActivity.
                    PersonalInformationRequests.deletePersonalData(UserSession.getUserSession().session, CardSession.getCardSessions(MobiTimeDBOpenHelper.getInstance()), getRegionID());
                    clearApplicationDataAndReset(PersonalInformationActivity.this);
                } catch (final Exception e) {
                    e.printStackTrace();
                    Async.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Async.stopLoadingAnimation(PersonalInformationActivity.this);
                            ActivityXBase.showDialog(PersonalInformationActivity.this, DialogMessages.getErrorMessage(e));
                            // The failure is also reported back to the delete fragment through
                            // onDeleteFailed.
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIDeleteFragment.tag");
                            if (fragment != null && fragment instanceof PIDeleteFragment)
                                ((PIDeleteFragment) fragment).onDeleteFailed();
                        }
                    });
                }
            }
        });
    }

    private void clearApplicationDataAndReset(PersonalInformationActivity activity) {
        // Starts DeletePersonalInformationActivity for the current region with no transition
        // animation; this activity is not finished here.
        activity.startActivity(DeletePersonalInformationActivity.getIntent(activity, getRegion()));
        activity.overridePendingTransition(0, 0);
    }
}
