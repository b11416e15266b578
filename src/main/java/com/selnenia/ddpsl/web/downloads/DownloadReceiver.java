/*
 * Fetches a file offered by a web page and places it in the app's downloads folder. The caller
 * first stores the URL, content disposition, user agent and MIME type with setUrlForDownload, then
 * calls DownloadFile, which starts a Downloader task. For a JPEG base64 data URL, the task decodes
 * the image on its background thread and writes it through SdkFileManager. Otherwise it builds a
 * DownloadManager request into the public Downloads directory with cookies, user agent and, after
 * a probe that answers 401, Basic credentials. A completion receiver then copies the finished file
 * inside, removes the system download and records the item through AddDownloadsItemToDB.
 */
package com.selnenia.ddpsl.web.downloads;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.WebAddress;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.selnenia.ddgmobilesdk.CipherClass;
import com.selnenia.ddgmobilesdk.DgFileOutputStream;
import com.selnenia.ddgmobilesdk.Response;
import com.selnenia.ddgmobilesdk.SdkFileDescriptor;
import com.selnenia.ddgmobilesdk.SdkFileManager;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.web.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DownloadReceiver {
	
	Activity mActivity;
	@SuppressWarnings("unused")
	private long downloadReference ;
    private DownloadManager manager;    
	/**
	 * Static, so a setUrlForDownload call on any instance replaces the URL that DownloadFile reads
	 * on every instance.
	 */
	static String mDownloadUrl;//URL passed from the web page
	String mcontentDisposition;
	String muserAgent;
	String mmimetype;
	/**
	 * Holds the current target name. In the base64 path it also names the temp file. After each
	 * copy it is replaced by the name chosen in the downloads folder.
	 */
	String mfilename="Docs";
	private static final String TAG = "DownloadReceiver";
	/**
	 * Set by DownloadFile before the task starts, because copyToInternalDir and doInBackground
	 * branch on it.
	 */
	private boolean mIsBase64=false;
	
	public DownloadReceiver(Activity activity)
	{
		this.mActivity=activity;
	}
	
	private static final String IMG_BASE64_PREFIX = "data:image/jpeg;base64,";
	/**
	 * Does nothing until setUrlForDownload has stored a URL. Only the exact prefix
	 * "data:image/jpeg;base64," selects the base64 path.
	 */
	public void DownloadFile()
	{
		if(mDownloadUrl==null)
			return;
		
		mIsBase64=mDownloadUrl.startsWith(IMG_BASE64_PREFIX);
		
		SLFileMgr fileMgr = SLFileMgr.getInstance(mActivity.getApplicationContext());
		String dst = fileMgr.getDownloadsRootAbsolutePath();
		Downloader downloadTask = new Downloader(mActivity,mDownloadUrl,dst);
		downloadTask.execute(mDownloadUrl);
	}
	
	public void setUrlForDownload(String url,String contentDispo,String userAgent,String mimetype)
    {
    	mDownloadUrl =url;
    	mcontentDisposition=contentDispo;
    	muserAgent=userAgent;
    	mmimetype=mimetype;
    }
    public String getUrlForDownload()
    {
    	return mDownloadUrl;
    }
	
	/**
	 * The result string is the internal file path only in the base64 path. For URL downloads it is
	 * null, and completion is reported by the broadcast receiver instead.
	 */
	public class Downloader extends AsyncTask<String, Integer, String> {  
	    private Context mContext=null;

	    public String mCurrentFile=null;
	    public int percentage = 0;

	    private String mSourceUrl=null;
	    private String mDestPath=null;
	    /**
	     * Written on the enqueue thread and read by the receiver on the main thread, hence
	     * volatile.
	     */
	    private volatile long mDownloadId;
	    /**
	     * Set before enqueue so the receiver can rebuild the public path of this download.
	     */
	    private volatile String mQueuedFileName=null;

	    public Downloader( Context context, String srcUrl, String destPath) {
	        this.mContext = context;	        
	        this.mSourceUrl = srcUrl;
	        this.mDestPath = destPath;
	        String sourceUrl=null;
	        try {
	            sourceUrl = URLDecoder.decode(mSourceUrl,"UTF-8");
	            Log.d("DownloaderAsyncTask", "the sourceUrl::"+sourceUrl);
	            this.mCurrentFile = sourceUrl.substring(sourceUrl.lastIndexOf('/') + 1, sourceUrl.length());
	            Log.d("DownloaderAsyncTask", "the mCurrentFile::"+mCurrentFile);
	        } catch (UnsupportedEncodingException e) {
	            Log.e(TAG,"Unsupported exception in "+sourceUrl+"  . "+e.getMessage() );
	            Log.d(TAG, "Exception caught : ", e);
	        } 
	    }
	    
	    ParcelFileDescriptor pfd = null;

		@Override
	    protected void onPreExecute() {
	    }

	    @Override
    	protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	// Non-null only when the base64 copy succeeded.
        	if(result!=null){
        		String toastMsg = mActivity.getString((R.string.download_complete));
        	    Toast.makeText(mActivity,toastMsg,Toast.LENGTH_SHORT).show();	
        	}
    	}
	    
		/**
		 * Keeps only the last path element, so "../x/y.pdf" becomes "y.pdf". An empty name, null,
		 * "." or ".." falls back to a name guessed from the URL and MIME type without the
		 * disposition.
		 */
		private String toFileName(String name) {
			String base = (name == null) ? "" : new File(name).getName();
			if (base.length() == 0 || base.equals(".") || base.equals("..")) {
				return URLUtil.guessFileName(mSourceUrl, null, mmimetype);
			}
			return base;
		}

		/**
		 * Percent-encodes only '[', ']' and '|' with the lowercase hex of their char code: '[' to
		 * "%5b", ']' to "%5d", '|' to "%7c". A path with none of them is returned unchanged.
		 */
		private String encodePath(String path) {
	        char[] chars = path.toCharArray();

	        boolean needed = false;
	        for (char c : chars) {
	            if (c == '[' || c == ']' || c == '|') {
	                needed = true;
	                break;
	            }
	        }
	        if (needed == false) {
	            return path;
	        }

	        StringBuilder sb = new StringBuilder("");
	        for (char c : chars) {
	            if (c == '[' || c == ']' || c == '|') {
	                sb.append('%');
	                sb.append(Integer.toHexString(c));
	            } else {
	                sb.append(c);
	            }
	        }
	        return sb.toString();
	    }
		
		/**
		 * Copies a downloaded file (or decoded base64 image data) into the internal downloads folder.
		 * 
		 * @param context : Context used to pick an available file name.
		 * @param filePath : Absolute path of downloaded file in the downloads folder, or the base64 data URL.
		 * @return the file in the internal downloads folder, or null on failure.
		 */
		private File copyToInternalDir(Context context, String filePath) {

			// In the base64 path, filePath is the whole data URL. The prefix is stripped, the rest
			// is decoded and written to the temp folder under mfilename, and filePath is then
			// pointed at that temp file.
			SLFile fDownloadDir = new SLFile(SLFileMgr.getInstance().getDownloadsRootAbsolutePath());
			byte[] fileSrcBuff = null;
	    	File tempFile = null;
			if (mIsBase64) {				
					String base64Data =filePath.substring(IMG_BASE64_PREFIX.length());
				    fileSrcBuff = Base64.decode(base64Data, Base64.DEFAULT); 
				    tempFile = new File(SLFileMgr.getInstance().getTempFolderPath(), mfilename);
				    OutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(tempFile);
					    outputStream.write(fileSrcBuff);
					    filePath = tempFile.getAbsolutePath();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}finally{
						IOUtils.closeQuietly(outputStream);
					}
						
			}
	    	try {
	    		// Writes the file through the SDK, with encryption following the downloads
	    		// folder's cloud setting. The temp file is deleted once writeFile returns, whether
	    		// or not it succeeded.
	    		Response response = SdkFileManager.writeFile(filePath, null, new CipherClass(null, DgFileOutputStream.class), fDownloadDir.isCloudEncryptionON()); 
	    		if(tempFile!=null)
	    		tempFile.delete();
	    		if(response.isSuccess()){
	    			SdkFileDescriptor descriptor = (SdkFileDescriptor)response.getResponseData();
	    			SLFile actualsrcFile = new SLFile(descriptor.getWriteFilePath());
	    			// Asks for the child name to use in the downloads folder, starting from the
	    			// written file's name, and keeps it in mfilename.
	    			mfilename= com.selnenia.ddpsl.utility.Utils.getNextAvailableChildren(context, fDownloadDir, actualsrcFile.getName(), true);
	    			File destFile = new File(fDownloadDir, mfilename);
		    		// Moves the written file into the downloads folder before closing the
		    		// descriptor. A failed response or an IOException makes the method return
		    		// null.
		    		FileUtils.moveFile(actualsrcFile, destFile);
		    		descriptor.close();
		    		return destFile;
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
	    	
	        return null;			
		}
	    @Override
	    public String doInBackground(String... s) {	    	
	    	
	    	String downloadedFilePath = null;
	    	// Handles the completion broadcast of this download alone and then unregisters itself,
	    	// whether or not the copy succeeded.
	    	final BroadcastReceiver onComplete = new BroadcastReceiver() {
	    			@Override
	    		    public void onReceive(Context ctxt, Intent intent) {

	    		    	// Matches only this task's download ID, so completions of other downloads
	    		    	// are ignored while the receiver stays registered.
	    		    	if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
	    		    			&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mDownloadId) {

	    		    		// Must match the destination set on the request. Both use
	    		    		// DIRECTORY_DOWNLOADS and the name kept in mQueuedFileName when the
	    		    		// request was built.
	    		    		final String MICROSD_ROOT = Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS;
	    		    		String downloadedFilePath = MICROSD_ROOT +"/"+mQueuedFileName;

	    		    		try {
	    		    			File destFile = copyToInternalDir(ctxt, downloadedFilePath);
	    		    			if(destFile!=null){
	    		    				// Removing the entry from DownloadManager also deletes its
	    		    				// file in public Downloads. This only happens after the
	    		    				// internal copy exists.
	    		    				manager.remove(mDownloadId);
	    		    				AddDownloadsItemToDB(mCurrentFile,mSourceUrl,true);
	    		    				String toastMsg = mActivity.getString((R.string.download_complete));
	    		    			    Toast.makeText(mActivity,toastMsg,Toast.LENGTH_SHORT).show();	
	    		    			}
	    		    		} catch (Exception e) {
	    		    			Log.e(TAG, "Unexpected exception after download. "+e.getMessage());
	    		    			Log.d(TAG, "Exception caught : ", e);
	    		    		}

	    		        	ctxt.unregisterReceiver(this);
	    		    	}
	    		    }
	    		};
	    		    		
	    		//when image is base64
	    		if(mIsBase64){
	    			 // The base64 path needs no network. The name comes from guessFileName, and
	    			 // the returned path makes onPostExecute show the toast.
	    			 mfilename = URLUtil.guessFileName(mSourceUrl, mcontentDisposition, mmimetype);
	    			 File destFile = copyToInternalDir(mContext, mDownloadUrl);
		    		    if(destFile!=null){	    		    				
			    				downloadedFilePath=destFile.getAbsolutePath();
			    		}
		    		    return downloadedFilePath;
	    		}
	    		
		Uri uri;
				
		WebAddress w;
		try {
		    // The path is re-encoded before the request is built. A URL that WebAddress cannot
		    // parse ends the task with null and nothing enqueued.
		    w = new WebAddress(mSourceUrl);
		    w.setPath(encodePath(w.getPath()));
		} catch (Exception e) {
		   Log.e("DownloaderAsyncTask","Exception trying to parse url:" + mSourceUrl);
		   return null;
		}
		
		String addressString = w.toString();
		uri = Uri.parse(addressString);
		final DownloadManager.Request request;
		try {
		    // DownloadManager.Request accepts only http and https URIs. Any other scheme ends the
		    // task here.
		    request = new DownloadManager.Request(uri);
		} catch (IllegalArgumentException e) {
		    return null;
		}
		request.setMimeType(mmimetype);
		
		// When filename= is present, the plain filename value is used and any filename* value is
		// ignored. A quoted or unquoted name followed by filename* fails the first pattern and is taken by the
		// second. If no pattern matches, mfilename keeps its current value.
		if (mcontentDisposition != null && mcontentDisposition.contains("filename=")) {	
			if (mcontentDisposition.startsWith("attachment")) {    
			    // Example: attachment; filename="a.pdf" gives a.pdf. With ";
			    // filename*=UTF-8''b.pdf" appended, this pattern fails, and p2 still yields a.pdf.
			    final Pattern p = Pattern.compile(
					"attachment;\\s*filename\\s*=\\s*(\"?)((?:(?!;\\s*filename\\*)[^\"])*)\\1\\s*$", Pattern.CASE_INSENSITIVE);
			    final Matcher m = p.matcher(mcontentDisposition);
			    if(m.find()){
			    	mfilename = m.group(2);
			    }else {
					 final Pattern p2 = Pattern.compile(
						        "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*;\\s*filename\\*\\s*=\\s*UTF-8''\\s*(.*)\\s*$", Pattern.CASE_INSENSITIVE);
					    final Matcher m2 = p2.matcher(mcontentDisposition);
					    if(m2.find()){
					    	mfilename = m2.group(2);
					    }				    	
				}
			} else if (mcontentDisposition.startsWith("inline")) {
				// The inline branch needs both filename and filename*. A plain inline;
				// filename="a.pdf" matches nothing and leaves mfilename as it was. The startsWith
				// checks are case-sensitive.
				final Pattern pInline = Pattern.compile(
				        "inline;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*;\\s*filename\\*\\s*=\\s*UTF-8''\\s*(.*)\\s*$", Pattern.CASE_INSENSITIVE);
				    final Matcher mInline = pInline.matcher(mcontentDisposition);
				    if(mInline.find()){
				    	mfilename = mInline.group(2);
				    }
			}
		} else {
		   // With no filename= in the disposition, the name is guessed from the URL, disposition
		   // and MIME type.
		   mfilename = URLUtil.guessFileName(mSourceUrl, mcontentDisposition, mmimetype);
		}
		try {
			// Turns escapes such as "my%20file.pdf" into "my file.pdf", and '+' into a space. A
			// bad escape leaves the name unchanged.
			mfilename =  URLDecoder.decode(mfilename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			 Log.e(TAG,"Unsupported Encoding in File "+mfilename+"  . "+e.getMessage() );
			 Log.d(TAG, "Exception caught : ", e);
		} catch (IllegalArgumentException e) {
			 Log.e(TAG,"Invalid escape in File "+mfilename+"  . "+e.getMessage() );
		}
		mfilename = toFileName(mfilename);

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mfilename);
		mQueuedFileName = mfilename;
		request.setDescription(w.getHost());				

		// Sends the WebView's cookies for this URL along with the page's user agent, so the
		// download runs in the same session.
		String cookieString = CookieManager.getInstance().getCookie(mSourceUrl);
		request.addRequestHeader("cookie", cookieString);
		request.addRequestHeader("User-Agent", muserAgent);

		String authRealmName = null;
        String hostName = null;
		hostName = Uri.parse(mSourceUrl).getHost();
		boolean authRequired = false ;
		HttpsURLConnection connection = null;
		 try {
			    // A separate probe request only to detect 401 and read the realm. The cast fails
			    // for a non-HTTPS URL, and that exception is caught below with authRequired left
			    // false.
			    connection = (HttpsURLConnection) new URL(mSourceUrl).openConnection();
		        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
		         {
	            
		        	authRequired = true;
	                int headerIndex = 0;  
	                  // Walks headers by index until both key and value are null. A
	                  // WWW-Authenticate value of Basic realm="files" yields the realm files.
	                  while(true)
	                  {
	                    String headerKey = connection.getHeaderFieldKey(headerIndex);
	                    String headerValue = connection.getHeaderField(headerIndex);
	                     if (headerKey != null && headerKey.toLowerCase(Locale.ENGLISH).equals("WWW-Authenticate".toLowerCase(Locale.ENGLISH)))
	                     {
	                         authRealmName = headerValue.substring("Basic realm=".length()).replace("\"", "");
	                     }
	                      if (headerKey == null && headerValue == null)
	                     {
	                           System.out.println("No more headers");
	                           break;
	                    }

	                    headerIndex++;
	                }
        	}else
        	{
        		authRequired = false ;
        	}
		 }catch(Exception ex){
			 Log.e("DownloaderAsyncTask","DownloadReceiver error:"+ex.getMessage());
		 }finally{
			 if(connection != null)
				 connection.disconnect();
		 }
       
        // Credentials stored for this host and realm are sent as "Basic " plus base64 of
        // "user:password". UTF-8 bytes are used where available.
        if(authRealmName != null && authRequired){
            String[] auth = Utils.getHttpAuthUsernamePassword(mContext, hostName,authRealmName);
            if(auth != null && auth.length == 2){
            	String userNamePassword = auth[0] + ":" + auth[1];
            	String auth_str;
            	try { 
            		auth_str = "Basic "+org.kobjects.base64.Base64.encode(userNamePassword.getBytes("UTF-8"));
                }catch(UnsupportedEncodingException exp){
                	auth_str = "Basic "+org.kobjects.base64.Base64.encode(userNamePassword.getBytes());
                }
                request.addRequestHeader("Authorization", auth_str);                
            }
        }
				
		// The receiver is registered on the application context before enqueueing, so the
		// completion broadcast cannot arrive unheard. If enqueue throws, it is unregistered again.
		manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		final Context appContext = mContext.getApplicationContext();
		appContext.registerReceiver(onComplete, new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		Thread mthread =  new Thread("Browser download") {
	            public void run() {
	               // mDownloadId is set on this thread, and the receiver later passes it to
	               // remove.
	               try {
	                   mDownloadId = manager.enqueue(request);
	               } catch (RuntimeException e) {
	                   appContext.unregisterReceiver(onComplete);
	                   throw e;
	               }
	            }
	        };
	    mthread.start();
		
		// URL downloads return null, so onPostExecute shows no toast. The receiver shows it after
		// the copy.
		return null;
	       
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        // Logs only multiples of ten: 30 is logged, 35 is not.
	        int progress = values[0];
	        if(progress%10==0){
	            // values[0] as progress percentage
	            Log.i("DownloaderAsyncTask","progress: "+progress );
	        }
	    }
	}
	
	/**
	 * Adds a downloads item to the browser downloads database.
	 * 
	 * @param fileName : file name of the download
	 * @param fileUrl : url of the download
	 * @param completed : whether the download is complete
	 */
	public void AddDownloadsItemToDB(String fileName, String fileUrl,boolean completed)
	{
		// Opens a new helper for each call and closes it afterwards. Insert failures are logged
		// and not passed on.
		DownloadsDbItem dbItem  = new DownloadsDbItem(fileName, Utils.getDate(0), false, fileUrl,completed);
		DownloadsDbHelper mDbhelper = new DownloadsDbHelper(mActivity);
		
		try{
			mDbhelper.insertDownloadsItem(dbItem.getdFileName(), dbItem.getdDateSec(),dbItem.getdFileUrl(),dbItem.isDfileCompleted());
		}catch (Exception e) {			
			Log.e(TAG, "Exception while inserting downloads item to DB. "+ e.getMessage());
			Log.d(TAG, "Exception caught : ", e);
		}
		
		mDbhelper.close();
	}
}
