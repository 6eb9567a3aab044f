/*
 * Collects a feedback message and an optional reply email and passes them to FeedbackSender. Three
 * buttons work as a single choice of subject: the disabled button marks the current choice, and
 * its string becomes the subject. On send, the email must be blank or match a pattern and the
 * message must be non-empty; otherwise an error dialog is shown. The "namePHP" extra is passed to
 * the sender and, when it equals "sendMessageDirector", also changes the header text.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import unnamed.FeedbackSender;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class FeedbackActivity extends Activity {

    public Handler handler = new Handler();
    public static FeedbackActivity instance;
    public OsmandApplication app;

    public EditText emailField;
    public EditText messageField;

    public Button opinionButton;
    public Button proposalButton;
    public Button errorButton;
    
    /**
     * Replaced in onCreate by the opinion string, so the literal only holds until then.
     */
    public String subject = "Отзыв";
    
    @Override
    public void attachBaseContext(Context msg) {
        super.attachBaseContext(((OsmandApplication)msg.getApplicationContext()).wrapContext(msg));
    }

    public void showAlert(String title, String message) {
        // The dialog cannot be cancelled with back; the OK button simply dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String ok_str = getResources().getString(R.string.ok);
    	builder.setTitle(title)
    	.setMessage(message)
    	.setCancelable(false)
    	.setPositiveButton(ok_str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		});
    	builder.setInverseBackgroundForced(true);
        builder.create().show();	
    }

    public void buttonSendMessageOnClick(View v) {
    	Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        String to = emailField.getText().toString().trim();
        String message = messageField.getText().toString().trim();

        // A blank address skips the pattern check, so feedback can be sent without a reply email.
        if (to.trim().length() == 0 || pattern.matcher(to).matches()) {
            if (message.length() != 0) {
            	String nameCall = getIntent().getStringExtra("namePHP");
            	
            	String regionName = getResources().getString(R.string.one_company);
            	String region = getResources().getString(R.string.pozivnoi);
            	
                // The second argument combines the pozivnoi label with app.callSign and the
                // one_company label with app.firmName. Constructing the sender is the only step
                // taken with it here.
                FeedbackSender s = new FeedbackSender(app, to, region + ": " + app.callSign + " " + regionName + ": " + app.firmName, message, subject, false, nameCall);
                // After a send with no email, a toast reminds the user that none was given.
                if (to.equals("")) Toast.makeText(this,getResources().getString(R.string.not_specified_email),Toast.LENGTH_LONG).show();
            } else {
            	String error_str = getResources().getString(R.string.error);
            	String blank_email = getResources().getString(R.string.blank_email);
            	
                showAlert(error_str, blank_email);
            }
        } else {
        	String error_str = getResources().getString(R.string.error);
        	String email_is_invalid = getResources().getString(R.string.email_is_invalid);
        	
            showAlert(error_str, email_is_invalid);
        }
    }

    public void buttonOtzivOnClick(View v) {
    	// Enables the other two buttons and disables this one, keeping exactly one subject marked.
    	proposalButton.setEnabled(true);
    	errorButton.setEnabled(true);
    	opinionButton.setEnabled(false);
    	
    	subject = getResources().getString(R.string.opinion);
    }
     
    public void buttonPredlOnClick(View v) {
    	proposalButton.setEnabled(false);
    	errorButton.setEnabled(true);
    	opinionButton.setEnabled(true);
    	
    	subject = getResources().getString(R.string.proposal);
    }
     
    public void buttonErrorOnClick(View v) {
    	proposalButton.setEnabled(true);
    	errorButton.setEnabled(false);
    	opinionButton.setEnabled(true);
    	
    	subject = getResources().getString(R.string.error);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        instance = this;
        
        app = (OsmandApplication)getApplication();
        
    	String nameCallStr = getIntent().getStringExtra("namePHP");
    	// The intent must carry "namePHP", since equals is called on it directly.
    	if (nameCallStr.equals("sendMessageDirector")) {
    		TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
    		headerTextView.setText(getResources().getString(R.string.write_to_the_director));      	
    	}
        
        emailField = (EditText)findViewById(R.id.EditTextEmail);
        messageField = (EditText)findViewById(R.id.EditTextMessage);
        
        opinionButton = (Button)findViewById(R.id.buttonOtziv);
        proposalButton = (Button)findViewById(R.id.buttonPredl);
        errorButton= (Button)findViewById(R.id.buttonError);
        
        // Starts with the opinion subject selected, matching the subject string set just below.
        proposalButton.setEnabled(true);
        errorButton.setEnabled(true);
        opinionButton.setEnabled(false);
        
        subject = getResources().getString(R.string.opinion);
        
    }
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
