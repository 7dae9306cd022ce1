/*
 * Drives a chain of background HTTP requests to the configured data server that ends in opening a
 * sounding profile image for one latitude and longitude. init posts the location, and each
 * AsyncTask's onPostExecute starts the next task with a list of form pairs that keeps growing.
 * GetUseridTask adds the user id, GetRangeTask fetches a cycle value and rebuilds the list, and
 * GetCyclesTask lists forecast cycles and extra hidden fields. A tap on a listed cycle launches
 * GetCaptchaTask, and its button launches GetResultsTask. State is shared through the outer fields
 * RANGE, CAPTCHA and cyclesList and through Globals, which carries the captcha URL and the final
 * form list. Several failure paths show a toast and finish the activity.
 */
package es.bralavio.xcmeteo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import es.bralavio.xcmeteo.R;

public class Sounding {
	/**
	 * Coordinates as given to the constructor, sent unchanged as the Lat and Lon form values in
	 * init.
	 */
	String lat;
	String lon;
	/**
	 * First option value from the metcycle.pl page, written by GetRangeTask and sent as metcyc; it
	 * stays null if that lookup fails.
	 */
	String RANGE;
	/**
	 * Captcha image file name parsed by GetCyclesTask and appended to the server's
	 * /data/ready/usr/ path to form the captcha URL.
	 */
	String CAPTCHA;
	/**
	 * Assigned in GetCyclesTask.onPostExecute; GetCaptchaTask hides it, which works because that
	 * task only starts from a click on this list.
	 */
	ListView cyclesList;
	/**
	 * Activity whose views the tasks look up and which they finish on failure; it also starts the
	 * result viewer.
	 */
	Activity getChart;
	Context context;
	 
	/**
	 * Starts the chain. The constructor sends nothing, so callers must call this after
	 * constructing. The location goes to main.pl with an empty WMO and the city prompt text, and
	 * the reply supplies the user id.
	 */
	public void init() {	
		String final_url=context.getString(R.string.datasource_server) +"/ready2-bin/main.pl";
		List<NameValuePair> payload = new ArrayList<NameValuePair>(2);
		payload.add(new BasicNameValuePair("map", "WORLD"));
		payload.add(new BasicNameValuePair("newloc", "1"));
		payload.add(new BasicNameValuePair("WMO", ""));
		payload.add(new BasicNameValuePair("city", "Or choose a city"));
		payload.add(new BasicNameValuePair("Lat", lat));
		payload.add(new BasicNameValuePair("Lon", lon));				
		
		// The URL travels as the execute parameter and GetUseridTask reads it from params[0]; the
		// later tasks build their own URLs and ignore their "NULL" argument.
		new GetUseridTask(payload).execute(final_url);
	}
	
	public Sounding(String Lat, String Lon, Activity getChart) {
		this.lat=Lat;
		this.lon=Lon;
		this.getChart=getChart;
		// The application context is kept for strings and toasts, while views are looked up on the
		// activity itself.
		context = getChart.getApplicationContext();
	}
	
	/**
	 * Final step: posts the stored form to profile2.pl and pulls the chart image path out of the
	 * reply.
	 */
	private class GetResultsTask extends AsyncTask<String, Void, Boolean> {	
		String profileUrl;

