/*
 * Posts a game score over HTTP, then fetches a score table, and returns both as a String[][]. Row
 * 0 holds a "true"/"false" flag and a message, and rows 1 to 10 hold pairs of reply lines.
 * uploadScore runs the two requests one after the other on new threads and polls the shared
 * connecting flag every 500 ms until run clears it. isNestedCall chooses url or url2 and how the
 * reply is parsed. cancel clears threadInstance, which run compares with localThread at its
 * checkpoints to give up early.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.FakeMIDlet;
import multime.MultiME;

public final class ScoreUploader implements java.lang.Runnable {
  public String url;
  public String url2;
  public HttpConnection connection = null;
  public String errorMessage = "";
  public OutputStream outputStream = null;
  public InputStream inputStream = null;
  public boolean failed = false;
  public Thread localThread;
  public Thread threadInstance;
  /**
   * Filled in place by run; uploadScore returns this same array.
   */
  public String[][] results;
  public String subscriberId;
  public String gameId;
  public String subscriberGameId;
  public String gameIdFormatted;
  /**
   * Set by uploadScore and cleared at the end of run or by cancel. While it is true, another
   * uploadScore call gets a one-row wait message instead.
   */
  public boolean connecting = false;
  // true while posting the score to url, false while fetching the table from url2
  public boolean isNestedCall = true;
  /**
   * Form-encoded request body written by run: subid, gameID and score for the post, game_id alone
   * for the table fetch.
   */
  public String connectionParams;
  /**
   * Lines of the table reply, split on '\n', with up to 20 slots, each filled with "" first.
   */
  public String[] returnVect;

  static {
    MultiME.classLoaded("t");
  }

  public ScoreUploader(FakeMIDlet midlet) {
    this.url = midlet.getAppProperty("url");
    this.url2 = midlet.getAppProperty("url2");
    this.gameId = midlet.getAppProperty("gid");
    
    try {
      // If this throws, subscriberId stays null and StringBuffer.append puts the text "null" into
      // the body.
      subscriberId = SaveData.getAuthName();
    } catch (Exception ex) {}
    
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    
    try {
      // Store named by the game id followed by "UploadScore", created if absent.
      store = MultiME.openRecordStore((new StringBuffer()).append(gameId).append("UploadScore").toString(), true, "t");
      enumeration = store.enumerateRecords(null, null, true);
      
      // On an empty store nextRecordId throws, sending control to the catch that writes the
      // current time in milliseconds as the first record.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
      DataInputStream dataStream = new DataInputStream(byteStream);
      String dataString = null;
      dataString = dataStream.readUTF();
      
      store.closeRecordStore();
    } catch (Exception ex) {
      try {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        
        dataStream.writeUTF((new StringBuffer()).append((new Date()).getTime()).append("").toString());
        dataStream.flush();
        dataStream.close();
        
        byte[] data = byteStream.toByteArray();
        // If opening the store failed, store is null here and the exception is swallowed, so
        // nothing is written.
        store.addRecord(data, 0, data.length);
      } catch (Exception ex2) {}
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ex3) {}
      }
    }
    
    // Example: subscriberId "abc" and gameId "7" give "subid=abc&gameID=7".
    this.subscriberGameId = (new StringBuffer()).append("subid=").append(subscriberId).append("&gameID=").append(gameId).toString();
    this.gameIdFormatted = (new StringBuffer()).append("game_id=").append(gameId).toString();
  }

  /**
   * Opens url or url2 depending on isNestedCall and sets POST with form headers. On error it sets
   * failed and errorMessage, which run may clear again.
   */
  private void connect() {
    try {
      if (isNestedCall) {
        connection = (HttpConnection) Connector.open(url);
      } else {
        connection = (HttpConnection) Connector.open(url2);
      }
      connection.setRequestMethod("POST");
      connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
      connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    } catch (IOException ioException) {
      errorMessage = "Connection error.\nPlease try again";
      failed = true;
    } catch (Exception exception) {
      errorMessage = "Connection error.\nPlease try again";
      failed = true;
    }
  }

  /**
   * Blocks the caller until both requests finish or cancel clears connecting. The table fetch runs
   * only if the score post did not fail.
   */
  public final String[][] uploadScore(int score){
	  if(!connecting){
	    MultiME.out.println("connect1");
	    isNestedCall=true;
	    connecting=true;
	    this.retryCount=retryCount;
	    connectionParams=(new StringBuffer()).append(subscriberGameId).append("&score=").append(score).toString();

	    // Row 0 gets status and message, and rows 1 to 10 the table, filled by run after the
	    // second request.
	    results=new String[11][2];
	    // connect runs before the thread starts because run uses connection at once.
	    connect();
	    MultiME.out.println("connecting1");
	    threadInstance = new Thread(this);
	    localThread = threadInstance;
	    threadInstance.start();
	    
	    //wait for first connection
	    while(connecting) try{Thread.currentThread().sleep(500);}catch(Exception ex){}

	    // After cancel, failed is true, so the second request is skipped.
	    if(!failed){
	  	  connecting=true;
	  	  isNestedCall=false;
	  	  MultiME.out.println("end connect1");

	        connectionParams=gameIdFormatted;
	        connect();
	        threadInstance = new Thread(this);
	        localThread = threadInstance;
	        threadInstance.start();
	        
	      //wait for second connection
	        while(connecting) try{Thread.currentThread().sleep(500);}catch(Exception ex){}
		}
	  }else{
		  // Returned without touching the network while a request is in progress.
		  results= new String[1][2];
		  results[0][0]="false";
		  results[0][1]="Connecting. Please wait...";
	  }
	  return results;
	}

  /**
   * Clearing threadInstance under the lock makes run see localThread != threadInstance, so it
   * closes its streams and returns at its next check. Clearing connecting frees uploadScore's
   * polling loop.
   */
  public final void cancel(){
    MultiME.out.println("stop");
    synchronized (this) {
      threadInstance=null;//stop thread
      failed=true;
    }
    connecting=false;
    results=new String[1][2];
    results[0][0]="false";
    results[0][1]="Connection Cancel...";
    MultiME.out.println("stop!!!");
  }

  /**
   * Sends connectionParams, reads the reply on status 200 and writes the outcome into results; it
   * returns early when cancelled.
   */
  public final void run() {
    try {
      // Clears any failure set by connect() unless the request was cancelled. If connect() left
      // connection null, opening the stream throws and the generic connection message is recorded instead.
      synchronized (this) {
        if (localThread == threadInstance) failed = false;
      }
      if (localThread != threadInstance) {
        try{
          if (connection != null) {
           connection.close();
           connection = null;
          }
          if (inputStream != null) {
           inputStream.close();
           inputStream = null;
          }
          if (outputStream != null) {
           outputStream.close();
           outputStream = null;
          }
         } catch (Exception ex) {}
        return;
      }

      try {
        // A write error only sets errorMessage, not failed, so the response code is still read.
        outputStream = ((OutputConnection) connection).openOutputStream();
        if (connectionParams != null) {
          outputStream.write( connectionParams.getBytes());
          MultiME.out.println("url: " + url + "?" + connectionParams);
        }
      } catch (IOException ioException) {
        errorMessage = "No connection available. Try again.";
      }finally{
        try{
        if(outputStream!=null) outputStream.close();
        } catch (IOException ioException) {
        }finally{
        outputStream=null;
        }
      }

      if(localThread!=threadInstance){
        try{
            if(connection != null) {
             connection.close();
             connection=null;
            }
            if( inputStream!=null){
             inputStream.close();
             inputStream=null;
            }
            if( outputStream!=null){
             outputStream.close();
             outputStream=null;
            }
           } catch (Exception ex) {}
          return;
      }

      if(connection.getResponseCode()==200){
        inputStream=((InputConnection)connection).openInputStream();
        if(inputStream!=null){
    	  try{
      	    StringBuffer stringBuffer=new StringBuffer();
      	    int buffer;
      	    // Each byte is appended as one char, with no charset decoding.
      	    while((buffer=inputStream.read())!=-1){
      	      stringBuffer.append((char)buffer);
      	    }
      	    String returnStr=stringBuffer.toString();
      	    MultiME.out.println("return :" +returnStr+":");
    	    // Example: "Ann\n120\nBob\n90\n" gives returnVect "Ann","120","Bob","90" and count 4.
    	    // A reply with at most one newline is an error whose text is its first line.
    	    if(!isNestedCall){
    	      int count=0;
    		  int max=returnStr.length();
    	  	  returnVect =new String[20];
    		  int i;
    		  for(i=0;i<20;i++)returnVect[i]="";
    		  for(i=0;i<max;i++){
    	        if(returnStr.charAt(i)!='\n'){
    	  		  returnVect[count]=(new StringBuffer()).append(returnVect[count]).append(returnStr.charAt(i)).toString();
    	  		}else{
    	  		  count++;
    	  		}
    		  }
    	      if(count<=1){
    	    	failed=true;
    	        errorMessage=returnVect[0];
    	      }
    		}else{
    	      // For the score post only the exact body "Error." counts as failure.
    	      if(returnStr.equals("Error."))
    	      {
    	    	failed=true;
         	    errorMessage="Connection error. Please try again";
      	      }
        	}
    	  }catch(Exception ex){
     	    errorMessage = "Out of memory. Close the application and try again.";
    	    failed=true;
    	  }
    	}else{
          errorMessage = "Server connection error. Please try again.";
          failed=true;
        }
      }else{
        errorMessage = "Connection error. Please try again";
        failed=true;
      }
    } catch (IOException ioException) {
      errorMessage = "Connection error. Please try again";
      failed=true;
     } catch (Exception exception1) {
      errorMessage = "Connection error. Please try again";
      failed=true;
    }finally{
      try{
          if(connection != null) {
           connection.close();
           connection=null;
          }
          if( inputStream!=null){
           inputStream.close();
           inputStream=null;
          }
          if( outputStream!=null){
           outputStream.close();
           outputStream=null;
          }
         } catch (Exception ex) {}
    }
    // With the example reply, row 1 becomes Ann,120, row 2 Bob,90, and rows 3 to 10 get "","".
    if(failed){
      results[0][0]="false";
      results[0][1]=errorMessage;
    }else if(!isNestedCall){
      results[0][0]="true";
      results[0][1]="";
      for(int i=0;i<10;i++)try{
        results[i+1][0]=returnVect[0+i*2];
        results[i+1][1]=returnVect[1+i*2];   
      }catch(Exception ex){
         results[i+1][0]="Empty";      
         results[i+1][1]="0";
      }      
    }
    // Cleared last, after results is written, so the polling caller sees the finished array.
    connecting=false;
  }

   public int retryCount = 0;

public static void staticClinitSuperClone()
   {MultiME.classLoaded("t");}public static void staticSuperCleaningRoutine(){}}
