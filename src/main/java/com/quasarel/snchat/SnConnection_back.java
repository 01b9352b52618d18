/*
 * Does the same job as SnConnection on the AsyncTask model. doInBackground() connects, sends the
 * RQS session frame, starts the keepalive thread and splits the stream into frames ending in 0xff,
 * passing each through publishProgress() to onProgressUpdate() on the UI thread. The keepalive
 * sends QEP only when no frame has arrived for 140 s, judged by lastTime, and runs while
 * intervaling is true. Only the MSC and FRQ commands are handled. snDisConnection() stops the
 * keepalive and sends OUT, and onCancelled() also closes the streams and socket.
 */
package com.quasarel.snchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quasarel.snchat.menu.MenuChatting;
import com.quasarel.snchat.menu.MenuChattingRoom;
import com.quasarel.snchat.menu.MenuFriends;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

public class SnConnection_back extends AsyncTask<Void, byte[], Boolean>{
	
	private long checkIntervalTime = 150000;
	private Context context;
	public boolean intervaling;
	private OutputStream nos;
    private InputStream nis;
    public Socket nsocket;
    private long lastTime;
	
	public SnConnection_back(Context context){
		this.context = context;
		intervaling = true;
	}
	
	public void intervalCheck(){
        new Thread(new Runnable() {
            public void run() {
            	try {
		  	   			Thread.sleep(checkIntervalTime);
		  	   		} catch (InterruptedException e) {
		  	   			e.printStackTrace();
		  	   		}
            	while(intervaling == true){
            		long curTime = System.currentTimeMillis()/1000;
                	
            		long itv = curTime - lastTime;
            		// Example: last frame at t=100 s and a wake at t=250 s give 150 ≥ 140, so QEP
            		// is sent; a frame at t=200 s gives 50 and nothing is sent. Sending QEP does
            		// not reset lastTime, so each later wake sends again until a frame arrives.
            		if(itv >= 140){
    					SendDataToNetwork((char)1+"QEP"+(char)1);
    				}
            		try {
    		  	   			Thread.sleep(checkIntervalTime);
    		  	   		} catch (InterruptedException e) {
    		  	   			e.printStackTrace();
    		  	   		}
            	}
            }
        }).start();
	}
	
	@Override
    protected Boolean doInBackground(Void... params) { //This runs on a different thread
       boolean result = false;
       Log.i("AsyncTask", "doInBackground: start");
       try {
            Log.i("AsyncTask", "doInBackground: Creating socket");
            InetSocketAddress sockaddr = new InetSocketAddress(SnConfig.MSG_URL, SnConfig.MSG_PORT);
            nsocket = new Socket();
            nsocket.connect(sockaddr, 7000);

            if (nsocket.isConnected()) {
                nis = nsocket.getInputStream();
                nos = nsocket.getOutputStream();
                Log.i("AsyncTask", "doInBackground: Socket created, streams assigned");
                Log.i("AsyncTask", "doInBackground: Waiting for inital data...");
                
                setSession();
				
				intervalCheck();
                
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                int read = nis.read(buffer, 0, 4096); //This is blocking
                // Ends only when the server closes the stream (read returns -1) or an exception is
                // thrown; intervaling is not checked here.
                while(read != -1){
                    byte[] tempdata = new byte[read];
                    System.arraycopy(buffer, 0, tempdata, 0, read);
                    // a message ends with 0xff: hand on each whole one, keep the rest for the next read
                    for(byte b : tempdata){
                        pending.write(b);
                        if(b == (byte)0xff){
                            publishProgress(pending.toByteArray());
                            pending.reset();
                        }
                    }
                    Log.i("AsyncTask", "doInBackground: Got some data");
                    read = nis.read(buffer, 0, 4096); //This is blocking
                }
            }
        }
        catch (IOException e) {
        	
            e.printStackTrace();
            Log.i("AsyncTask", "doInBackground: IOException");
            // The task returns true only when an exception ended it, and false after a normal end
            // of stream.
            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i("AsyncTask", "doInBackground: Exception");
            result = true;
        }
        finally{
        	try {
        		 if(nis != null) nis.close();
                 if(nos != null) nos.close();
                 nsocket.close();
        	} catch (IOException e) {
	   	  	   			e.printStackTrace();
	   	  	   		}catch (Exception e) {
			   	  	   e.printStackTrace();
			   	  	}
            Log.i("AsyncTask", "doInBackground: Finished");
        }
    return result;
    }
	
