/*
 * Shows a full-screen screen where text typed into a field is passed to the engine's eval on
 * submit and the returned string is shown below it, plus a back button that returns to
 * StoryActivity. Views and click handlers are wired by ButterKnife in onCreate, so both handlers
 * depend on that binding having run first.
 */
package com.tordazo.lifelinebase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelineengine.EngineManager;

public class WebViewActivity extends AppCompatActivity {

    @BindView(R.id.editText)
    EditText editText;

    @BindView(R.id.textView)
    TextView textView;

    @BindView(R.id.backButton)
    Button backButton;

    @BindView(R.id.submit_button)
    Button submitButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Hide the status bar.
        View decorView = getWindow().getDecorView();
        // Fullscreen plus hidden navigation with sticky immersive mode: the bars come back on a
        // swipe and hide again by themselves. The flags go on the window's decor view before
        // super.onCreate.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // Must follow setContentView, because binding looks up the four views in the inflated
        // layout and wires both @OnClick handlers.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.submit_button)
    public void submitButtonClicked(View view) {
        // The eval call is made directly in the click handler, so the screen waits for its result
        // before the text is updated.
        String result = EngineManager.getInstance(this.getApplicationContext()).eval(editText.getText().toString());
        textView.setText(result);
    }


    @OnClick(R.id.backButton)
    public void backButtonClicked(View view) {
        Thread background = new Thread() {
            public void run() {
                try {
                    Intent i = new Intent(getBaseContext(), StoryActivity.class);
                    // SINGLE_TOP with CLEAR_TOP reuses a StoryActivity already in the task and
                    // drops the activities above it, instead of stacking a new copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                    WebViewActivity.this.finish();
                    // Called right after finish so the fade in and fade out replace the default
                    // transition for this close.
                    WebViewActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        background.start();
    }
}
