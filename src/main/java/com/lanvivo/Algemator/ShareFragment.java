/*
 * Shows a share button and a status text according to whether this device has already requested a
 * share reward. On view creation the button is hidden and setupForShareAndSubState decides its
 * state. If the device is still eligible and has no share date, it looks up the device's document
 * in the Firestore collection grantedShareRewards and shows the button only when no document
 * exists. Releasing the button writes that document. After a successful write it opens the system
 * share chooser, records the share date, consumes eligibility and re-runs the state check, which
 * then hides the button.
 */
package com.lanvivo.Algemator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShareFragment extends Fragment {

    public TextView shareButton;
    public TextView shareText;
    public LinearLayout shareLayout;

    public ShareFragment() {
        // Required empty public constructor
    }


    /**
     * The share sheet opens only after Firestore reports success, so a failed write leaves
     * eligibility, share date and button unchanged.
     */
    private void shareAlgemator() {

        Map<String, String> data = new HashMap<>();

        // Holds the current date text and, if the package lookup succeeds, the version name; a
        // lookup failure only omits appVersion.
        data.put("date", (new Date()).toString());

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            data.put("appVersion", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String uniqDevID = FirestoreManager.getDeviceID(getActivity());

        // set replaces any existing document stored under this device ID.
        Task<Void> p =  FirebaseFirestore.getInstance()
                .collection("grantedShareRewards")
                .document(uniqDevID)
                .set(data);

        // The listeners run on the main thread because they start an activity and change views.
        p.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                System.out.println("Granting share reward!");

                FirebaseManager.logEvent("share_app_link");


                // A failure to build or start the share intent is swallowed, so the reward below
                // is still recorded.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    String subject = "Algemator";
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                    String text = "\n"+AppLocalizationUtil.getString(getResources(), R.string.sharecontroller_5)+"\n\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text+"https://download.mathapp.example" + "\n\n");

                    startActivity(Intent.createChooser(sendIntent, AppLocalizationUtil.getString(getResources(), R.string.sharecontroller_1)));

                } catch(Exception e) {
                    e.toString();
                }

                // The share date starts the 7-day window read by
                // SubscriptionManager.isPremiumUser; consuming eligibility makes later checks skip
                // Firestore.
                SubscriptionManager.setNowAsShareDate();
                SubscriptionManager.consumeElegibilityForRequestingShareReward();

                // With eligibility consumed, this takes the else branch and hides the button.
                setupForShareAndSubState();

            }
        }).addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                System.out.println("Share Reward Granting failed!");
            }
        });

    }

    /**
     * Queries only when eligibility is unused and the share date is unset (-1). A missing document
     * shows the button, with one of two labels depending on premium status. An existing document,
     * a failed request or a skipped check hides it and shows the third label.
     */
    private void setupForShareAndSubState() {
        boolean notGivenShareRewardYet = SubscriptionManager.isElegibleForRequestingShareReward();
        boolean mustCheck = notGivenShareRewardYet && SubscriptionManager.getTimeSinceShareDateInMilliseconds() == -1;

        if (mustCheck) {
            String uniqDevID = FirestoreManager.getDeviceID(getActivity());

            FirebaseFirestore.getInstance()
                    .collection("grantedShareRewards")
                    .document(uniqDevID)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {

                                DocumentSnapshot document = task.getResult();

                                if (!document.exists()) {
                                    System.out.println("Share Reward Granting Document non existent.");

                                    setContentForShareAndSubState(SubscriptionManager.isPremiumUser() ? AppLocalizationUtil.getString(getResources(), R.string.sharecontroller_3) : AppLocalizationUtil.getString(getResources(), R.string.sharecontroller_2), View.VISIBLE);

                                    return;
                                }
                                else {
                                    System.out.println("Share Reward Granting Document exists: " + document.getData());
                                }
                            } else {
                                System.out.println("Share Reward Granting Document request failed.");
                            }

                            // Reached when the document exists or the request failed.
                            setContentForShareAndSubState(AppLocalizationUtil.getString(getResources(), R.string.sharecontroller_4), View.GONE);
                        }
                    });
        }
        else {
            System.out.println("Share Reward Granting has already been tried.");

            setContentForShareAndSubState(AppLocalizationUtil.getString(getResources(), R.string.sharecontroller_4), View.GONE);
        }
    }

    /**
     * Visibility changes alter which children take space, so LayoutHelper is run again with 8.0
     * between the children.
     */
    private void setContentForShareAndSubState(String label, int buttonVisibility) {
        shareButton.setVisibility(buttonVisibility);
        shareText.setText(label);

        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively(shareLayout, 8.0F, getResources());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        shareLayout = view.findViewById(R.id.shareLayout);

        shareButton = view.findViewById(R.id.shareButton);
        shareText = view.findViewById(R.id.shareText);

        // Stays hidden until the asynchronous check has decided.
        shareButton.setVisibility(View.GONE);
        setupForShareAndSubState();



        // Press shrinks the button to 80% over 100 ms; release restores it and starts the share.
        // Returning true consumes every event, so no click listener is involved.
        shareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.8f).setDuration(100).start();
                        view.animate().scaleY(0.8f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1f).setDuration(100).start();
                        view.animate().scaleY(1f).setDuration(100).start();

                        shareAlgemator();

                        break;
                }
                return true;
            }
        });
    }
}
