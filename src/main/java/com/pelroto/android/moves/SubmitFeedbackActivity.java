/*
 * Full-screen screen where the signed-in user types feedback. submitFeedback sends non-empty text
 * with the user's ID through FirebaseUtil and then closes. The back button and the back view close
 * the screen too, all with the same slide animation.
 */
package com.pelroto.android.moves;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelroto.android.moves.utils.FirebaseUtil;
import com.google.firebase.auth.FirebaseAuth;

public class SubmitFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_submit_feedback);
    }

    /**
     * Takes a View, as a layout click handler does. Empty text only shows a toast and keeps the
     * screen open, while whitespace-only text is sent. A signed-in user is required, or getUid
     * throws NullPointerException.
     */
    public void submitFeedback(View v){
        EditText edittextFeedback = (EditText)findViewById(R.id.editText_feedback);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String feedback = edittextFeedback.getText().toString();
        if(feedback.isEmpty()){
            Toast.makeText(this,"Cannot submit empty feedback.",Toast.LENGTH_SHORT).show();
        } else {
            FirebaseUtil.submitFeedback(uid,feedback);
            finish();
            // Runs after finish so the closing uses the slide animation instead of the default
            // transition.
            overridePendingTransition( R.anim.slide_from_bottom, R.anim.slide_to_top);
        }
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition( R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    public void clickBack(View v){
        finish();
        overridePendingTransition( R.anim.slide_from_bottom, R.anim.slide_to_top);
    }
}
