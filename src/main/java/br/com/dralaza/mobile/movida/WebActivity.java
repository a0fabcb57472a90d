/*
 * Shows a remote page in a WebView in one of two modes, chosen by the Intent's noCache flag. In
 * the default mode it loads the appClass domain plus linkOpen, which carries a tk token, and falls
 * back to the cached copy when there is no network; back, home and close simply finish. In noCache
 * mode it locks the screen to portrait and POSTs the student's key, code, UDID and app version to
 * linkOpen through openTraining. It can also switch to the evaluation page, with openEvo recording
 * which page is shown so back, home and close behave differently. A shared ProgressDialog follows
 * load progress, and load errors swap the page for the inline message built by noInternet.
 */
package br.com.dralaza.mobile.movida;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.apache.http.util.EncodingUtils;

public class WebActivity extends ActionBarActivity {

    /**
     * Holds this same activity so the anonymous listeners and the inner WebViewClient can call
     * finish and reach the base context.
     */
    private Activity act;
    private ProgressDialog mProgressDialog;
    private ActionBar actBar;
    private WebView webView;
    /**
     * Read once in onCreate, before any menu or key callback can run, and selects the mode for
     * every branch below.
     */
    private Boolean noCache;
    /**
     * True only after the evaluation page has been posted online; openTraining sets it back to
     * false.
     */
    private Boolean openEvo;
    /**
     * Only ever set to true and never reset, so the second SSL error in the activity's lifetime
     * goes to the offline page, even on a different page.
     */
    private Boolean sslRetried = false;
    /**
     * Built once in onCreate as the path plus "?tk=" and the token; a missing extra gives just
     * "?tk=<token>".
     */
    private String linkOpen;
    
    /**
     * Each helper call and field below, such as getDefDomain and htmlBody, is reached as a static
     * member through this empty subclass.
     */
    class appClass extends AppClass {};
	
