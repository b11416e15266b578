/*
 * Hosts one browser tab: a fragment that attaches the tab's WebView and routes its loads,
 * navigation, downloads and permission prompts. The WebView lives in a TabsInfo held by
 * BrowserInstance, so it outlives the fragment; onCreateView finds or creates it, moves it into
 * this fragment's holder, installs clients through ConfigureWebView, then restores its saved
 * back/forward list or loads mCurrentUrl. LoadUrl picks a route from the firewall config: a
 * SecureAuthenticationTask for SRA, a team-token cookie (fetched through SMAAuthenticator when
 * missing) for SMA, or a plain load. The WebViewClient callbacks keep the tab model, the activity
 * toolbar and the history database in step with the page. Permission requests go through
 * PermissionHelper and come back in permissionResponse, which reads imageUrl, mOrigin and
 * mCallback; these fields are set before each request.
 */
package com.selnenia.ddpsl.web.controls;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLAppLauncher;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.app.SecureLifecycleActivity;
import com.selnenia.ddpsl.controls.CMAlertDialogFragment;
import com.selnenia.ddpsl.fragments.SecureLifecycleFragment;
import com.selnenia.ddpsl.permission.IPermissionRequester;
import com.selnenia.ddpsl.permission.PermissionCallbackImpl;
import com.selnenia.ddpsl.permission.PermissionHelper;
import com.selnenia.ddpsl.settings.SLFirewallConfig;
import com.selnenia.ddpsl.settings.SLSettingsMgr;
import com.selnenia.ddpsl.upload.WebViewJavascriptInjector;
import com.selnenia.ddpsl.web.activities.BrowserActivity;
import com.selnenia.ddpsl.web.certificate.ClientCertificateWebView;
import com.selnenia.ddpsl.web.certificate.ClientCertificateWebViewClient40;
import com.selnenia.ddpsl.web.certificate.SecureAuthenticationTask;
import com.selnenia.ddpsl.web.downloads.DownloadReceiver;
import com.selnenia.ddpsl.web.downloads.DownloadsDialog;
import com.selnenia.ddpsl.web.history.HistoryDbHelper;
import com.selnenia.ddpsl.web.history.HistoryDbItem;
import com.selnenia.ddpsl.web.model.BrowserInstance;
import com.selnenia.ddpsl.web.model.TabsInfo;
import com.selnenia.ddpsl.web.sma.ISMAResultListener;
import com.selnenia.ddpsl.web.sma.SMAAuthenticator;
import com.selnenia.ddpsl.web.utils.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class TabFragment extends SecureLifecycleFragment implements PermissionCallbackImpl.Callback
{
    /**
     * Also used as the alert tag, which onOkDialog matches to clear isAlertShowing.
     */
    private static final String LOG_TAG = "TabFragment";
    
    /**
     * Allows us to find the webview between orientation switches
     */
    public static final int WEBVIEW_ID = 11011;

    /**
     * Tab model that owns the WebView. newInstance hands it in; after the fragment is recreated it
     * is null until onCreateView looks it up by uid.
     */
    private TabsInfo mTabInfo;
    public ProgressBar loadingProgressBar;
    /**
     * Last url requested or started. LoadUrl, onPageStarted and shouldOverrideUrlLoading update
     * it.
     */
    private String mCurrentUrl;
    private LinearLayout mWebHolder;
    /**
     * Set when a load is requested or a page starts, and cleared in onPageFinished. isLoading
     * reports it, and handleHttpAuthRequest only prompts while it is true.
     */
    private boolean isWebViewActive = false;
    /**
     * Static, so all tab fragments share it. Only one network-error alert is shown at a time until
     * onOkDialog clears it.
     */
    public static boolean isAlertShowing = false;
    private OnNewTabSelectedListener mListener;
    /**
     * Set when the context menu opens on an image. The save handler reads it, and so does
     * permissionResponse once storage permission is granted.
     */
    private String imageUrl;
    private BrowserActivity mActivity;
    private HttpAuthenticationDialog mHttpAuthenticationDialog;
    /**
     * True between onResume and onPause. Gates the SMA progress dialog, its updates and its error
     * alert.
     */
    private boolean isActivityVisible;
    /**
     * Origin and callback from a geolocation prompt, kept while the location permission request is
     * pending so permissionResponse can answer the page.
     */
    private String mOrigin;
    private GeolocationPermissions.Callback mCallback;
    private PermissionHelper mPermissionHelper;
    /**
     * Created only by showSmaProgress. Stays null when the activity was not visible at that
     * moment.
     */
    private ProgressDialog mSmaProgressDialog;

    /**
     * Called when a new web site is selected in the context menu of the WebView
     */
    public interface OnNewTabSelectedListener
    {
        /**
         * @param url The newly selected website to open
         */
        public void onNewTabSelected(String url);
    }

    public String getCurrentUrl()
    {
        return mCurrentUrl;
    }

    /**
     * Returns an empty string rather than null when the tab has no WebView.
     */
    public String getTitle()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
            return mTabInfo.mWebView.getTitle();
        else
            return "";
    }

    public void setCurrentUrl(String url)
    {
        mCurrentUrl = url;
    }

    public WebView getWebView()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            return mTabInfo.mWebView;
        }
        else
        {
            return null;
        }
    }

    public void goForward()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            mTabInfo.mWebView.goForward();
        }
    }

    public void goBack()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            mTabInfo.mWebView.goBack();
        }
    }

    public void stopLoading()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            mTabInfo.mWebView.stopLoading();
        }
    }

    /**
     * Reports the isWebViewActive flag rather than asking the WebView, and false whenever there is
     * no WebView.
     */
    public boolean isLoading()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            return isWebViewActive;
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets the fields on the instance directly; only the uid goes into the arguments. After the
     * framework recreates the fragment, mTabInfo and mCurrentUrl are null, and onCreateView falls
     * back to the uid lookup.
     */
    private void initTabFragment(String url, TabsInfo ti)
    {
        mCurrentUrl = url;
        mTabInfo = ti;
    }

    /**
     * The uid argument is what lets a recreated fragment find its TabsInfo again through
     * BrowserInstance.
     */
    public static TabFragment newInstance(String url, TabsInfo ti, int uid)
    {
        Bundle args = new Bundle();
        TabFragment fragment = new TabFragment();
        args.putInt("uid", uid);
        fragment.setArguments(args);
        fragment.initTabFragment(url, ti);
        return fragment;
    }
    
    private void startDownloading(Activity activity, String imageUrl)
    {
        DownloadReceiver downloader = new DownloadReceiver(activity);
        
        // lastIndexOf scans the whole url, so the dot may come from the host. A url with no dot
        // past index 0 skips the lookup and keeps mime empty.
        int indexOfDot=imageUrl.lastIndexOf('.');
        String mime=""; 
        if(indexOfDot>0)
        {
          MimeTypeMap m=MimeTypeMap.getSingleton();
          mime=m.getMimeTypeFromExtension(imageUrl.substring(indexOfDot+1));
        }
        // getMimeTypeFromExtension returns null for an unknown extension; StringUtils.isEmpty
        // treats null and empty alike, so both fall back to image/jpeg. User agent and content
        // disposition are passed empty.
        downloader.setUrlForDownload(imageUrl, "", "", StringUtils.isEmpty(mime) ? "image/jpeg" : mime);
        downloader.DownloadFile();
        Toast.makeText(activity, R.string.start_download, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Builds the menu from the WebView hit test. An image (also an image inside a link) gets a
     * save item. A plain link gets a header with the url plus "open in new tab" and "copy link"
     * items. Any other hit type adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult result = mTabInfo.mWebView.getHitTestResult();
        // If storage permission is missing, it requests it and returns. The download then resumes
        // in permissionResponse, because the PermissionCallbackImpl is built with this fragment.
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                if(mActivity!=null){
                    // Replaces both this fragment's helper and the static one on
                    // SecureLifecycleActivity, so the permission result is routed to this
                    // fragment.
                    mPermissionHelper = SecureLifecycleActivity.sPermissionHelper = (PermissionHelper.getInstance(new PermissionCallbackImpl(mActivity, TabFragment.this)));
                    if(mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        mPermissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return true;
                    }
                }
                startDownloading(mActivity, imageUrl);
                return true;
            }
        };
        // SRC_IMAGE_ANCHOR_TYPE is handled as an image, so a linked image gets only the save item,
        // not the link items.
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
        {
            // Stored in a field, not captured by the handler, because permissionResponse needs it
            // after the permission dialog.
            imageUrl=result.getExtra();
            menu.add(0, 0, 0, R.string.save_image)
                    .setOnMenuItemClickListener(handler);
        }
        else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
        {
            // For SRC_ANCHOR_TYPE, getExtra holds the link url. A null url adds no items at all.
            final String linkAddress = result.getExtra();
            if (linkAddress != null)
            {
                menu.setHeaderTitle(linkAddress);
                MenuItem.OnMenuItemClickListener openInNewTabHandler = new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // mListener is null when the host activity does not implement the
                        // interface. The click is still consumed.
                        if (mListener != null)
                        {
                            mListener.onNewTabSelected(linkAddress);
                        }
                        return true;
                    }
                };
                MenuItem.OnMenuItemClickListener copyLinkHandler = new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        ClipboardManager clipboard = (ClipboardManager) (getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE));
                        ClipData clip = ClipData.newPlainText(null,
                                linkAddress);
                        clipboard.setPrimaryClip(clip);
                        return true;
                    }
                };
                // All items share id 0; each is told apart only by its own click listener.
                menu.add(0, 0, 0, getActivity().getString(R.string.open_new_tab))
                        .setOnMenuItemClickListener(openInNewTabHandler);
                menu.add(0, 0, 0, getActivity().getString(R.string.copy_link_address))
                        .setOnMenuItemClickListener(copyLinkHandler);

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Assumes the host activity is a BrowserActivity; the cast fails otherwise.
        mActivity = ((BrowserActivity) getActivity());
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);

        mWebHolder = (LinearLayout) rootView.findViewById(R.id.WebViewHolder);

        loadingProgressBar = (ProgressBar) rootView
                .findViewById(R.id.browserProgressBar);

        // look the tab up by its uid when it wasn't handed in
        if (mTabInfo == null)
        {
            // Recreated fragments reach this branch, since mTabInfo is not part of the saved
            // arguments.
            BrowserInstance bi = BrowserInstance.getInstance();
            Bundle args = getArguments();
            if (args != null && args.containsKey("uid"))
            {
                int uid = args.getInt("uid");
                mTabInfo = bi.getTabWithUid(uid);
            }
        }

        if (mTabInfo != null)
        {
            // The WebView is created once per tab and kept in TabsInfo, so later fragment
            // instances reuse it with its page intact.
            if (mTabInfo.mWebView == null)
            {
                mTabInfo.mWebView = new ClientCertificateWebView(
                        mActivity);
                mTabInfo.mWebView.setId(WEBVIEW_ID);
                mTabInfo.mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // Clears this holder so it only ever contains the current WebView.
            if (mWebHolder.getChildCount() != 0)
            {
                mWebHolder.removeAllViews();
            }
            
            // The WebView may still be attached to a holder from an earlier fragment instance.
            // Android throws IllegalStateException when adding a view that already has a parent,
            // so it is detached first.
            if(mTabInfo.mWebView.getParent() != null)
                ((ViewGroup)mTabInfo.mWebView.getParent()).removeView(mTabInfo.mWebView);
            
            mWebHolder.addView(mTabInfo.mWebView, params);

            // Runs before restoreState or any load, so callbacks from that navigation reach
            // clients bound to this fragment instance rather than an older one.
            ConfigureWebView();

            // State saved by destroyAllWebViews takes precedence over mCurrentUrl.
            Bundle bundle = mTabInfo.getBackFwdState();
            if (bundle != null)
            {
                // restore the saved back/forward list
                mTabInfo.mWebView.restoreState(bundle);
            }
            else if (mCurrentUrl != null)
            {
                // The firewall config is looked up for the cleaned url; null means LoadUrl loads
                // it directly.
                SLFirewallConfig firewallConfig = Utils.checkForUrlBehindFirewall(CleanUrl(mCurrentUrl),  getActivity().getApplicationContext());
                // The don't-reload flag suppresses one load and is reset right after, so the next
                // view creation loads normally.
                if (!mTabInfo.getDontReloadFlag())
                {
                    LoadUrl(mCurrentUrl, false, firewallConfig);
                }
                mTabInfo.setDontReloadFlag(false);
            }

            // Long presses on the WebView then reach onCreateContextMenu.
            registerForContextMenu(mTabInfo.mWebView);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Refreshes mActivity here as well as in onCreateView, so callbacks that run before the
        // view exists have an activity.
        mActivity = ((BrowserActivity) getActivity());
        /* This checks that the container activity has implemented
         * the callback interface. If not, it only logs. */
        try
        {
            // A host that does not implement the interface only gets a log line; mListener stays
            // null.
            mListener = (OnNewTabSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            Log.v(TAG, activity.toString()
                    + " must implement OnNewTabSelectedListener");
        }
    }

    /**
     * Repairs escaped or doubled schemes and prefixes "http://" when no
     * scheme is present.
     */
    public static String CleanUrl(final String url)
    {
        // url must not be null: url.contains would throw a NullPointerException. Each check tests
        // the original url, but replacements build on cleanUrl.
        String cleanUrl = url;

        if (url.contains("http:\\/\\/"))
        {
            cleanUrl = cleanUrl.replace("http:\\/\\/", "http://");
        }
        if (url.contains("https:\\/\\/"))
        {
            cleanUrl = cleanUrl.replace("https:\\/\\/", "https://");
        }
        if (url.contains("http://http:////"))
        {
            cleanUrl = cleanUrl.replace("http://http:////", "http://");
        }
        if (url.contains("https://https:////"))
        {
            cleanUrl = cleanUrl.replace("https://https:////", "https://");
        }

        cleanUrl = cleanUrl.trim();
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")
                && !cleanUrl.startsWith("file://") && !cleanUrl.startsWith("content://"))
        {
            cleanUrl = "http://" + cleanUrl;
        }

        return cleanUrl;
    }

    /**
     * Saves the state of every tab's webview and then destroys it
     */
    public static void destroyAllWebViews()
    {
        // Saved state goes into each TabsInfo, where onCreateView restores it instead of reloading
        // the url.
        BrowserInstance bi = BrowserInstance.getInstance();
        final ArrayList<TabsInfo> tabs = bi.getTabs();
        // A null tab list means nothing is saved or destroyed.
        if (tabs == null)
        {
            return;
        }

        for (int i = 0; i < tabs.size(); i++)
        {
            TabsInfo ti = tabs.get(i);
            if (ti.mWebView != null)
            {
                // Records the url the WebView is showing, which may differ from the url the tab
                // was opened with.
                ti.setUrl(ti.mWebView.getUrl());
                Log.i(LOG_TAG, "Destroy tab: " + ti.getUrl());

                final Bundle bndl = new Bundle();
                // The back/forward list must be saved before destroy, since the WebView can't be
                // used afterwards.
                ti.mWebView.saveState(bndl);
                ti.setBackFwdState(bndl);
                ti.mWebView.destroy();
            }
            // Cleared for every tab, so onCreateView builds a fresh WebView the next time a tab is
            // shown.
            ti.mWebView = null;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        isActivityVisible = true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the SMA progress dialog; it is not shown again on resume.
        isActivityVisible = false;
        dismissSmaProgress();
    }

    /**
     * Loads the url, going through the firewall when one is configured for it
     */
    public void LoadUrl(String url, boolean isNativeScheme, SLFirewallConfig firewallConfig)
    {
        // Ignored unless the tab has a WebView and the url is non-null; mCurrentUrl is then left
        // unchanged.
        if (mTabInfo != null && mTabInfo.mWebView != null && url != null)
        {
            mCurrentUrl = url;

            if (firewallConfig != null)
            {
                // SRA loads go through SecureAuthenticationTask with the cleaned url and this
                // tab's WebView.
                if (firewallConfig.getFirewallType() == SLFirewallConfig.FirewallType.SRA)
                {
                    SecureAuthenticationTask sraTask = new SecureAuthenticationTask(CleanUrl(mCurrentUrl), firewallConfig, mTabInfo.mWebView);
                    sraTask.execute();
                }
                else if(firewallConfig.getFirewallType() == SLFirewallConfig.FirewallType.SMA)
                {
                    launchURLBehindSMA(CleanUrl(mCurrentUrl), firewallConfig);
                }
            }
            else
            {
                // With no firewall config, the cleaned url is loaded directly.
                mTabInfo.mWebView.loadUrl(CleanUrl(mCurrentUrl));    
            }
            
            // Set on every route, so isLoading and the HTTP auth prompt see a load in progress
            // before onPageStarted fires.
            isWebViewActive = true;
        }
    }

    /**
     * Looks up a saved team token for the appliance host. With a token, it sets the cookie and
     * loads the url rewritten for the appliance. Without one, authenticateSma fetches a token and
     * then does the same.
     */
    public void launchURLBehindSMA(final String url, SLFirewallConfig firewallConfig)
    {
        String firewallHost = firewallConfig.getApplianceFQDN();
        String token = com.selnenia.ddpsl.utility.Utils.getTeamTokenForHost(mActivity, firewallHost);
        if(token == null)
            authenticateSma(url, firewallConfig, mTabInfo.mWebView);
        else
        {
            // The cookie must be set before loadUrl so the first request to the appliance carries
            // it.
            setTeamIdCookie(firewallHost, token);
            mTabInfo.mWebView.loadUrl(Utils.convertUrlToSMAUrl(url, firewallHost));
        }
    }
    
    /**
     * Shows the progress dialog and then runs SMA authentication on this WebView. UI callbacks act
     * only while the fragment is visible; onPause has already dismissed the dialog otherwise.
     */
    private void authenticateSma(final String url, SLFirewallConfig firewallConfig, final WebView webView)
    {
        final String firewallHost = firewallConfig.getApplianceFQDN();
        showSmaProgress();
        new SMAAuthenticator(firewallConfig, (ClientCertificateWebView) webView).performSMAAuthentication(new ISMAResultListener()
        {
            @Override
            public void onSuccess(String token)
            {
                if (isActivityVisible)
                {
                    dismissSmaProgress();
                }
                // The token is saved per host even when the fragment is hidden, so the next
                // launchURLBehindSMA skips authentication.
                com.selnenia.ddpsl.utility.Utils.saveTeamTokenForHost(mActivity, firewallHost, token);
                setTeamIdCookie(firewallHost, token);
                webView.loadUrl(Utils.convertUrlToSMAUrl(url, firewallHost));
            }
            
            @Override
            public void onProgressUpdate(int progress)
            {
                if (isActivityVisible)
                {
                    publishProgress(progress);
                }
            }
            
            @Override
            public void onError(int errCode)
            {
                if (isActivityVisible)
                {
                    dismissSmaProgress();
                    // An error code with no mapped string gives -1, and the alert is shown with an
                    // empty message.
                    int msgStringId = Utils.getSMAErrorStringId(errCode);
                    String errMsg = (msgStringId != -1 ? mActivity.getString(msgStringId):"");
                    mActivity.showAlert(null, R.string.webbrowser_sma_error_title, errMsg, LOG_TAG, false);
                }
            }
        });
    }

    private void showSmaProgress()
    {
        // Creates no dialog when the activity is gone, finishing or not visible.
        // dismissSmaProgress and publishProgress then do nothing, because they check for a showing
        // dialog.
        if(getActivity() != null && !getActivity().isFinishing() && isActivityVisible)
        {
            mSmaProgressDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the user can't dismiss it while authentication runs. The bar runs
            // on a scale of 0 to 5 set by setMax.
            mSmaProgressDialog.setCancelable(false);
            mSmaProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mSmaProgressDialog.setProgress(0);
            mSmaProgressDialog.setMax(5);
            mSmaProgressDialog.setMessage(getString(R.string.webbrowser_firewall_progress_message));
            mSmaProgressDialog.show();
        }
    }
    
    private void dismissSmaProgress()
    {
        if(mSmaProgressDialog != null && mSmaProgressDialog.isShowing())
        {
            mSmaProgressDialog.dismiss();
        }
    }
    
    private void publishProgress(int progress)
    {
        if(mSmaProgressDialog != null && mSmaProgressDialog.isShowing())
        {
            mSmaProgressDialog.setProgress(progress);
        }
    }

    /**
     * Despite its name, the first parameter receives the appliance host. Cookies are enabled
     * first, then the token is stored as the EXTRAWEB_ID cookie for that host.
     */
    private void setTeamIdCookie(String url, String teamId)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookie = "EXTRAWEB_ID=" + teamId;
        cookieManager.setCookie(url, cookie);
    }
    
    private void showNetworkErrorDialog()
    {
        Log.i(LOG_TAG, "showNetworkErrorDialog:::::");
        
        // Passes this fragment as the listener, so onOkDialog resets the shared flag when the
        // alert is confirmed.
        if(!isAlertShowing)
        {
            String message = mActivity.getString(R.string.webbrowser_network_error_message);
            mActivity.showAlert(this, R.string.webbrowser_network_error_title, message, LOG_TAG, false);
            isAlertShowing = true;
        }
    }

    @Override
    public void onOkDialog(CMAlertDialogFragment fragment, String tag, String value)
    {
        Log.i(LOG_TAG, "Inside onOkDialog::::: ::");
        // Only alerts tagged with LOG_TAG clear the flag; tag must not be null.
        if(tag.equals(LOG_TAG))
        {
            isAlertShowing = false;
        }
    }

    /**
     * Called from onCreateView every time the WebView is attached, and replaces all clients so
     * they refer to this fragment. Requires mTabInfo.mWebView and mActivity to be set.
     */
    public void ConfigureWebView()
    {
        mTabInfo.mWebView
                .setWebViewClient(new ClientCertificateWebViewClient40()
                {
                    public void onPageStarted(WebView view, String url,
                            Bitmap favicon)
                    {
                        // Updates the tab model, the field and the address bar at page start, so
                        // the UI also follows redirects and script-driven loads.
                        mTabInfo.setUrl(url);

                        mCurrentUrl = url;
                        mActivity.refreshUrl();
                        isWebViewActive = true;
                        mActivity.toggleStopRefresh(); // toggle the stop and
                        // refresh button
                        super.onPageStarted(mTabInfo.mWebView, url, favicon);
                        // Pushes cookies to storage at each page start. This also ensures
                        // CookieSyncManager exists before removeTimeoutCookie calls getInstance,
                        // which throws IllegalStateException if createInstance never ran.
                        CookieSyncManager.createInstance(mActivity.getApplicationContext()).sync();
                        //Check network connectivity here
                        if(!SLAppState.isOnline())
                        {
                            showNetworkErrorDialog();
                        }
                    }

                    public void onPageFinished(WebView view, String url)
                    {
                        isWebViewActive = false;
                        mActivity.toggleStopRefresh();
                        mActivity.refreshForwardBackward();
                        // The firewall is checked against the finished url, not mCurrentUrl, so a
                        // redirect onto a firewalled host is caught too.
                        SLFirewallConfig firewallConfig = Utils.checkForUrlBehindFirewall(CleanUrl(url),  mContext);
                        
                        // Check for timeout
                        if(firewallConfig != null && firewallConfig.getFirewallType() == SLFirewallConfig.FirewallType.SMA)
                        {
                            String firewallHost = firewallConfig.getApplianceFQDN();
                            // A timed-out team id clears the timeout cookie and authenticates
                            // again, reloading the finished page's url through the appliance.
                            if(Utils.isTeamIDTimedOut(firewallHost))
                            {
                                removeTimeoutCookie(firewallHost);
                                authenticateSma(url, firewallConfig, view);
                            }
                        }
                        
                        if(firewallConfig != null && (firewallConfig.getFirewallType() == SLFirewallConfig.FirewallType.SMA || 
                                firewallConfig.getFirewallType() == SLFirewallConfig.FirewallType.SRA))
                        {
                            // File upload interception is injected on every finished page behind
                            // either firewall type.
                            WebViewJavascriptInjector.interceptFileUpload(mTabInfo.mWebView);
                        }
                        CookieSyncManager.createInstance(mActivity.getApplicationContext()).sync();
                    }
                    
                    public void doUpdateVisitedHistory(WebView view, String url, 
                            boolean isReload)
                    {
                        super.doUpdateVisitedHistory(view, url, isReload);
                        // Every visited url is added to the history database, reloads included.
                        AddHistoryItemToDB(url);
                    }

                    public boolean shouldOverrideUrlLoading(WebView view,
                            String url)
                    {
                        // about:blank returns false without touching tab state.
                        if (!url.equalsIgnoreCase("about:blank"))
                        {
                            // mailto and tel links open in an external app and are never loaded in
                            // the tab. A missing handler is only logged.
                            if (url.startsWith("mailto:") || url.startsWith("tel:"))
                            {
                                try
                                {
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    Log.e(LOG_TAG, "No activity to handle url", e);
                                }
                                return true;
                            }
                            else if(url.startsWith("intent:"))
                            {
                                // When the launcher handles an intent url, the tab steps back in
                                // its history. It returns true either way, so the WebView never
                                // loads the intent url.
                                if(SLAppLauncher.getInstance(mActivity).handleIntentUrl(mActivity, url))
                                {
                                    goBack();
                                }
                                return true;
                            }
                            // Other urls are recorded as the current url, and returning false lets
                            // the WebView load them itself.
                            mTabInfo.setUrl(url);

                            mCurrentUrl = url;
                            mActivity.refreshUrl();
                            isWebViewActive = true;
                        }
                        return false;
                    }
                    
                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, 
                            HttpAuthHandler handler, String host, String realm)
                    {
                        Log.v(LOG_TAG, "onReceivedHttpAuthRequest");
                        handleHttpAuthRequest(view, handler, host, realm);
                    }
                });

        mTabInfo.mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);

                // Forwards each progress value to the toolbar bar, which hides itself at 100.
                setProgressUpdate(newProgress, loadingProgressBar);
            }
            
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                mOrigin = origin;
                mCallback = callback;
                // With no activity, the callback is never invoked and the page gets no answer.
                if(mActivity != null)
                {
                    mPermissionHelper = SecureLifecycleActivity.sPermissionHelper = (PermissionHelper.getInstance(new PermissionCallbackImpl(mActivity, TabFragment.this)));
                    // When location permission is missing, it requests it and returns;
                    // permissionResponse answers the page from mOrigin and mCallback.
                    if(mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        mPermissionHelper.request(Manifest.permission.ACCESS_FINE_LOCATION);
                        return;
                    }
                    // Allows this origin without retaining the decision, so the page prompts again
                    // next time.
                    callback.invoke(origin, true, false);
                }
            }
        });
        
        mTabInfo.mWebView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                    final String mimetype, long contentLength)
            {
                Log.i("Browser", "Activity:::::" + String.valueOf(mActivity));
                // Downloads requested while the activity is hidden are dropped with a log line.
                if(mActivity != null && mActivity.isActivityVisible)
                {
                    // Uses its own requester instead of this fragment, so the download arguments
                    // are held by the closure, and imageUrl and permissionResponse are not
                    // involved.
                    mPermissionHelper = SecureLifecycleActivity.sPermissionHelper = (PermissionHelper.getInstance(new IPermissionRequester() {
                        @Override
                        public void onPermissionResult(String permission, String permissionResult) {
                            if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                if(permissionResult.equalsIgnoreCase("PERMISSION_GRANTED") ||
                                        permissionResult.equalsIgnoreCase("NO_PERMISSION_NEEDED"))
                                {
                                    showDownloadFragment(mActivity, url, userAgent, contentDisposition, mimetype);
                                }
                                else if(permissionResult.equalsIgnoreCase("PERMISSION_DENIED_PERMANENTLY"))
                                {
                                    mActivity.showAlert(new CMAlertDialogFragment.CMDialogListener(){
                                        @Override
                                        public void onOkDialog(CMAlertDialogFragment fragment, String tag, String value) {
                                            mActivity.hideAlert();
                                            PermissionHelper.openSettingsScreen(mActivity);
                                        }

                                        @Override
                                        public void onCancelDialog(CMAlertDialogFragment fragment, String tag, String value) {
                                            mActivity.hideAlert();
                                        }
                                    }, -1, mActivity.getString(R.string.permission_denied_permanently), LOG_TAG, true);
                                }
                            }
                        }
                        
                        @Override
                        public Context getContext()
                        {
                            return mActivity;
                        }
                    }));
                    // If permission is already granted, the request is skipped and the download
                    // dialog opens at once.
                    if(mPermissionHelper != null && !mPermissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        mPermissionHelper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                    showDownloadFragment(mActivity, url, userAgent, contentDisposition, mimetype);
                }
                else
                {
                    Log.i(LOG_TAG, "Not launching dialog, invalid state");
                }
            }
        });

        // These settings are reapplied on every call, so each new fragment instance sets them
        // again on the reused WebView.
        mTabInfo.mWebView.getSettings().setJavaScriptEnabled(true);
        mTabInfo.mWebView.getSettings().setBuiltInZoomControls(true);
        mTabInfo.mWebView.getSettings().setDisplayZoomControls(true);
        mTabInfo.mWebView.getSettings().setLoadWithOverviewMode(true);
        mTabInfo.mWebView.getSettings().setUseWideViewPort(true);
        mTabInfo.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mTabInfo.mWebView.getSettings().setAllowFileAccess(true);
        mTabInfo.mWebView.getSettings().setAllowContentAccess(true);
        mTabInfo.mWebView.getSettings().setGeolocationEnabled(true);
        SLSettingsMgr.getInstance(mActivity);
    }
    
    private void showDownloadFragment(Activity activity, String url, String userAgent, final String contentDisposition,
            final String mimetype)
    {
        // DownloadsDialog.newInstance takes contentDisposition before userAgent, which is not this
        // method's parameter order.
        DownloadsDialog.newInstance(activity, url, contentDisposition, userAgent, mimetype).show(activity.getFragmentManager(), "Confirm_Dialog");
    }
    
    /**
     * Reads the cookie header for the host. For example, "a=1; EXTRAWEB_TIMED_OUT=1" splits into "
     * EXTRAWEB_TIMED_OUT=1", whose trimmed name is rewritten with an empty value and a past
     * expiry. Any cookie whose name or value contains the marker is matched. No cookies for the
     * host returns without syncing.
     */
    private void removeTimeoutCookie(String url)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        if(cookie == null)
            return;
        String[] cookies = cookie.split(";");
        String cookieName = null;
        String[] nameValue = null;
        
        for(String c : cookies)
        {
            cookieName = null;
            if(c.contains("EXTRAWEB_TIMED_OUT"))
            {
                nameValue = c.split("=");
                if(nameValue.length > 0)
                {
                    cookieName = nameValue[0].trim();
                    cookieManager.setCookie(url, cookieName + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
                }
            }
        }
        
        // This ensures that cookies with expiry date set are removed
        cookieManager.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();
    }
    
    /**
     * There are three outcomes. Stored credentials are used when the handler allows reuse and
     * exactly two are found. Otherwise the user is prompted while a load is active, or the request
     * is cancelled so it doesn't stay pending.
     */
    public void handleHttpAuthRequest(final WebView web, final HttpAuthHandler handler, 
            final String host, final String realm)
    {
        boolean reuseHttpAuthUsernamePassword = handler
                .useHttpAuthUsernamePassword();

        String username = null;
        String password = null;

        if (reuseHttpAuthUsernamePassword)
        {
            String[] credentials = Utils.getHttpAuthUsernamePassword(mContext,
                    host, realm);
            if (credentials != null && credentials.length == 2)
            {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null)
        {
            handler.proceed(username, password);
        }
        else if (isWebViewActive)
        {
            showHttpAuthentication(handler, host, realm);
        }
        else
        {
            handler.cancel();
        }
    }
    
    private void showHttpAuthentication(final HttpAuthHandler handler, final String host, 
            final String realm)
    {
        // The dialog is created with mActivity, and the field is cleared on both OK and cancel.
        mHttpAuthenticationDialog = new HttpAuthenticationDialog(mActivity, host, realm);
        mHttpAuthenticationDialog.setOkListener(new HttpAuthenticationDialog.OkListener()
        {
            @Override
            public void onOk(String host, String realm, String username, String password)
            {
                // Credentials are saved before proceeding, so the next challenge for the same host
                // and realm can use them without a prompt.
                setHttpAuthUsernamePassword(host, realm, username, password);
                handler.proceed(username, password);
                mHttpAuthenticationDialog = null;
            }
        });

        mHttpAuthenticationDialog.setCancelListener(new HttpAuthenticationDialog.CancelListener()
        {
            @Override
            public void onCancel()
            {
                handler.cancel();
                mHttpAuthenticationDialog = null;
            }
        });

        mHttpAuthenticationDialog.show();
    }
    
    /**
     * Saves only while the tab has a WebView; otherwise the credentials are dropped.
     */
    public void setHttpAuthUsernamePassword(String host, String realm,
            String username, String password)
    {
        if (mTabInfo.mWebView != null)
        {
            Utils.saveHttpAuthUsernamePassword(mContext, host, realm,
                    username, password);
        }
    }

    /**
     * Inserts an item into the history database
     */
    public void AddHistoryItemToDB(String HTMLURL)
    {
        // executes the task that saves the item
        new HistoryItemToDbTask(HTMLURL).execute("");
    }

    /**
     * Inserts an item into our history database in a background thread
     */
    private class HistoryItemToDbTask extends AsyncTask<String, Void, String>
    {
        /**
         * Url captured on the UI thread for doInBackground to read.
         */
        String mUrl = null;

        public HistoryItemToDbTask(String url)
        {
            mUrl = url;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // add item to our database
            HistoryDbItem hitem = new HistoryDbItem(mUrl, Utils.getDate(0),
                    false);
            // Opened with the activity as context on the background thread.
            HistoryDbHelper db = new HistoryDbHelper(mActivity);

            try
            {
                // Insert failures are logged and swallowed, so a history error never affects
                // browsing.
                db.insertHistoryItem(hitem.getmUrl(), hitem.getmDateSec());
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception while inserting history item to DB. "
                        + e.getMessage());
                Log.d(TAG, "Exception caught : ", e);
            }

            // Closed after the catch, so the helper is also closed when the insert fails.
            db.close();

            return null;
        }
    };

    public void reload()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            mTabInfo.mWebView.reload();
        }
    }

    /**
     * Both navigation checks return false when the tab has no WebView.
     */
    public boolean canGoForward()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            return mTabInfo.mWebView.canGoForward();
        }
        else
        {
            return false;
        }
    }

    public boolean canGoBack()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            return mTabInfo.mWebView.canGoBack();
        }
        else
        {
            return false;
        }
    }

    public void dismissActionMode()
    {
        if (mTabInfo != null && mTabInfo.mWebView != null)
        {
            mTabInfo.mWebView.dismissActionMode();
        }
    }

    /**
     * For example, 45 shows the bar at 45, and 100 hides it. A null bar, as before onCreateView
     * runs, is only logged.
     */
    public void setProgressUpdate(int newProgress, ProgressBar loadProgressBar)
    {
        if (loadProgressBar != null)
        {
            loadProgressBar.setProgress(newProgress);
            loadProgressBar.setVisibility(View.VISIBLE);
            if (newProgress == 100)
            {
                loadProgressBar.setVisibility(View.GONE);
            }
            else
            {
                loadProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            Log.d(LOG_TAG, "loadingProgressBar is null");
        }
    }

    @Override
    public void onDestroyView()
    {
        // Detaches the WebView without destroying it; it stays in TabsInfo for the next
        // onCreateView.
        if (mWebHolder != null)
        {
            mWebHolder.removeAllViews();
        }
        super.onDestroyView();
    }
    
    /**
     * Answers requests made with this fragment as callback: the image save and the geolocation
     * prompt. Downloads have their own requester.
     */
    @Override
    public void permissionResponse(String permission, String permissionResult)
    {
        if(permissionResult.equalsIgnoreCase("PERMISSION_GRANTED") ||
                permissionResult.equalsIgnoreCase("NO_PERMISSION_NEEDED"))
        {
            if(permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Downloads the imageUrl stored when the context menu opened.
                startDownloading(mActivity, imageUrl);
            }
            else if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                if(mOrigin != null && mCallback != null)
                {
                    mCallback.invoke(mOrigin, true, false);
                }
            }
        }
        else
        {
            // A refused location request denies the stored origin without retaining it. A refused
            // storage request does nothing.
            if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                if(mOrigin != null && mCallback != null)
                {
                    mCallback.invoke(mOrigin, false, false);
                }
            }
        }
    }
}
