package com.bririvo.app.DeployBonitaResources;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * This class manages the connection to a Bonita BPM engine.
 * This is a parent class that must be extended by a specific resource type.
 */
public class BonitaEngineConnection {

	private static final String X_BONITA_API_TOKEN_NAME = "X-Bonita-API-Token";
	private static final String JSESSIONID_NAME         = "JSESSIONID";
	
	protected HttpCookie jSessionId    = null;
	protected HttpCookie xBonitaApiToken = null;
	CookieManager cookieMgr      = null;
	private   String boundary    = "";
	
	ConfigItem item = null;


	// This is a pure virtual function.  Every child class must implement it.
	// This function will be called to push the resource to the Bonita BPM engine.
	//
	public boolean deployItem(boolean overwrite) {
		println ("The child class has not defined a virtual function to deploy this resource.");
		return false;
	}
	
	// This is a pure virtual function.  Every child class must implement it.
	// The child class should return the URI that will be used to push a
	// resource to the Bonita BPM engine.
	//
	public String getDeployURI() {
		println ("The child class has not defined a virtual function to get the deploy URI.");
		return "";
	}

	
	/**
	 * item supplies the base URL and credentials and must be non-null before any request.
	 */
	BonitaEngineConnection (ConfigItem item)
	{
		this.item = item;
	}
	
	public void println (String str)
    {
    	String className = "";
    	
    	if (App.showClassNameOnConsole) {
	    	Class<? extends Object> the_class = this.getClass();
	    	className = the_class.getName() + ": ";
	    }
    	System.out.println(className + str);
    }
    
	
	
