/*
 * Keeps one TCP connection to the message server open on background threads and turns the frames
 * it receives into screen updates. execute() connects, sends the RQS session frame and starts the
 * intervalCheck() keepalive thread. It then reads frames and passes each whole one through a
 * Handler to onProgressUpdate() on the thread that called execute(). SendDataToNetwork() builds
 * every outgoing frame as a 0x00 byte, the command text and a 0xff byte. Two flags gate the
 * keepalive and the session frame: is_active is static and shared by every instance, and
 * this_is_active belongs to one instance; reConnectCheck() and snDisConnection() clear both.
 */
package com.quasarel.snchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quasarel.snchat.menu.MenuChatting;
import com.quasarel.snchat.menu.MenuChattingRoom;
import com.quasarel.snchat.menu.MenuFriends;
import com.quasarel.snchat.menu.MenuTalkDetail;
import com.quasarel.snchat.menu.MenuTalkReplyGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

public class SnConnection {
	
	/**
	 * Keepalive period in milliseconds: 150000 ms is 150 seconds, used both for the first wait and
	 * between QEP frames.
	 */
	private long checkIntervalTime = 150000;
	private Context context;
	
	/**
	 * Static, so clearing it through any instance stops the keepalive and the read loop of every
	 * instance, and constructing any new instance sets it back to true.
	 */
	static boolean is_active;
	private boolean this_is_active;
	
	private OutputStream nos;
	private InputStream nis;
	private Socket nsocket;
	private long lastTime;
	
	public SnConnection(Context context){
		this.context = context;
		is_active = true;
	}
	
	/**
	 * Waits one full period before the first check, so the first QEP goes out 150 s after the
	 * call. After that it sends one QEP per period while all three flags are true. A cleared flag
	 * is only seen when the sleep ends, so the thread can outlive a disconnect by up to 150 s.
	 */
	public void intervalCheck(){
        new Thread(new Runnable() {
            public void run() {
            	try {
		  	   			Thread.sleep(checkIntervalTime);
		  	   		} catch (InterruptedException e) {
		  	   			e.printStackTrace();
		  	   		}
            	while(is_active == true && MainApplication.isForeground == true && this_is_active == true){
            			
            			// The resulting frame is 0x00, 0x01, 'QEP', 0x01, 0xff: 7 bytes in all.
            			SendDataToNetwork((char)1+"QEP"+(char)1);
            		try {
            			Thread.sleep(checkIntervalTime);
    		  	   	} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
            	}
            }
        }).start();
		
	}
	
	/**
	 * The values come from the default SharedPreferences and are empty strings when never stored;
	 * nothing is sent unless all three flags are true.
	 */
	private void setSession(){
		lastTime = System.currentTimeMillis()/1000;
		if(is_active == true && MainApplication.isForeground == true && this_is_active == true){
			SharedPreferences sharedP = PreferenceManager.getDefaultSharedPreferences(context);
			String ut = sharedP.getString("token", "");
	    	String uid = sharedP.getString("user_id", "");
	    	
	    	String userInfoText = "user_id="+uid+"&agent_type="+SnConfig.AGENT_TYPE+"&token="+ut;
	    	SendDataToNetwork((char)1+ "RQS" + (char)1 + userInfoText);
		}
	}
	
