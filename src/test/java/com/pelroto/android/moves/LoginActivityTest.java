/*
 * Drives LoginActivity through its screens by clicking labelled buttons and typing into fields.
 * Accounts are prepared beforehand by makeUser, and stored values are checked with read, which
 * MainActivityTest and HelpersTest also use. makeUser signs the account out again, so the screen
 * that login leads to depends only on which profile fields were written. A missing phone, name,
 * birthday, username or verified flag stops at the matching sign-up step, and a complete profile
 * opens MainActivity. The controller field keeps the latest activity's lifecycle so a test can
 * pause and restart it.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelroto.android.moves.utils.FirebaseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * Set by start and kept so a test can drive lifecycle steps, such as the pause-to-resume cycle
     * in the sign-up test.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity start() {
        // setup takes the activity through create, start and resume before the test looks at the
        // screen.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        return controller.get();
    }

    private static String newEmail() {
        // Eight characters of a random UUID give each account its own address, so tests do not
        // reuse an email already created in the database.
        return "p" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** An account with the given profile fields under users/UID, signed out again. */
    static String makeUser(String email, String password, Map<String, Object> profile) {
        // Creating the user also signs it in, which is why getCurrentUser can be read next; the
        // profile goes under that uid, and signing out lets the activity start with no one logged
        // in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseUtil.getUserReference(uid).updateChildren(profile);
        FirebaseAuth.getInstance().signOut();
        idle();
        return uid;
    }

    static Map<String, Object> completeProfile() {
        Map<String, Object> profile = new HashMap<>();
        profile.put("first_name", "Ada");
        profile.put("last_name", "Lovelace");
        profile.put("birthday", "December 10, 1995");
        profile.put("username", "ada_l");
        profile.put("phone", "+15551234567");
        profile.put("date_account_created", "Jan 1, 2026");
        profile.put("home_stream", "state_u");
        profile.put("email", "ada@state.edu");
        profile.put("verified", true);
        // admin is stored as the string "true", and the login test shows it still reaches
        // MainActivity as a boolean extra set to true.
        profile.put("admin", "true");
        return profile;
    }

    static Object read(String path) {
        // A missing node reads as null, which the invite-code test relies on to show verified was
        // never set.
        return FirebaseDatabase.getInstance().getReference().child(path).get().getResult().getValue();
    }

    private void logIn(LoginActivity activity, String email, String password) {
        // The first click opens the login form from the start screen, and the second submits it
        // once both fields are filled.
        click(activity, "Log in");
        type(activity, R.id.editTextLoginEmail, email);
        type(activity, R.id.editTextLoginPassword, password);
        click(activity, "Log in");
    }

    private static boolean shows(LoginActivity activity, int id) {
        // findViewById returns null when the current screen lacks the view, so this tells which
        // step is on screen.
        return activity.findViewById(id) != null;
    }

    @Test
    public void logInRefusesBadEntriesAndOpensMainActivityWithTheProfile() {
        String email = newEmail();
        // With the phone removed the profile is otherwise complete, so login has to stop at the
        // phone step before MainActivity.
        Map<String, Object> profile = new HashMap<>(completeProfile());
        profile.remove("phone");
        String uid = makeUser(email, "secret99", profile);
        LoginActivity activity = start();

        // Bad entries are refused with a toast in order: the email form first, then the
        // six-character password minimum.
        logIn(activity, "not-an-email", "secret99");
        assertEquals("Not in valid Email form.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextLoginEmail, email);
        type(activity, R.id.editTextLoginPassword, "abc");
        click(activity, "Log in");
        assertEquals("Password must be atleast 6 characters.", ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong password gets as far as the sign-in call, which fails with
        // "Login Failed" and leaves the login fields on screen.
        type(activity, R.id.editTextLoginPassword, "wrong-password");
        click(activity, "Log in");
        waitFor("the failure", () -> "Login Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(activity, R.id.editTextLoginEmail));

        type(activity, R.id.editTextLoginEmail, email);
        type(activity, R.id.editTextLoginPassword, "secret99");
        click(activity, "Log in");
        waitFor("the phone step", () -> shows(activity, R.id.editTextSignupPhoneNumber));
        type(activity, R.id.editTextSignupPhoneNumber, "+15551234567");
        // Entering the phone completes the profile, so MainActivity is started with the profile
        // fields as extras and the login activity finishes.
        click(activity, "Continue");
        // A one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivity takes it off the queue and a second call would return null.
        Intent[] started = new Intent[1];
        waitFor("MainActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Ada", started[0].getStringExtra("first_name"));
        assertEquals("ada_l", started[0].getStringExtra("username"));
        assertEquals("state_u", started[0].getStringExtra("home_stream"));
        assertEquals(uid, started[0].getStringExtra("user_id"));
        assertEquals("ada@state.edu", started[0].getStringExtra("email"));
        assertTrue(started[0].getBooleanExtra("admin", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpWalksEveryStepAndUploadsTheProfile() {
        // An existing account holds taken_name, so the availability check has a name to report as
        // taken.
        makeUser(newEmail(), "secret99", Map.of("username", "taken_name"));
        LoginActivity activity = start();
        click(activity, "Sign up");
        WebView webView = activity.findViewById(R.id.webViewPrivacyPolicy);
        // Sign up shows the privacy policy first, and Agree stays disabled until the WebView
        // reports the page finished, which the test fires by hand through the shadow's client.
        assertEquals("http://campus-social.example/privacypolicy.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.findViewById(R.id.buttonSignupAgree).isEnabled());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        click(activity, "Agree");
        // The first Agree loads the terms of service into the same WebView, and the second Agree
        // leaves the legal pages.
        assertEquals("http://campus-social.example/termsofservice.html", shadowOf(webView).getLastLoadedUrl());
        click(activity, "Agree");

        // With only a first name the step refuses to go on; both names are required.
        type(activity, R.id.editTextSignupFirstName, "Grace");
        click(activity, "Continue");
        assertEquals("Error: Please enter a first name and a last name.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextSignupLastName, "Hopper");
        click(activity, "Continue");

        // The year spinner index is 2026 minus the year, so 2026 - (thisYear - 10) picks someone
        // ten years old, refused as under 18, while 2026 - 1990 later picks 1990.
        int thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        ((Spinner) activity.findViewById(R.id.spinnerYear)).setSelection(2026 - (thisYear - 10));
        click(activity, "Continue");
        assertEquals("You must be over 18 to use this app.", ShadowToast.getTextOfLatestToast());
        ((Spinner) activity.findViewById(R.id.spinnerMonth)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinnerDay)).setSelection(8);
        ((Spinner) activity.findViewById(R.id.spinnerYear)).setSelection(2026 - 1990);
        // Month index 2 and day index 8, set just above, give March 9, as the stored birthday
        // "March 9, 1990" confirms.
        click(activity, "Continue");

        // "grace@" fails the same form check the login screen uses.
        type(activity, R.id.editTextSignupPersonalEmail, "grace@");
        click(activity, "Continue");
        assertEquals("Not in valid Email form.", ShadowToast.getTextOfLatestToast());
        String email = newEmail();
        type(activity, R.id.editTextSignupPersonalEmail, email);
        click(activity, "Continue");

        TextView error = activity.findViewById(R.id.textViewErrorBoxUsername);
        TextView username = activity.findViewById(R.id.editTextSignupUsername);
        // Whether "taken_name" is free has to be looked up, so the test waits for that answer,
        // while the malformed names below get their message as soon as the text changes.
        type(activity, R.id.editTextSignupUsername, "taken_name");
        waitFor("the taken answer", () -> error.getText().toString().equals("Username is taken."));
        username.setText("9lives");
        assertEquals("Username must begin with a letter.\n", error.getText().toString());
        username.setText("ab");
        assertEquals("Username must be at least 3 character. ", error.getText().toString());
        username.setText("grace hop");
        assertEquals("Invalid character:  ' .\n", error.getText().toString());
        View continueButton = activity.findViewById(R.id.buttonSignupContinueUsername);
        // After a malformed name, two seconds pass so that anything answering later has had time
        // to run; the format message must survive and Continue must stay disabled.
        username.setText("9lives");
        long answered = System.currentTimeMillis() + 2000;
        waitFor("the answer for a malformed name", () -> System.currentTimeMillis() > answered);
        assertEquals("Username must begin with a letter.\n", error.getText().toString());
        assertFalse(continueButton.isEnabled());
        // A free, well-formed name reports "Username is available." and enables Continue.
        type(activity, R.id.editTextSignupUsername, "grace_h");
        waitFor("the available answer", () -> error.getText().toString().equals("Username is available."));
        assertTrue(continueButton.isEnabled());
        click(activity, "Continue");

        type(activity, R.id.editTextSignupPasswordField, "hunter22");
        // Creating the account stores the collected fields under the new uid and moves on to the
        // phone step.
        click(activity, "Create account");
        waitFor("the phone step", () -> shows(activity, R.id.editTextSignupPhoneNumber));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Grace", read("users/" + uid + "/first_name"));
        assertEquals("Hopper", read("users/" + uid + "/last_name"));
        assertEquals("March 9, 1990", read("users/" + uid + "/birthday"));
        assertEquals("grace_h", read("users/" + uid + "/username"));
        assertNotNull(read("users/" + uid + "/date_account_created"));
        // Overwriting the creation date and then cycling through pause, stop, restart, start and
        // resume checks that coming back to the foreground does not write the date again.
        db("users/" + uid + "/date_account_created").setValue("Jan 2, 2026");
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("Jan 2, 2026", read("users/" + uid + "/date_account_created"));

        type(activity, R.id.editTextSignupPhoneNumber, "+15557654321");
        click(activity, "Continue");
        waitFor("the edu email step", () -> shows(activity, R.id.editTextSignupEduEmail));
        assertEquals("+15557654321", read("users/" + uid + "/phone"));
        // The invite-code path swaps the edu email field for the code field.
        click(activity, "Use an invite code instead");
        assertTrue(shows(activity, R.id.editTextSignupVerificationCode));
        // Back from the code screen returns to a screen whose text includes "Sign up".
        activity.onBackPressed();
        assertTrue(screenText(activity).contains("Sign up"));
    }

    @Test
    public void incompleteProfileIsFinishedStepByStep() {
        String email = newEmail();
        // Only the creation date exists, so login begins the profile steps at the name screen, and
        // each Continue stores that step's value before the next screen appears.
        String uid = makeUser(email, "secret99", Map.of("date_account_created", "Jan 1, 2026"));
        LoginActivity activity = start();
        logIn(activity, email, "secret99");
        waitFor("the name step", () -> shows(activity, R.id.editTextSignupFirstName));
        type(activity, R.id.editTextSignupFirstName, "Alan");
        type(activity, R.id.editTextSignupLastName, "Turing");
        click(activity, "Continue");
        waitFor("the birthday step", () -> shows(activity, R.id.spinnerYear));
        assertEquals("Turing", read("users/" + uid + "/last_name"));
        ((Spinner) activity.findViewById(R.id.spinnerYear)).setSelection(2026 - 1980);
        // The year index set above, 2026 - 1980, picks 1980, and month and day stay on their first
        // entries, so the birthday is stored as "January 1, 1980".
        click(activity, "Continue");
        waitFor("the username step", () -> shows(activity, R.id.editTextSignupUsername));
        assertEquals("January 1, 1980", read("users/" + uid + "/birthday"));
        // Continue is clicked straight after typing, and the username step still accepts it and
        // stores alan_t.
        type(activity, R.id.editTextSignupUsername, "alan_t");
        click(activity, "Continue");
        waitFor("the phone step", () -> shows(activity, R.id.editTextSignupPhoneNumber));
        assertEquals("alan_t", read("users/" + uid + "/username"));
        // Text that is not a phone number is refused with a toast.
        type(activity, R.id.editTextSignupPhoneNumber, "not a phone");
        click(activity, "Continue");
        assertEquals("Phone number is not in a valid format.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eduEmailLinkVerifiesThePerson() throws Exception {
        Map<String, Object> profile = new HashMap<>(completeProfile());
        // Without verified and email, login stops at the edu email step.
        profile.remove("verified");
        profile.remove("email");
        String email = newEmail();
        String uid = makeUser(email, "secret99", profile);
        LoginActivity activity = start();
        logIn(activity, email, "secret99");
        waitFor("the edu email step", () -> shows(activity, R.id.editTextSignupEduEmail));

        // Only .edu addresses are accepted for the link.
        type(activity, R.id.editTextSignupEduEmail, "ada@state.com");
        click(activity, "Send link");
        assertEquals("Not a .edu email.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.editTextSignupEduEmail, "ada@state.edu");
        // A valid address is saved to the profile as email once the mail is sent.
        click(activity, "Send link");
        waitFor("the mail", () -> "Email sent, check your inbox.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ada@state.edu", read("users/" + uid + "/email"));
        // A second send within 30 seconds is refused with a toast rather than mailed again.
        click(activity, "Send link");
        assertEquals("We just sent an email, please wait atleast 30 seconds", ShadowToast.getTextOfLatestToast());
        // Resend account email sends a verification to the login address, recorded in sentMail as
        // "verify:" plus that address and kept apart from the edu link.
        click(activity, "Resend account email");
        assertTrue(FirebaseAuth.getInstance().sentMail.contains("verify:" + email));

        // Opening the link mailed to the edu address answers 200 and sets verified to true on the
        // profile.
        HttpURLConnection link = (HttpURLConnection) new URL(StandInServer.mailedLinks.get("ada@state.edu")).openConnection();
        assertEquals(200, link.getResponseCode());
        assertEquals(Boolean.TRUE, read("users/" + uid + "/verified"));

        // Confirming leaves one screen in viewHistory, and a fresh login after signing out now
        // goes straight to MainActivity.
        click(activity, "I have confirmed my email");
        assertEquals(1, activity.viewHistory.size());
        FirebaseAuth.getInstance().signOut();
        idle();
        logIn(activity, email, "secret99");
        waitFor("MainActivity", () -> shadowOf(activity).getNextStartedActivity() != null);
    }

    @Test
    public void inviteCodeHeldByAnotherUserVerifies() {
        // A different account holds 482913 under its codes node, so codes are matched across
        // users, not only against the person verifying.
        makeUser(newEmail(), "secret99", Map.of("codes", Map.of("a", "482913")));
        Map<String, Object> profile = new HashMap<>(completeProfile());
        profile.remove("verified");
        String email = newEmail();
        String uid = makeUser(email, "secret99", profile);
        LoginActivity activity = start();
        logIn(activity, email, "secret99");
        waitFor("the edu email step", () -> shows(activity, R.id.editTextSignupEduEmail));
        click(activity, "Use an invite code instead");

        // A code shorter than six digits is refused with "Invalid code!" straight away.
        type(activity, R.id.editTextSignupVerificationCode, "4829");
        click(activity, "Verify");
        assertEquals("Invalid code!", ShadowToast.getTextOfLatestToast());
        // A six-digit code that no user holds clears the field and shows the code screen again,
        // leaving verified unset and starting no activity.
        type(activity, R.id.editTextSignupVerificationCode, "111111");
        click(activity, "Verify");
        waitFor("the code screen again", () -> activity.findViewById(R.id.editTextSignupVerificationCode) != null
                && ((TextView) activity.findViewById(R.id.editTextSignupVerificationCode)).getText().length() == 0);
        assertNull(read("users/" + uid + "/verified"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The held code sets verified to true and opens MainActivity.
        type(activity, R.id.editTextSignupVerificationCode, "482913");
        click(activity, "Verify");
        Intent[] started = new Intent[1];
        waitFor("MainActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(Boolean.TRUE, read("users/" + uid + "/verified"));
    }

    @Test
    public void passwordRecoveryMailSaysWhetherItWasSent() {
        String email = newEmail();
        makeUser(email, "secret99", completeProfile());
        LoginActivity activity = start();
        click(activity, "Log in");
        // Forgot password? opens the recovery form from the login form.
        click(activity, "Forgot password?");
        type(activity, R.id.editTextEmailRecovery, "nobody@mail.example");
        // An address with no account makes the reset call fail and shows the failure toast.
        click(activity, "Send instructions");
        waitFor("the failure", () -> "Failed to send password reset Instructions.".equals(ShadowToast.getTextOfLatestToast()));
        type(activity, R.id.editTextEmailRecovery, email);
        click(activity, "Send instructions");
        waitFor("the mail", () -> "Instructions to reset password sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The reset mail is recorded in sentMail as "reset:" plus the address.
        assertTrue(FirebaseAuth.getInstance().sentMail.contains("reset:" + email));
    }

    @Test
    public void termsAndPrivacyOpenInTheBrowser() {
        LoginActivity activity = start();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://campus-social.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered for exactly the two page URLs, so the VIEW intents the buttons
        // start resolve to an activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://campus-social.example/termsofservice.html")), browser);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://campus-social.example/privacypolicy.html")), browser);
        click(activity, "Terms of service");
        // getNextStartedActivity takes each intent off the queue, so the second assert sees only
        // the privacy policy intent.
        assertEquals("http://campus-social.example/termsofservice.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "Privacy policy");
        assertEquals("http://campus-social.example/privacypolicy.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backWalksTheScreensShownWithSetView() {
        LoginActivity activity = start();
        click(activity, "Log in");
        click(activity, "Forgot password?");
        activity.onBackPressed();
        assertTrue(shows(activity, R.id.editTextLoginEmail));
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.editTextLoginEmail) == null && !activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