	// Call this prior to logging in
	public void setSessionCookieManager ()
	{
		// Installed as the JVM-wide default handler, so every HttpURLConnection in the process
		// stores and sends these session cookies automatically. ACCEPT_ALL takes cookies from any
		// host.
		cookieMgr = new CookieManager();
        cookieMgr.setCookiePolicy (CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault (cookieMgr);
    }	
	
	
	// Call this when the session is finished; it also drops the session cookies
	public void releaseSessionCookieManager ()
	{
		// Clearing the default stops later connections from sending this session's cookies.
		CookieHandler.setDefault (null);
		cookieMgr  = null;
		jSessionId = null;
		xBonitaApiToken = null;
	}
	
	
	// This makes a call to the Bonita Engine.
    // On input:
	//     url_str is everything following the base url.  For example: "/API/identity/group"

	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaRequest (String url_str, String req_type, File file, boolean add_bonita_token)
	{
		// A new boundary is made for each multipart request. It is stored in a field because the
		// body writer in the other overload reads it.
		boundary = "===" + "DeployBonitaResourcesClient" + System.currentTimeMillis() + "===";
		return bonitaRequest (url_str, req_type, "multipart/form-data; boundary=" + boundary, null, file, add_bonita_token);
	}

	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaRequest (String url_str, String req_type, String content_type, String content, boolean add_bonita_token)
	{
		return bonitaRequest (url_str, req_type, content_type, content, null, add_bonita_token);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaRequest (String url_str, String req_type, String content_type, String content, File file, boolean add_bonita_token)
	{
	      HttpURLConnection con = null;
	      
	      // url_str is only the path suffix. For example, "/loginservice" is appended to the
	      // item's base engine URL.
	      url_str = item.getBase_engine_url () + url_str;
	      try {
		      URL url = new URL(url_str);
		      con = (HttpURLConnection) url.openConnection();
		      con.setRequestMethod(req_type);
		      con.setRequestProperty("Connection", "Keep-Alive");
		      con.setRequestProperty("Cache-Control", "no-cache");
		      // Requires a login() that captured the X-Bonita-API-Token cookie; with a null token
		      // this line throws.
		      if (add_bonita_token)
		    	  con.setRequestProperty (X_BONITA_API_TOKEN_NAME, xBonitaApiToken.getValue());
		      if (content_type != null)
                  con.setRequestProperty("Content-Type", content_type);
		      // Connect and read each time out after 5000 ms.
		      con.setConnectTimeout(5000);
		      con.setReadTimeout(5000);
	      }
	      catch (MalformedURLException e) {
	    	  println ("Invalid URL: " + url_str);
	    	  println ("    Error message: " + e.getMessage());
	    	  con = null;
	      } catch (ProtocolException e) {
	    	  println ("Failed to set request method to " + req_type + " for " + url_str);
	    	  println ("    Error message: " + e.getMessage());
	    	  con = null;
	      } catch (IOException e) {
	    	  println ("Unable to establish connection with " + url_str);
	    	  println ("    Error message: " + e.getMessage());
	    	  con = null;
	      }
	      // A body is sent only when content or file is given; if both are set, only content is
	      // written.
	      if ((con != null) &&
	    		  ((content != null) || (file != null)))
	      {
	    	  con.setDoOutput(true);

	    	  try {
	    		  if (content != null)
	    		  {
	    			  // Uses the platform default charset, while the content type may declare
	    			  // UTF-8.
	    			  OutputStreamWriter body = new OutputStreamWriter(con.getOutputStream());

	    			  body.write (content);
	    			  body.flush();
	    		  }
	    		  else if (file != null)
	    		  {
	    			  DataOutputStream data_body = new DataOutputStream(con.getOutputStream());
		              PrintWriter writer = new PrintWriter(data_body);
		              String fname = file.getName();
		               
		              // Send normal param.
		              writer.append("--" + boundary).append("\r\n");
		              writer.append("Content-Disposition: form-data; name=\"name\"").append("\r\n");
		              writer.append("\r\n");
		              writer.append(fname).append("\r\n");
		              // The writer must be flushed before raw bytes go to data_body, because both
		              // write to the same stream and buffered text would otherwise come after the
		              // file bytes.
		              writer.flush();
		               
		              // Send file to the body
		              writer.append("--" + boundary).append("\r\n");
		              writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fname +"\"")
		                    .append("\r\n");
		              // Content type is guessed from the file name's extension.
		              writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fname))
		                    .append("\r\n");
		              writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		              writer.append("\r\n");
		              writer.flush();
		               
		              try (FileInputStream inputStream = new FileInputStream(file)) {
		                 byte[] buffer = new byte[4096];
		                 int bytesRead = -1;
		                 while ((bytesRead = inputStream.read(buffer)) != -1) {
		                    data_body.write(buffer, 0, bytesRead);
		                 }
		                 data_body.flush();
		              }
		               
		              writer.append("\r\n");
		              writer.flush();
		              
		              // Close the multipart body
		              writer.append("\r\n").flush();
		              // The closing delimiter adds "--" after the boundary; closing the writer
		              // also closes the request stream.
		              writer.append("--" + boundary + "--").append("\r\n");
		              writer.close();
	    		  }
	    	  }
	    	  catch (IOException e) {
		    	  println ("Failed to write the body of the request");
		    	  println ("    Error message: " + e.getMessage());
		    	  // A failed body write returns null, so callers treat it like a failed
		    	  // connection; disconnecting releases its request stream.
		    	  con.disconnect();
		    	  con = null;
	    	  }
	      }

