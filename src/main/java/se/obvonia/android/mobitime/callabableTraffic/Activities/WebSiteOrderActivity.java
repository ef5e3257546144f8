/*
 * Shows the order page from EXTRA_URL in a WebView and watches every URL it starts, is redirected
 * to or loads as a resource. checkURL compares each URL's path with the end-of-booking path and,
 * on the first match, latches isFinished and finishes with RESULT_OK. The loading animation starts
 * before the first load and stops whenever a page finishes.
 */
package se.obvonia.android.mobitime.callabableTraffic.Activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;

/**
 * Shows a web browser used to book travels. The booking process is finished when the remote host
 * returns a page with the path /cgi/mtws/in/emsrtm
 */
public class WebSiteOrderActivity extends ActivityX
{

   /**
    * Holds the full URL to open; the caller passes the chosen method's url.
    */
   public static final String EXTRA_URL = "extra_url";

   /**
    * Once true, checkURL returns true for every URL, so all later navigation is cancelled and the
    * finish runs only once.
    */
   private boolean isFinished;

   @Override protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.website_layout);
      ButterKnife.bind(this);
      setToolbarTitle(R.string.tr_16_492);

      String url = getIntent().getStringExtra(EXTRA_URL);
      WebView webView = (WebView) findViewById(R.id.webView1);

      webView.setWebViewClient(new MyWebViewClient(this));
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setSaveFormData(true);

      try
      {
         URL url1 = new URL(url);
         // Only for this one host is the user agent replaced with a mobile browser string; every
         // other host keeps the WebView default.
         if ("itract.elasticmobile.net".equals(url1.getHost()))
         {
            String iphone = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
            settings.setUserAgentString(iphone);
         }
      } catch (MalformedURLException e)
      {
         // A malformed URL is only logged; the page is still loaded with the default user agent.
         e.printStackTrace();
      }
      // Disable the built in password savings
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
         // Runs only below API 18; later versions skip the call.
         settings.setSavePassword(false);
      }

      startLoadingAnimation();

      webView.requestFocus();
      webView.clearFormData();

      webView.loadUrl(url);
   }

   @Override protected void onPause()
   {
      super.onPause();
   }

   @Override protected void onResume()
   {
      super.onResume();
   }

   /**
    * Web view client that listens for end of booking session
    */
   private class MyWebViewClient extends WebViewClient
   {

      public MyWebViewClient(Context context)
      {

      }

      /**
       * Resource loads are checked too, so the end path is caught even when it is fetched as a
       * subresource rather than as a page.
       */
      @Override public void onLoadResource(WebView view, String url)
      {
         checkURL(url);
      }


      @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // Returning true cancels the WebView's own navigation; false lets the URL load normally.
         return checkURL(url);
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         checkURL(url);
      }

      @Override public void onPageFinished(WebView view, String url)
      {
         stopLoadingAnimation();
         super.onPageFinished(view, url);
      }

      protected boolean checkURL(String url)
      {
         if(isFinished)
            return true;
         try
         {
            URI uri = new URI(url);
            String path = uri.getPath();

            if("/cgi/mtws/in/emsrtm".equals(path))
            {
               isFinished = true;
               // Finish the activity
               runOnUiThread(new Runnable()
               {
                  @Override public void run()
                  {
                     setResult(RESULT_OK);
                     finish();
                  }
               });
               return true;
            }
         } catch (URISyntaxException e)
         {

         }
         return false;
      }
   }
}
