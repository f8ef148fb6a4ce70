/*
 * A tabbed web browser screen: one WebView from the layout plus up to five made at run time, each
 * with a tab button in a grid, all sharing one URL bar. The index ultima marks the tab in front,
 * and the URL bar, back key, close button and page callbacks all read it. Typing in the bar and
 * pressing Done loads the address into that tab. Each tab's WebViewClient writes its address or
 * title back into the bar unless the user is typing. Every tab's chrome client shares one set of
 * fields for showing a page's view full screen.
 */
package com.brireto.brireto;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Slot 0 holds the tab from the layout, and slots 1 to botoes hold tabs made at run time. The
     * new-tab handler stops at botoes 5, so 5 is the highest slot it fills. buttons uses the same
     * indices, one tab button per slot.
     */
    final WebView arrayWv[] = new WebView[7];
    final Button buttons[] = new Button[7];
    Bitmap icon;
    /**
     * Passed to setInitialScale for every tab as a percentage, so pages open at twice their
     * natural scale.
     */
    int valorEscala = 200;
    EditText texto;
    InputMethodManager imm;
    boolean permitirJavascript = true;
    boolean pesquisarBarra = true;
    boolean permitirZoom = true;
    int nTabs;
    Button botaoIr;
    Button botaoNovaGuia;
    Button fecharGuia;
    int current;
    /**
     * Index of the tab in front; clickAct, the back key, the close button and the title and URL
     * updates all use arrayWv[ultima].
     */
    int ultima;
    /**
     * Number of tabs added beyond slot 0, from 0 to 5, and so also the index of the last filled
     * slot.
     */
    int botoes;
    RelativeLayout container;
    GridLayout abas;
    Toolbar toolbar;
    /**
     * Full-screen state shared by the chrome clients of every tab: while mCustomView is non-null,
     * one page is full screen and any further request is refused at once.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private RelativeLayout mContentView;


    private WebChromeClient mWebChromeClient = null;


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    void clickAct() {
        // Flips the soft keyboard's state, hiding it when it is showing after typing.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        if (!(texto.getText().toString().contains("http://") || texto.getText().toString().contains("https://"))) {
            if (!(texto.getText().toString().contains("www."))) {
                arrayWv[ultima].loadUrl("http://www." + texto.getText());
            } else {
                arrayWv[ultima].loadUrl("http://" + texto.getText());
            }
        } else {
            arrayWv[ultima].loadUrl("" + texto.getText());
        }
        texto.clearFocus();
    }

    /**
     * Order matters: the first press only leaves the URL bar, later presses walk back through the
     * front tab's history, and only an empty history leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (texto.isFocused()) {
            texto.clearFocus();
        } else if (arrayWv[ultima].canGoBack()) {
            arrayWv[ultima].goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * item1 is reported as handled so the default handling is skipped; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean made = false;
        switch (item.getItemId()) {
            case R.id.item1:
                made = true;
                break;
            default:
                made =  super.onOptionsItemSelected(item);
        }
        return made;
    }

    /**
     * Sets up tab 0 from the layout, then its chrome, page and download handlers, then the
     * handlers for new tab, close tab, the URL bar's focus and its Done key.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar2);
        arrayWv[0] = findViewById(R.id.webview1);
        texto = findViewById(R.id.editText);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        container = findViewById(R.id.container);
        abas = findViewById(R.id.grid);
        botaoNovaGuia = findViewById(R.id.button2);
        fecharGuia = findViewById(R.id.button3);
        icon = null;
        current = 0;
        botoes = 0;
        ultima = 0;
        final Uri data = getIntent().getData();
        if (data != null) {
            String url = data.toString();
            if (url.contains("http://") || url.contains("https://")) {
                arrayWv[0].loadUrl(url);
            }
        } else {
            clickAct();
        }
        arrayWv[0].getSettings().setJavaScriptEnabled(true);
        arrayWv[0].getSettings().setSupportMultipleWindows(true);
        arrayWv[0].getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        arrayWv[0].setInitialScale(valorEscala);
        arrayWv[0].getSettings().setBuiltInZoomControls(true);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        arrayWv[0].setWebChromeClient(new WebChromeClient() {
            // Fills the parent; used both for the black container and for the page's full-screen
            // view placed inside it.
            FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                buttons[0].setBackground(new BitmapDrawable(getResources(), icon));
            }

            // Swaps the whole screen for a black container holding the page's view. The container
            // is hidden and kept in mContentView so onHideCustomView can put it back.
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                mContentView = findViewById(R.id.container);
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer = new FrameLayout(MainActivity.this);
                mCustomViewContainer.setLayoutParams(LayoutParameters);
                mCustomViewContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(LayoutParameters);
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                setContentView(mCustomViewContainer);
            }

            // Undoes onShowCustomView; returns at once when nothing is full screen, so a second
            // call is harmless.
            public void onHideCustomView() {

                if (mCustomView == null) {
                    return;
                }

                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // The page is told its full-screen view is gone before the normal layout is shown
                // again.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
            }
        });

        arrayWv[0].setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The field is not overwritten while the user is typing in it, nor by a tab in the
                // background.
                if (!texto.isFocused() && view == arrayWv[ultima]) {
                    texto.setText("" + url);
                }
            }

            public void onClick(View v) {
                texto.clearFocus();
            }

            // Shows the title of the tab in front, whichever tab finished loading, unless the user
            // is typing.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!(texto.isFocused())) {
                    texto.setText("" + arrayWv[ultima].getTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A field that holds http://www.<text>/ searches for <text>; shorter text is searched
                // as it is.
                CharSequence busca = texto.getText();
                arrayWv[0].loadUrl("http://www.google.com/search?q=" + (busca.length() > 11 ? busca.subSequence(11, busca.length() - 1) : busca));
            }

        });

        // Tab 0's button is made in code and added to the grid next to the new-tab button.
        buttons[0] = new Button(MainActivity.this);
        // Each tab button gets its own copy of the new-tab button's layout params so it fits in the
        // same grid; GridLayout writes each child's cell into its params, so they can't be shared.
        buttons[0].setLayoutParams(new GridLayout.LayoutParams((GridLayout.LayoutParams) botaoNovaGuia.getLayoutParams()));
        abas.addView(buttons[0]);
        buttons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // bringToFront moves tab 0 to the top of the container's drawing order, so it
                // covers the other tabs stacked at the same place.
                arrayWv[0].bringToFront();
                ultima = 0;

                if (!(texto.isFocused())) {
                    texto.setText("" + arrayWv[ultima].getTitle());
                }
            }
        });
        // One listener shared by every tab: each file goes to the system DownloadManager, which
        // downloads it in the background and notifies when it completes.
        final DownloadListener descarga = new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Every download is saved in the public Downloads folder under the name that the
                // server or the URL gives it. Every tab has this listener.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();

            }
        };
        arrayWv[0].setDownloadListener(descarga);
        // Adds a tab in the next free slot, gives it the same clients and settings as tab 0, and
        // puts it in front.
        botaoNovaGuia.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                // botoes is raised before use, so the first new tab goes in slot 1 and the fifth
                // in slot 5; further clicks do nothing.
                if (botoes < 5) {
                    botoes++;
                    arrayWv[botoes] = new WebView(MainActivity.this);
                    buttons[botoes] = new Button(MainActivity.this);
                    buttons[botoes].setLayoutParams(new GridLayout.LayoutParams((GridLayout.LayoutParams) botaoNovaGuia.getLayoutParams()));

                    arrayWv[botoes].setWebChromeClient(new WebChromeClient() {
                        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );

                        public void onReceivedIcon(WebView view, Bitmap icon) {
                            super.onReceivedIcon(view, icon);
                            // Each extra tab's favicon goes on the button of the slot it is in.
                            for (int i = 1; i <= botoes; i++) {
                                if (arrayWv[i] == view) {
                                    buttons[i].setBackground(new BitmapDrawable(getResources(), icon));
                                }
                            }

                        }

                        public void onShowCustomView(View view, CustomViewCallback callback) {
                            if (mCustomView != null) {
                                callback.onCustomViewHidden();
                                return;
                            }

                            mContentView = findViewById(R.id.container);
                            mContentView.setVisibility(View.GONE);
                            mCustomViewContainer = new FrameLayout(MainActivity.this);
                            mCustomViewContainer.setLayoutParams(LayoutParameters);
                            mCustomViewContainer.setBackgroundResource(android.R.color.black);
                            view.setLayoutParams(LayoutParameters);
                            mCustomViewContainer.addView(view);
                            mCustomView = view;
                            mCustomViewCallback = callback;
                            mCustomViewContainer.setVisibility(View.VISIBLE);
                            setContentView(mCustomViewContainer);
                        }

                        public void onHideCustomView() {

                            if (mCustomView == null) {
                                return;
                            }

                            mCustomView.setVisibility(View.GONE);
                            mCustomViewContainer.removeView(mCustomView);
                            mCustomView = null;
                            mCustomViewContainer.setVisibility(View.GONE);
                            mCustomViewCallback.onCustomViewHidden();
                            mContentView.setVisibility(View.VISIBLE);
                            setContentView(mContentView);
                        }
                    });

                    arrayWv[botoes].setDownloadListener(descarga);

                    // Same behaviour as tab 0's client, except that a failed load searches in the
                    // tab whose page failed.
                    arrayWv[botoes].setWebViewClient(new WebViewClient() {

                        public void onClick(View v) {
                            texto.clearFocus();
                        }


                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {

                            if (!(texto.isFocused()) && view == arrayWv[ultima]) {
                                texto.setText("" + url);
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            if (!(texto.isFocused())) {
                                texto.setText("" + arrayWv[ultima].getTitle());
                            }


                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            CharSequence busca = texto.getText();
                            view.loadUrl("http://www.google.com/search?q=" + (busca.length() > 11 ? busca.subSequence(11, busca.length() - 1) : busca));
                        }

                    });

                    arrayWv[botoes].setVisibility(View.VISIBLE);
                    // New tabs sit at tab 0's position, full width, with tab 0's height as it is
                    // at the moment of the click, so they cover it exactly.
                    arrayWv[botoes].setX(arrayWv[0].getX());
                    arrayWv[botoes].setY(arrayWv[0].getY());
                    arrayWv[botoes].getSettings().setJavaScriptEnabled(true);
                    arrayWv[botoes].getSettings().setSupportMultipleWindows(true);
                    arrayWv[botoes].getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    arrayWv[botoes].setInitialScale(valorEscala);
                    arrayWv[botoes].getSettings().setBuiltInZoomControls(true);
                    arrayWv[botoes].setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrayWv[0].getHeight()));
                    // Each new tab starts on this fixed page rather than the URL bar text.
                    arrayWv[botoes].loadUrl("http://www.hotmail.com");
                    // Buttons not created yet throw here; the rest are skipped until later tabs exist
                    try {
                        // Each listener reads arrayWv[k] only when clicked, so after a close
                        // shifts tabs down, button k brings up whatever tab now sits in slot k.
                        // Since every new tab rebinds these, each button from 1 to botoes ends up
                        // with a listener.
                        buttons[1].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                arrayWv[1].bringToFront();
                                ultima = 1;
                                if (!(texto.isFocused())) {
                                    texto.setText("" + arrayWv[ultima].getTitle());
                                }

                            }
                        });

                        buttons[2].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                arrayWv[2].bringToFront();
                                ultima = 2;
                                if (!(texto.isFocused())) {
                                    texto.setText("" + arrayWv[ultima].getTitle());
                                }
                            }
                        });

                        buttons[3].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                arrayWv[3].bringToFront();
                                ultima = 3;
                                if (!(texto.isFocused())) {
                                    texto.setText("" + arrayWv[ultima].getTitle());
                                }
                            }
                        });

                        buttons[4].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                arrayWv[4].bringToFront();
                                ultima = 4;
                                if (!(texto.isFocused())) {
                                    texto.setText("" + arrayWv[ultima].getTitle());
                                }
                            }
                        });

                        buttons[5].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                arrayWv[5].bringToFront();
                                ultima = 5;
                                if (!(texto.isFocused())) {
                                    texto.setText("" + arrayWv[ultima].getTitle());
                                }
                            }
                        });
                    } catch (Exception e) {

                    }


                    // The new tab becomes the front tab, and being added last to the container it
                    // is drawn above the others.
                    ultima = botoes;
                    abas.addView(buttons[botoes]);
                    container.addView(arrayWv[botoes]);

                }

            }
        });

        // On focus the bar shows the front tab's full URL, all selected so typing replaces it; on
        // leaving focus it goes back to the page title.
        texto.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (texto.isFocused()) {
                    texto.setText("" + arrayWv[ultima].getUrl());
                    texto.selectAll();
                } else {
                    texto.setText("" + arrayWv[ultima].getTitle());
                }
            }
        });

        // Closes the tab in front and shows tab 0.
        fecharGuia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tab 0 can't be closed: nothing happens when it is the only tab or when it is in
                // front.
                if (botoes > 0) {
                    if (ultima != 0) {

                        container.removeView(arrayWv[ultima]);
                        // The tab is taken out of the layout before it is destroyed, so no
                        // destroyed view is left on screen.
                        arrayWv[ultima].destroy();
                        // Later tabs move down a slot, so slots 1 to botoes stay filled and a new tab
                        // takes a free one. Buttons stay bound to their slot, so the last one goes and
                        // the favicons move down with the tabs.
                        for (int i = ultima; i < botoes; i++) {
                            // With botoes 3 and ultima 1, slot 1 takes the tab from slot 2 and
                            // slot 2 the tab from slot 3, then button 3 is removed and botoes
                            // becomes 2.
                            arrayWv[i] = arrayWv[i + 1];
                            buttons[i].setBackground(buttons[i + 1].getBackground().getConstantState().newDrawable());
                        }
                        abas.removeView(buttons[botoes]);
                        botoes--;
                        // Tab 0 comes to the front so the closed tab's place is never left blank.
                        arrayWv[0].bringToFront();
                        ultima = 0;
                        if (!(texto.isFocused())) {
                            texto.setText("" + arrayWv[ultima].getUrl());
                        }
                    }
                }
            }
        });

        // Only the Done key loads the address; other actions return false, so the system handles
        // them as usual.
        texto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clickAct();
                    handled = true;
                }
                return handled;
            }
        });

    }
}
