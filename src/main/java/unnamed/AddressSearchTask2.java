/*
 * Searches the server for addresses matching a street and city on a background thread, and shows
 * the outcome in DomActivity.instance. The constructor starts the thread. run posts a modal
 * progress dialog to the activity's handler, then sends street and city URL-encoded as a POST to
 * searchDom.php. It then turns the reply into an alert via showAlert, or into a JSONArray passed
 * to showSuggestions. The progressDialog field is set inside the first posted runnable and read by
 * the later ones on the same handler.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

import telsanix.activity.DomActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class AddressSearchTask2 extends Thread{
	public CharSequence title; 
	public String city;
	public String street;
	public ProgressDialog progressDialog;
	public OsmandApplication app;
 	public DomActivity activity;
 	public JSONArray results;
	
	public AddressSearchTask2(OsmandApplication app, String street, String city, CharSequence title){
		this.app = app;
		this.title = title;
		this.activity = DomActivity.instance;
		this.street = street;
		this.city = city;
		// The thread begins as soon as the object is built, so callers must not call start()
		// again; a second call throws IllegalThreadStateException.
		this.start();
	}

	public void run(){
		// Showing progress dialog
		if (this.activity != null){
			this.activity.handler.post(new Runnable() {
				public void run() {
					try {
						String message = app.getStr(R.string.loading_house_numbers)+"...";
						ProgressDialog dialog = new ProgressDialog(activity);
						dialog.setMessage(message);
						dialog.setCancelable(false);
						dialog.onBackPressed();
						dialog.setOnKeyListener(new ProgressKeyListener(activity));
						dialog.show();
						progressDialog = dialog;
					}
					catch (Exception e) {
						StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
					}
				}
			});
		}
		// Stays empty if building or sending the request throws, so such a failure leads to the
		// 'nothing found' alert rather than a connection-error one.
		String address = "";
		try{
			String url = "http://"+this.app.getServerHost()+"/driverService2/searchDom.php";
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("street", URLEncoder.encode(this.street, "UTF-8")));
			params.add(new NameValuePair("city", URLEncoder.encode(this.city, "UTF-8")));
			address = this.app.postRequest(url, params);
		} 
		catch(Exception e){
			System.out.println("Nay, did not work");	
		}

		// The reply is matched as a whole string: only an exact 'connectionerror' or 'error' gets
		// its own message, and only a reply beginning with '[' is parsed.
		if(address.equals("[]") || address.equals("")){
			showAlert(this.app.getStr(R.string.attention), this.app.getStr(R.string.nothing_found));
			return;
		} else if(address.equals("connectionerror")){
			showAlert(this.app.getStr(R.string.connection_error), this.app.getStr(R.string.check_the_internet));
			return;
		} else if(address.equals("error")){
			showAlert(this.app.getStr(R.string.connection_error), this.app.getStr(R.string.failed_to_get_a_list_of_addresses));
			return;
		} else if(address.startsWith("[")){
			try {
		        // A reply that starts with '[' but is not valid JSON is caught below and only
		        // printed; no alert is posted for it.
		        this.results = new JSONArray(address);
		        if(this.activity != null){
					this.activity.handler.post(new Runnable() {
						public void run() {
							try {
						        if(progressDialog != null)progressDialog.dismiss();
						        
						        // An array that parses empty, such as '[ ]', dismisses the dialog
						        // but shows no suggestions and leaves domArray unchanged.
						        if(results.length() > 0){
						        	activity.showSuggestions(results, title);
						        	activity.domArray = results;
						        }
							}
							catch (Exception e) {
								StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
							}
						}
					});
		        }
		    } catch (Exception e) { 
		        e.printStackTrace();
		    } 
		}
	}
	
	/**
	 * If the activity was null at construction, nothing is posted and no alert appears.
	 */
	public void showAlert(final String header, final String text){
		if(this.activity != null){
			this.activity.handler.post(new Runnable() {
				public void run() {
					try {
				        if(progressDialog != null)progressDialog.dismiss();
				        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        String ok = activity.getResources().getString(R.string.ok);
				        builder.setTitle(header).setMessage(text).setCancelable(false).setPositiveButton(ok, new AlertOkListener(activity));
				        builder.setInverseBackgroundForced(true);
				        builder.create().show();
					}
					catch (Exception e) {
						StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
					}
				}
			});
		}
	}
}