	/**
	 * Must be called on a thread with a Looper, such as the main thread, because the no-argument
	 * Handler below binds to the calling thread's Looper and onProgressUpdate() then runs there.
	 */
	public void execute() {
		this_is_active = true;
		//for main thread
		 Handler mHandler = new Handler() {
             @Override
             public void handleMessage(Message msg) {
                 super.handleMessage(msg);

                 // hand the received bytes to the main-thread processing
                 onProgressUpdate((byte[]) msg.obj);
             }
         };
        //for sub thread
        
		new Thread(new Runnable() {
            public void run() {
            	try {
            		Log.i("AsyncTask", "doInBackground: Creating socket");
                    InetSocketAddress sockaddr = new InetSocketAddress(SnConfig.MSG_URL, SnConfig.MSG_PORT);
                    nsocket = new Socket();
                    // Waits at most 7000 ms; a timeout throws into the catch blocks, so no session
                    // frame or keepalive is started.
                    nsocket.connect(sockaddr, 7000);
                    
                    if (nsocket.isConnected()) {
                        nis = nsocket.getInputStream();
                        nos = nsocket.getOutputStream();
                        Log.i("AsyncTask", "doInBackground: Socket created, streams assigned");
                        Log.i("AsyncTask", "doInBackground: Waiting for inital data...");
                        
                        setSession();
    					
        				intervalCheck();
                        
                        byte[] buffer = new byte[4096];
                        // Holds the bytes of a frame whose 0xff has not arrived yet, across reads,
                        // because one read can end mid-frame or carry several frames.
                        ByteArrayOutputStream pending = new ByteArrayOutputStream();
                        int read = nis.read(buffer, 0, 4096);
                        // is_active is checked only after a read returns, so clearing it does not
                        // end a blocked read; closing the socket, as snDisConnection() does, makes
                        // the read throw and the finally block runs.
                        while(read != -1 && is_active == true){
                            byte[] tempdata = new byte[read];
                            System.arraycopy(buffer, 0, tempdata, 0, read);

                            // a message ends with 0xff: hand on each whole one, keep the rest for the next read
                            for(byte b : tempdata){
                                pending.write(b);
                                // Example: a read of 'A', 0xff, 'B' hands on the two-byte frame
                                // 'A', 0xff and keeps 'B' in pending until a later 0xff arrives.
                                if(b == (byte)0xff){
                                    Message msg = mHandler.obtainMessage();
                                    msg.obj = pending.toByteArray();
                                    pending.reset();

                                    mHandler.sendMessage(msg);
                                }
                            }
                            Log.i("AsyncTask", "doInBackground: Got some data");
                            
                            read = nis.read(buffer, 0, 4096);
                        }                        
                    }
            	}
            	catch (IOException e) {
            		
                    e.printStackTrace();
                    Log.i("AsyncTask", "doInBackground: IOException");
            	}
            	catch (Exception e) {
                    e.printStackTrace();
                    Log.i("AsyncTask", "doInBackground: Exception");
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
            }
        }).start();
    }
	
	/**
	 * The buffer is sized from the encoded bytes (platform default charset), so multi-byte
	 * characters are counted correctly. Any failure, including a socket not yet created, is only
	 * logged and the frame is dropped.
	 */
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
    
    /**
     * Reads a frame laid out like the outgoing ones: a lead byte, a separator, a three-letter
     * command at indices 2..4, a separator, a query-style payload and the closing 0xff. Frames
     * shorter than 7 bytes only refresh lastTime.
     */
    private void onProgressUpdate(byte[]... values) {
    	
    	if (0 < values.length) {
        Log.i("AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
		lastTime = System.currentTimeMillis()/1000;
		
		if(values[0].length >=7){
		    
		    lastTime = System.currentTimeMillis()/1000;
	    	String rData = new String(values[0]);
	    	// Example: 0x00, 0x01, 'MSC', 0x01, 'room_id=5', 0xff gives cmd 'MSC' and cmdText
	    	// 'room_id=5', with the last character, decoded from 0xff, cut off; indices match
	    	// bytes only while the text is single-byte.
	    	String cmd = rData.substring(2, 5);
	    	String cmdText = rData.substring(6, rData.length() - 1);
	    	
	    	boolean isNewMsg = false;
	    	
	    	// A missing room_id becomes '0'. A frame for another room, or one that arrives with no
	    	// chat room screen open, updates the chat list icon and the tab alert instead.
	    	if(cmd.equalsIgnoreCase("MSC") || cmd.equalsIgnoreCase("MRC")){
	    		if(MenuChattingRoom.curActivity != null){
			    	String room_id = "0";
			    	try {
						
				    	Map <String, String> dataMap = CommonFunc.getUrlParameters(cmdText);
				    	
				    	room_id = CommonFunc.getMapValue(dataMap, "room_id", "0");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			    	
			    	if(room_id.equalsIgnoreCase( MenuChattingRoom.curActivity.room_id  )){
			    		if(cmd.equalsIgnoreCase("MSC")){
			    			MenuChattingRoom.curActivity.newMsg();
			    		}else if(cmd.equalsIgnoreCase("MRC")){
				    		MenuChattingRoom.curActivity.readMsg();
				    	}
			    	}else{
			    		isNewMsg = true;
			    	}
		    	}else{
			    	isNewMsg = true;
		    	}
		    	if(isNewMsg == true){
		    		if(MenuChatting.curActivity != null){
				    	MenuChatting.curActivity.refresh_new_icon();
				    }
		    		if(MainTabActivity.curActivity != null){
				    	MainTabActivity.curActivity.alert_noti();
				    }
		    	}
	    		
	    		
	    	}else if(cmd.equalsIgnoreCase("FRQ")){
                if(MenuFriends.curActivity != null){
                    MenuFriends.curActivity.list_refresh();
                }
					
            }else if(cmd.equalsIgnoreCase("SFQ")){
                if(MainTabActivity.curActivity != null){
                	MainTabActivity.curActivity.alert_noti();	
                }
            }else if(cmd.equalsIgnoreCase("REP")){
                // Each field stays '0' when it is absent or when parsing throws; both reply
                // screens receive the same three values.
                String user_id = "0";
                String talk_id = "0";
                String reply_group = "0";
                try {
                	Map <String, String> dataMap = CommonFunc.getUrlParameters(cmdText);
                	
                	user_id = CommonFunc.getMapValue(dataMap, "user_id", "0");
                	talk_id = CommonFunc.getMapValue(dataMap, "talk_id", "0");
                	reply_group = CommonFunc.getMapValue(dataMap, "reply_group", "0");

                } catch (UnsupportedEncodingException e) {
                	e.printStackTrace();
                }
                
                Boolean checkNoti = false;
                
                if(MenuTalkReplyGroup.curActivity != null){
                    MenuTalkReplyGroup.curActivity.newMsg(user_id, talk_id, reply_group);
                    checkNoti = true;
                }
                	
                if(MenuTalkDetail.curActivity != null){
                    MenuTalkDetail.curActivity.newMsg(user_id, talk_id, reply_group);
                    checkNoti = true;
                }
					
                if(MainTabActivity.curActivity != null){
                	MainTabActivity.curActivity.alert_noti();	
                	// Set only when at least one reply screen received the message and the tab
                	// screen exists.
                	if(checkNoti == true){
            			MainTabActivity.curActivity.checkNoti = true;
            		}
                }
            }
		}
    	}
    }
	
	/**
	 * Clears both flags without closing the socket, so the read loop ends only after its next read
	 * returns. A failure such as a missing socket is ignored, and the flags are cleared anyway.
	 */
	public void reConnectCheck(){
        try {
       		 
     	     if (nsocket.isClosed() == false) {
     	    	// sent off the main thread, where a network write fails
     	    	new Thread(new Runnable() {
     	    		public void run() {
     	    			SendDataToNetwork((char)1+ "OUT" + (char)1);
     	    		}
     	    	}).start();
     	     }
        	} catch (Exception e) {
  	  	    }
		
		is_active = false;
		this_is_active = false;
	}
	
	/**
	 * The flags are cleared first, so the keepalive stops at its next wake; closing the socket on
	 * the new thread also ends a read blocked in execute()'s thread.
	 */
	public void snDisConnection(){
		this_is_active = false;
		is_active = false;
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
	}
}