	      return con;
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaDelete (String url_str)
	{
		return bonitaDelete(url_str, null, null, false);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaDelete (String url_str, String content_type, String content, boolean add_bonita_token)
	{
		return bonitaRequest (url_str, "DELETE", content_type, content, add_bonita_token);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaGet (String url_str)
	{
		return bonitaGet(url_str, null, null, false);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaGet (String url_str, String content_type, String content, boolean add_bonita_token)
	{
		return bonitaRequest (url_str, "GET", content_type, content, add_bonita_token);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaPost (String url_str)
	{
		return bonitaPost(url_str, null, null, false);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaPost (String url_str, String content_type, String content, boolean add_bonita_token)
	{
		return bonitaRequest (url_str, "POST", content_type, content, add_bonita_token);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaPost (String url_str, File file, boolean add_bonita_token)
	{
		return bonitaRequest (url_str, "POST", file, add_bonita_token);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaPut (String url_str)
	{
		return bonitaPut(url_str, null, null, false);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public HttpURLConnection bonitaPut (String url_str, String content_type, String content, boolean add_bonita_token)
	{
		return bonitaRequest (url_str, "PUT", content_type, content, add_bonita_token);
	}
	
	
	/**
	 * Returns the body with line breaks removed, or null on any non-200 status or read error.
	 * getResponseCode is what actually sends the request.
	 */
	public String getBonitaResponse (HttpURLConnection con)
	{
		String result;
		int httpResult = 0;
	      String inputLine;

	      result = null;
	      
	      // Pull the information
	      if (con != null)
	      {
		      try {
			      // If this fails, httpResult stays 0 and the non-200 branch below reports it.
			      httpResult = con.getResponseCode();
		      }
		      catch (IOException e) {
			      println ("Failed to get the response code");
			      println ("    Error message: " + e.getMessage());
		    	  result = null;
		      }
	            	  
		      // First check if we can grab the elements
		      if (httpResult == HttpURLConnection.HTTP_OK) {
		         StringBuffer sb = new StringBuffer();
		         InputStream is = null;
		         try {
		        	 is = new BufferedInputStream(
		                                con.getInputStream());
		        	 BufferedReader br = new BufferedReader(new InputStreamReader(is));
		        	 while ((inputLine = br.readLine()) != null) {
	                    sb.append(inputLine);
	                 }
		        	 result = sb.toString();
		         } catch (Exception e) {
		        	 println ("Error reading InputStream");
		             result = null;
		         } finally {
		            if (is != null) {
		               try {
		                  is.close(); 
		               } catch (IOException e) {
		            	   println ("Error closing InputStream");
		               }
		            }
		         }
		      }
		      else {
		    	  println ("Failed to get response data from " + con.getURL().toString() + ", HTTP response status: " + httpResult);
		    	  result = null;
		      }
	      }
	      return result;
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	public boolean getAllResponseCookies (HttpURLConnection con)
	{
		return getAllResponseCookies (con, false);
	}
	
	
	// The user has to call these 
	// setSessionCookieManager()
	// login()
	// Ideally this would be called right after the bonitaRequest completes
	public boolean getAllResponseCookies (HttpURLConnection con, boolean display_cookies)
	{
		if (con != null)
		{
	    	String resp_str;
	    	
         	// The body is read first so the response is complete and its cookies are already in
         	// the cookie store.
         	resp_str = getBonitaResponse (con);

			// Bonita can answer a bad login with this text in the body, so the text is treated as
			// a failure.
			if ((resp_str == null) || resp_str.contains ("Unable to log in"))
			{
	        	if (resp_str != null)
	        	{
	        		println ("Login failed. Invalid username and/or password.");
	        		return false;
	        	}
	    		return false;
			}

	    	// Needs cookieMgr, so setSessionCookieManager must have been called.
	    	CookieStore cookieJar =  cookieMgr.getCookieStore();
	    	
	    	List<HttpCookie> cookies =  cookieJar.getCookies();
		    int cookie_num = 0;
		    for (HttpCookie cookie : cookies) {
		    	// Names are compared case-insensitively. The store may hold cookies from earlier
		    	// responses, so the last matching cookie wins.
		    	if (cookie.getName().toLowerCase().equals(X_BONITA_API_TOKEN_NAME.toLowerCase()))
		    		xBonitaApiToken = cookie;
		    	else if (cookie.getName().toLowerCase().equals(JSESSIONID_NAME.toLowerCase()))
		    		jSessionId = cookie;
		    	cookie_num++;
		    	if (display_cookies)
		    		println ("Cookie " + cookie_num + ": name=" + cookie.getName()
		    			+ "; value=" + cookie.getValue()
		    			+ "; domain=" + cookie.getDomain()
		    			+ "; path=" +  cookie.getPath());
		    }
		    return true;
	       }
		else println ("Unable to retrieve cookies because the HttpURLConnection is null.");
		return false;
	}
	
	
	// Sets up the session cookie manager, then posts the credentials
	public boolean login()
	{
		boolean ret_val = true;
		String  encoded_login_body = "";
		String  encoded_name = "";
		String  encoded_pwd = "";

		try {
			// Values are URL-encoded for the form body. UTF-8 is always supported by Java, so the
			// catch is not expected to run.
			encoded_name = URLEncoder.encode(item.getAuth().getName(), "UTF-8");
			encoded_pwd  = URLEncoder.encode(item.getAuth().getPwd(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
        	println ("Unsupported encoding.");
        	ret_val = false;
		}
		encoded_login_body = "username=" + encoded_name + "&password=" + encoded_pwd  + "&redirect=false&redirectUrl=";

		if (ret_val)
		{
			setSessionCookieManager (); 
			// No API token is sent because the token does not exist until this response's cookies
			// are read.
			HttpURLConnection con = bonitaPost ("/loginservice", "application/x-www-form-urlencoded", encoded_login_body, false);
			ret_val = getAllResponseCookies (con);
		}
		return ret_val;
	}
	
	
	// The user has to call login() first
	public boolean logout()
	{
		int httpResult = 0;
		boolean ret_status = true;
		HttpURLConnection con = bonitaGet("/logoutservice");
		// Pull the information
		if (con != null)
		{
			try {
				httpResult = con.getResponseCode();
			} catch (IOException e) {
				println ("Failed to get the response code during logout");
				println ("    Error message: " + e.getMessage());
				ret_status = false;
			}
			// check if we can grab the information
			if (httpResult != HttpURLConnection.HTTP_OK)
				ret_status = false;
		}
		else ret_status = false;

		// Always release
		releaseSessionCookieManager ();
		// Session state is released even when logout fails, so login() must be called again before
		// further requests.
		return ret_status;
	}
	
	
	public boolean pauseBpm (int tenant_id)
	{
		return pauseBpm (tenant_id, true);
	}
	
	
	public boolean resumeBpm (int tenant_id)
	{
		return pauseBpm (tenant_id, false);
	}
	
	
	private boolean pauseBpm (int tenant_id, boolean pause)
	{
		boolean ret_val = false;
		String resp_str;
		// The paused flag is sent as a JSON string, "true" or "false".
		HttpURLConnection con = bonitaPut( getTenantControlUrl(tenant_id), "application/json;charset=UTF-8", "{\"paused\":\"" + pause + "\"}", true);
		if (con != null)
		{
			resp_str = getBonitaResponse (con);
			if (resp_str != null)
			{
				// Check if paused
				con = bonitaGet (getTenantControlUrl(tenant_id));
				if (con != null)
				{
					resp_str = getBonitaResponse (con);
					if (resp_str != null)
					{
						Gson json_parser = new Gson ();
						PauseResponse pause_resp = null;
						try {
							pause_resp = json_parser.fromJson(resp_str, PauseResponse.class);
						} catch (JsonSyntaxException e) {
				        	println ("Unable to parse the pause bpm response.");
				        	println ("    Error: " + e.getMessage());
				        	pause_resp = null;
						}
						if ((pause_resp != null) && ((pause && pause_resp.isBpmPaused()) || 
							((!pause) && (!pause_resp.isBpmPaused()))))
							ret_val = true;
					}
				}
			}
		}
		return ret_val;
	}
	
	
	private String getTenantControlUrl (int tenant_id)
	{
		// For example, tenant 1 gives "/portal/custom-page/API/system/tenant/1", to be appended to
		// the base URL.
		return "/portal/custom-page/API/system/tenant/" + tenant_id ;
	}

}