	/**
	 * Unlike SnConnection, it checks no flag and always calls SendDataToNetwork() with the stored
	 * user_id and token.
	 */
	private void setSession(){
		lastTime = System.currentTimeMillis()/1000;
		SharedPreferences sharedP = PreferenceManager.getDefaultSharedPreferences(context);
		String ut = sharedP.getString("token", "");
    	String uid = sharedP.getString("user_id", "");
    	
    	String userInfoText = "user_id="+uid+"&agent_type="+SnConfig.AGENT_TYPE+"&token="+ut;
    	SendDataToNetwork((char)1+ "RQS" + (char)1 + userInfoText);
	}
	
	public void SendDataToNetwork(String cmd) {
        try {
            if (nsocket.isClosed()) {
                Log.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");
            }
            else {
                Log.i("AsyncTask", "SendDataToNetwork: Writing received message to socket");
                ByteBuffer bytes = ByteBuffer.allocate(cmd.getBytes().length+2);
				bytes.put((byte)0x0);
				bytes.put(cmd.getBytes());;
				bytes.put((byte)0xff);

                nos.write(bytes.array());
				nos.flush();
            }
        }
        catch (Exception e){
            Log.i("AsyncTask", "SendDataToNetwork: Message send failed. Caught an exception");
        }
    }
    
    @Override
    protected void onProgressUpdate(byte[]... values) {
    	
    	if (0 < values.length) {
        Log.i("AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
		lastTime = System.currentTimeMillis()/1000;
		
		if(values[0].length >=7){
		    
		    lastTime = System.currentTimeMillis()/1000;
	    	String rData = new String(values[0]);
	    	// Characters 2..4 hold the command; for MSC the payload runs from index 6 up to, but
	    	// not including, the closing 0xff character.
	    	String cmd = rData.substring(2, 5);
	    	
	    	boolean isNewMsg = false;
	    	
	    	// A message for another room, or one that arrives with no chat room screen open,
	    	// refreshes the chat list and raises the tab alert.
	    	if(cmd.equalsIgnoreCase("MSC")){
	    		if(MenuChattingRoom.curActivity != null){
			    	String room_id = "0";
			    	try {
						String text = rData.substring(6, rData.length() - 1);
						
				    	Map <String, String> dataMap = CommonFunc.getUrlParameters(text);
				    	
				    	room_id = CommonFunc.getMapValue(dataMap, "room_id", "0");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			    	
			    	if(room_id.equalsIgnoreCase( MenuChattingRoom.curActivity.room_id  )){
			    		MenuChattingRoom.curActivity.newMsg();
			    	}else{
			    		isNewMsg = true;
			    	}
		    	}else{
			    	isNewMsg = true;
		    	}
		    	if(isNewMsg == true){
		    		if(MenuChatting.curActivity != null){
				    	MenuChatting.curActivity.list_refresh();
				    }
		    		if(MainTabActivity.curActivity != null){
				    	MainTabActivity.curActivity.alert_noti();
				    }
		    	}
		    	
	    	}else if(cmd.equalsIgnoreCase("FRQ")){
                    if(MenuFriends.curActivity != null){
                            MenuFriends.curActivity.list_refresh();
                    }
            }
		}
    	}
    }
	
	/**
	 * Leaves the socket open, so doInBackground() keeps reading until the server closes the
	 * connection.
	 */
	public void snDisConnection(){
		intervaling = false;
		// sent off the main thread, where a network write fails
		new Thread(new Runnable() {
			public void run() {
				SendDataToNetwork((char)1+ "OUT" + (char)1);
			}
		}).start();
	}
	
	/**
	 * AsyncTask calls this on the UI thread after cancellation. It logs whether each socket field
	 * was ever set, then sends OUT and closes the streams and socket on a new thread.
	 */
	@Override
	protected void onCancelled() {
		intervaling = false;
		
		if( nis == null){
			Log.e("nis", "null");
		}else{
			Log.e("nis", "not null");
		}
		if( nos == null){
			Log.e("nos", "null");
		}else{
			Log.e("nos", "not null");
		}
		if( nsocket == null){
			Log.e("nsocket", "null");
		}else{
			Log.e("nsocket", "not null");
		}
		
		// written and closed off the main thread, where a network write fails
		new Thread(new Runnable() {
			public void run() {
				SendDataToNetwork((char)1+ "OUT" + (char)1);
				try {
					if(nis != null) nis.close();
					if(nos != null) nos.close();
					nsocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
  	   Log.i("AsyncTask", "Cancelled.");
	    super.onCancelled();
	}

}
