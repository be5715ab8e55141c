package com.example.tangping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows a fixed remote page in a WebView and logs its 'tangping' localStorage entry each time a
 * page finishes loading.
 */
public class DetailActivity extends Activity {
    private static final String TAG = "DetailActivity";
    private TextView detailContentTextView;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("详情页");

        setContentView(R.layout.activity_detail);

        webView = findViewById(R.id.webView);
        detailContentTextView = findViewById(R.id.detailContent);
        WebSettings webSettings = webView.getSettings();
        // Needed for the evaluateJavascript calls below to run any script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false); // 不允许从file协议页面访问其他源的内容
        webSettings.setAllowFileAccessFromFileURLs(false); // 不允许从file协议页面访问其他文件
        webView.loadUrl("https://app-host.example/download.php");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 设置document.domain属性
                view.evaluateJavascript("javascript:document.domain = 'app-host.example'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 使用JavaScript获取localStorage的值
                view.evaluateJavascript("javascript:localStorage.getItem('tangping')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        if (value != null && !value.isEmpty()) {
                            // value变量中包含localStorage的值
                            Log.d("WebViewExample", "Value from localStorage"+ value);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // 解析随机Number
            String randomNumber = intent.getData().toString();
            // The number is whatever follows the last '/' of the data URI, e.g. ".../detail/42"
            // gives 42. A non-numeric tail throws NumberFormatException.
            int number = Integer.parseInt(randomNumber.substring(randomNumber.lastIndexOf("/") + 1));

            // 显示随机Number
            detailContentTextView.setText("Random Number: " + number);
        }
    }
}