		protected Boolean doInBackground(String... params){
			String url = context.getString(R.string.datasource_server)+"/ready2-bin/profile2.pl";
			// Reads the list stored by the cycle click handler in GetCyclesTask, since this task
			// takes no constructor arguments.
			List<NameValuePair> pairs = Globals.getPayload();
			// The final request is sent without the map click coordinates
			List<NameValuePair> payload = new ArrayList<NameValuePair>(2);
			// GetRangeTask set x and y to -1; these two names are dropped and every other pair is
			// kept in order.
			for (NameValuePair element : pairs) {
				if (!element.getName().equals("x") && !element.getName().equals("y"))
					payload.add(element);
			}
			
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost(url);
		    try {
				httpPost.setEntity(new UrlEncodedFormEntity(payload));
		    	HttpResponse response = httpClient.execute(httpPost);
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	String responseBody = responseHandler.handleResponse(response);
		    	
				// The greedy group runs to the last quote before ALT="Profile" on that line. If
				// nothing matches, group(1) throws IllegalStateException, which lands in the
				// wrong-captcha branch and returns false.
				Pattern patron = Pattern.compile("<IMG SRC=\"(.*)\" ALT=\"Profile\"");			
				Matcher matcher = patron.matcher(responseBody);
				matcher.find();
				profileUrl=matcher.group(1);
			 } catch (IllegalStateException err) {
	            	Log.d("Meteorograma", context.getString(R.string.wrong_captcha));
	            	err.printStackTrace();
	            	return false;
	            } catch (IOException e) {			
				e.printStackTrace();
				return false;
			} 		   	
		    return true;
		}
		
