/*
 * Builds a profile screen from values passed in the launching Intent, then loads up to three
 * invite codes for that user from the Firebase database in a single read. It also offers actions:
 * sign out, go back, text an invite code by SMS and, for admins, open story moderation. onCreate
 * fills the fields and starts the read of the user's "codes" child. Its callback fills the shared
 * codes, codesUsed and codesDisplay arrays, which inviteSms reads later. Until that callback has
 * run every slot counts as used, so inviteSms finds no code to send.
 */
package com.pelroto.android.moves;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.android.moves.utils.FirebaseUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class DisplayProfileActivity extends AppCompatActivity{

    private String userID;

    private String home_college;
    //-----------------------------
    private String first_name;
    private String last_name;
    private String username;
    private String email;
    private String birthday;
    private String date_account_created;
    //-------------------------------

     String[] codes;
    /**
     * Text for the three code views, kept index for index with codes and codesUsed.
     */
    String[] codesDisplay;

    /**
     * True marks a slot that must not be offered by inviteSms; all three start true, so slots
     * never filled from the database are skipped.
     */
    private Boolean[] codesUsed;
     /**
      * Number of codes filled so far, which is also the next free slot index; the read stops once
      * it reaches 3.
      */
     int codeNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_display_profile);

        final TextView textView_name = (TextView) findViewById(R.id.textView_name);
        final TextView textView_username = (TextView) findViewById(R.id.textView_username);
        // The three headers reuse one included layout, so each include container is found first
        // and then its own textViewStreamName inside it.
        final TextView displayProfileHeader=(TextView) findViewById(R.id.profileHeader).findViewById(R.id.textViewStreamName);
        final TextView displayCodesHeader=(TextView) findViewById(R.id.codeHeader).findViewById(R.id.textViewStreamName);
        final TextView actionHeader=(TextView) findViewById(R.id.actionHeader).findViewById(R.id.textViewStreamName);
        displayCodesHeader.setText("Invite Codes");
        displayProfileHeader.setText("Profile");
        actionHeader.setText("Actions");

        final Button buttonModerate = (Button) findViewById(R.id.buttonAdminReview);

        codeNum=0;
        codes=new String[3];
        codesDisplay=new String[3];

        codesUsed=new Boolean[3];
        for(int i=0;i<3;i++){
            codes[i]="";
            codesDisplay[i]="";
            codesUsed[i]=true;
        }

        // Defaults to false, and the moderation button is only made visible here when the extra is
        // true.
        boolean isAdmin =getIntent().getBooleanExtra("admin",false);
        //----------------------------------
        first_name=getIntent().getStringExtra("first_name");
        last_name=getIntent().getStringExtra("last_name");
        userID =getIntent().getStringExtra("user_id");
        home_college=getIntent().getStringExtra("home_stream");
        username =getIntent().getStringExtra("username");
        birthday=getIntent().getStringExtra("birthday");
        email=getIntent().getStringExtra("email");
        date_account_created=getIntent().getStringExtra("date_account_created");
        if(isAdmin) {
            buttonModerate.setVisibility(View.VISIBLE);
        }

        textView_name.setText("Name: "+first_name+" "+last_name);
        textView_username.setText("Username: "+username);

        // Reads the user's codes once rather than listening, so later changes in the database do
        // not refresh this screen.
        DatabaseReference currentUserReference= FirebaseUtil.getUserReference(userID);
        currentUserReference.child("codes").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                long numItems=dataSnapshot.getChildrenCount();
                for(DataSnapshot data : dataSnapshot.getChildren()) {
                    // Stops at the first missing value or after three codes; any further codes are
                    // ignored.
                    if((data==null)||(data.getValue()==null)||(codeNum>=3)){
                        break;
                    }

                    String currentCode="";
                    Boolean currentCodeUsed=false;

                    try{
                        // String concatenation turns any stored value type into text; on failure
                        // the slot keeps the empty string.
                        currentCode=""+data.getValue();
                    }catch (Exception e){}

                    codes[codeNum]=currentCode;
                    codesUsed[codeNum]=currentCodeUsed;// but, need to update this somehow....

                    if(currentCodeUsed){
                        codesDisplay[codeNum]=currentCode+" ALREADY USED";
                    }else{
                        codesDisplay[codeNum]=currentCode;
                    }
                    codeNum=codeNum+1;

                }
                    TextView textViewCode1=(TextView)findViewById(R.id.textViewCode1);
                    TextView textViewCode2=(TextView)findViewById(R.id.textViewCode2);
                    TextView textViewCode3=(TextView)findViewById(R.id.textViewCode3);

                    // Slots that were never filled show the empty string set in onCreate.
                    textViewCode1.setText(codesDisplay[0]);
                    textViewCode2.setText(codesDisplay[1]);
                    textViewCode3.setText(codesDisplay[2]);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    public void click_logout(View view){

        // sign out
        FirebaseAuth.getInstance().signOut();
        this.finish();//Finish only this activity
    }

    public void clickBack(View view){
        this.finish();
        // Calling overridePendingTransition right after finish makes this exit slide upward
        // instead of using the default animation.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    @Override
    public void onBackPressed()
    {
        // The back key closes the screen with the same slide as clickBack.
        this.finish();
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    public void inviteSms(View view){

        // An smsto URI with no number opens a messaging app with the recipient left blank.
        Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        boolean codeFound=false;
        for(int i=0;i<3;i++){

            // Takes the first slot not marked used; for example, if codes filled slots 0 and 1,
            // slot 0's code is sent and the loop stops.
            if(!codesUsed[i]){
                codeFound=true;
                String smsBody="Hello! your friend "+first_name+" has invited you to join The Moves. ";
                smsBody=smsBody+"Use the code "+codes[i]+" to gain access. \n \n";
                smsBody=smsBody+"Find your link to download the app at getapp.example. ";
                smsBody=smsBody+"Email help@getapp.example if you have any issues. Enjoy:)";
                intent.putExtra("sms_body",smsBody);
                startActivity(intent);
                break;
            }

        }
        // Reached when no slot is unused, including before the database read returns or when the
        // user has no codes.
        if(!codeFound){
            Toast.makeText(DisplayProfileActivity.this, "You have no more codes to use!", Toast.LENGTH_SHORT).show();
        }

    }

    public void moderateStream(View view){
        Intent newIntent=new Intent(this,AdminManageStoryActivity.class);

        // The profile's home_stream value is passed on under the college_id key the moderation
        // screen reads.
        newIntent.putExtra("college_id", home_college);
        startActivity(newIntent);
    }

}
