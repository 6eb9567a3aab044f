/*
 * Sends one line to the server and closes the screen. The command prefix comes from the intent,
 * defaulting to "02:chat_otvet=", and is joined with either a tapped ready answer or the trimmed
 * typed text. With a "time" extra, a NotificationTask is created on open, and both of this
 * screen's ways out blank its traceIdUq first. The static instance points at the open screen until
 * its onDestroy.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import unnamed.NotificationTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Message to the operator: a ready answer (extra "messages") or the driver's own text goes to the
 * server after the command of extra "command". While a dialog counts down CountdownThread2 shows
 * the seconds in the header; with extra "time" ("ms:id") the screen closes itself when the time
 * is up and answers "02:id" (NotificationTask).
 */
public class MessageActivity extends Activity {

	public static MessageActivity instance;

	public OsmandApplication app;
	public Button closeButton;
	public EditText messageInput;
	public String command;
	public NotificationTask closeTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (OsmandApplication) getApplication();
		setContentView(R.layout.message_layout);
		instance = this;

		closeButton = (Button) findViewById(R.id.closeButton);
		messageInput = (EditText) findViewById(R.id.textMessage);
		command = getIntent().getStringExtra("command");
		if (command == null) {
			command = "02:chat_otvet=";
		}
		final String[] messages = getIntent().getStringArrayExtra("messages");
		if (messages != null) {
			ListView list = (ListView) findViewById(R.id.messageList);
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messages));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					send(messages[position]);
				}
			});
		}
		String time = getIntent().getStringExtra("time");
		if (time != null) {
			// NotificationTask gets the raw "time" string; without the extra, closeTask stays null
			// and the null checks below skip it.
			closeTask = new NotificationTask(time, app, false);
		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
	}

	public void buttonSendMessage(View v) {
		String text = messageInput.getText().toString().trim();
		// Blank or whitespace-only input sends nothing and leaves the screen open.
		if (text.length() > 0) {
			send(text);
		}
	}

	/** An answer stops the countdown, so no default answer follows it. */
	public void send(String text) {
		if (closeTask != null) {
			closeTask.traceIdUq = "";
		}
		// With the default command and "ok", this sends "02:chat_otvet=ok".
		app.sendCommand(command + text);
		finish();
	}

	public void backOnClick(View v) {
		if (closeTask != null) {
			// Back blanks traceIdUq the same way, so leaving through this button leaves no default
			// answer either.
			closeTask.traceIdUq = "";
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
