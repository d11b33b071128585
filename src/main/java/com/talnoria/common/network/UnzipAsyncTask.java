package com.talnoria.common.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zipPath into toPath off the main thread and reports progress to the listener after each
 * entry.
 */
public class UnzipAsyncTask extends AsyncTask<Void, Integer, Integer>{
	private static final String TAG = "UNZIP";

	private UnzipListener listener;
	private String zipPath;
	private String toPath;
	
	private int current;
	private int total;
	
	public UnzipAsyncTask(String zipPath, String toPath, UnzipListener listener){
		this.zipPath = zipPath;
		this.toPath = toPath;
		this.listener = listener;	
		
		current = 0;
		total = 0;
	}

	@Override
	protected Integer doInBackground(Void... params) {		
		try {
			File folder = new File(toPath);
			if(!folder.isDirectory())
				folder.mkdirs();
			String basePath = folder.getCanonicalPath();
			
			//Count total files. 
			ZipInputStream ztin = new ZipInputStream(new FileInputStream(new File(zipPath)));			
			// This first pass only counts entries, so progress can read as current out of total, e.g.
			// 3 of 10.
			while (ztin.getNextEntry() != null) {
				total++;
	        }
			ztin.close();
			
			//Unzip files
			ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(zipPath))); 
			try {			
				
		        ZipEntry ze; 
		        while ((ze = zin.getNextEntry()) != null) { 
		        	current++;		        	
		        	
		        	File newFile = new File(toPath, ze.getName());
		        	String newPath = newFile.getCanonicalPath();
		        	// Rejects entries whose canonical path leaves the target folder, e.g. "../x".
		        	// Requiring the trailing separator keeps a sibling such as "/out2" from
		        	// matching the base "/out".
		        	if (!newPath.equals(basePath) && !newPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
		        		throw new IOException("Zip entry outside target folder: " + ze.getName());
		        	}
		        	if (newFile.getParentFile() != null) {
		        		if (!newFile.getParentFile().exists()) {
		        			newFile.getParentFile().mkdirs();
		        		}
		        	}
		        	// A folder entry has no data: the folder is made and the next entry follows.
		        	if (ze.isDirectory()) {
		        		newFile.mkdirs();
		        		continue;
		        	}
		        	
		            FileOutputStream fout = new FileOutputStream(newFile);
		               
		            try {
			            byte[] buffer = new byte[1024];
			            int read;
			            while ((read = zin.read(buffer, 0, buffer.length)) != -1) {
			                fout.write(buffer, 0, read);
			            }
			            zin.closeEntry();
		            }		            
		            finally {	            	
		            	fout.flush();
		            	fout.close();	            	
		            }
		            
		        	// onProgressUpdate forwards these values as (current, total), which matches the
		        	// UnzipListener order.
		        	publishProgress(current, total);
		        } 
			}
			finally {
				zin.close();
			}			
		}
		catch (FileNotFoundException fnfe) {
			Log.e(TAG, "FileNotFoundException", fnfe);
			// This runs on the background thread, unlike onProgress and success, which run on the
			// main thread.
			listener.failure();
			return null;
		}
		catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
			listener.failure();
			return null;
		}		
		
		return total;
	}
	

	@Override
	protected void onProgressUpdate(Integer... progress) {
		listener.onProgress(progress[0], progress[1]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the main thread after doInBackground returns. A failure returns null and has
		// already reported itself.
		if (result != null)
			listener.success();
	}
	
	
}
