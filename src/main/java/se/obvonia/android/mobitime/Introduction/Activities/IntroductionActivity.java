/*
 * Shows the introduction layout under its own toolbar title and leaves it only through the Done
 * button, which reports RESULT_OK to the starting screen before closing.
 */
package se.obvonia.android.mobitime.Introduction.Activities;

import android.os.Bundle;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Introduces buying tickets in the app, the first time the ticket screen opens. Done finishes with
 * RESULT_OK.
 */
public class IntroductionActivity extends ActivityX {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduction);
        setToolbarTitle(R.string.introduction_title);
        findViewById(R.id.btnDone).setOnClickListener(v -> {
            // The result is set before finish() so the caller receives RESULT_OK; leaving with
            // back sets nothing here, so the caller gets RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        });
    }
}
