/*
 * Collects feedback and pushes it as a new child under android/feedback in Firebase Realtime
 * Database. The sender's name and email are kept in the default shared preferences, so onCreate
 * refills them next time. The send button shows a loading overlay, checks the message, builds a
 * Feedback object with the screen size and pushes it. The completion and failure listeners report
 * the outcome and hide the overlay.
 */
package com.selrora.minis;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrora.minis.firebasemodel.Feedback;
import com.selrora.minis.utilities.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {
    TextInputEditText nameField, emailField, titleField, messageField;
    RelativeLayout loadingLayout;
    DatabaseReference database = FirebaseDatabase.getInstance().getReference();

    /**
     * Every path through this listener, including the blank-message return and both async
     * outcomes, hides loadingLayout again.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadingLayout.setVisibility(View.VISIBLE);
            // All fields are trimmed, so a message made only of spaces counts as blank.
            final String name = nameField.getText().toString().trim();
            final String message = messageField.getText().toString().trim();
            final String email = emailField.getText().toString().trim();
            final String title = titleField.getText().toString().trim();
            // Contact details are saved before the check, so they are kept even when nothing is
            // sent.
            saveContactInfo(name, email);
            if (message.equals("")) {
                Toast.makeText(getApplicationContext(), getText(R.string.message_is_blank), Toast.LENGTH_SHORT).show();
                loadingLayout.setVisibility(View.GONE);
                return;
            }

            Map<String, String> datamap = new HashMap<>();
            datamap.put("name", name);
            datamap.put("message", message);
            datamap.put("title", title);
            datamap.put("email", email);

            // Height comes first, so a portrait screen 1080 px wide and 1920 px tall is recorded
            // as "1920x1080".
            String screenSize = getResources().getDisplayMetrics().heightPixels + "x" + getResources().getDisplayMetrics().widthPixels;
            Feedback feedback = new Feedback(name, message, title, email, screenSize);

            // push creates a new unique key for each submission, so one entry never overwrites
            // another.
            database.child("android")
                    .child("feedback")
                    .push()
                    .setValue(feedback)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Fields are cleared only on success. A failed task falls through both
                            // branches here, and its toast comes from the failure listener.
                            if (task.isSuccessful()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.thankyou_for_feedback), Toast.LENGTH_SHORT).show();
                                nameField.setText("");
                                emailField.setText("");
                                messageField.setText("");
                                titleField.setText("");
                            } else if (task.isCanceled()) { // a failure is told by the failure listener
                                Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            }
                            loadingLayout.setVisibility(View.GONE);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
        }
    };

    /**
     * apply writes in the background. Any exception is only printed, so sending goes on.
     */
    void saveContactInfo(String name, String email) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("feedback_name", name);
            editor.putString("feedback_email", email);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and before the layout is inflated.
        Utils.setLocale(getBaseContext(), null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        nameField = findViewById(R.id.feedname);
        emailField = findViewById(R.id.feedemail);
        titleField = findViewById(R.id.feedtitle);
        messageField = findViewById(R.id.feedmessage);
        loadingLayout = findViewById(R.id.feedloadinglayout);
        findViewById(R.id.feedbackfab).setOnClickListener(sendClickListener);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Refills the saved contact details; the default is an empty string when nothing was
        // saved.
        nameField.setText(pref.getString("feedback_name", ""));
        emailField.setText(pref.getString("feedback_email", ""));
    }
}
