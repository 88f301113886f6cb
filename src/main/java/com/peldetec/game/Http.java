/*
 * Runs HTTP requests for Lua scripts and for Java callers. http parses an '@'-separated command,
 * performs the request on a worker thread through _request, and posts body and status to the Lua
 * global HTTP_Event_handler on the GL thread as a Lua table chunk. Each request gets an id from 0
 * to 99 that Lua uses to match replies, and its instance sits in the maps slot of that id, so
 * slots are reused after 100 requests.
 */
package com.peldetec.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Http {
	String _url;
	String file;
	
	/**
	 * The URL is only parsed when the request runs, so a malformed one reaches the Response with
	 * code -1 instead of being thrown here.
	 */
	public Http(String url) throws MalformedURLException {
		_url = url;
	}

	private byte[] _request(String method, Response r, P... args) {
		try {
			HttpURLConnection hc = (HttpURLConnection) new URL(_url).openConnection();
			
			hc.setRequestProperty("Charsert", "UTF-8");
			hc.setConnectTimeout(10000);
			hc.setReadTimeout(10000);
			// GET sends no body, since opening one would turn the request into a POST.
			hc.setDoOutput(!"GET".equals(method));
			hc.setDoInput(true);
			hc.setUseCaches(false);
			hc.setRequestMethod(method);
			
			if (hc.getDoOutput()) {
				OutputStream dout = hc.getOutputStream();
				if (args != null) {
					StringBuffer resSB = new StringBuffer();
					for (int i = 0; i < args.length; i++) {
						// Each pair is written as k=v followed by '&', so a=1 and b=2 give the
						// body "a=1&b=2&".
						resSB.append(args[i]).append("&");
					}

					byte[] b = resSB.toString().getBytes("utf-8");
					dout.write(b);
				}
				dout.flush();
				dout.close();
			}
			
			InputStream is = hc.getInputStream();
			
			OutputStream out;
			// With a target file the body is streamed to disk and callers receive an empty byte
			// array instead of the content.
			if (file == null) {
				out = new ByteArrayOutputStream();
			} else {
				out = new FileOutputStream(new File(file));
			}
			
			byte[] buff = new byte[1024];
			int len;
			
			while ((len = is.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			is.close();
			out.close();
			hc.disconnect();
			
			if (r != null) {
				r.response(file == null ? 
						((ByteArrayOutputStream) out).toByteArray() : 
						new byte[0], hc.getResponseCode());
			}
			return file == null ? 
					((ByteArrayOutputStream) out).toByteArray() : 
					new byte[0];
		} catch (Throwable e) {
			// Any failure, including HTTP error statuses that make getInputStream throw, reaches
			// the Response as the exception text with code -1.
			if (r != null) {
				r.response(e.toString().getBytes(), -1);
			}
			return String.valueOf(e.getMessage()).getBytes();
		}
	}

	private static Http[] maps = new Http[100];
	private static int httpId = 0;
	int id;
	
	public static void http(String params) throws MalformedURLException {
		System.out.println("download start,"+params);
		// Limit -1 keeps empty trailing fields, so "u@POST@@a,1|b,2" yields an empty file (body
		// kept in memory) and the arguments a=1 and b=2.
		final String[] ps = params.split("@", -1);
		final String url = ps[0];
		final String method = ps[1];
		String file = ps[2];
		final String sargs = ps[3];
		
		if(file.length()==0)
			file = null;
		
		final Http h = new Http(url);
		h.file = file;
		h.id = httpId++;
		maps[h.id] = h;
		new Thread(new Runnable(){
			@Override
			public void run() {
				final P[] args;
				if(sargs.length() == 0)
					args = new P[0];
				else {
				String[] lists = sargs.split("\\|");
				args = new P[lists.length];
				for(int i=0;i<lists.length;i++) {
					// Limit -1 keeps an empty value, so "k," becomes k with value "".
					String[] kv = lists[i].split(",", -1);
					args[i] = P.p(kv[0], kv[1]);
				}}
				h._request(method, new Response(){
					@Override
					public void response(final byte[] data, final int code) {
						Cocos2dxActivity ac = (Cocos2dxActivity)Cocos2dxActivity.getContext();
						ac.runOnGLThread(new Runnable(){
							@Override
							public void run() {
								try {
									System.out.println("download success,"+new String(data,"utf-8"));
									Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(
											"HTTP_Event_handler",
											String.format
											("return {id=%d,code=%d,data=%s}", 
											h.id,
											code,
											luaLongString(new String(data,"utf-8"))));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}});
					}}, args);
			}
			
		}).start();
		
		if(httpId>=maps.length)
			httpId = 0;
	}

	/**
	 * Wraps s in a Lua long bracket whose level rises until its closing bracket is not found
	 * inside s, including where a trailing ']' of s would join it: "a]]b" becomes "[=[a]]b]=]",
	 * and "x]" becomes "[=[x]]=]".
	 */
	private static String luaLongString(String s) {
		String eq = "";
		String close = "]]";
		while ((s + close).indexOf(close) != s.length()) {
			eq += "=";
			close = "]" + eq + "]";
		}
		return "[" + eq + "[" + s + close;
	}

	public static class P {
		String k, v;

		public static P p(String key, String value) {
			P r = new P();
			r.k = key;
			r.v = value;
			return r;
		}

		@Override
		public String toString() {
			return String.format("%s=%s", k, v);
		}
	}

	public interface Response {
		void response(byte[] data, int code);
	}

	public String request(final String method, final Response result, final P... args)
			throws IOException {
		// With a callback the request runs on a new thread, null is returned and the callback
		// fires on that worker thread; without one the call blocks and returns the body, or the
		// error message, decoded as UTF-8.
		if (result != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					_request(method, result, args);
				}
				
			}).start();
			return null;
		} else {
			return new String(_request(method, null, args), "utf-8");
		}
	}
}