	    protected void onPostExecute(Boolean success) {
	    	// profileUrl is a path relative to the server, so it is prefixed with the configured
	    	// server before an ACTION_VIEW intent hands it to a viewer.
	    	if (success){
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(context.getString(R.string.datasource_server) + profileUrl));
				getChart.startActivity(intent);
			}
			else{
				// Any false result, whether from a missed match or an IOException, is reported
				// with the wrong-captcha text and closes the activity.
				String textoToast = context.getString(R.string.wrong_captcha);
				Toast.makeText(context, textoToast, Toast.LENGTH_LONG).show();
				getChart.finish();
			}
	    }
	}
	
	private class GetCaptchaTask extends AsyncTask<String, Void, List<NameValuePair>>{
	     
	    Bitmap imagenContent = null;
	    /**
	     * Evaluated when the task is constructed in the cycle click handler, which runs after
	     * GetCyclesTask has passed the URL to Globals.setCaptchaURL.
	     */
	    String url = Globals.getCaptchaURL();
	    List<NameValuePair> payload;
	    
	    public GetCaptchaTask(List<NameValuePair> payload) {
			this.payload=payload;
		}
	     
	    @Override
	    protected List<NameValuePair> doInBackground(String... params) {
	        Log.d("GetDataTask", url);
	        	        
	        // On any failure imagenContent stays null and the payload is still returned, so the
	        // form appears without an image.
	        try {
	            InputStream in = new URL(url).openStream();
	            imagenContent = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	          if (e instanceof FileNotFoundException) {
	            Log.e("404 Not found", e.getMessage() + "");
	          } else {
	            Log.e("Error", e.getMessage() + "");
	            e.printStackTrace();
	          }
	        }
			return payload;
	    }
	     
	    @Override
	    protected void onPostExecute(final List<NameValuePair> payload) {
	     
	        // These view ids must exist in the activity's layout. The cycle list is hidden and the
	        // captcha image, input box and button are shown in its place.
	        final Button btn_validar = (Button) getChart.findViewById(R.id.button1);
	        final EditText form   = (EditText) getChart.findViewById(R.id.editText1);
	        final ImageView view = (ImageView) getChart.findViewById(R.id.imageView1);
	        final TextView leyenda   = (TextView) getChart.findViewById(R.id.textView1);
	        
	        leyenda.setText(context.getString(R.string.introduce_captcha));
	        cyclesList.setVisibility(View.GONE);	        
	        view.setVisibility(View.VISIBLE);
	        btn_validar.setVisibility(View.VISIBLE);
	        form.setVisibility(View.VISIBLE);
	        form.requestFocus();
	        
	     	        
	        view.setImageBitmap(imagenContent);
	        
	        btn_validar.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {				
					// Adds the typed answer as password1 to this list and starts the final
					// request. Disabling the controls stops a second click from sending another
					// request.
					payload.add(new BasicNameValuePair("password1", form.getText().toString()));
					new GetResultsTask().execute("NULL");
					btn_validar.setEnabled(false);
					form.setEnabled(false);
					leyenda.setEnabled(false);
	            }
	        });	        
	    }
	}
	
	/**
	 * Posts the rebuilt form to profile1.pl and takes three things from the page: the captcha file
	 * name, the forecast cycles to offer, and hidden fields that later requests need.
	 */
	private class GetCyclesTask extends AsyncTask<String, Void, List<NameValuePair>>{
	     
	    List<NameValuePair> payload;	    
	    ArrayList<String> cycles = new ArrayList<String>();
	    
	    public GetCyclesTask(List<NameValuePair> payload) {
			this.payload=payload;
		}
		
	    @Override
	    protected List<NameValuePair> doInBackground(String... params) {
			String url = context.getString(R.string.datasource_server)+"/ready2-bin/profile1.pl";
			Log.d("GetCaptchaAndCyclesTask", url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			// Each pattern matches within a single line of the HTML. The captcha pattern includes
			// leading spaces and fixed width and height attributes, so the page text must match
			// exactly.
			Pattern patron_captcha = Pattern.compile("   <img src=\"/data/ready/usr/(.*)\" ALT=\"Security Code\" width=\"216\" height=\"108\">");
			Pattern patron_cycles = Pattern.compile("<option>(.*)");
			Pattern patron_required = Pattern.compile("<input type=\"HIDDEN\" name=\"(.*)\" value=\"(.*)\">");
			
		    try {
				httpPost.setEntity(new UrlEncodedFormEntity(payload));
		    	HttpResponse response = httpClient.execute(httpPost);
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	String responseBody = responseHandler.handleResponse(response);
		    	Log.d("GetCaptchaAndCyclesTask", responseBody);
		    	
		    	Matcher matcher = patron_captcha.matcher(responseBody);
				matcher.find();
				CAPTCHA = matcher.group(1);
				Log.d("CAPTCHA", CAPTCHA);
				
				matcher = patron_cycles.matcher(responseBody);
				while (matcher.find()){
					// Keeps only options mentioning 12, 15 or 18 UTC; for example an option
					// containing "at 15 UTC" is listed, while one with "at 06 UTC" is dropped.
					if (matcher.group(1).contains("at 12 UTC") | 
							matcher.group(1).contains("at 15 UTC") | 
							matcher.group(1).contains("at 18 UTC"))
						cycles.add(matcher.group(1));
				}
				
				matcher = patron_required.matcher(responseBody);
				while (matcher.find()){
					// Of the hidden inputs, only metfil, metdir and proc are copied onto the form,
					// with the values the page gives them.
					if (matcher.group(1).equals("metfil") | 
							matcher.group(1).equals("metdir") | 
							matcher.group(1).equals("proc"))
					payload.add(new BasicNameValuePair(matcher.group(1),matcher.group(2)));
				}				
		     } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "UnsupportedEncodingException");
		     } 
		     catch (ClientProtocolException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "ClientProtocolException");
		     }
		     catch (IOException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "IOException");
		        // No reply from the server: the same NOAA/DOWN marker.
		        payload.clear();
		        payload.add(new BasicNameValuePair("NOAA", "DOWN"));
		     }
		     catch (IllegalStateException err) {
		        err.printStackTrace();
		        Log.d("EXEC", "IllegalStateException");
		        // A missing captcha match makes group(1) throw here; the form is replaced by the
		        // single NOAA/DOWN pair that onPostExecute checks.
		        payload.clear();
		        payload.add(new BasicNameValuePair("NOAA", "DOWN"));
		     } catch (Exception e) {				
				// Other failures are only logged, and the partly built form is returned.
				e.printStackTrace();
			} 
				
				 // Runs after every catch, so on failure the URL ends in whatever CAPTCHA holds,
				 // which is the text null if it was never set.
				 Globals.setCaptchaURL(context.getString(R.string.datasource_server)+"/data/ready/usr/"+CAPTCHA);
				 return payload;
			 }
	     
	    @Override
	    protected void onPostExecute(final List<NameValuePair> payload) {
	         	    	
	    	// The list has a first element here: either the marker or the pairs that GetRangeTask
	    	// built.
	    	NameValuePair element = payload.get(0);
			if (element.getName()=="NOAA" && element.getValue()=="DOWN"){
				String textoToast = context.getString(R.string.noaa_down);
				Toast.makeText(context, textoToast, Toast.LENGTH_LONG).show();
				getChart.finish(); 
				return;
			}
	    	cyclesList = (ListView) getChart.findViewById(R.id.cyclesList);
	    	ArrayAdapter<String> arrayAdapter =new ArrayAdapter<String>(cyclesList.getContext(),android.R.layout.simple_list_item_1,cycles);
	        cyclesList.setAdapter(arrayAdapter); 
	        
	        ImageView view = (ImageView) getChart.findViewById(R.id.imageView1);
	        view.setVisibility(View.GONE);
	        
	        cyclesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {									
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position,
						long id) {					
					// Disabling and dimming the list keeps a second tap from starting another
					// captcha task.
					cyclesList.setEnabled(false);
					cyclesList.setAlpha(0.5f);
					String metdate = ((TextView) itemView).getText().toString();
					Log.d("METDATE!", metdate);
					// Fixed chart options plus the tapped cycle text as metdate are added. The
					// list is then passed to Globals for GetResultsTask and also handed to the
					// captcha task.
					payload.add(new BasicNameValuePair("gsize", "96"));
					payload.add(new BasicNameValuePair("type", "0"));
					payload.add(new BasicNameValuePair("nhrs", "192"));
					payload.add(new BasicNameValuePair("hgt", "0"));
					payload.add(new BasicNameValuePair("textonly", "No"));
					payload.add(new BasicNameValuePair("pdf", "No"));
					payload.add(new BasicNameValuePair("skewt", "1"));
					payload.add(new BasicNameValuePair("metdate", metdate));
					Globals.setPayload(payload);
					new GetCaptchaTask(payload).execute("NULL");				    
				}
			});	        
	    }
	}
	
	/**
	 * Turns the user id into the cycle value that the next form needs, then builds that form from
	 * scratch.
	 */
	private class GetRangeTask extends AsyncTask<String, Void, List<NameValuePair>>{	     
	    List<NameValuePair> payload;

		public GetRangeTask(List<NameValuePair> payload) {
			this.payload=payload;
		}
		
	    @Override
	    protected List<NameValuePair> doInBackground(String... params) {
	    	String user_id = null;
	    	String lat = null;
	    	String lon = null;
	    	// Picks userid, Lat and Lon from the previous list. If a name is absent, its local
	    	// stays null and is concatenated into the URL as the text null.
	    	for (NameValuePair element : payload) {
				if (element.getName().equals("userid"))
					user_id = element.getValue();
				if (element.getName().equals("Lat"))
					lat = element.getValue();
				if (element.getName().equals("Lon"))
					lon = element.getValue();				
			}
						
			String url = context.getString(R.string.datasource_server)+
					"/ready2-bin/metcycle.pl"+
					"?product=profile1"+
					"&user_id="+user_id+
					"&m=GFS%7CGFS"+
					"&mdatacfg="+
					"&Lat="+lat+
					"&Lon="+lon+
					"&x=-1"+
					"&y=-1"+
					"&sid="+
					"&elev="+
					"&sname"+
					"&state"+
					"&cntry"+
					"&map"+
					"&misc=3714";				
			Log.d("DownloadRangeTask", url);
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet method = new HttpGet(url);
			// Only the first option's value becomes RANGE. A failed match throws
			// IllegalStateException, which the general handler catches, and RANGE keeps its
			// earlier value.
			Pattern patron_range = Pattern.compile("<option value=\"(.*)\".*");
			
		    try {
		    	HttpResponse response = httpClient.execute(method);
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	String responseBody = responseHandler.handleResponse(response);
		    	Matcher matcher = patron_range.matcher(responseBody);
				matcher.find();
				RANGE = matcher.group(1);
		     } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "UnsupportedEncodingException");
		     } 
		     catch (ClientProtocolException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "ClientProtocolException");
		     }
		     catch (IOException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "IOException");
		     }
		     catch (Exception e) {				
		    	 e.printStackTrace();
			 } 
		    
		    // This new list shadows the field and replaces the incoming one. GetResultsTask drops
		    // the x and y pairs of -1 before its request.
		    List<NameValuePair> payload = new ArrayList<NameValuePair>(2);			
			payload.add(new BasicNameValuePair("userid", user_id));
			payload.add(new BasicNameValuePair("metdata", "GFS"));
			payload.add(new BasicNameValuePair("mdatacfg", "GFS"));
			payload.add(new BasicNameValuePair("Lat", lat));
			payload.add(new BasicNameValuePair("Lon", lon));
			payload.add(new BasicNameValuePair("sid", "")); 
			payload.add(new BasicNameValuePair("elev", ""));
			payload.add(new BasicNameValuePair("sname", ""));
			payload.add(new BasicNameValuePair("state", ""));
			payload.add(new BasicNameValuePair("cntry", ""));
			payload.add(new BasicNameValuePair("map", "WORLD"));
			payload.add(new BasicNameValuePair("x", "-1"));
			payload.add(new BasicNameValuePair("y", "-1"));
			payload.add(new BasicNameValuePair("metext", "gfsf"));
			payload.add(new BasicNameValuePair("metcyc", RANGE));
			return payload;				  
	    }
	    
	    @Override
	    protected void onPostExecute(final List<NameValuePair> payload) {
	         	     	    	 
	    	new GetCyclesTask(payload).execute("NULL");	    	   
	    }	    
	}
	
	/**
	 * First request: sends the location form and extracts the user id that the rest of the chain
	 * needs.
	 */
	private class GetUseridTask extends AsyncTask<String, Void, List<NameValuePair>>{	     
	    List<NameValuePair> payload;

		public GetUseridTask(List<NameValuePair> payload) {
			this.payload=payload;
		}
		
	    @Override
	    protected List<NameValuePair> doInBackground(String... params) {
	    	HttpClient httpClient = new DefaultHttpClient();
			String url = params[0];
			HttpPost httpPost = new HttpPost(url);
			// The group takes the text between userid= and &metdata on the matching line. With no
			// match, the general handler leaves user_id null.
			Pattern patron = Pattern.compile(".*userid=(.*)&metdata.*");
			String user_id = null;	
			
		    try {
				httpPost.setEntity(new UrlEncodedFormEntity(payload));
		    	HttpResponse response = httpClient.execute(httpPost);		    	
		    	
		    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    	String responseBody = responseHandler.handleResponse(response);
				Matcher matcher = patron.matcher(responseBody);
				matcher.find();
				user_id = matcher.group(1);
				Log.d("user_id", ""+user_id);
		     } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "UnsupportedEncodingException");
		     } 
		     catch (ClientProtocolException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "ClientProtocolException");
		     }
		     catch (UnknownHostException e) {
		    	 // UnknownHostException is an IOException, so it must be caught before that
		    	 // branch. It appends an error marker and returns without adding a user id.
		    	 payload.add(new BasicNameValuePair("xcmeteo-error", "unknownhosterror"));
				return payload;
			} 
		     catch (IOException e) {
		        e.printStackTrace();
		        Log.d("EXEC", "IOException");
		     }
		     catch (Exception e) {				
		    	 e.printStackTrace();
			 } 
		    
		    // Reached on success and on every failure except an unknown host, so a userid pair is
		    // appended, with a null value when extraction failed.
		    payload.add(new BasicNameValuePair("userid", user_id));
		    return payload;		    
	    }
	    
	    @Override
	    protected void onPostExecute(final List<NameValuePair> payload) {	    	
	    	// Scans the whole list for the marker, because it is appended after the six init pairs
	    	// rather than placed first.
	    	for (NameValuePair element : payload) {
				if (element.getName().equals("xcmeteo-error") && element.getValue().equals("unknownhosterror")){
					String textoToast = context.getString(R.string.no_internet);
					Toast.makeText(context, textoToast, Toast.LENGTH_LONG).show();
					getChart.finish(); 
					return;
				}
			}
	    	
			new GetRangeTask(payload).execute("NULL");	    	   
	    }	    
	}
}
