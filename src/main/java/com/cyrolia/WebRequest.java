/*
 * Sends one HTTP GET or POST and returns a status code, the response body and the encrypted
 * parameter string. The query part of the URL is DES-encrypted and sent as a single "params"
 * value. Before connecting, CacheData is checked with that encrypted string, and a hit returns the
 * cached body without network access.
 */
package com.cyrolia;

import com.renvolor.ClientSDK;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class WebRequest {
    /**
     * On success code is 0 and resultStr is the body; on failure code is -1 (exception text in
     * resultStr), -2 (timeout), -3 (thread interrupted) or -4 (encryption failed).
     */
    public class CallRetData{
    	public int code;
    	public String resultStr;
    	public String postData;
    	
    	public CallRetData(int c, String str, String post){
    		code = c;
    		resultStr = str;
    		postData = post;
    	}
    }
    
    public CallRetData callUrl(String urlLink, boolean isPostData, int mTimeout) {
        URL url;
        HttpURLConnection conn = null;
        try {
        	// Thread.interrupted also clears the flag, so an interrupt is reported once as -3 and
        	// then forgotten.
        	if (Thread.interrupted()){
    			return new CallRetData(-3, "", "");
    		}
        	
        	String postData = null;
        	String postDataDES = null;
            int idxQ = urlLink.indexOf('?');
            if (idxQ != -1){
            	postData = urlLink.substring(idxQ + 1);
            	urlLink = urlLink.substring(0, idxQ);
            	try{
            		postDataDES = DES.encryptDES(postData, "aa1234aa");
            	}catch (Exception ex){
            		return new CallRetData(-4, "", "");
            	}
            	// Percent-encodes "/", "=" and "+" in the ciphertext so it survives as a URL or
            	// form value.
            	postDataDES = postDataDES.replace("/", "%2F").replace("=","%3D").replace("+", "%2B");
            	if (!isPostData)
            		urlLink += "?" + "params=" + postDataDES;
            	else
            		postData = "params=" + postDataDES;
            }
            // A URL without "?" leaves postDataDES null, which check always treats as a miss, so
            // such requests always go to the network.
            String cacheData = CacheData.check(postDataDES);
            if (cacheData != null){
            	ClientSDK.debugLog("cachedata okay: use cachedata");
            	// A cached result carries null as postData, while a network result carries
            	// postDataDES.
            	return new CallRetData(0, cacheData, null);
            }
            
        	
        	
            url = new URL(urlLink);
            conn = (HttpURLConnection) url.openConnection();
            
            // The same timeout in milliseconds applies to connecting and to each read.
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod(isPostData? "POST" : "GET");
            
            if(isPostData){
            	DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(postData == null ? "" : postData);
                wr.flush();
            }else{
            	conn.connect();
            }
            
            // Checked again after sending, so an interrupt during the connection returns -3 before
            // the body is read.
            if (Thread.interrupted()){
            	return new CallRetData(-3, "", "");
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            String resultStr = null;
            while ((line = reader.readLine()) != null)
            {
            	// Empty lines are dropped and the rest are joined with "\n"; an empty body leaves
            	// resultStr null even with code 0.
            	if (line.length() > 0){
            		if (resultStr == null){
            			resultStr = line;
            		}else{
            			resultStr += "\n" + line;
            		}
            	}
            }
            return new CallRetData(0, resultStr, postDataDES);
        } catch (SocketTimeoutException ex) {
            return new CallRetData(-2, "", "");
        } catch (Exception ex) {
        	return new CallRetData(-1, ex.toString(), "");
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
