/*
 * Asks an HTTP endpoint whether this app may be used and hands the answer to a listener on the
 * thread that created the object. The constructor computes the app identity hash via AppSignature
 * and builds the handler. setUrl and setSdkId come before sendRequest, which runs a GET on a new
 * thread with the hash and id as headers. Every outcome goes through sendMessage to CustomHandler.
 * It calls the listener with an ErrorCode first and either an AuthStatus, the HTTP status or null
 * second.
 */
package com.ellaza.mapdal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthVerify {
    private final static String TAG = "[" + AuthVerify.class.getSimpleName() + "]";
    /**
     * The first argument receives one of the ErrorCode values, not an HTTP status.
     */
    public interface OnAuthorityListener{
        public void onAuthority(int respCode,Object obj);
     }
    public interface StatusCode{
        int authSuccess = 200;
        int authFail = 403;
        int cannotFindUrl = 404;
        int serverError = 500;
        int paramsMissing = 601;
    }
    public static class ErrorCode{
        static final public int noError = 0;
        static final public int netError = 1;
        static final public int jsonError = 2;
        static final public int otherError = 3;
    }
	private String mUrl = null;
    private String mApiKey = null;
    private String mId = null;
    /**
     * Computed once in the constructor and sent as the "am" header with every request.
     */
    private String mAm = null;
    private OnAuthorityListener mListener = null;
    
    private Handler mHandler = null;
    public AuthVerify(Context context){
    	mAm = AppSignature.getAmMd5(context);
    	// The handler binds to the looper of the constructing thread, so the object must be built
    	// on a thread that has one; results are delivered there.
    	mHandler = new CustomHandler(this);
    }
    
    public void setUrl(String url) {
    	mUrl = new String(url);
    }
    
    public void setSdkId(String id) {
    	mId = new String(id);
    }

	public void setOnAuthorityListener(OnAuthorityListener listener){
		mListener = listener;
	}
    
	public void sendRequest() {
	
	      new Thread(new Runnable() {
	           
	           public void run() {
	             HttpClient client = null;
	             HttpResponse response = null;
	             try {
						client = new DefaultHttpClient();  
						// The query is joined by plain concatenation, so a url that already holds
						// a query string would get a second "?".
						String url = mUrl + "?ak=" + mApiKey; 
						HttpGet get = new HttpGet(url);
						
						get.addHeader("am", mAm);
						get.addHeader("id", mId);
					                         
					    response = client.execute(get); 
					    int resCode = response.getStatusLine().getStatusCode();
						// Only HTTP 200 is parsed. Any other status, e.g. 404, is reported as
						// netError with that status boxed as an Integer in obj.
						if (resCode == 200) {
							HttpEntity restEntity = response.getEntity();
							String result = EntityUtils.toString(restEntity);
			
							JSONObject object = new JSONObject(result);
							
							// Both keys are required, and a missing one throws JSONException,
							// which reaches the listener as jsonError with null. code arrives as a
							// string, so {"code":"200","message":"ok"} becomes AuthStatus(200,
							// "ok") with noError.
							String code = object.getString("code");
							String message = object.getString("message");
		                    int authCode = Integer.parseInt(code);
		                    AuthStatus oj = new AuthStatus(authCode, message);
		                    
		                    sendMessage(ErrorCode.noError, oj);

						}else {
		                    sendMessage(ErrorCode.netError, resCode);
		                }
					
	              } catch (JSONException e) {
	            	  sendMessage(ErrorCode.jsonError, null);
	                  e.printStackTrace();
	              } 
	              catch (ClientProtocolException e) {
	            	  sendMessage(ErrorCode.otherError, null);
	                  	e.printStackTrace();
	              }catch (IOException e) {
	            	  sendMessage(ErrorCode.otherError, null);
	                  e.printStackTrace();
	              }
	            }
	        }).start();
	}
	public static class AuthStatus{
		public int code;
		public String mesage;
		public AuthStatus(int c,String m){
			code = c;
			mesage = m;
		}
	}
    /**
     * Called from the worker thread; the handler moves delivery onto its own looper.
     */
    private void sendMessage(int what, Object obj)
    {
        Message message = mHandler.obtainMessage();
        message.what = what;
        message.obj = obj;
        mHandler.sendMessage(message);
    }
    
    static class CustomHandler extends Handler{
    	/**
    	 * The weak reference lets the AuthVerify be collected while a request is running;
    	 * handleMessage then drops the result.
    	 */
    	private WeakReference<AuthVerify > mWeakReference=null;
    	public CustomHandler(AuthVerify verify) {
    		mWeakReference = new WeakReference<AuthVerify>(verify);
		}
    	
    	public void handleMessage(Message msg){
    		AuthVerify verify = mWeakReference.get();
    		if (verify == null) {
				return;
			}
    		// The listener is read at delivery time, so one set after sendRequest but before the
    		// reply still receives it; with none set the result is discarded.
    		if (verify.mListener !=null) {
				verify.mListener.onAuthority(msg.what, msg.obj);
			}
    	}
    }
}