	/**
	 * Sets up the screen and starts the first load. The progress dialog, both web clients and
	 * linkOpen must all exist before the load branch at the end, because every path there uses
	 * them.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

        //MANTER TELA ON
        if(appClass.getScreenOn(getBaseContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        act = this;
        
        // A missing extra counts as false, which gives the default mode.
        noCache = getIntent().getBooleanExtra("noCache", false);
        
        if (noCache) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
        openEvo = false;
        
        // The same colour is used for the action bar and the layout behind the WebView.
        int colorRGB = appClass.getColorRGB(act.getBaseContext());
        
        actBar = getSupportActionBar();
        actBar.setDisplayShowCustomEnabled(true);
        actBar.setDisplayHomeAsUpEnabled(true);
        actBar.setBackgroundDrawable(new ColorDrawable(colorRGB));
        actBar.setTitle(getIntent().getStringExtra("tltName"));
        
        RelativeLayout rlViewWeb = (RelativeLayout) findViewById(R.id.rlViewWeb);
        rlViewWeb.setBackgroundColor(colorRGB);
        
        mProgressDialog = new ProgressDialog(act);
        mProgressDialog.setMessage(getResources().getString(R.string.txt_loading));
        
        // In training mode the user cannot dismiss the loading dialog; in the default mode,
        // cancelling it closes the whole screen through the listener below.
        if (noCache) {
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);        	
        } else {
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(true);

            mProgressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    act.finish();
                }
            });        	
        }
        
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
	    webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.setWebViewClient(new loadViewClient());
        webView.setFocusableInTouchMode(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setDomStorageEnabled(true);
        // 1024*1024*8 gives an 8,388,608-byte, or 8 MB, app cache limit.
        webView.getSettings().setAppCacheMaxSize(1024*1024*8);
        // Builds the path as the data directory, then "/data/", then the package name, then
        // "/cache".
        webView.getSettings().setAppCachePath(Environment.getDataDirectory()+"/data/"+getApplicationContext().getPackageName()+"/cache");
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient() {
        	
           // At 100 the dialog is dismissed; any lower value shows it again if it is hidden, so
           // each new navigation brings the dialog back.
           public void onProgressChanged(WebView view, int progress) {
        	   if (progress == 100) {
        		   mProgressDialog.dismiss();
        	   } else 
        		   if (!mProgressDialog.isShowing()) {
        			   mProgressDialog.show();
        	   }
           }
        });

        linkOpen = (getIntent().getStringExtra("linkOpen") == null ? "" : getIntent().getStringExtra("linkOpen"));
        linkOpen = (linkOpen + "?tk=" + appClass.getDefToken(act.getBaseContext()));
        
        //CARREGAR DADOS
        mProgressDialog.show();
        
        // When online, every load skips the cache; the cache is only read on the offline
        // default-mode path below.
        if ( appClass.haveNetworkConnection(act.getBaseContext()) ) {
        	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        	
        	if (noCache) {
                // A student code equal to the "unavailable" string sends the user to
                // MyTrainingActivity. The dialog is dismissed before finish so it does not stay
                // attached to the closing window.
                if (appClass.getAlunoCode(act.getBaseContext()).equalsIgnoreCase(getResources().getString(R.string.txt_unavailable))) {
                	Intent it = new Intent(this, MyTrainingActivity.class);
                	mProgressDialog.dismiss();
                	this.finish();
                	startActivity(it);
                } else {
                	openTraining();        		
                }        		
        	} else {
                webView.loadUrl(appClass.getDefDomain(act.getBaseContext()) + linkOpen);	
                webView.reload();
        	}        	
        } else {
        	// Offline training mode shows the offline message. The default mode instead serves the
        	// last cached copy of the same URL.
        	if (noCache) {
        		noInternet();
        	} else {
        		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                webView.loadUrl(appClass.getDefDomain(act.getBaseContext()) + linkOpen);	        		
        	}
        }
	}			
	
    /**
     * For BACK, the key is handled here and false is returned without calling super. In the
     * default mode it finishes; in training mode it returns from the evaluation page to training,
     * or asks before leaving. All other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag = false;
    	
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch(keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	            	if (!noCache) {
	            		act.finish();
	            	} else {
	            		if (openEvo) {
	            			openTraining();
	            		} else {
                            // Because the dialog is not cancelable, only Yes, which finishes, or
                            // No, which just closes the dialog, can dismiss it.
                            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                            dialog.setTitle(null);
                            dialog.setCancelable(false);
                            dialog.setMessage(getResources().getString(R.string.txt_exit_training));
                            dialog.setPositiveButton(getResources().getString(R.string.txt_yes).toUpperCase(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	act.finish();
                                }
                            }).setNegativeButton(getResources().getString(R.string.txt_no).toUpperCase(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
	            		}
	            	}
	            	
	            	return flag;
	        }
        }
        
        flag = super.onKeyDown(keyCode, event);
        
        return flag;
    }
    
	/**
	 * The default mode gets only the exit menu; training mode gets the training menu, whose items
	 * are handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		if (!noCache) {
			getMenuInflater().inflate(R.menu.exit, menu);			
		} else {
			getMenuInflater().inflate(R.menu.mytraining, menu);
		}
		
		return true;
	}

	/**
	 * In training mode, home and close return false straight after handling. Training and
	 * evaluation fall through with flag still false, so super is also called for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean flag = false;
		
		int id = item.getItemId();
		
		if (!noCache) {
			if (id == android.R.id.home) {
				act.finish();
				
				flag = true;
			} else 
	        if (id == R.id.action_close) {
				act.finish();
				
				flag = true;
	        }
		} else {
			if (id == android.R.id.home) {			
            	if (openEvo) {
            		openTraining();
            	} else {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(null);
                    dialog.setCancelable(false);
                    dialog.setMessage(getResources().getString(R.string.txt_exit_training));
                    dialog.setPositiveButton(getResources().getString(R.string.txt_yes).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	act.finish();
                        }
                    }).setNegativeButton(getResources().getString(R.string.txt_no).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
            	}
				
				return flag;
			} else 
		    if (id == R.id.action_training) {
		    	if ( appClass.haveNetworkConnection(act.getBaseContext()) ) {
		    		openTraining();
		    	} else {
		    		noInternet();
		    	}
			} else 
	        if (id == R.id.action_evaluation) {
		    	if ( appClass.haveNetworkConnection(act.getBaseContext()) ) { 
		        	webView.clearHistory();

		            // The same form body as openTraining, but posted to lnkMyEvaluation with its
		            // own token, not to linkOpen.
		            String postData = "key=" + appClass.getDefAPI(act.getBaseContext()) + "&code=" + appClass.getAlunoCode(act.getBaseContext()) + "&UDID=" + appClass.getUDID(act.getBaseContext()) + "&appVer=" + appClass.getVersionName(act.getBaseContext()) + "&q=";
		            webView.postUrl(appClass.getDefDomain(act.getBaseContext()) + appClass.lnkMyEvaluation + "?tk=" + appClass.getDefToken(act.getBaseContext()), EncodingUtils.getBytes(postData, "BASE64"));
		            
		            // Set only on the online path, so a failed switch leaves back, home and close
		            // behaving as they do on the training page.
		            openEvo = true;
		    	} else {
		    		noInternet();
		    	}
			} else 
	        if (id == R.id.action_close) {
	        	if (openEvo) {
	        		act.finish();
	        	} else {
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(null);
                    dialog.setCancelable(false);
                    dialog.setMessage(getResources().getString(R.string.txt_exit_training));
                    dialog.setPositiveButton(getResources().getString(R.string.txt_yes).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	act.finish();
                        }
                    }).setNegativeButton(getResources().getString(R.string.txt_no).toUpperCase(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
	        	}
				
				return flag;
	        }
		}
		
		if (!flag) {
			flag = super.onOptionsItemSelected(item);
		}
		
		return flag;
	}

	private class loadViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)  {
		    if ( appClass.haveNetworkConnection(act.getBaseContext()) ) { 
                if (url.startsWith("market:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else { //Other links: set the webview to go to the link and nothing else.
                    view.loadUrl(url);
                }
		    } else {
		        Toast.makeText(act, getResources().getString(R.string.txt_nointernet), Toast.LENGTH_LONG).show();
		    }
	        return  true;
	    }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error, whatever its code, replaces the page with the offline message.
			noInternet();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// In training mode the bar shows the loaded page's title, with the student's name as
			// the subtitle.
			if (noCache) {
				actBar.setTitle(view.getTitle());
				actBar.setSubtitle(appClass.getAlunoName(act.getBaseContext()));
			}
		}		
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The super call cancels the handler, so the page is never loaded past the SSL error.
			// In training mode the retry re-posts the form through openTraining instead of calling
			// reload.
			super.onReceivedSslError(view, handler, error);
			
			// The load is cancelled and tried once more; a repeated error shows the offline page.
			if (sslRetried) {
				noInternet();
			} else if (noCache) {
				openTraining();
			} else {
				webView.reload();
			}
			sslRetried = true;
		}
	}
	
	/**
	 * Resets openEvo and clears the history, then POSTs the form body to the domain plus linkOpen.
	 * The body reads "key=<api>&code=<code>&UDID=<udid>&appVer=<version>&q=", with q left empty.
	 */
	private void openTraining() {
    	openEvo = false;
    	
    	webView.clearHistory();

        String postData = "key=" + appClass.getDefAPI(act.getBaseContext()) + "&code=" + appClass.getAlunoCode(act.getBaseContext()) + "&UDID=" + appClass.getUDID(act.getBaseContext()) + "&appVer=" + appClass.getVersionName(act.getBaseContext()) + "&q=";
        webView.postUrl(appClass.getDefDomain(act.getBaseContext()) + linkOpen, EncodingUtils.getBytes(postData, "BASE64"));		
	}
	
	private void noInternet() {
		// Swaps the literal word "replace" in appClass.htmlBody for a centred div holding the
		// no-internet text.
		String htmlno = appClass.htmlBody.replace("replace", "<div style='font-size:1.4em;text-align:center;display:block;padding:10px;'>" + getResources().getString(R.string.txt_nointernet) + "</div>");
		
        // The HTML is percent-encoded with Uri.encode before loadData, with a null encoding
        // argument; the charset is given in the MIME type instead.
        webView.loadData(Uri.encode(htmlno), "text/html; charset=UTF-8", null);			
	}
}
