/*
 * Fetches a zipped database from the home server over HTTPS and installs it as the local
 * remote.db. downloadDB builds the URL from NetworkUtility's server instance and sends that
 * instance's session ID as a JSESSIONID cookie. It saves the response as remote.db in the app's
 * files directory, then calls unZipIt to expand it into the folder of the open database. Finally
 * it calls DB.reopen so the database is opened again from the new file. Any throwable during these
 * steps makes downloadDB return false.
 */
package com.talvotra.utils;

import android.content.pm.PackageManager;

import com.talvotra.controller.BaseActivity;
import com.talvotra.unit.DB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class DatabaseUploadAndDownloadUtility {

	public static boolean downloadDB(){

		String strURL = "https://" + NetworkUtility.getHAServerInstance().getHAServerIP() 
				+ "/cloud/servlet/CarrotUnitServlet?action=download&filetype=zip";

		HttpsURLConnection con = null;
		InputStream is  =null;
		FileOutputStream fileOutput = null;

		try{

			URL url = new URL(strURL);
			con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Cookie", "JSESSIONID=" + 
					NetworkUtility.getHAServerInstance().getSessionID() );
			con.setDoInput(true);
			con.setDoOutput(true);
			
			// TLS for this request uses the socket factory and hostname verifier of the shared
			// server instance, not the platform defaults.
			con.setSSLSocketFactory( NetworkUtility.getHAServerInstance().getSSLSocketFactory() );
			con.setHostnameVerifier( NetworkUtility.getHAServerInstance().getAllHostsValid()     );

			con.setReadTimeout(NetworkUtility.READ_TIMEOUT);
			con.setConnectTimeout(NetworkUtility.CONNECTION_TIMEOUT);

			con.connect();

			//start input stream from web and set into byte buffer!
			is = con.getInputStream();

			byte[] b = new byte[1024];

			int readByte = 0;

			String packageName = null;
			try {
				packageName = BaseActivity.getAppContext().getPackageManager()
						.getPackageInfo(BaseActivity.getAppContext().getPackageName(), 0)
						.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// The downloaded archive is stored under the same file name, remote.db, that the
			// extracted database is given.
			File f = new File(BaseActivity.getAppContext().getFilesDir(), "remote.db");
			fileOutput = new FileOutputStream(f);

			// read until the stream reports no more data
			while ((readByte = is.read(b)) > 0) {
				// Only the readByte bytes filled by this read are written, so a short final chunk
				// does not write stale buffer contents.
				fileOutput.write(b,0,readByte);
			}
			fileOutput.flush();
			fileOutput.close();
			is.close();
			con.disconnect();
			
			/*
			 * Unzip the downloaded database next to the local one
			 */
			
			String filePath = DB.getInstance().getWritableDatabase().getPath();
			// This yields the database's folder only when its path contains "/remote.db".
			// Otherwise the full path is left unchanged and used as the output folder.
			String outputFolder = filePath.replace("/remote.db", "");
			boolean unzipped = unZipIt(BaseActivity.getAppContext().getFilesDir() + "/remote.db", outputFolder);
			// The database is reopened whether or not unzipping succeeded, and unZipIt's result
			// becomes the return value.
			DB.reopen();
			return unzipped;

		}catch(Throwable te){
			te.printStackTrace();
		}finally{
			// The streams may already be closed on the success path. Closing them again here
			// covers the failure path, and any exception from closing is ignored.
			try{
				if(fileOutput != null) fileOutput.close();
				if(is != null) is.close();
			}catch(Exception e){
			}
			if(con != null) con.disconnect();
		}
		
		return false;

	}
	/**
	 * Every entry in the archive is written to the same file, outputFolder/remote.db. With several
	 * entries, each one overwrites the last, so only the final entry remains. Returns true once
	 * the archive is fully read and false on any exception.
	 */
	public static boolean unZipIt(String zipFile,String outputFolder){

	     byte[] buffer = new byte[1024];
	     ZipInputStream zis = null;
	     FileOutputStream fos = null;

	     try{

	    	//create output directory if not exists
	    	File folder = new File(outputFolder);
	    	if(!folder.exists()){
	    		// mkdir creates only the last folder level. The mkdirs call inside the loop
	    		// creates any missing parents.
	    		folder.mkdir();
	    	}

	    	//get the zip file content
	    	zis =
	    		new ZipInputStream(new FileInputStream(zipFile));
	    	//get the zipped file list entry
	    	ZipEntry ze = zis.getNextEntry();
	    	while(ze!=null){
	    	   File newFile = new File(outputFolder + File.separator + "remote.db");
	           System.out.println("file unzip : "+ newFile.getAbsoluteFile());
	            new File(newFile.getParent()).mkdirs();
	            fos = new FileOutputStream(newFile);
	            int len;
	            // read returns -1 at the end of the current entry, which ends this copy before the
	            // next entry is fetched.
	            while ((len = zis.read(buffer)) > 0) {
	       		fos.write(buffer, 0, len);
	            }
	            fos.close();
	            ze = zis.getNextEntry();
	    	}
	        zis.closeEntry();
	    	zis.close();
	    	System.out.println("Done");
	    	return true;
	    }catch(Exception ex){
	       ex.printStackTrace();
	    }finally{
	       try{
	          if(fos != null) fos.close();
	          if(zis != null) zis.close();
	       }catch(Exception e){
	       }
	    }
		return false;
   }
}
