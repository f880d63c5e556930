/*
 * Runs sign-in and step-by-step sign-up against Firebase Auth and the Firebase Realtime Database,
 * then hands the finished profile to MainActivity. Before an account exists, sign-up screens store
 * what the user enters in the local_ fields: agreements, name, birthday, personal email, username
 * and password. Creating the account fires the auth-state listener, which writes those values one
 * at a time through a chain of upload methods. It then calls grabUserData, which reads the profile
 * into the server_ fields and the Assigned flags. refreshView uses those flags to show the first
 * missing step (name, birthday, username, phone, then edu email or verification code), or starts
 * MainActivity once all are set. setView records each layout in viewHistory so that Back steps
 * through earlier screens; plain setContentView calls leave no entry.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.android.moves.utils.FirebaseUtil;
import com.pelroto.android.moves.utils.MovesUtil;
import com.pelroto.android.moves.utils.UseFirebaseFunction;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Assign-style methods take a View and are reached as click handlers from the layouts. Each one
 * changes its behaviour on isLoggedIn: signed out, it stores the value and moves to the next
 * sign-up screen; signed in, it writes the value to the user's database node and lets refreshView
 * choose the next screen.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set in onCreate. The auth listener is added to it in onStart and removed in onStop, so auth
     * changes are handled only while the activity is started.
     */
    private FirebaseAuth mAuth;
    /**
     * Decides after every auth change whether to upload a new profile, read an existing one, or go
     * back to the login screen.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Used by agreeToConditions as the first of two taps: false means the privacy policy page is
     * still showing.
     */
    boolean agreedToPrivacyPolicy;
    boolean agreedTermsOfService;
    /**
     * The three moveGroup lists are appended together by listenForCollegeNames, so the same index
     * refers to the same database child in each.
     */
    ArrayList<String> moveGroupDisplayNames;
    ArrayList<String> moveGroupEmailDomain;
    ArrayList<String> moveGroupIDs;
    /**
     * Found in gotoSignup and kept here so the WebView callbacks can enable it once a page has
     * loaded.
     */
    Button buttonSignupAgree;
    /**
     * Set true only in assignPassword and read by the auth listener, which uses it to tell a fresh
     * account from a returning sign-in.
     */
    boolean newAccount;

    //CLIENT SIDE VERSION OF DATABASE
    private String local_edu_email;
    /**
     * Entered on the personal email screen; createAccount uses it as the account email.
     */
    private String local_personal_Email;
    private String local_first_name;
    /**
     * Filled by assignName and sent by uploadLastName once the account exists.
     */
    private String local_last_name;
    /**
     * The username as last confirmed on the username screen; uploadUsername or assignUsername
     * writes it.
     */
    private String local_username;
    /**
     * Birthday as the text "Month D, YYYY" built in assignBirthday from the spinner values.
     */
    private String local_birthday;
    private String local_date_account_created;
    private String local_home_college;
    private String local_userID;
    private String local_string_admin;
    private String local_phone_number;

    //SERVER SIDE VERSION OF DATABASE
    private String server_edu_email;
    /**
     * Comes from the signed-in FirebaseUser rather than from the database read.
     */
    private String server_personal_Email;
    private String server_first_name;
    private String server_last_name;
    private String server_username;
    private String server_birthday;
    private String server_date_account_created;
    /**
     * Filled from the database child named home_stream and passed on under the extra of the same
     * name.
     */
    private String server_home_college;
    /**
     * The Firebase user ID, set in the auth listener; every database write uses it to find the
     * user's node.
     */
    private String server_userID;
    /**
     * Raw admin value read from the database; grabUserData turns it into the admin and
     * adminAssigned booleans.
     */
    private String server_string_admin;
    private String server_phone_number;

    //Personal LOGIN STATUS BOOLEANS (Local)
    private boolean nameAssigned;
    private boolean usernameAssigned;
    private boolean birthdayAssigned;
    private boolean personalEmailAssigned;
    /**
     * Chooses between the edu email screen (true) and the verification code screen (false) in
     * refreshView. gotoEduEmail and gotoVerifiationCodePage switch it.
     */
    private boolean localHasEduEmail;
    private boolean eduEmailAssigned;
    private boolean lastNameAssigned;
    private boolean firstNameAssigned;
    /**
     * Chooses, in each assign method, between moving on through the local sign-up screens and
     * writing straight to the database.
     */
    private boolean isLoggedIn;
    /**
     * Set only from the database "verified" child. It is the last condition refreshView checks
     * before starting MainActivity.
     */
    private boolean verifiedByCode;

    //Other LOGIN STATUS BOOLEANS (Server)
    private boolean dateAccountCreatedAssigned;
    /**
     * Set by grabUserData from the phone child, or by assignPhoneNumber after a successful write;
     * refreshView asks for the phone screen while it is false.
     */
    private boolean phoneNumberAssigned;
    private boolean accountEmailConfirmed;
    private boolean adminAssigned;
    private boolean homeCollegeIDAssigned;
    /**
     * Throttle flag: while true, assignEduEmail refuses to send another email. disableResend sets
     * it and clears it after a delay.
     */
    private boolean justSentEmail;

    boolean signedOutForEmailConfirmation;
    /**
     * Stack of layout IDs, added to only by setView. goBackOneView pops it on Back. Screens shown
     * through setContentView are not in it.
     */
    ArrayList<Integer> viewHistory;
    /**
     * Together with availableUsernames, remembers up to ten recent answers from the uniqueness
     * check. The username watcher can then answer at once for a name it has already asked about.
     */
    private List<String> takenUsernames;
    private ArrayList<String> availableUsernames;



    /**
     * Sets up full-screen mode, the empty lists and the default account state. It also starts the
     * college listener and builds the auth listener that onStart registers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before any content view is set, so this comes
        // before setView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must exist before setView on the next lines, because setView appends to it.
        viewHistory = new ArrayList<>();
        takenUsernames = new ArrayList<>();
        availableUsernames = new ArrayList<>();
        setView(R.layout.activity_login);
        signedOutForEmailConfirmation = false;
        // Resets every server_ field and status flag to its default marker before any auth
        // callback can read them.
        initLocalAccountInfo();
        agreedTermsOfService = false;
        agreedToPrivacyPolicy = false;
        newAccount = false;
        moveGroupDisplayNames = new ArrayList<>();
        moveGroupEmailDomain = new ArrayList<>();
        moveGroupIDs = new ArrayList<>();
        mAuth = FirebaseAuth.getInstance();
        // Starts a child listener that keeps filling the college lists for as long as it stays
        // attached.
        listenForCollegeNames();
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Firebase calls this when the listener is added in onStart and again on every
                // sign-in or sign-out. It can therefore run several times for the same user.
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // Loading screen shown through setContentView, so it is never added to
                    // viewHistory and Back cannot return to it.
                    setContentView(R.layout.loading_layout);
                    server_userID = user.getUid();
                    server_personal_Email = user.getEmail();
                    isLoggedIn = true;
                    accountEmailConfirmed = user.isEmailVerified();

                    // newAccount is set to true only in assignPassword, just before the account is
                    // created. It sends a fresh account through the upload chain, once, instead of
                    // reading a profile that does not exist yet.
                    if (newAccount) {
                        // Cleared before the chain starts, so a later callback for the same user
                        // reads the profile instead of uploading it a second time.
                        newAccount = false;
                        uploadDateAccountCreated();
                    } else {
                        // Once MainActivity has been started, later auth callbacks skip the
                        // database read, so they cannot redraw sign-up screens.
                        if (!hasStartedMainActivity) {
                            grabUserData();
                        }
                    }


                } else {
                    // Sign-out path: the history is rebuilt with the login layout as its only
                    // entry, and all cached account state returns to defaults.
                    isLoggedIn = false;
                    viewHistory = new ArrayList<>();
                    setView(R.layout.activity_login);
                    initLocalAccountInfo();
                    newAccount = false;

                }
            }
        };
    }

    /**
     * First link of the upload chain: date created, first name, last name, birthday, username,
     * then grabUserData. Each step starts only from the previous one's success listener. A failure
     * shows a toast and stops the chain, so the fields after it are left unwritten.
     */
    private void uploadDateAccountCreated(){
        DatabaseReference dbUserRef = FirebaseUtil.getUserReference(server_userID);
        // Formatted with the device's default locale and time zone, so the stored text depends on
        // the phone's settings.
        String currentDateTimeString = DateFormat.getDateTimeInstance()
                .format(new Date());
        dbUserRef.child("date_account_created").setValue(currentDateTimeString)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                                      {
                                          @Override
                                          public void onSuccess(Void aVoid) {
                                              uploadFirstName();
                                          }
                                      }
                )
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        Toast.makeText(LoginActivity.this, "Error: couldn't upload date account created: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Writes the first name entered during sign-up, then hands on to uploadLastName.
     */
    private void uploadFirstName(){
        FirebaseUtil.getUserReference(server_userID).child("first_name").setValue(local_first_name)
            .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid) {
                            uploadLastName();
                        }
                    }
            )
            .addOnFailureListener(new OnFailureListener()
            {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                Toast.makeText(LoginActivity.this, "Error: couldn't upload firstname: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
                }

        /**
         * Writes the last name from assignName, then continues with uploadDateOfBirth.
         */
        private void uploadLastName(){
            FirebaseUtil.getUserReference(server_userID).child("last_name").setValue(local_last_name)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                         {
                                             @Override
                                             public void onSuccess(Void aVoid) {
                                                 uploadDateOfBirth();
                                             }
                                         }
                    )
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            Toast.makeText(LoginActivity.this, "Error: couldn't upload lastname: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        /**
         * Writes the birthday text built in assignBirthday, then continues with uploadUsername.
         */
        private void uploadDateOfBirth(){
            FirebaseUtil.getUserReference(server_userID).child("birthday").setValue(local_birthday)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                                          {
                                              @Override
                                              public void onSuccess(Void aVoid) {
                                                  uploadUsername();
                                              }
                                          }
                    )
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            Toast.makeText(LoginActivity.this, "Error: couldn't upload date of birth: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        /**
         * Last write of the chain. It goes through FirebaseUtil.setUserProperty, which takes both
         * listeners at once, unlike the direct setValue calls above.
         */
        private void uploadUsername(){
            FirebaseUtil.setUserProperty(server_userID, "username", local_username, new OnSuccessListener()
            {
                @Override
                public void onSuccess (Object o){
                        // Reads the profile back. With name, birthday and username now stored and
                        // no phone yet, refreshView normally shows the phone screen next.
                        grabUserData();
                }
            }, new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    Toast.makeText(LoginActivity.this, "Error: couldn't upload username: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

    /**
     * Adding the listener makes Firebase report the current user straight away, so a returning
     * signed-in user is routed as soon as the activity starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guards the removal in case the listener was never built; removing one that was never
        // added has no effect.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }


    /**
     * Click handler that shows the email and password form and records it in the history.
     */
    public void gotoLogin(View v) {
        setView(R.layout.activity_login_form);
    }

    /**
     * Signed-in users are sent to their next missing step. Everyone else gets the agreements
     * screen, which is not recorded in viewHistory.
     */
    public void gotoSignup(View v) {
        if (isLoggedIn) {
            refreshView();
        } else {
            setContentView(R.layout.activity_login_signup_agreements);
            buttonSignupAgree = findViewById(R.id.buttonSignupAgree);
            // The agree button stays disabled until the policy page has finished loading in the
            // WebView below. Both flags are reset so the two-tap sequence starts again.
            buttonSignupAgree.setEnabled(false);
            agreedTermsOfService = false;
            agreedToPrivacyPolicy = false;
            WebView webView = (WebView) findViewById(R.id.webViewPrivacyPolicy);
            webView.loadUrl("http://campus-social.example/privacypolicy.html");
            // The client is set after loadUrl. onPageFinished enables the button when this page
            // has loaded, and again for the terms page loaded by agreeToConditions.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    buttonSignupAgree.setEnabled(true);
                }
            });
        }

    }

    public void gotoPasswordRecovery(View v) {
        setView(R.layout.activity_login_password_recovery);
    }

    /**
     * Shows the username screen and checks the name again on every edit. The continue button is
     * enabled only when the name is well formed and reported or cached as free. The button is
     * found again inside each callback because this screen is set with setContentView.
     */
    private void gotoUsername() {

        setContentView(R.layout.activity_login_signup_username);
        EditText editTextUsername = findViewById(R.id.editTextSignupUsername);
        final TextView textViewErrorBoxUsername = findViewById(R.id.textViewErrorBoxUsername);
        editTextUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence potentialUsernameCharSequence, int start, int before, int count) {
                final String potentialUsername = potentialUsernameCharSequence.toString();
                final Button buttonSignupContinueUsername = findViewById(R.id.buttonSignupContinueUsername);
                buttonSignupContinueUsername.setEnabled(false);
                if (potentialUsername.length() == 0) {
                    textViewErrorBoxUsername.setText("");
                } else {
                    //CHECK ERROR IN USERNAME:
                    String error = "";

                    //Check if starts with letter
                    if (!Character.isLetter(potentialUsername.charAt(0))) {

                        error += "Username must begin with a letter.\n";
                    }
                    //Check for correct characters
                    for (int c = 0; c < potentialUsername.length(); c++){
                        char currentChar = potentialUsername.charAt(c);
                        // Because of operator precedence, a character is rejected if it is neither
                        // a letter, a digit nor an underscore, or if it is any space character.
                        // Example: "a-b c" gets two messages, one for '-' and one for the space. A
                        // character that appears twice is reported twice.
                        if(!Character.isLetterOrDigit(currentChar) && currentChar != '_' || Character.isSpaceChar(currentChar)){
                            error += "Invalid character: " + currentChar +"' .\n";
                        }
                    }

                    //Check for sufficient length
                    int maxUsernameLength = 16;
                    int minUsernameLength = 3;

                    if(potentialUsername.length() > maxUsernameLength){
                        error += ("Username must be less than " + (maxUsernameLength + 1) + " characters. ");
                    }
                    else if(potentialUsername.length() < minUsernameLength){
                        error += ("Username must be at least " + minUsernameLength + " character. ");
                    }

                    boolean wellFormed = error.isEmpty();

                    //CHECK UNIQUENESS
                    // A name with a format error is not sent, so its format message stays.
                    if (wellFormed) {
                        // Runs as an async task, so this callback may come after several more
                        // edits. The comparison on the next lines drops answers that no longer
                        // match the field.
                        new CheckUsernameUniqueness(potentialUsername, new CheckUsernameUniqueness.AsyncResponse() {
                            @Override
                            public void processFinish(boolean unique) {
                                // An answer for a name no longer in the field changes nothing.
                                if (!potentialUsername.equals(editTextUsername.getText().toString())) {
                                    return;
                                }
                                buttonSignupContinueUsername.setEnabled(unique);
                                if (!unique) {
                                    takenUsernames.add(potentialUsername); //Keep track of taken usernames
                                    // Each cache keeps at most ten entries; the oldest, at index
                                    // 0, is dropped first.
                                    if (takenUsernames.size() > 10) {
                                        takenUsernames.remove(0);
                                    }
                                    String usernameIsTaken = "Username is taken.";
                                    textViewErrorBoxUsername.setText(usernameIsTaken);
                                } else {
                                    availableUsernames.add(potentialUsername);
                                    if (availableUsernames.size() > 10) {
                                        availableUsernames.remove(0);
                                    }
                                    String usernameIsUnique = "Username is available.";
                                    textViewErrorBoxUsername.setText(usernameIsUnique);

                                }

                            }
                        }).execute();
                    }
                    //Check uniqueness:END

                    //Check if already taken

                    for (String tempUsername : takenUsernames) {
                        // A name already known to be taken ends the check here, so its format
                        // errors are not shown.
                        if (potentialUsername.equals(tempUsername)) {
                            String usernameIsTaken = "Username is taken.";
                            textViewErrorBoxUsername.setText(usernameIsTaken);
                            buttonSignupContinueUsername.setEnabled(false);
                            return;

                        }
                    }
                    //If unique, also...
                    for (String availableUsername : availableUsernames) {
                        if (potentialUsername.equals(availableUsername)) {
                            String usernameIsUnique = "Username is available.";
                            textViewErrorBoxUsername.setText(usernameIsUnique);
                            buttonSignupContinueUsername.setEnabled(true);
                        }
                    }
                        // For a name that is not cached as taken, the box ends up with the
                        // collected format errors. A well-formed name shows none here, and the
                        // async answer can replace the text later.
                        textViewErrorBoxUsername.setText(error);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void gotoTermsActivity(View view) {
        openWebPage("http://campus-social.example/termsofservice.html");
    }

    public void gotoPrivacyActivity(View view) {
        openWebPage("http://campus-social.example/privacypolicy.html");
    }

    /**
     * resolveActivity returns null when no installed app can open the link. The method then does
     * nothing instead of letting startActivity throw.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Both validators return the text "OK" on success and an error message otherwise. The email is
     * checked first, so only the first problem found is shown.
     */
    public void loginEmailPassword(View view) {
        String email = ((EditText) findViewById(R.id.editTextLoginEmail)).getText().toString();
        String password = ((EditText) findViewById(R.id.editTextLoginPassword)).getText().toString();
        String result = MovesUtil.ValidateAnyEmail(email);
        if (!result.equals("OK")) {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        } else {
            result = MovesUtil.ValidatePassword(password);
            if (!result.equals("OK")) {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            } else {
                setContentView(R.layout.loading_layout);
                // Cleared so the auth listener reads the existing profile instead of starting the
                // upload chain.
                newAccount = false;
                // On success nothing is done here: the sign-in fires the auth listener, which
                // replaces the loading screen.
                mAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (!task.isSuccessful()) {
                                    Toast.makeText(LoginActivity.this, "Login Failed", Toast.LENGTH_SHORT).show();
                                    // Returns to the form with setContentView; the form is already
                                    // the last history entry from gotoLogin.
                                    setContentView(R.layout.activity_login_form);
                                }

                            }

                        });
            }

        }
    }

    /**
     * The only place that adds to viewHistory; every screen Back should be able to return to has
     * to be shown through here.
     */
    public void setView(int ID) {
        setContentView(ID);
        viewHistory.add(ID);

    }

    @Override
    public void onBackPressed() {
        // With one entry or none, Back falls through to the normal activity behaviour, which
        // closes the login screen.
        if (viewHistory.size() > 1) {
            goBackOneView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Example: history [login, form, recovery] gives lastViewID = form. Both removals leave
     * [login], and setView adds form again, giving [login, form]. Both removals are needed because
     * setView adds the target back.
     */
    private void goBackOneView() {
        if (viewHistory.size() > 1) {
            int lastViewID = viewHistory.get(viewHistory.size() - 2);
            viewHistory.remove(viewHistory.size() - 1);
            viewHistory.remove(viewHistory.size() - 1);
            setView(lastViewID);
        }
    }

    /**
     * The address is sent without any local check; any rejection from Firebase shows as the
     * failure toast.
     */
    public void sendPasswordRecoveryEmail(View view) {
        EditText editTextEmailRecovery = (EditText) findViewById(R.id.editTextEmailRecovery);
        String recoveryEmail = editTextEmailRecovery.getText().toString();

        FirebaseAuth.getInstance().sendPasswordResetEmail(recoveryEmail)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(LoginActivity.this, "Instructions to reset password sent.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, "Failed to send password reset Instructions.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Only the password is checked here; the email was checked in assignPersonalEmail. When
     * creation succeeds, the new user signs in and the auth listener runs the upload chain.
     */
    public void createAccount(String account_email, String account_password, OnCompleteListener<AuthResult> onCompleteListener) {
        String result = MovesUtil.ValidatePassword(account_password);

        if (!result.equals("OK")) {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        } else {
            mAuth.createUserWithEmailAndPassword(account_email, account_password)
                    .addOnCompleteListener(this, onCompleteListener);
        }
    }

    /**
     * True only when the database admin value reads "true"; sent to MainActivity as the admin
     * extra.
     */
    boolean admin;


    /**
     * Reads day, month and year from three spinners and accepts the birthday only if the user is
     * at least 18 today.
     */
    public void assignBirthday(View v) {
        String day = ((Spinner) findViewById(R.id.spinnerDay)).getSelectedItem().toString();
        String month = ((Spinner) findViewById(R.id.spinnerMonth)).getSelectedItem().toString();
        String year = ((Spinner) findViewById(R.id.spinnerYear)).getSelectedItem().toString();

        int intDay = Integer.parseInt(day);
        int intMonth = -1;
        int intYear = Integer.parseInt(year);

        // Month names become Calendar's zero-based month numbers, so January is 0 and December is
        // 11.
        switch (month) {
            case "January":
                intMonth = 0;
                break;
            case "February":
                intMonth = 1;
                break;
            case "March":
                intMonth = 2;
                break;
            case "April":
                intMonth = 3;
                break;
            case "May":
                intMonth = 4;
                break;
            case "June":
                intMonth = 5;
                break;
            case "July":
                intMonth = 6;
                break;
            case "August":
                intMonth = 7;
                break;
            case "September":
                intMonth = 8;
                break;
            case "October":
                intMonth = 9;
                break;
            case "November":
                intMonth = 10;
                break;
            case "December":
                intMonth = 11;
                break;

        }

        // dob starts as the current moment; only year, month and day are replaced, so time of day
        // plays no part in the age check.
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dob.set(intYear, intMonth, intDay);

        // Age is the year difference, lowered by one if this year's month and day have not yet
        // reached the birthday's. Example: born 10 March 2000, checked on 1 March 2018: 18 - 1 =
        // 17, rejected.
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);


        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {

            age--;

        }

        // The spinner text is kept as entered, for example month name, day and year joined as
        // "Month D, YYYY". This is the string uploaded and later read back as server_birthday.
        if (age >= 18) {
            String date_of_birth = month + " " + day + ", " + year;
            local_birthday = date_of_birth;
            // During sign-up this only moves on to the personal email screen. A signed-in user
            // with a missing birthday has it written now, and refreshView goes to the next gap.
            if (!isLoggedIn) {
                setContentView(R.layout.activity_login_signup_personal_email);
            } else {
                FirebaseUtil.getUserReference(server_userID).child("birthday").setValue(local_birthday)
                        .addOnSuccessListener(new OnSuccessListener<Void>()
                                              {
                                                  @Override
                                                  public void onSuccess(Void aVoid) {
                                                      birthdayAssigned = true;
                                                      refreshView();
                                                  }
                                              }
                        )
                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                Toast.makeText(LoginActivity.this, "Error: couldn't upload date of birth: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        } else {
            String underage = "You must be over 18 to use this app.";
            Toast.makeText(this, underage, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Needs a non-empty first and last name. A name made only of spaces passes, since only
     * emptiness is tested.
     */
    public void assignName(View v) {
        final String userFirstName = ((EditText) findViewById(R.id.editTextSignupFirstName)).getText().toString();
        final String userLastName = ((EditText) findViewById(R.id.editTextSignupLastName)).getText().toString();
        boolean success = true;
        String error = "Error: ";

        if (userFirstName == null || userLastName == null) {

            success = false;
            error += "First or Last name field is null.";

        }
        if (userFirstName.isEmpty() || userLastName.isEmpty() || userFirstName.equals("") || userLastName.equals("")) {
            success = false;
            error += "Please enter a first name and a last name.";

        }

        if (success) {
            local_first_name = userFirstName;
            local_last_name = userLastName;

            if (!isLoggedIn) {
                setContentView(R.layout.activity_login_signup_birthday);
            } else {
                // The two names are written one after the other; the last name starts only after
                // the first succeeds. nameAssigned and the screen refresh follow only if both
                // writes succeed.
                FirebaseUtil.getUserReference(server_userID).child("first_name").setValue(userFirstName)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                firstNameAssigned = true;
                                server_first_name = userFirstName;
                                local_first_name = userFirstName;
                                FirebaseUtil.getUserReference(server_userID).child("last_name").setValue(userLastName)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                lastNameAssigned = true;
                                                local_last_name = userLastName;
                                                server_last_name = userLastName;

                                                nameAssigned = (firstNameAssigned && lastNameAssigned); //Should always be true here though
                                                refreshView();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {

                                                Toast.makeText(LoginActivity.this, "Error: couldn't assign last name: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(LoginActivity.this, "Error: couldn't assign first name: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Nothing is uploaded at this point; the address is kept for createAccount and for the upload
     * chain's account.
     */
    public void assignPersonalEmail(View v) {
        String email_entered = ((EditText) findViewById(R.id.editTextSignupPersonalEmail)).getText().toString();
        String result = MovesUtil.ValidateAnyEmail(email_entered);
        if (!result.equals("OK")) {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        } else {
            local_personal_Email = email_entered;
            gotoUsername();
        }
    }

    /**
     * Sets newAccount before creating the account, so that the auth listener, fired by the
     * resulting sign-in, uploads the stored sign-up values.
     */
    public void assignPassword(View v) {
        newAccount = true;
        String password = ((EditText) findViewById(R.id.editTextSignupPasswordField)).getText().toString();

        OnCompleteListener<AuthResult> onAccountCreated = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {

                if (!task.isSuccessful()) {
                    String Error = "Couldn't make account";
                    // A failed Task carries an exception; its message may be null, in which case
                    // only the short text is shown.
                    if (task.getException().getMessage() != null) {
                        Error += (": " + task.getException().getMessage());
                    }
                    Toast.makeText(LoginActivity.this, Error, Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(LoginActivity.this, "Account Created", Toast.LENGTH_SHORT).show();
                }


            }
        };
        createAccount(local_personal_Email, password, onAccountCreated);


    }

    /**
     * Checks only that a username was entered. Format and uniqueness are enforced by the watcher
     * in gotoUsername, which controls the continue button.
     */
    public void assignUsername(View v) {
        String newUsername = ((EditText) findViewById(R.id.editTextSignupUsername)).getText().toString();

        boolean success = true;
        String error = "Error: ";

        if (newUsername == null) {

            success = false;
            error += "username field is null.";

        }
        if (newUsername.isEmpty() || newUsername.equals("")) {
            success = false;
            error += "Please enter a username.";

        }
        if (success) {
            local_username = newUsername;


            // During sign-up the password screen comes next. The username is uploaded later by
            // uploadUsername once the account exists.
            if (!isLoggedIn) {
                setContentView(R.layout.activity_login_signup_password);
            } else {
                final String potentialUsername = newUsername;
                FirebaseUtil.getUserReference(server_userID).child("username").setValue(local_username)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                usernameAssigned = true;
                                server_username = potentialUsername;
                                refreshView();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(LoginActivity.this, "Error: couldn't upload username: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the history so the login layout becomes its only entry, as after a sign-out.
     */
    public void refreshEmailConfirmation(View view) {
        viewHistory.clear();
        setView(R.layout.activity_login);
    }


    /**
     * Uses the text "default" as a marker for "not loaded"; grabUserData's checks treat that value
     * as missing. localHasEduEmail starts true, so refreshView offers the edu email screen before
     * the code screen.
     */
    private void initLocalAccountInfo() {

        server_edu_email = "default";
        server_personal_Email = "default";
        server_first_name = "default";
        server_last_name = "default";
        server_username = "default";
        server_birthday = "default";
        server_home_college = "default";
        server_userID = "default";
        server_date_account_created = "default";
        server_string_admin = "default";

        local_edu_email = "default";
        server_personal_Email = "default";
        server_first_name = "default";
        server_last_name = "default";
        server_username = "default";
        server_birthday = "default";
        server_home_college = "default";
        server_userID = "default";
        server_date_account_created = "default";
        server_string_admin = "default";

        //BOOOLEANS (Client + Server side)
        dateAccountCreatedAssigned = false;
        homeCollegeIDAssigned = false;
        adminAssigned = false;
        isLoggedIn = false;
        birthdayAssigned = false;
        nameAssigned = false;
        usernameAssigned = false;
        localHasEduEmail = true;
        justSentEmail = false;
        accountEmailConfirmed = false;
        admin = false;
        verifiedByCode = false;
        eduEmailAssigned = false;

    }

    /**
     * Set once MainActivity has been started; the auth listener and grabUserData check it so they
     * do not redraw this activity afterwards.
     */
    private boolean hasStartedMainActivity = false;

    /**
     * Does nothing when signed out. Otherwise it shows the first unmet step in a fixed order:
     * name, birthday, username, phone, then edu email or code. When every step is met it starts
     * MainActivity.
     */
    private void refreshView() {

        if (isLoggedIn) {

            if (!nameAssigned) {
                setContentView(R.layout.activity_login_signup_name);
            } else if (!birthdayAssigned) {
                setContentView(R.layout.activity_login_signup_birthday);
            } else if (!usernameAssigned) {
                gotoUsername();
            } else if (!phoneNumberAssigned) {
                setContentView(R.layout.activity_login_signup_phone);
            } else if (!verifiedByCode && localHasEduEmail) {
                setContentView(R.layout.activity_login_signup_edu_email);
            } else if (!verifiedByCode) {
                setContentView(R.layout.activity_login_verification_code);
            } else {
                // Extras come from the server_ fields, so MainActivity gets what was last read
                // from the database, not what was typed.
                Intent intent = new Intent(this, MainActivity.class);

                intent.putExtra("email", server_edu_email);
                intent.putExtra("first_name", server_first_name);
                intent.putExtra("last_name", server_last_name);
                intent.putExtra("username", server_username);
                intent.putExtra("birthday", server_birthday);
                intent.putExtra("home_stream", server_home_college);
                intent.putExtra("user_id", server_userID);
                intent.putExtra("date_account_created", server_date_account_created);
                intent.putExtra("admin", admin);

                startActivity(intent);
                // finish removes this activity from the back stack, so Back in MainActivity does
                // not return to sign-in.
                finish();
                hasStartedMainActivity = true;
            }
        }

    }

    /**
     * Reads the user's node once. Each missing child becomes "default". Each Assigned flag is then
     * set only for a value that is non-null, non-empty and not "default", and refreshView runs
     * unless MainActivity has already started.
     */
    private void grabUserData() {

        FirebaseUtil.getUserReference(server_userID).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                        @Override
                                                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                            // All children are read before any field is set.
                                                                                            // Each non-null check decides whether the value is
                                                                                            // converted with toString or replaced by "default".
                                                                                            Object object_admin = dataSnapshot.child("admin").getValue();
                                                                                            Object object_birthday = dataSnapshot.child("birthday").getValue();
                                                                                            Object object_date_account_created = dataSnapshot.child("date_account_created").getValue();
                                                                                            Object object_first_name = dataSnapshot.child("first_name").getValue();
                                                                                            Object object_home_college = dataSnapshot.child("home_stream").getValue();
                                                                                            Object object_last_name = dataSnapshot.child("last_name").getValue();
                                                                                            Object object_username = dataSnapshot.child("username").getValue();
                                                                                            Object object_edu_email = dataSnapshot.child("email").getValue();
                                                                                            Object object_verified_by_code = dataSnapshot.child("verified").getValue();
                                                                                            Object object_phone = dataSnapshot.child("phone").getValue();


                                                                                            if (object_admin != null) {
                                                                                                server_string_admin = dataSnapshot.child("admin").getValue().toString();
                                                                                            } else {
                                                                                                server_string_admin = "default";
                                                                                            }
                                                                                            if (object_birthday != null) {
                                                                                                server_birthday = dataSnapshot.child("birthday").getValue().toString();
                                                                                            } else {
                                                                                                server_birthday = "default";
                                                                                            }
                                                                                            if (object_date_account_created != null) {
                                                                                                server_date_account_created = dataSnapshot.child("date_account_created").getValue().toString();
                                                                                            } else {
                                                                                                server_date_account_created = "default";
                                                                                            }
                                                                                            if (object_first_name != null) {
                                                                                                server_first_name = dataSnapshot.child("first_name").getValue().toString();
                                                                                            } else {
                                                                                                server_first_name = "default";
                                                                                            }
                                                                                            if (object_home_college != null) {
                                                                                                server_home_college = dataSnapshot.child("home_stream").getValue().toString();
                                                                                            } else {
                                                                                                server_home_college = "default";
                                                                                            }
                                                                                            if (object_last_name != null) {
                                                                                                server_last_name = dataSnapshot.child("last_name").getValue().toString();
                                                                                            } else {
                                                                                                server_last_name = "default";
                                                                                            }
                                                                                            if (object_username != null) {
                                                                                                server_username = dataSnapshot.child("username").getValue().toString();
                                                                                            } else {
                                                                                                server_username = "default";
                                                                                            }
                                                                                            if (object_edu_email != null) {
                                                                                                server_edu_email = dataSnapshot.child("email").getValue().toString();
                                                                                            } else {
                                                                                                server_edu_email = "default";
                                                                                            }
                                                                                            if (object_phone != null) {
                                                                                                server_phone_number = dataSnapshot.child("phone").getValue().toString();
                                                                                            } else {
                                                                                                server_phone_number = "default";
                                                                                            }
                                                                                            // "verified" may be stored as text or as a boolean.
                                                                                            // toString of a Boolean also gives "true", so the
                                                                                            // first branch handles both. The
                                                                                            // getValue(Boolean.class) fallback runs only if
                                                                                            // toString throws. When the child is absent,
                                                                                            // verifiedByCode keeps its current value.
                                                                                            if(object_verified_by_code != null) {
                                                                                                try {
                                                                                                    String isVerified = dataSnapshot.child("verified").getValue().toString();
                                                                                                    if (isVerified.equals("true")) {
                                                                                                        verifiedByCode = true;
                                                                                                    } else {
                                                                                                        verifiedByCode = false;
                                                                                                    }
                                                                                                }
                                                                                                catch (Exception e){
                                                                                                    try{
                                                                                                        verifiedByCode = dataSnapshot.child("verified").getValue(Boolean.class);
                                                                                                    }
                                                                                                    catch (Exception e2){
                                                                                                        Log.e("VERIFICATION", "Could not be verified at the moment, try again soon");
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            // adminAssigned records that some admin value
                                                                                            // exists; admin itself is true only for the exact
                                                                                            // text "true".
                                                                                            if (server_string_admin != null && !server_string_admin.isEmpty() && !server_string_admin.equals("default")) {
                                                                                                adminAssigned = true;
                                                                                                if (server_string_admin.equals("true")) {
                                                                                                    admin = true;
                                                                                                } else {
                                                                                                    admin = false;
                                                                                                }
                                                                                            } else {
                                                                                                adminAssigned = false;
                                                                                            }
                                                                                            if (server_birthday != null && !server_birthday.isEmpty() && !server_birthday.equals("default")) {
                                                                                                birthdayAssigned = true;
                                                                                            } else {
                                                                                                birthdayAssigned = false;
                                                                                            }
                                                                                            if (server_date_account_created != null && !server_date_account_created.isEmpty() && !server_date_account_created.equals("default")) {
                                                                                                dateAccountCreatedAssigned = true;
                                                                                            } else {
                                                                                                dateAccountCreatedAssigned = false;
                                                                                            }
                                                                                            if (server_first_name != null && !server_first_name.isEmpty() && !server_first_name.equals("default")) {
                                                                                                firstNameAssigned = true;
                                                                                            } else {
                                                                                                firstNameAssigned = false;
                                                                                            }
                                                                                            if (server_home_college != null && !server_home_college.isEmpty() && !server_home_college.equals("default")) {
                                                                                                homeCollegeIDAssigned = true;
                                                                                            } else {
                                                                                                homeCollegeIDAssigned = false;
                                                                                            }
                                                                                            if (server_last_name != null && !server_last_name.isEmpty() && !server_last_name.equals("default")) {
                                                                                                lastNameAssigned = true;
                                                                                            } else {
                                                                                                lastNameAssigned = false;
                                                                                            }
                                                                                            if (server_username != null && !server_username.isEmpty() && !server_username.equals("default")) {
                                                                                                usernameAssigned = true;
                                                                                            } else {
                                                                                                usernameAssigned = false;
                                                                                            }
                                                                                            if (server_edu_email != null && !server_edu_email.isEmpty() && !server_edu_email.equals("default")) {
                                                                                                eduEmailAssigned = true;
                                                                                            } else {
                                                                                                eduEmailAssigned = false;
                                                                                            }
                                                                                            if (server_phone_number != null && !server_phone_number.isEmpty() && !server_phone_number.equals("default")) {
                                                                                                phoneNumberAssigned = true;
                                                                                            } else {
                                                                                                phoneNumberAssigned = false;
                                                                                            }
                                                                                            // Both name parts must be present. With only a first
                                                                                            // name stored, refreshView shows the name screen
                                                                                            // again.
                                                                                            if (firstNameAssigned && lastNameAssigned) {
                                                                                                nameAssigned = true;
                                                                                            } else {
                                                                                                nameAssigned = false;
                                                                                            }

                                                                                            if (!hasStartedMainActivity) {
                                                                                                refreshView();
                                                                                            }


                                                                                        }

                                                                                        @Override
                                                                                        public void onCancelled(DatabaseError databaseError) {

                                                                                        }
                                                                                    }

        );

    }


    /**
     * onChildAdded fires once for each existing child and then for each new one. Each call appends
     * the child's key, its domain value (null if that child is absent) and an empty display name.
     * Changes, removals and moves are ignored, so the lists only grow.
     */
    private void listenForCollegeNames() {
        DatabaseReference myRef = FirebaseUtil.getStreamNamesReference();

        myRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey() != null) {
                    String domainName = dataSnapshot.child("domain").getValue(String.class);
                    moveGroupIDs.add(dataSnapshot.getKey());
                    moveGroupEmailDomain.add(domainName);
                    moveGroupDisplayNames.add("");
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Sends the verification email to the signed-in user; the result is not checked.
     */
    public void sendConfirmationEmail(View view) {
        FirebaseAuth.getInstance().getCurrentUser()
                .sendEmailVerification();
    }


    /**
     * The adapter is built over the moveGroupDisplayNames list, so it shows whatever that list
     * holds when the spinner is drawn.
     */
    private void updateCollegeSpinner() {
        Spinner spinnerCollegeNames = findViewById(R.id.spinnerSignupColleges);

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item, moveGroupDisplayNames);
        spinnerCollegeNames.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Only a code whose length equals MovesUtil.CODE_LENGTH is sent. The cloud function gets the
     * code and the user ID. Any non-null reply makes the profile be read again, so refreshView can
     * move on once the "verified" child is true.
     */
    public void verifyCode(View v) {
        EditText editTextSignupVerificationCode = findViewById(R.id.editTextSignupVerificationCode);
        String code = editTextSignupVerificationCode.getText().toString();
        if (code.length() != MovesUtil.CODE_LENGTH) {
            Toast.makeText(this, "Invalid code!",
                    Toast.LENGTH_SHORT).show();
        } else {

            String functionName = "checkForReferalCodeCorrectness";
            String[] paramNames = new String[]{"code", "uid"};
            String[] paramValues = new String[]{code, server_userID};
            new UseFirebaseFunction(functionName, paramNames, paramValues, new UseFirebaseFunction.AsyncResponse() {
                @Override
                public void processFinish(String response) {
                    if (response != null) {
                        Log.d("VerifyCode", response);
                        try {
                            grabUserData();
                        } catch (Exception e) {
                            Log.i("json", e.getMessage());
                        }
                    } else {
                        Log.d("VerifyCode", "null response");
                    }

                }
            }).execute();

        }

    }

    /**
     * Three steps, each started only by the one before it: write the email to the user's node,
     * call the addEduToDB function, then send the link. Each reply counts as success only if it
     * contains "Successfully". A successful send sets the resend throttle.
     */
    public void assignEduEmail(View view) {
        EditText editTextSignupEduEmail = findViewById(R.id.editTextSignupEduEmail);
        final String potentialEduEmail = editTextSignupEduEmail.getText().toString();
        // Checked before the address is validated, so no edit is accepted while the throttle flag
        // is set.
        if (justSentEmail) {
            String wait = "We just sent an email, please wait atleast 30 seconds";
            Toast.makeText(this, wait, Toast.LENGTH_SHORT).show();
        } else {
            String result = MovesUtil.ValidateEduEmail(potentialEduEmail);
            if (!result.equals("OK")) {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            } else {
                local_edu_email = potentialEduEmail;
                FirebaseUtil.getUserReference(server_userID).child("email").setValue(local_edu_email)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Copied only after the database write succeeds, so
                                // server_edu_email always holds a stored value when the link is
                                // sent.
                                server_edu_email = local_edu_email;
                                eduEmailAssigned = true;

                                String functionName = "addEduToDB";
                                String[] paramNames = new String[]{"email", "uid"};
                                String[] paramValues = new String[]{local_edu_email, server_userID};
                                new UseFirebaseFunction(functionName, paramNames, paramValues, new UseFirebaseFunction.AsyncResponse() {
                                    @Override
                                    public void processFinish(String response) {
                                        String responseChecker = "Successfully";
                                        if (response != null && response.contains(responseChecker)) {
                                            new SendLinkToEmail(server_edu_email + "", new SendLinkToEmail.AsyncResponse() {
                                                @Override
                                                public void processFinish(String response) {
                                                    String responseChecker = "Successfully";
                                                    if (!response.contains(responseChecker)) {
                                                        Toast.makeText(LoginActivity.this, "Error: " + response,
                                                                Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(LoginActivity.this, "Email sent, check your inbox.", Toast.LENGTH_SHORT).show();
                                                        disableResend();
                                                    }
                                                }
                                            }).execute();

                                        } else {
                                            Toast.makeText(LoginActivity.this, "Error: " + response,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).execute();

                            }

                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(LoginActivity.this, "Email failed to upload: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        }
    }

    /**
     * The number must pass both PhoneNumberUtils checks. It is shown as loading while it is
     * written. Success moves on through refreshView; failure quietly restores the phone screen.
     */
    public void assignPhoneNumber(View v) {
        EditText editTextPhoneNumber = (EditText) findViewById(R.id.editTextSignupPhoneNumber);
        local_phone_number = editTextPhoneNumber.getText().toString();
        if (PhoneNumberUtils.isGlobalPhoneNumber(local_phone_number)  && PhoneNumberUtils.isWellFormedSmsAddress(local_phone_number)) {
            setContentView(R.layout.loading_layout);
            FirebaseUtil.getUserReference(server_userID).child("phone").setValue(local_phone_number)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            phoneNumberAssigned = true;
                            refreshView();
                        }

                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            setContentView(R.layout.activity_login_signup_phone);
                        }
                    });
        } else {
            Toast.makeText(this, "Phone number is not in a valid format.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The button takes two taps. The first loads the terms into the same WebView and sets the
     * privacy flag; the second sets the terms flag and opens the name screen. buttonSignupAgree
     * must already have been found by gotoSignup.
     */
    public void agreeToConditions(View view) {
        if (!agreedToPrivacyPolicy) {
            agreedToPrivacyPolicy = true;
            WebView webView = (WebView) findViewById(R.id.webViewPrivacyPolicy);
            webView.loadUrl("http://campus-social.example/termsofservice.html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    buttonSignupAgree.setEnabled(true);
                }
            });

        } else {
            agreedTermsOfService = true;
            setContentView(R.layout.activity_login_signup_name);
        }
    }

    /**
     * Chooses the code route instead of the edu email one. Because the flag stays false,
     * refreshView later returns here too.
     */
    public void gotoVerifiationCodePage(View view) {
        localHasEduEmail = false;
        setView(R.layout.activity_login_verification_code);
    }

    /**
     * Switches back to the edu email route; refreshView offers this screen again while no code has
     * been verified.
     */
    public void gotoEduEmail(View v) {
        localHasEduEmail = true;
        setView(R.layout.activity_login_signup_edu_email);
    }

    /**
     * Blocks further sends through assignEduEmail. The flag is cleared 10000 ms later by a Handler
     * bound to the looper of the thread that calls this method.
     */
    private void disableResend() {
        justSentEmail = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                justSentEmail = false;
            }
        }, 10000);

    }
}
