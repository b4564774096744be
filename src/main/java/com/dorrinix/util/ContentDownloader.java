/*
 * Downloads a zip archive from a URL into the app's private files directory, then extracts its
 * files into that same directory, showing a progress dialog during each phase. downloadContent
 * sets the archive name and starts DownloadFileTask. Only a successful download starts
 * UnZipFileTask, and any failure is reported straight back. Both tasks cast the context to
 * Activity and to DownloaderCallback, so the context must be both. The two tasks also share the
 * progressDialog and zipFileName fields.
 */
package com.dorrinix.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dorrinix.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentDownloader {

	/**
	 * Outcome passed to downloadCallback. A failed extraction is also reported as
	 * CONNECTION_ERROR.
	 */
	public enum Result {
		
		SUCCESS, CONNECTION_ERROR, SPACE_ERROR
	}
	
	private Context context;
	/**
	 * Set by downloadContent and read by both tasks, so it must be assigned before either task
	 * runs.
	 */
	private String zipFileName;
	/**
	 * Each task's onPreExecute replaces this dialog, and its onPostExecute dismisses it.
	 * onProgressUpdate expects it to be non-null.
	 */
	private ProgressDialog progressDialog;
	
	public ContentDownloader(Context context) {

		this.context = context;
	}
	
	/**
	 * Returns at once. The result arrives later through DownloaderCallback.downloadCallback on the
	 * context.
	 */
	public void downloadContent(String url) {
		
		zipFileName = "content.zip";
		new DownloadFileTask().execute(url);
	}
	
	/**
	 * Free bytes on the data partition, computed as available blocks times block size. For
	 * example, 1000 blocks of 4096 bytes gives 4,096,000 bytes.
	 */
	private long getAvailableSpace() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        
        return availableBlocks * blockSize;
    }
	
	/**
	 * doInBackground returns one of the codes "success", "spaceError" or "error", and
	 * onPostExecute maps each code to the next step.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            ((Activity) context).runOnUiThread(
            		new Runnable() {
						
						@Override
						public void run() {
							
							progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(context.getResources().getString(R.string.downloading_files) + "...");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
						}
					});
        }
		
        @Override
        protected String doInBackground(String... url) {

            try {
            	
            	URL downloadUrl = new URL(url[0]);
            	
            	URLConnection conection = downloadUrl.openConnection();
            	conection.setConnectTimeout(12000);
            	conection.connect();
            	
                // This length is also the divisor for the progress percentage below, so a length
                // of zero makes that division throw, and the catch turns it into "error".
                int lengthOfFile = conection.getContentLength();
                
                long availableSpace = getAvailableSpace();
                
                // Requires free space of twice the reported length. For example, a 50,000,000-byte
                // zip needs 100,000,000 bytes free. The long cast keeps the doubling from
                // overflowing int for lengths above about 1 GB.
                if ((long) lengthOfFile * 2 <= availableSpace) {
                	
                	InputStream input = new BufferedInputStream(conection.getInputStream());
                	
                	OutputStream output = context.openFileOutput(zipFileName, Context.MODE_PRIVATE);
                	
                	byte data[] = new byte[1024];
                	
                	long total = 0;
                	int count;
                	
                	while ((count = input.read(data)) != -1) {
                		
                	    total += count;
                	
                	    // The multiplication is done in long before the division. For example,
                	    // 512,000 bytes read of 1,024,000 gives 50.
                	    publishProgress((int) (total * 100 / lengthOfFile));
                	
                	    output.write(data, 0, count);
                	}
                	
                	output.flush();
                	
                	output.close();
                	input.close();
                	
                	return "success";
                }
                else {
                	
                	return "spaceError";
                }
                
            } 
            catch (Exception e) {
                
            	e.printStackTrace();
            	// Any exception reaches this point, including a malformed URL, the 12-second
            	// connect timeout or a read failure.
            	return "error";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        	// The values sent run from 0 to 100.
        	progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            
            if (result.equals("error")) {
            	
            	((DownloaderCallback) context).downloadCallback(Result.CONNECTION_ERROR);
            }
            else if (result.equals("spaceError")) {
            	
            	((DownloaderCallback) context).downloadCallback(Result.SPACE_ERROR);

            }
            else {
            	
            	// Reached only for "success". The new task opens its own spinner dialog.
            	new UnZipFileTask().execute();
            }
        }
    }
	
	/**
	 * Extracts every non-directory entry of the saved zip into the files directory, flattening
	 * folder paths.
	 */
	private class UnZipFileTask extends AsyncTask<Void, Void, String> {
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();

			((Activity) context).runOnUiThread(
            		new Runnable() {
						
						@Override
						public void run() {
							
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(context.getResources().getString(R.string.unzipping_files) + "...");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
						}
					});
        }

		@Override
		protected String doInBackground(Void... params) {

			try {
				
				FileInputStream fileInputStream = context.openFileInput(zipFileName);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
	            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
	            
	            ZipEntry zipEntry = null;
	            
	            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
	                
	            	if (!zipEntry.isDirectory()) {
	            		
	            		String fileName;
	                    
	                    // Only the last path segment is kept, so "a/b/img.png" is written as
	                    // "img.png". Entries that share a file name in different folders overwrite
	                    // one another, with the later entry winning.
	                    if (zipEntry.getName().contains("/")) {
	                    
	                    	String[] fileNameSegments = zipEntry.getName().split("/");
	                    	fileName = fileNameSegments[fileNameSegments.length - 1];            		
	                    }
	                    else {
	                    	
	                    	fileName = zipEntry.getName();
	                    }
	                    
		                FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
	                    
	                    byte[] buffer = new byte[1024];
	                    
	                    int count;
	                    
	                    // read returns -1 at the end of the current entry, which ends this loop.
	                    while ((count = zipInputStream.read(buffer, 0, 1024)) >= 0) {
	                    	
	                        bufferedOutputStream.write(buffer, 0, count);
	                    }
	                    
	                    // Closes the entry so that getNextEntry can move on to the next one.
	                    zipInputStream.closeEntry();
	                    bufferedOutputStream.close();
	            	}
	            }

	            zipInputStream.close();
			} 
			catch (Exception e) {
				
				e.printStackTrace();
				return "error";
			}
			
			return "success";
		}
		
		@Override
        protected void onPostExecute(String result) {
            
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			// The zip is deleted whether extraction succeeded or failed. A failed delete is only
			// logged.
			File downloadDirectory = context.getFilesDir();
			
			File contentZip = new File(downloadDirectory, zipFileName);
			boolean isDeleted = contentZip.delete();
			
			if (!isDeleted) {
				
				Log.e("", "Content zip not deleted!");
			}
			
			// Result has no value for an extraction failure, so CONNECTION_ERROR is used for it.
			if (result.equals("error")) {
				
				((DownloaderCallback) context).downloadCallback(Result.CONNECTION_ERROR);
			}
			else {
				
				((DownloaderCallback) context).downloadCallback(Result.SUCCESS);
			}
        }
	}
}
