/*
 * Runs a chain of background HTTP exchanges against the server named by R.string.datasource_server
 * to get a meteorogram chart for one latitude and longitude. init posts the location form, and the
 * reply is scraped for a userid. Each task's onPostExecute then starts the next one on the UI
 * thread: the cycle range is fetched, then the cycle list, captcha file name and hidden form
 * fields. After the user taps a cycle, the captcha image is downloaded, and after the user types
 * the code, a final post returns the chart path, which is opened with ACTION_VIEW. One list of
 * name/value pairs is handed along and grown at each step, while Globals carries the captcha URL
 * and the full pair list between steps. Some failures show a toast and finish the hosting
 * activity.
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

public class Meteorogram {

	/**
	 * Set by GetRangeTask from the first option value in the metcycle.pl reply and sent on as
	 * "metcyc"; stays null if that reply never matched.
	 */
	String RANGE;
	String lat;
	String lon;
	/**
	 * Captcha image file name under /data/ready/usr/, set by GetCyclesTask; null until a reply
	 * matches.
	 */
	String CAPTCHA;
	/**
	 * The activity whose views are looked up and shown, and which is finished when a step fails.
	 */
	Activity getChart;
	/**
	 * Application context, used for string resources and toasts.
	 */
	Context context;
	
	/**
	 * Assigned in GetCyclesTask.onPostExecute; GetCaptchaTask.onPostExecute reads it, which works
	 * because that task only starts from this list's click listener.
	 */
	ListView cyclesList;

	/**
	 * lat and lon are kept as the strings given and are sent unchanged in form fields and query
	 * strings.
	 */
	public Meteorogram (String lat, String lon, Activity getChart) {
		this.lat = lat;
		this.lon = lon;
		this.getChart = getChart;
		this.context = getChart.getApplicationContext();
	}

	/**
	 * Starts the whole chain; nothing happens until this is called.
	 */
	public void init() {
		
        String url = context.getString(R.string.datasource_server) + "/ready2-bin/main.pl";
        
        // The 2 is only an initial capacity; seven pairs are added. The empty userid is what the
        // first post sends, before the server has issued one.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
        pairs.add(new BasicNameValuePair("userid", ""));
        pairs.add(new BasicNameValuePair("map", "WORLD"));
        pairs.add(new BasicNameValuePair("newloc", "1"));
        pairs.add(new BasicNameValuePair("WMO", ""));
        pairs.add(new BasicNameValuePair("city", "Or choose a city"));
        pairs.add(new BasicNameValuePair("Lat", lat));
        pairs.add(new BasicNameValuePair("Lon", lon));

    	// The network call must run off the UI thread, so it is handed to an AsyncTask.
    	new GetUseridTask(pairs).execute(url);
		
	}

    /**
     * Posts the location form and appends the userid found in the reply to the same pair list.
     */
    private class GetUseridTask extends AsyncTask<String, Void, List<NameValuePair>> {
        List<NameValuePair> payload;

    	public GetUseridTask(List<NameValuePair> pairs) {
    		payload = pairs;
    	}

        protected List<NameValuePair> doInBackground(String... urls) {

        	HttpClient client = new DefaultHttpClient();
            String url = urls[0];
            HttpPost postRequest = new HttpPost(url);
            // Without DOTALL, . stops at line ends, so the match lies within one line and the
            // greedy group runs to the last "&metdata" on it; for "a?userid=42&metdata=x" the
            // group is "42".
            Pattern pat = Pattern.compile(".*userid=(.*)&metdata.*");
          
           String USERID=null;
            try {

            	postRequest.setEntity(new UrlEncodedFormEntity(payload));
                
                HttpResponse response = client.execute(postRequest);
                ResponseHandler<String> reshand = new BasicResponseHandler();
                String s = reshand.handleResponse(response);
                Matcher matcher = pat.matcher(s);
                // The boolean from find is ignored; with no match, group(1) throws
                // IllegalStateException, which the last catch swallows, leaving USERID null.
                matcher.find();
                USERID = matcher.group(1);
    			Log.d("user_id",USERID+"");
    		
            	
            } catch (UnsupportedEncodingException e) {
               // writing exception to log
            e.printStackTrace();
            // When posting fails, the code logs it and still falls through to append the userid
            // pair below.
            Log.d("EXEC","UnsupportedEncodingException");
            } catch (ClientProtocolException e) {
                // writing exception to log
            e.printStackTrace();
            Log.d("EXEC","ClientProtocolException");
            } catch (UnknownHostException e) {
            	// sin conexión: el error se marca aquí y se avisa al usuario en onPostExecute
            	payload.add(new BasicNameValuePair("xcmeteo-error", "unknownhosterror"));
            	// Returns early with a marker pair and without a userid pair, so onPostExecute can
            	// tell this case apart.
            	return payload;
            
            } catch (IOException e) {
                // writing exception to log
            e.printStackTrace();
            Log.d("EXEC","IOException");
			
			} catch (Exception e) {
                // writing exception to log
            e.printStackTrace();
			}
            // ahora añadimos el valor de USERID a los pares
            payload.add(new BasicNameValuePair("userid", USERID));
            
            // tenemos userid...
           // ...así que estamos en disposición de obtener el RANGO DE DATOS a descargar
            
         
			return payload;
            
        }

        /**
         * Runs on the UI thread, so toasts and finishing the activity are allowed here.
         */
        protected void onPostExecute(List<NameValuePair> result) {
        	
        	// primero comprobamos si hay error; si lo hay no se puede hacer nada, así que mostramos un mensaje y cerramos activity
            for (NameValuePair pair : result) {
            	// Only the "unknownhosterror" value stops the chain; any other result goes on to
            	// the range step.
            	if (pair.getName().equals("xcmeteo-error")) {
                	if (pair.getValue().equals("unknownhosterror")) {
                		String text = context.getString(R.string.no_internet);
                		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                		getChart.finish();
                		return;
                	}
                }
            }
            
        	// The "NULL" argument is never read by GetRangeTask.
        	new GetRangeTask(result).execute("NULL");
            
        }

    }

    private class GetRangeTask extends AsyncTask<String, Void, List<NameValuePair>> {
        List<NameValuePair> payload;

    	public GetRangeTask(List<NameValuePair> pairs) {
  
    		payload = pairs;
    	}

        /**
         * Builds a GET request from the pairs, reads the cycle range, then rebuilds the pairs for
         * metgram1.pl.
         */
        protected List<NameValuePair> doInBackground(String... urls) {

            String USERID = null;
            String STR_LAT =null;
            String STR_LON =null;
            // Later pairs overwrite earlier ones, so the userid appended by GetUseridTask wins
            // over the empty one from init.
            for (NameValuePair pair : payload) {
            	if ((pair.getName()).equals("userid")) {
            		USERID = pair.getValue();
            	}
            	if ((pair.getName()).equals("Lat")) {
            		STR_LAT = pair.getValue();
            	}
            	if ((pair.getName()).equals("Lon")) {
            		STR_LON = pair.getValue();
            	}
            }
            
        	// Values are concatenated into the query as they are, without encoding; "%7C" is the
        	// percent-encoded "|", so the server sees m=GFS|GFS.
        	String url = context.getString(R.string.datasource_server) + "/ready2-bin/metcycle.pl";
        	url = url + "?product=profile1";
        	url = url + "&user_id=" + USERID;
        	url = url + "&m=GFS%7CGFS";
        	url = url + "&mdatacfg=";
        	url = url + "&Lat=" + STR_LAT;
        	url = url + "&Lon=" + STR_LON;
        	url = url + "&x=-1";
        	url = url + "&y=-1";
        	url = url + "&sid=";
        	url = url + "&elev=";
        	url = url + "&sname";
        	url = url + "&state";
        	url = url + "&cntry";
        	url = url + "&map";
        	url = url + "&misc=3714";
            
            Log.d("DownloadRangeTask",url);
            
          
            HttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            // Greedy group within one line: for <option value="X">Y the group is X, and on a line
            // with several quoted values it runs to the last quote.
            Pattern pat = Pattern.compile("<option value=\"(.*)\".*");

            try {

                HttpResponse response = client.execute(getRequest);
                ResponseHandler<String> reshand = new BasicResponseHandler();
                String s = reshand.handleResponse(response);
                
                Matcher matcher = pat.matcher(s);
                // With no match, group(1) throws IllegalStateException, caught by the last catch;
                // RANGE then keeps its earlier value.
                matcher.find();
                RANGE = matcher.group(1);
				
            } catch (UnsupportedEncodingException e) {
	            // writing exception to log
	            e.printStackTrace();
	            Log.d("EXEC","UnsupportedEncodingException");
            } catch (ClientProtocolException e) {
	            // writing exception to log
	            e.printStackTrace();
	            Log.d("EXEC","ClientProtocolException");
			} catch (IOException e) {
	            // writing exception to log
	            e.printStackTrace();
	            Log.d("EXEC","IOException");
			} catch (Exception e) {
	            // writing exception to log
	            e.printStackTrace();
			}
            // fin pedir RANGE
            
            // ahora REFORMATEAMOS los pares para enviarlos al siguiente AsyncTask. 
            payload = new ArrayList<NameValuePair>(2);
            // The list is replaced by fifteen pairs for the metgram1.pl form; the WMO, city and
            // newloc pairs from init are not carried over.
            payload.add(new BasicNameValuePair("userid", USERID));
            payload.add(new BasicNameValuePair("metdata", "GFS"));
            payload.add(new BasicNameValuePair("mdatacfg", "GFS"));
            payload.add(new BasicNameValuePair("Lat", STR_LAT));
            payload.add(new BasicNameValuePair("Lon", STR_LON));
            payload.add(new BasicNameValuePair("sid", ""));
            payload.add(new BasicNameValuePair("elev", ""));
            payload.add(new BasicNameValuePair("sname", ""));
            payload.add(new BasicNameValuePair("state", ""));
            payload.add(new BasicNameValuePair("cntry", ""));
            payload.add(new BasicNameValuePair("map", "WORLD"));
            payload.add(new BasicNameValuePair("x", "-1"));
            payload.add(new BasicNameValuePair("y", "-1"));
            payload.add(new BasicNameValuePair("metext", "gfsf"));
            // RANGE may be null here if the range reply did not match.
            payload.add(new BasicNameValuePair("metcyc", RANGE));
   
            return payload; 

		}

        /**
         * No error check at this step; the chain always moves on to the cycles request.
         */
        protected void onPostExecute(List<NameValuePair> payload) {	 
	      new GetCyclesTask(payload).execute("NULL");
       }

    }

    /**
     * Posts the form to metgram1.pl and scrapes three things from one reply: the captcha file
     * name, the cycle labels and the hidden fields metfil, metdir and proc.
     */
    private class GetCyclesTask extends AsyncTask<String, Void, List<NameValuePair>> {
        /**
         * Filled in the background and read by onPostExecute to build the list view.
         */
        ArrayList<String> cycles = new ArrayList<String>();
        List<NameValuePair> payload;
        
    	public GetCyclesTask(List<NameValuePair> pairs) {
    		payload = pairs;
    	}

        protected List<NameValuePair> doInBackground(String... nothing) {

        	String url = context.getString(R.string.datasource_server) + "/ready2-bin/metgram1.pl";
             
            Log.d("GetCaptchaAndCyclesTask",url);
            
            HttpClient client = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(url);

          	// Matches only this exact tag, including the three leading spaces and the width and
          	// height attributes; any other layout leaves the captcha unmatched.
          	Pattern pat1 = Pattern.compile("   <img src=\"/data/ready/usr/(.*)\" ALT=\"Security Code\" width=\"216\" height=\"108\">");
            // Captures the rest of the line after each <option>, closing tags included.
            Pattern pat2 = Pattern.compile("<option>(.*)");
            Pattern pat3 = Pattern.compile("<input type=\"HIDDEN\" name=\"(.*)\" value=\"(.*)\">");
          
            try {
            	
                postRequest.setEntity(new UrlEncodedFormEntity(payload));
                
                HttpResponse response = client.execute(postRequest);
                ResponseHandler<String> reshand = new BasicResponseHandler();
                String s = reshand.handleResponse(response);
                
                Matcher matcher = pat1.matcher(s);
                matcher.find();
                // With no match, group(1) throws IllegalStateException, handled below by turning
                // the pair list into a single failure marker.
                CAPTCHA = matcher.group(1);
                
                matcher = pat2.matcher(s);
                while(matcher.find()) {
	                // Only labels containing "at 06 UTC" are kept, so the list shown can be empty.
	                if (matcher.group(1).contains("at 06 UTC")) {
	                    cycles.add(matcher.group(1));
	                }
                }
                
            	matcher = pat3.matcher(s);
            	while(matcher.find()) {
            		// The non-short-circuit | evaluates all three equals calls but gives the same
            		// result as ||; only these three hidden fields are forwarded.
            		if ((matcher.group(1)).equals("metfil") |
	                    (matcher.group(1)).equals("metdir")  |
	                    (matcher.group(1)).equals("proc")  ) {
            			payload.add(new BasicNameValuePair(matcher.group(1), matcher.group(2)));
            		}
                }
                
            } catch (UnsupportedEncodingException e) {
	            // writing exception to log
	            e.printStackTrace();
	            Log.d("EXEC","UnsupportedEncodingException");
            } catch (ClientProtocolException e) {
	            // writing exception to log
	            e.printStackTrace();
	            Log.d("EXEC","ClientProtocolException");
            } catch (IOException e) {
	            // writing exception to log
	            e.printStackTrace();
	            Log.d("EXEC","IOException");
	            // No reply from the server: reported as a NOAA server failure too.
	            payload.clear();
	            // Clearing first puts the marker at index 0, which is where onPostExecute looks.
	            payload.add(new BasicNameValuePair("NOAA", "DOWN"));
			} catch (IllegalStateException e) {
				  e.printStackTrace();
	              Log.d("EXEC","IllegalStateException");
	              // No captcha in the response: reported as a NOAA server failure.
	              payload.clear();
				  payload.add(new BasicNameValuePair("NOAA", "DOWN"));
		    } catch (Exception e) {
	            // writing exception to log
	            e.printStackTrace();
            }
            
            // Runs on every path, including after a caught failure, so the stored URL ends with
            // whatever CAPTCHA holds at that point.
            Globals.setCaptchaURL(context.getString(R.string.datasource_server) + "/data/ready/usr/" + CAPTCHA);
			return payload;
            
        }

        protected void onPostExecute(List<NameValuePair> payload) {
        	
	    	// primero comprobamos si el servidor NOAA está caído
        	NameValuePair pair = payload.get(0);
	    	if ((pair.getName() == "NOAA")&&(pair.getValue() == "DOWN")) {
	    		// NOAA down; la aplicación no va a poder funcionar. Exit
	    		String text = context.getString(R.string.noaa_down);
	    		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	    		getChart.finish();
	    		return;
	    	}

        	// Kept in a field because GetCaptchaTask later hides this list.
        	cyclesList = (ListView) getChart.findViewById(R.id.cyclesList);
        
            ArrayAdapter<String> arrayAdapter =  new ArrayAdapter<String>(cyclesList.getContext(), android.R.layout.simple_list_item_1, cycles); 
            cyclesList.setAdapter(arrayAdapter);
                
            ImageView image1 = (ImageView) getChart.findViewById(R.id.imageView1);     
            // The image view stays hidden until GetCaptchaTask puts the captcha in it.
            image1.setVisibility(View.GONE);
            
            cyclesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	
                    TextView row = (TextView) v;
                    
                    // Disabling and dimming the list stops another tap from appending a second
                    // full set of pairs while the captcha is fetched.
                    cyclesList.setEnabled(false);                     
                    cyclesList.setAlpha(0.5f);
                    
                    String str_date = row.getText().toString();
                    Log.d("METDATE!",str_date);
  
                    // Fixed chart settings are appended to the same list that came from the cycles
                    // step.
                    payload.add(new BasicNameValuePair("gsize", "96"));
                    payload.add(new BasicNameValuePair("type", "user"));
                    payload.add(new BasicNameValuePair("nhrs", "192"));
                    payload.add(new BasicNameValuePair("wndtxt", "2"));
                    payload.add(new BasicNameValuePair("textonly", "No"));
                    payload.add(new BasicNameValuePair("pdf", "No"));
                    payload.add(new BasicNameValuePair("Field1", "FLAG"));
                    payload.add(new BasicNameValuePair("Field2", "FLAG"));
                    payload.add(new BasicNameValuePair("Field3", "FLAG"));
                    payload.add(new BasicNameValuePair("Field4", "FLAG"));
                    payload.add(new BasicNameValuePair("Field5", "PBLH"));
                    payload.add(new BasicNameValuePair("Field6", "TCLD"));
                    payload.add(new BasicNameValuePair("Field7", "TPP6"));
                    payload.add(new BasicNameValuePair("Field8", "CAPE"));
                    payload.add(new BasicNameValuePair("Field9", "T02M"));
                    payload.add(new BasicNameValuePair("Field10", " "));
                    payload.add(new BasicNameValuePair("Level1", "0"));
                    payload.add(new BasicNameValuePair("Level2", "5"));
                    payload.add(new BasicNameValuePair("Level3", "7"));
                    payload.add(new BasicNameValuePair("Level4", "9"));
                    payload.add(new BasicNameValuePair("Level5", "0"));
                    payload.add(new BasicNameValuePair("Level6", "0"));
                    payload.add(new BasicNameValuePair("Level7", "0"));
                    payload.add(new BasicNameValuePair("Level8", "0"));
                    payload.add(new BasicNameValuePair("Level9", "0"));
                    payload.add(new BasicNameValuePair("Level10", "0"));
                    // metdate is the tapped row's text, one of the "at 06 UTC" labels.
                    payload.add(new BasicNameValuePair("metdate", str_date));
                    
                    // GetResultsTask reads its pairs from Globals rather than from this list.
                    Globals.setPayload(payload);
                    
                    new GetCaptchaTask(payload).execute("NULL");

           
               }
                
            });
        	
        }       
        
    }

    /**
     * Downloads the captcha image in the background, then swaps the cycle list for the captcha
     * entry form.
     */
    private class GetCaptchaTask extends AsyncTask<String, Void, List<NameValuePair>> {
    	List<NameValuePair> payload;
        Bitmap imagenContent=null;
        /**
         * Read when the task is constructed, which is after GetCyclesTask stored the URL.
         */
        String url = Globals.getCaptchaURL();
       

        public GetCaptchaTask(List<NameValuePair> pairs) {
        	payload = pairs;
        }
        
        protected List<NameValuePair> doInBackground(String... nothing) {
        	
        	Log.d("GetDataTask",url);

    		try {
    		
    			InputStream in = new URL(url).openStream();
    			// decodeStream returns null when the bytes cannot be decoded, and the image view
    			// then shows nothing.
    			imagenContent = BitmapFactory.decodeStream(in);
    			in.close();
    		
    		} catch (Exception e) {

                  // Opening a URL stream reports an HTTP 404 as FileNotFoundException, hence the
                  // separate branch.
                  if (e instanceof FileNotFoundException) 
                  {
                        // Log.e throws on a null message, and getMessage() may return null, hence
                        // the + "".
                        Log.e("404 Not found", e.getMessage() + "");

                   } 
                  else 
                  {
                        Log.e("Error", e.getMessage() + "");
                        e.printStackTrace();
                   }

            }
    		
    		
        	// The pairs are returned unchanged whether the download worked or not.
        	return payload;
            
        }

        protected void onPostExecute(List<NameValuePair> payload) {
        	
            // Make all controls visible
            final Button btn_validar = (Button) getChart.findViewById(R.id.button1);
            final EditText form = (EditText) getChart.findViewById(R.id.editText1);
            ImageView captchaImage = (ImageView) getChart.findViewById(R.id.imageView1);
            final TextView leyenda = (TextView) getChart.findViewById(R.id.textView1);
            leyenda.setText(context.getString(R.string.introduce_captcha));
            cyclesList.setVisibility(View.GONE);
            captchaImage.setVisibility(View.VISIBLE);
            btn_validar.setVisibility(View.VISIBLE);
            form.setVisibility(View.VISIBLE);
            form.requestFocus();
            
            // Show the image
            captchaImage.setImageBitmap(imagenContent);

            
            // Listener on the Button to send data back and start chain of events
            btn_validar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	
                    // The typed code goes in as password1; because the button is disabled right
                    // after, each shown form adds it once.
                    payload.add(new BasicNameValuePair("password1", form.getText().toString()));
                    // Takes no arguments; the task reads its pairs from Globals.
                    new GetResultsTask().execute("NULL");
                    
                    // una vez enviado, botón y editText se deshabilitan para evitar multiples webservices
                    btn_validar.setEnabled(false);
                    form.setEnabled(false);
                    leyenda.setEnabled(false);
                    
                }

            });
        	
        }
        
    }

    /**
     * Posts the stored pairs to metgram2.pl and extracts the chart image path. It returns false
     * when the reply has no chart tag, which is taken as a wrong code, or when the post fails.
     */
    private class GetResultsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Chart path from the reply, relative to the server; set in the background and read in
         * onPostExecute.
         */
        String mgramUrl;
        
    	public GetResultsTask() {

    	}

        protected Boolean doInBackground(String... nothing) {

            String url = context.getString(R.string.datasource_server) + "/ready2-bin/metgram2.pl";
        	List<NameValuePair> pairs = Globals.getPayload();
        	
        	// Deleting parameters x & y before sending
        	List<NameValuePair> newPayload = new ArrayList<NameValuePair>(2);
        	// Every pair named x or y is dropped before posting; all others keep their order.
        	for (NameValuePair pair : pairs) {
        		if (!(pair.getName().equals("x")) && !(pair.getName().equals("y"))) {
        			newPayload.add(pair);
        		}
        	}
        	
	        HttpClient client = new DefaultHttpClient();
	        HttpPost postRequest = new HttpPost(url);
	          
	        // Compile regular expression to get meteogram url
            Pattern pat = Pattern.compile("<img src=\"(.*)\" ALT=\"meteorogram\">");
	            
	        try {
	        	postRequest.setEntity(new UrlEncodedFormEntity(newPayload));
	
	            HttpResponse response = client.execute(postRequest);
	            ResponseHandler<String> reshand = new BasicResponseHandler();
	            String s = reshand.handleResponse(response);
	            
	            Matcher matcher = pat.matcher(s);
	            // For <img src="/p/c.gif" ALT="meteorogram"> the group is "/p/c.gif"; with no such
	            // tag, group(1) throws IllegalStateException.
	            matcher.find();
	            mgramUrl = matcher.group(1);

	        } catch (IllegalStateException e) {
	        	// No meteorogram in the response: treated as a wrong captcha
	              Log.d("Meteorograma",context.getString(R.string.wrong_captcha));
	              e.printStackTrace();
	              // A missing chart tag is treated as a wrong code.
	              return false;
	         } catch (IOException e) {
	              // writing exception to log
	              e.printStackTrace();
	              // IOException also covers ClientProtocolException and the HttpResponseException
	              // BasicResponseHandler throws for a status of 300 or above.
	              return false;
	         }

            return true;
            
        }

        protected void onPostExecute(Boolean rv) {
        	
        	// Lanzar visión de mgrama en navegador web
        	if (rv) {
                // The server address and the scraped path are joined as they are and handed to
                // whatever app handles ACTION_VIEW.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.datasource_server) + mgramUrl));
                getChart.startActivity(intent);
                
        	} else {
        		String text = context.getString(R.string.wrong_captcha);
        		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        		// Any failure shows the wrong-captcha message and closes the activity.
        		getChart.finish();
        	}
               
        }

    }
    
}
