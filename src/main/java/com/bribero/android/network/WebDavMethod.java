/*
 * Uploads a local file to a WebDAV server with an HTTP PUT using basic username and password
 * credentials. init must run first: it records the host, builds a pooled HttpClient limited to 20
 * connections for that host and stores the credentials for any auth scope. executePut then streams
 * the file to host plus the given name and reports success from the response status.
 */
package com.bribero.android.network;

import com.bribero.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class WebDavMethod {
	
    
	/**
	 * Shared client and host state set by init; executePut on a fresh instance fails with
	 * NullPointerException on client.
	 */
	HttpClient client;
	String host;
	HostConfiguration hostConfig;
	
	public void init(String urlHost, String id, String password){
		
	    //要请求的主机URL地址
		hostConfig = new HostConfiguration();
		hostConfig.setHost(urlHost);
		 
		// 为连接池创建和配置其内部的连接管理器
		host = urlHost;
		HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		 
		HttpConnectionManagerParams param = new HttpConnectionManagerParams();
		final int MAX_HOST_CONNECTIONS = 20; // 设定连接池的大小
		param.setMaxConnectionsPerHost(hostConfig, MAX_HOST_CONNECTIONS);
		connectionManager.setParams(param);
		 
		// 为连接池创建通信的时候要用到的客户端
		client = new HttpClient(connectionManager);
		 
		Credentials creds = new UsernamePasswordCredentials(id, password); 
		client.getState().setCredentials(AuthScope.ANY, creds); //AuthScope.ANY可以改用Scope实体明确定义机器以及端口等其它属性
		client.setHostConfiguration(hostConfig);
	}
	
	public boolean executePut(String filePath, String desFileName) throws HttpException, IOException{

	    File f = new File(filePath);        
	    String fileUrl = host + desFileName;
	    PutMethod putMethod = new PutMethod(fileUrl);
	    FileInputStream in = new FileInputStream(f);
	    // The file is streamed without a declared length, so the entity is sent from the open
	    // stream as it is read.
	    RequestEntity requestEntity = new InputStreamRequestEntity(in);
	    putMethod.setRequestEntity(requestEntity); 
	    try {
	    	client.executeMethod(putMethod); 
	    } finally {
	    	// Returns the pooled connection even when executeMethod throws; the status code and
	    	// text stay readable on putMethod afterwards.
	    	putMethod.releaseConnection();
	    	in.close();
	    }
	    
	    Logger.v(putMethod.getStatusCode()+":"+putMethod.getStatusText());
	    
	    // Any status below 400, including redirects, counts as success, while a 401 or 404 returns
	    // false.
	    if(putMethod.getStatusCode() >= 400){
	    	return false;
	    } else {
	    	return true;
	    }
	}
}
