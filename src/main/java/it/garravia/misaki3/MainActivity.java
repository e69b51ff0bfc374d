/*
 * Runs the title screen: a full-screen view with three menu options in a custom font that stay
 * hidden until the logo sequence ends. Each onResume asks DBService for a save point, shows
 * continue only when that value is non-blank, then starts a logo fade timer that onPause cancels.
 * New game and continue both open StoryActivity, and continue also passes the save point as the
 * "savePoint" extra. Exit shows an end image, tints it, fades it out, then finishes the activity.
 */
package it.garravia.misaki3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.garravia.misaki3.persistence.DBService;

public class MainActivity extends Activity {

    private ImageView sceneView;
    private LinearLayout optionsLayout;
    
    private TextView optNewTextView;
    private TextView optContinueTextView;
    private TextView optExitTextView;
    private DBService dbService;
    private CountDownTimer logoTimer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // full screen, hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        
        // Loading font
        Typeface customFont = Typeface.createFromAsset(getAssets(),"fonts/kh.ttf"); 
        
        // Loading components
        sceneView = findViewById(R.id.sceneView);
        optionsLayout = findViewById(R.id.optionsLayout);
        optNewTextView = findViewById(R.id.optNew);
        optContinueTextView = findViewById(R.id.optContinue);
        optExitTextView = findViewById(R.id.optExit);
        
        // setting font
        optNewTextView.setTypeface(customFont); 
        optContinueTextView.setTypeface(customFont);
        optExitTextView.setTypeface(customFont);

        // hide options
        optionsLayout.setVisibility(LinearLayout.INVISIBLE);
        
        // Created once in onCreate and shared by the new-game listener and every onResume.
        dbService = new DBService(getApplicationContext());
        optNewTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-game intent carries no savePoint extra, which is what sets it apart from
                // the continue intent built in onResume.
                dbService.resetSavePoint("");
                // invoke the story activity
                Intent intent = new Intent(getApplicationContext(), StoryActivity.class);
                startActivity(intent);
            }
        });
        
        optExitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsLayout.setVisibility(LinearLayout.INVISIBLE);
                // loading an "end screen"
                sceneView.setImageResource(getResources().getIdentifier("end", "drawable", getPackageName()));
                // CountDownTimer with one update every 10ms
                new CountDownTimer(3000, 10) {
                    private boolean done;
                    private int alpha = 255;
                        
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if(millisUntilFinished < 1000 && alpha > 0) { 
                            // The done flag builds the colour filter only on the first fading
                            // tick, not on each later one.
                            if(!done) {
                                ColorMatrix matrixA= new ColorMatrix();
                                matrixA.setSaturation(0);

                                ColorMatrix matrixB = new ColorMatrix();
                                matrixB.setScale(1f, .95f, .82f, 1.0f);

                                // setConcat(matrixB, matrixA) applies matrixA first, so colours
                                // turn grey and are then scaled to full red, 95% green and 82%
                                // blue, giving a warm tint.
                                matrixA.setConcat(matrixB, matrixA);

                                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
                                sceneView.setColorFilter(filter);
                                done = true;
                            }
                            // decrease alpha value and update the screen
                            alpha = alpha - 7;
                            sceneView.setAlpha(Math.max(alpha, 0));
                        }
                    }
                    
                    @Override
                    public void onFinish() {
                        // Runs when the 3000 ms are up and closes the title screen.
                        finish();
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        final String savePoint = dbService.getSavePoint();
        // A null or blank save point hides continue. The listener is attached only in the other
        // branch and captures this read of savePoint.
        if(savePoint == null || savePoint.trim().isEmpty()) {
            optContinueTextView.setVisibility(TextView.INVISIBLE);
        } else {
            optContinueTextView.setVisibility(TextView.VISIBLE);
            optContinueTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // invoke the activity
                    Intent intent = new Intent(getApplicationContext(), StoryActivity.class);
                    intent.putExtra("savePoint", savePoint);
                    startActivity(intent);
                }
            });
        }
        
        // loading logo screen
        sceneView.setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
        // CountDownTimer with one update every 10ms; onPause cancels it, as each resume starts another
        logoTimer = new CountDownTimer(5000, 10) {
            private int alpha = 255;
                
            @Override
            public void onTick(long millisUntilFinished) {
                // Of the 5000 ms in total, the fade begins after about 2000 ms and lowers alpha by
                // 3 per tick. Since 255 is a multiple of 3, 85 ticks reach exactly 0, and the
                // alpha > 0 check stops it there.
                if(millisUntilFinished < 3000 && alpha > 0) {
                    // decrease alpha value and update the screen
                    alpha = alpha - 3;
                    sceneView.setAlpha(alpha);
                }
            }
            
            @Override
            public void onFinish() {
                
                sceneView.setAlpha(0);
                sceneView.setImageResource(getResources().getIdentifier("misaki001", "drawable", getPackageName()));

                for(int i = 0; i <= 255 ; i++) {
                    sceneView.setAlpha(i);
                }
                // show options
                optionsLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // logoTimer is assigned in every onResume, which always comes before onPause, so it is
        // non-null here.
        logoTimer.cancel();
        super.onPause();
    }
}
