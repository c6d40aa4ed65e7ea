/*
 * Shows the game manual stored inside the downloaded content package in a WebView. onCreate opens
 * the package as a zip once it passes the validity check, and showManual loads the entry named 000
 * from the manual folder. Link taps are caught by the WebViewClient and served from the same zip,
 * so pages come only from the package. Each page is read as ASCII and unscrambled before display.
 * An invalid or unopenable package brings up a dialog that closes the activity, and onDestroy
 * closes the zip.
 */
package com.draratro.android.psone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.helpers.Utility;
import com.draratro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ManualActivity extends Activity {
    private static final String TAG = "ManualActivity";
    private static final String MANUAL_FOLDER_NAME = "manual";
    private static final String FILE_PROTOCOL = "file://";

	private static final int MENU 					= 0;
	private static final int MANUAL_NOT_FOUND_ERROR 	= 0;
	private static final int MANUAL_MOUNT_ERROR     = 1;
	private static final int PARSING_MANUAL			= 2;
	private static final int MENU_EXIT				= 1;   

	private WebView manualView;    

    String zpakPath = null;
    String manualFile = null;
    String mFileDestUri = null;
    ZipFile zipfile = null;
    
    /**
     * The name is relative to the manual folder in the zip; any exception, such as a missing
     * entry, is printed and null is returned.
     */
    private String loadPage(final String name) {
    	String data = null;
    	try {
    		ZipEntry entry = zipfile.getEntry(MANUAL_FOLDER_NAME + "/" + name);
    		InputStream in = zipfile.getInputStream(entry);
    		InputStreamReader isr = new InputStreamReader(in, "US-ASCII");
    		BufferedReader br = new BufferedReader(isr);
    		// The entry's uncompressed size sets the buffer length, one char per byte, which
    		// matches the single-byte ASCII decoding.
    		int size = (int)entry.getSize();
    		char[] buf = new char[size];
    		br.read(buf, 0, size);
    		br.close();
    		in.close();
    		// descramble the stored page
    		for (int i = 0; i < size; i++) {
    			// Each char is shifted both ways and masked to seven bits, so every result lies
    			// between 0 and 127.
    			buf[i] = (char)(((buf[i] >> 4) | (buf[i] << 3)) & 127);
			}
    		data = new String(buf);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return data;
    }

	private void showManual() {
		// History and cache are cleared so the manual opens on its first page with no back steps.
		manualView.clearHistory();
		manualView.clearCache(false);

    	String data = loadPage("000");
       	manualView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manualview);         

		manualView = findViewById(R.id.manualView);
		manualView.getSettings().setJavaScriptEnabled(true);
		manualView.getSettings().setBuiltInZoomControls(true);
		manualView.getSettings().setUseWideViewPort(true);
		manualView.setFocusableInTouchMode(false);
		manualView.setWebViewClient(new WebViewClient() {
           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The requested URL is used as the entry name. An unknown page leaves the current
				// one on screen, and returning true keeps the WebView from loading the URL itself.
				String data = loadPage(url);
				if (data != null) {
		        	manualView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
				}
           		return true;
           }

		});        

        mFileDestUri = Utility.getDestinationURL(getString(R.string.content_url),
        		getPackageName()); 
        manualFile = Utility.getManualPath(getPackageName());

        if(Utility.isZpakValid(mFileDestUri))
		{
        	try {
        		// On failure, the error dialog is shown and the return skips showManual, so
        		// zipfile stays null.
        		zipfile = new ZipFile(Utility.removeProtocol(mFileDestUri));
        	}
        	catch (Exception e) {
                e.printStackTrace();
                showDialog(MANUAL_NOT_FOUND_ERROR);
                return;
        	}
            showManual();
		}
        else
            showDialog(MANUAL_NOT_FOUND_ERROR);
	}

	private void closeActivity(int id) {
		// The dialog is removed before finishing so the activity does not keep it after closing.
		removeDialog(id);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case MANUAL_NOT_FOUND_ERROR:
			builder.setMessage(R.string.game_manual_found_error);
			builder.setPositiveButton(R.string.string_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeActivity(MANUAL_NOT_FOUND_ERROR);
				}
			});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;
					// Back closes the activity just as OK does, so the user is never left on an
					// empty manual.
					if (keyCode == KeyEvent.KEYCODE_BACK) {	                        	
						closeActivity(MANUAL_NOT_FOUND_ERROR);
						result = true;
					}
					return result;
				}
			});

			dialog = builder.create();
			break;
		case PARSING_MANUAL:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.retrieve_manual_data));
			((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
		    		boolean result = false;
					// Back is consumed, so the user cannot dismiss this spinner.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						result = true;
					}
					return result;
				}					
				
			});
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// zipfile is null when the package was invalid or could not be opened.
		if (zipfile != null) {
			try {
				zipfile.close();
			} catch (IOException e) {
			}
		}
		super.onDestroy();        
	}
}
