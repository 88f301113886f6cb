/*
 * Sends an HTTP POST to a URL with HttpURLConnection and returns the response body decoded as
 * UTF-8. The constructor chosen sets the mode: a map gives one form-urlencoded body, and files
 * give a multipart body where each file part comes after fixed text fields and device build
 * values. send() blocks the calling thread, while syncUploadFiles runs it on a new thread and
 * reports through a callback.
 */
package com.peldetec.game;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class HttpMultipartRequest {

	/**
	 * Every boundary starts with this prefix, and makeBound adds random letters after it.
	 */
	private static String bounder="yzl";
	private HashMap<String, String>  postData;
	private File[] files;
	private String  url;

	/**
	 * Only postData is set here and files stays null, so send() writes just the form-urlencoded
	 * body.
	 */
	public HttpMultipartRequest(String url,HashMap<String, String> postData){
		this.url = url;
		this.postData = postData;
	}
	public HttpMultipartRequest(String url,File... file){
		this.url = url;
		this.files = file;
	}
	
	
	
	/**
	 * Both connect and read time out after 10000 ms, and any exception from the connection or
	 * streams goes to the caller.
	 */
	public String send() throws Throwable{
		URL connect=new URL(this.url);
   		HttpURLConnection hc=(HttpURLConnection)connect.openConnection();
   		hc.setRequestProperty("Charsert", "UTF-8");
   		hc.setConnectTimeout(10000);
		hc.setReadTimeout(10000);
		hc.setDoOutput(true);
		hc.setDoInput(true);
		hc.setUseCaches(false);
		hc.setRequestMethod("POST");
		OutputStream dout=null;
		if(postData!=null){
			hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		    StringBuffer resSB=new StringBuffer();
		    for(Iterator<String> its=postData.keySet().iterator();its.hasNext();){
		    	String k=its.next();
		    	// Each pair ends with "&" and is written without URL encoding, so {a=1, b=2} gives
		    	// "a=1&b=2&" in the map's key order.
		    	resSB.append(k).append("=").append(postData.get(k)).append("&");
		    }
		    dout=hc.getOutputStream();
		    dout.write(resSB.toString().getBytes("utf-8"));
		}
		if(files!=null){
			String bound=makeBound();
			hc.setRequestProperty("Connection", "Keep-Alive");
			hc.setRequestProperty("User-Agent", "SOHUWapRebot");
			hc.setRequestProperty("Content-Type","multipart/form-data; boundary="+bound);
			hc.setRequestProperty("enctype","multipart/form-data; boundary="+bound);
		
			dout=hc.getOutputStream();
		     
			// The last flag is true only for the final file, so the closing delimiter is written
			// once, after everything else.
			for(int i=0;i<files.length;i++){
				makeUploadFile(dout,files[i], i+1,i==files.length-1,bound);
			}
		}
	    // The request body must be finished before getInputStream, which waits for the server's
	    // reply.
	    dout.flush();
        dout.close();
		InputStream is=hc.getInputStream();
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		// Copies one byte at a time until read returns -1 at the end of the stream.
		for(;;){
			int ch=is.read();
			if(-1==ch)break;
			bos.write(ch);
		}
		is.close();
		hc.disconnect();
		return new String(bos.toByteArray(),"utf-8");
	}
	
	
	// boundary: fixed prefix plus 10 random upper-case letters
	private  String makeBound(){
		int min='A';
		StringBuffer sb=new StringBuffer();
		Random r=new Random();
		while(sb.length()<10){
			// nextInt(25) gives 0 to 24, and adding 65 gives character codes 65 to 89.
			sb.append((char)(r.nextInt(25)+min));
		}
		
		return bounder+sb;
	}
 /**
  * Appends CRLF after the bytes, and a null argument gives the empty line that divides a part's
  * headers from its content.
  */
 private void writeLine(byte[] bytes,OutputStream out) throws IOException{
		if(bytes!=null)out.write(bytes);
		out.write("\r\n".getBytes());
	}
    /**
     * Writes six fixed text fields and then the file part, so with several files the fields repeat
     * once for each file.
     */
    private void makeUploadFile(OutputStream out,File file,int index,boolean over,String bound) throws IOException {
		String boundar="--"+bound;
		String des=String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", "android_dump",file.getName());
		String type="Content-Type: application/octet-stream";
		String flen="Content-Length: "+file.length();
		
		writeLine(boundar.getBytes(),out);
		
		writeLine("Content-Disposition: form-data; name=\"platform\";".getBytes(), out);
		writeLine(null, out);
		writeLine("adnroid".getBytes(), out);
		writeLine(boundar.getBytes(), out);
		
		writeLine("Content-Disposition: form-data; name=\"phone\";".getBytes(), out);
		writeLine(null, out);
		writeLine((""+Build.MODEL).getBytes(), out);
		writeLine(boundar.getBytes(), out);
		
		writeLine("Content-Disposition: form-data; name=\"sdk\";".getBytes(), out);
		writeLine(null, out);
		writeLine((""+Build.VERSION.SDK).getBytes(), out);
		writeLine(boundar.getBytes(), out);
		
		writeLine("Content-Disposition: form-data; name=\"system\";".getBytes(), out);
		writeLine(null, out);
		writeLine((""+Build.VERSION.RELEASE).getBytes(), out);
		writeLine(boundar.getBytes(), out);
		
		writeLine("Content-Disposition: form-data; name=\"prod\";".getBytes(), out);
		writeLine(null, out);
		writeLine("qmmj".getBytes(), out);
		writeLine(boundar.getBytes(), out);
		
		writeLine("Content-Disposition: form-data; name=\"ver\";".getBytes(), out);
		writeLine(null, out);
		writeLine("1.0.0".getBytes(), out);
		writeLine(boundar.getBytes(), out);
		
		writeLine(des.getBytes("utf-8"),out);
		writeLine(type.getBytes(), out);
        writeLine(flen.getBytes(),out);
		writeLine(null,out);
		FileInputStream fin=new FileInputStream(file);
		try{
			byte[] buff=new byte[1024];
		    // Reads in chunks of 1024 bytes for as long as available() reports bytes left, and
		    // writes only the len bytes that were read.
		    while(fin.available()>0){
		    	int len=fin.read(buff, 0, buff.length);
		    	out.write(buff, 0, len);
		    }
		}finally{
			fin.close();
		}
	    writeLine(null,out);
		// The final file appends the delimiter with a trailing "--", which ends the multipart
		// body.
		if(over){
			writeLine((boundar+"--").getBytes(),out);
			writeLine(null,out);
		}
	}
    /**
     * The callback gets ex true with a null response when send threw, and the body with ex false
     * otherwise.
     */
    public static interface HttpMultipartRequestComplete{
	    public void onResponse(String response,boolean ex);
	}
    
    
    
	/**
	 * Returns at once, and the callback runs on the new thread, not on the caller's.
	 */
	public static void syncUploadFiles(final HttpMultipartRequestComplete complete,final String url,final File... files){
		Runnable run=new Runnable(){
			public void run()  {
				HttpMultipartRequest http =new HttpMultipartRequest(url, files);
				try {
					String response=http.send();
					if(complete!=null){
						complete.onResponse(response, false);
					}
				} catch (Throwable e) {
					if(complete!=null){
						complete.onResponse(null, true);
					}
				}
				
			}
		};
		new Thread(run).start();
	}
}
