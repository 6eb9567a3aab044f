/*
 * Resolves a latitude/longitude pair to an address on a background thread, stores it as a JSON
 * preference and shows it in the active map screen. The constructor records the coordinates and
 * the current activity, then starts the thread. run first asks the server over HTTP, then falls
 * back to up to three app lookups, and finally to the bare coordinates. Every accepted answer goes
 * through parseResponse. Screen updates are posted through the activity's handler h.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

public class AddressLookupThread extends Thread
{
	public String longitudeText;
	public String latitudeText;
	public double longitude;
	public double latitude;
	public String pointSuffix;
	public MapMyLocationChangeActivityOSM activity;
	public JSONObject addressJson;
	public OsmandApplication app;
	/**
	 * Starts the thread itself, so callers must not call start() again, because Thread forbids a
	 * second start.
	 */
	public AddressLookupThread(OsmandApplication application, double lat, double lon, String pointSuffix)
	{
		app = application;
		// Captured once; when null, no screen update is posted, but the preference is still
		// written.
		activity = MapMyLocationChangeActivityOSM.activeInstance;

		longitudeText = String.valueOf(lon);
		latitudeText = String.valueOf(lat);
		longitude = lon;
		latitude = lat;

		this.pointSuffix = pointSuffix;
		this.start();
	}

	public void run()
	{
		String result = "";
		try
		{
			// Only the coordinate texts are URL-encoded; the database fields are appended as they
			// are.
			String request = "http://" + app.getServerHost() + "/clientService/searchGeoPoint.php?latitude=" + URLEncoder.encode(latitudeText, "UTF-8") + "&longtitude=" + URLEncoder.encode(longitudeText, "UTF-8") + "&DB_PORT=" + app.dbPort +"&DBNAME=" + app.dbName + "&REMOTE_ADDR=" + app.remoteAddr;


			URL url = null;

			url = new URL(request);


			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); //Connect to server
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();
			Charset cs = Charset.forName("UTF8");
			DataInputStream inputStream = new DataInputStream(conn.getInputStream());

			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, cs ));

			String line2 = "";
			while ((line2 = rd.readLine()) != null ) {
					result +=line2;
			}


			rd.close();
			inputStream.close();
		}
		catch (Exception e)
		{
		    // On failure result stays empty or partial; an empty reply splits into one empty part,
		    // which sends control to the lookup fallback.
		    app.logError(e);
		}

		String[] resultSplit_ = result.split("#");
		// Only the text before the first '#' is considered, and the literal ";;;" counts as no
		// answer.
		if (resultSplit_.length>0 && resultSplit_[0].length()>0 && !resultSplit_[0].equals(";;;"))
		{
			parseResponse(resultSplit_[0]);
		}
		else
		{
			String bestAddress="";

			try
			{
				// Try the lookups in turn: a full answer (4 parts) wins, otherwise a 3-part one
				String s11 = app.lookupAddress(String.valueOf(latitude), String.valueOf(longitude));
				// split drops trailing empty strings, so "a;b;c;" counts as 3 parts, not 4; later
				// lookups run only while no 4-part answer exists.
				int l1=s11.split(";").length;
				String s12 = "";
				int l2=0;
				if (l1!=4){
					s12=app.lookupAddressAt(latitude, longitude);
					l2=s12.split(";").length;
				}

				String s13 = "";
				int l3=0;
				if (l1!=4 && l2!=4){
					// This query puts longitude before latitude.
					s13=app.lookupAddressByQuery(longitudeText+","+latitudeText);
					l3=s13.split(";").length;
				}

				// Any 4-part answer beats a 3-part one, and 3-part answers are accepted only from
				// the first two lookups.
				if (l1==4)
				{
					bestAddress=s11;
				}
				else if (l2==4)
				{
					bestAddress=s12;
				}
				else if (l3==4)
				{
					bestAddress=s13;
				}
				else if (l1==3)
				{
					bestAddress=s11;
				}
				else if (l2==3)
				{
					bestAddress=s12;
				}
				else
				{
					bestAddress="";
				}

			}
			catch (Exception e)
			{
				app.logError(e);

			}

			// If a lookup threw, bestAddress is still empty and its split has one part, so the coordinate
			// fallback runs.
			resultSplit_=bestAddress.split(";");

			if (resultSplit_.length>=3)
			{
				parseResponse(bestAddress);
			}
			else
			{
				String city;
				String street;
				String dom;

				String point = "("+longitudeText+","+latitudeText+")";


				// Each coordinate text is cut to at most 9 characters, e.g. "37.61734567" becomes
				// "37.617345", and the two are joined with ';' to serve as the street.
				String txtRes = longitudeText.substring(0,Math.min(9, longitudeText.length()))+";"+latitudeText.substring(0,Math.min(9, latitudeText.length()));

				// The order button is enabled even when only coordinates are known.
				if (activity!=null){
					activity.h.post(new Runnable()
					{
						public void run()
						{
							try
							{

								activity.zakazatButton.setEnabled(true);
							}
							catch (Exception e)
							{
								String prefix = " ";
								StringUtils.logException(e, StringUtils.newBuilder(prefix), "toast");
							}
						}
					});
				}

				try 
				{
					addressJson = new JSONObject();

					city = "";
					street = txtRes;
					dom = "";

					addressJson.put("city", city);
					addressJson.put("street", street);
					if (resultSplit_.length == 4)
					{
						addressJson.put("dom",dom);	
					}
					addressJson.put("textpoint",point);

					app.putJsonPref("tochka"+pointSuffix, addressJson);

				} catch (JSONException e) {
				e.printStackTrace();
				}
			}
		}
	    // Joins non-empty city, street and dom with ", ", e.g. an empty city and street "Lenin"
	    // give just "Lenin", after URL-decoding each value.
	    if (activity!=null){
		activity.h.post(new Runnable()
		    {
			public void run()
			{
			    try
			    {

				String city = URLDecoder.decode(app.getJsonString(addressJson,"city"));
				city = city.equals("")?"":city;
				String street = URLDecoder.decode(app.getJsonString(addressJson, "street"));
				city += street.equals("")?"":((city.equals("")?"":", ")+street);
				String dom = URLDecoder.decode(app.getJsonString(addressJson, "dom"));
				city += dom.equals("")?"":((city.equals("")?"":", ")+dom);

				activity.tochkaEditText.setText(city);
			    }
			    catch (Exception e)
			    {
				String prefix = " ";
				StringUtils.logException(e, StringUtils.newBuilder(prefix), "toast");
			    }
			}
		    });
	    }
	}

	/**
	 * Needs at least 3 ';' parts. res[0] is ignored, res[1] and res[2] become city and street, and
	 * dom is added only when there are exactly 4 parts. Each value passes through app.encodeValue
	 * before it is stored under "tochka" plus pointSuffix.
	 */
	public void parseResponse(String s)
	{
		final String[] res = s.split(";");
		if (res.length>=3)
		{
			if (activity!=null){
				activity.h.post(new Runnable()
				{
					public void run()
					{
						try
						{

							activity.zakazatButton.setEnabled(true);
						}
						catch (Exception e)
						{
							String prefix = " ";
							StringUtils.logException(e, StringUtils.newBuilder(prefix), "toast");
						}
					}
				});
			}
			try {
                addressJson = new JSONObject();
                addressJson.put("city", app.encodeValue(res[1]));
                addressJson.put("street", app.encodeValue(res[2]));
                if (res.length == 4)
                {
                    addressJson.put("dom", app.encodeValue(res[3]));
                }
                addressJson.put("textpoint", app.encodeValue("("+longitudeText+","+latitudeText+")"));
                app.putJsonPref("tochka" + pointSuffix, addressJson);

            } catch (JSONException e) {
			e.printStackTrace();
		}
		}
	}
	
}
