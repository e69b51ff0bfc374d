/*
 * Plays a story scripted in text files kept as raw resources, taking one line at a time and
 * turning it into a scene or actor change, a set of choices, a jump, or dialog typed out one
 * character at a time. onResume starts playback once, either from a save-point JSON passed in the
 * intent or from the start of the resource "inizio". From then on readElabNextLine reads a line
 * with readLine and acts on it with elabLine, which keeps reading until a line needs the player:
 * dialog waits for a tap on the next view, and choices wait for a click. The reader, the current
 * line and the file position are shared by all these steps, with the position held in static
 * fields. Before each dialog line the Current state is turned into JSON for a save point, which
 * ending() stores through DBService, while a SoundPool loops background music.
 */
package it.garravia.misaki3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import it.garravia.misaki3.persistence.DBService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoryActivity extends Activity {
	
	/**
	 * Script syntax handled here: a line starting with -- or // is skipped, and one starting with
	 * { holds a JSON object. One starting with [: and ending with ] is a command such as [:END],
	 * [:GOTO file="name" br="target"] or a label [:target] that a GOTO can look for, and any other
	 * line is dialog.
	 */
	private static final String FILE_ATTR = "file";
	private static final String BR_ATTR = "br";
	private static final String CMD_GOTO = "GOTO";
	private static final String CMD_STOP = "END";
	private static final String CMD_START = "[:";
	private static final String CMD_END = "]";
	private static final String JSON_START = "{";
	private static final String JSON_END = "}";
	private static final String COMMENT_1 = "--";
	private static final String COMMENT_2 = "//";
	private TextView dialogTextView;
	private TextView nextTV;
	private LinearLayout optionsLayout;
	private TextView actorNameTV;
	private ImageView actorImageIV;
	private ImageView mainView;
	/**
	 * True from the moment a JSON line lists options until one of them is clicked; while it is
	 * true, elabLine stops reading ahead.
	 */
	private boolean isShowingOptions = false;
	private LinearLayout.LayoutParams optionLayoutParams;
	/**
	 * Last line read, already trimmed; null once the file is exhausted.
	 */
	private String line;
	private BufferedReader bufferedReader;

	private SoundPool soundPool;
	private int soundBg;
	private int soundStream;

	/**
	 * Name of the raw resource being read and the 1-based number of the last line read from it;
	 * being static, they belong to the class rather than to one activity instance.
	 */
	private static String READING_FILE = "";
	private static int READING_LINE = 0;

	/**
	 * Scene, actor, file and line position that a save point records, updated as lines are read
	 * and applied.
	 */
	private static Current current;
	/**
	 * Created by the first dialog line and refreshed by each later one; until then it stays null,
	 * so ending() saves nothing.
	 */
	private SavePoint savePoint;

	private Typeface customFont;

	private Handler mHandler;

	/**
	 * Dialog text being typed out; mIndex is how many of its characters the next step of
	 * characterAdder shows.
	 */
	private CharSequence mText;

	private int mIndex;

	/**
	 * Pause in milliseconds between characters; at 0 each step is still posted to the handler as
	 * its own message.
	 */
	private long mDelay = 0;

	private Runnable characterAdder;

	private View.OnClickListener standardNextClickListener;

	private boolean animateDialog = true;

	private DBService dbService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_story);
		dialogTextView = findViewById(R.id.textView1);
		actorNameTV = findViewById(R.id.actorName);
		actorImageIV = findViewById(R.id.actorImage);
		mainView = findViewById(R.id.sceneView);
		optionsLayout = findViewById(R.id.optionsLayout);
		optionsLayout.setVisibility(View.INVISIBLE);
		optionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels: 20 left and right, and 50 above each option.
		optionLayoutParams.setMargins(20, 50, 20, 0);

		customFont = Typeface.createFromAsset(getAssets(), "fonts/kh.ttf");

		dialogTextView.setTypeface(customFont);
		actorNameTV.setTypeface(customFont);

		nextTV = findViewById(R.id.nextTextView);
		nextTV.setVisibility(View.INVISIBLE);

		// Created on the main thread in onCreate, so the posted characterAdder runs on the main
		// thread and may touch views.
		mHandler = new Handler();

		characterAdder = new Runnable() {
			@Override
			public void run() {
				// Each step shows mIndex characters and then counts up, so for "Ciao" (length 4)
				// it shows 0, 1, 2, 3 and 4 characters. After the fifth step mIndex is 5, past the
				// length, and the next view appears instead of another step.
				dialogTextView.setText(mText.subSequence(0, mIndex++));
				if(mIndex <= mText.length()) {
					mHandler.postDelayed(characterAdder, mDelay);
				} else {
					showNext();
				}
			}
		};

		standardNextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping next after a finished dialog line continues with the following script
				// line.
				readElabNextLine();
			}
		};
		nextTV.setOnClickListener(standardNextClickListener);

		dbService = new DBService(getApplicationContext());
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// At most one stream plays at a time; the background track loops forever (-1). ending()
		// releases the pool when the screen pauses, so it is made again on every resume, and the
		// track plays once its asynchronous loading has completed.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				soundStream = soundPool.play(soundBg, 1, 1, 0, -1, 1f);
			}
		});
		soundBg = soundPool.load(getApplicationContext(), R.raw.naoko, 1);

		// The story starts once; a later resume goes on from where reading stands.
		if(bufferedReader == null)
			startPoint();
	}

	private void startPoint(){
		SavePoint sp = getSP();
		
		if(sp != null && sp.isValid()){
			restoreFromSP(sp);
		}else{
			//Quindi va creato un nuovo salvataggio
			current = new Current();
			updateBufferedReader("inizio");
			readMainFile();
		}
	}

	private SavePoint getSP(){
		String sp = getIntent().getStringExtra("savePoint");
		// A null, empty or whitespace-only extra gives no save point.
		return sp != null && !sp.trim().isEmpty() ? new SavePoint(sp) : null;
	}
	
	private void restoreFromSP(SavePoint sp){
		/*
		 * Va rigenerato il current dal json
		 */
		
		Gson gson = new Gson();
		// Current is rebuilt from the JSON that resetSP produced when the save was made.
		Current cSaved = gson.fromJson(sp.getCurrent(), Current.class);

		current = new Current(cSaved);
		
		if(current != null){
			Scene savedScene = current.getS();
			Actor savedActor = current.getA();
			
			String fileName = current.getFile();
			String br = current.getBr();
			
			if(savedScene != null){//Puo' essere null
				changesWholeScene(savedScene);
			}
			
			if(savedActor != null){//Puo' essere null
				changesWholeActor(savedActor);
			}
			
			if(fileName != null){
				updateBufferedReader(fileName);
				
				if(br != null){
					goToBr(br);
					
					elabLine();
				}else{
					readMainFile();
				}
			}else{
				dialogTextView.setText("OOOPS SEMBRA CHE MANCHI IL FILE DEL SALVATAGGIO!");
			}
		}else{
			dialogTextView.setText("OOOPS QUALCOSA E' ANDATO STORTO DURANTE IL CARICAMENTO DEL SALVATAGGIO!");
		}
	    
	}
	
	private void readMainFile(){
		readElabNextLine();
	}
	
	private void updateBufferedReader(String fileName){
		closeCurrentBufferedReader();
		
		READING_FILE = fileName;
		READING_LINE = 0;
		
		current.setFile(READING_FILE);
		current.setBr(READING_LINE + "");
		
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			bufferedReader = new BufferedReader(new InputStreamReader(getFile(fileName), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			showException(e);
		}
	}
	
	private InputStream getFile(String fileName) {
		// When no raw resource matches the name, getIdentifier returns 0 and openRawResource
		// throws Resources.NotFoundException.
		return getResources().openRawResource(getResources().getIdentifier("raw/" + fileName, "raw", getPackageName()));
	}
	
	private void readLine(){
		// The counter goes up before the read, so after reading line N, READING_LINE is N and
		// current's br names the line now held in line.
		READING_LINE++;
		
		current.setBr(READING_LINE + "");
		
		try {
			line = bufferedReader.readLine();
		} catch (IOException e) {
			showException(e);
		}
		
		//Remove starting/trailing spaces
		if(line != null)
			line = line.trim();
		else
			showEnd();
	}
	private void readElabNextLine() {
		readLine();
		elabLine();
	}
	
	private void moveToLine(int fromLine){
		// A line at or before the current one is reached by reading the file again from its top.
		if(fromLine <= READING_LINE)
			updateBufferedReader(READING_FILE);
		readLine();
		while(line!= null && READING_LINE<fromLine && fromLine >= 0){
			readLine();
		}
	}
	
	private void moveToBr(String br){
		readLine();
		// Searches only forward from the current position. With br "bosco" it stops on the first
		// line containing [:bosco]; if there is none, the file runs out and line becomes null.
		while(line!= null && !line.contains(CMD_START+br+CMD_END)){
			readLine();
		}
	}
	
	private void goToBr(String br){
		if(br != null){
			try{
				// A br that parses as an integer is a line number; anything else is a label name.
				int lf = Integer.parseInt(br);//se questo ha successo il resto non viene eseguito!
				moveToLine(lf);
			}catch(NumberFormatException e){
				//Puo' succedere, dipende dal contenuto del SP
				moveToBr(br);
			}
		}
	}
	
	private void elabLine() {
		hideNext();
		if(!line.isEmpty() && !line.startsWith(COMMENT_1) && !line.startsWith(COMMENT_2)){//Empty strings or comment rows
			if(line.startsWith(JSON_START)){
				if(line.endsWith(JSON_END)){
					parseJsonObject(line);
					//Doesn't need to wait
					if(!isShowingOptions)
						readElabNextLine();
				}else{
					// The JSON runs to the last }, and the rest is dialog, so for {...}Ciao the
					// object is applied and Ciao is typed out. With no } at all the JSON part is
					// empty and skipped, so the whole line becomes dialog.
					parseJsonObject(line.substring(0, line.lastIndexOf(JSON_END)+1));
					updateDialog(line.substring(line.lastIndexOf(JSON_END)+1));
				}
			}else{
				if(line.startsWith(CMD_START)){
					if(line.endsWith(CMD_END)){
						String cmd = line;
						parseCommand(line);
						
						//Doesn't need to wait; a GOTO with br already stands on the line it leads to
						if(cmd.equals(line))
							readElabNextLine();
						else
							elabLine();
					}else{
						// The command runs first, then the text after the last ] is shown as
						// dialog; any jump takes effect on the next tap.
						parseCommand(line.substring(0, line.lastIndexOf(CMD_END)+1));
						updateDialog(line.substring(line.lastIndexOf(CMD_END)+1));
					}
				}else{
					updateDialog(line);
				}
			}
		}else
			readElabNextLine();
	}
	
	private void updateDialog(String string) {
		// The snapshot is taken before the dialog starts, so a save made while it is on screen
		// holds this line's number in br, and restoring shows this line again.
		resetSP();
		
		mText = string;
		mIndex = 0;
		if(animateDialog)
			animateText();
	}

	private void showNext() {
		nextTV.setVisibility(View.VISIBLE);
	}

	private void hideNext() {
		nextTV.setVisibility(View.INVISIBLE);
	}

	private void resetSP(){
		Gson gson = new Gson();
		// The whole Current is serialized with Gson; only the JSON string is kept in the save
		// point.
		String jsonString = gson.toJson(current);
		
		if(savePoint == null)
			savePoint = new SavePoint();
		
		savePoint.setCurrent(jsonString);
	}
	
	private void parseJsonObject(String jsonObject){
		if(jsonObject != null && !jsonObject.isEmpty()){
			Gson gson = new Gson();
			JsonObject all = gson.fromJson(jsonObject, JsonObject.class);
			checkChanges(all);
		}
	}
	
	private void parseCommand(String cmd) {
		if(cmd != null && !cmd.isEmpty()){
			// [:END] must match exactly, so a space or trailing text stops it being recognised.
			if (cmd.equals(CMD_START + CMD_STOP + CMD_END)) {
				showEnd();
			}
			if(cmd.startsWith(CMD_START + CMD_GOTO))
				parseGoToCmd(cmd);
		}
	}
	
	private void parseGoToCmd(String cmd){
		// Each pattern needs whitespace before the attribute name and a double-quoted value of
		// word characters only, e.g. file="capitolo2"; values with spaces, dots or dashes do not
		// match and count as absent.
		Pattern p = Pattern.compile("\\s+"+FILE_ATTR+"\\s*=\\s*\"\\w+\"");//white...attr=value where value='\"'+String
		Matcher m = p.matcher(cmd);
		String fAttr = getAttribute(m);
		
		m = Pattern.compile("\\s+"+BR_ATTR+"\\s*=\\s*\"\\w+\"").matcher(cmd);
		String brAttr = getAttribute(m);
		// With a file, the reader is reopened there and then moved to br if given; with only br,
		// the move happens in the current file; with neither, nothing changes.
		if(fAttr != null || brAttr != null){
			if(fAttr != null){
				updateBufferedReader(fAttr);
				if(brAttr != null)
					goToBr(brAttr);
			}else{
				goToBr(brAttr);
			}
		}
	}
	
	private String getAttribute(Matcher m){
		String attr = null;
		// Keeps the value of the last match, so a repeated attribute uses its final occurrence.
		// For ' file = "capitolo2"' the split gives ' "capitolo2"', and trimming then cutting the
		// first and last characters leaves capitolo2.
		while (m.find()) {
			String[] attrValue = m.group().split("=");
			attr = attrValue[1].trim();
			attr = attr.substring(1, attr.length()-1).trim();
		}
		return attr;
	}

	private void checkChanges(JsonObject jo) {
		if (jo != null) {
			//SCENE
			if(jo.getS() != null && !jo.getS().equals(current.getS())){
				updateScene(jo.getS());
			}

			//ACTOR
			if(jo.getA() != null && !jo.getA().equals(current.getA())){
				updateActor(jo.getA());
			}

			//OPTIONS
			if(jo.getOs() != null && !jo.getOs().isEmpty()) {
				showOptions(jo.getOs());
			}

		}
	}

	private void updateScene(Scene scene) {
		//check image
		if(current.getS()!=null){//Se prima non ho alcuna scena non posso fare alcun check
			if(scene.getI()!=null && !scene.getI().equals(current.getS().getI())){
				changesSceneImage(scene);
			}
		}else{
			// With no scene yet, the incoming object itself becomes current's scene, so the setI
			// inside changesSceneImage writes back the same value.
			current.setS(scene);
			changesWholeScene(scene);
		}
	}
	
	private void changesWholeScene(Scene scene){
		changesSceneImage(scene);
	}

	private void changesSceneImage(Scene scene) {
		// The image name is a drawable resource name looked up at run time; it is written back
		// into current so the next comparison and any save use it.
		int imgId = getResources().getIdentifier(scene.getI(), "drawable", getPackageName());
		mainView.setImageResource(imgId);
		current.getS().setI(scene.getI());
	}

	private void updateActor(Actor actor) {
		//check image
		if(current.getA() != null){//Se prima non ho alcun attore non posso fare alcun check
			if(actor.getI()!=null && !actor.getI().equals(current.getA().getI()))
				changesActorImage(actor);
			//check label
			if(actor.getL()!=null && !actor.getL().equals(current.getA().getL()))
				changesActorLabel(actor);
			//check background color
			if(actor.getBgc()==null || (actor.getBgc()!=null && !actor.getBgc().equals(current.getA().getBgc())))
				changesActorBgColor(actor);
		}else{
			// The first actor object is stored as it is and drawn in full: image, name and color.
			current.setA(actor);
			current.updateMap();
			changesWholeActor(actor);
		}
	}

	
	private void changesWholeActor(Actor actor){
		changesActorImage(actor);
		changesActorLabel(actor);
		changesActorBgColor(actor);
	}

	private void changesActorImage(Actor actor) {
		int imgId = getResources().getIdentifier(actor.getI(), "drawable", getPackageName());
		actorImageIV.setImageResource(imgId);
		current.getA().setI(actor.getI());
	}

	private void changesActorLabel(Actor actor) {
		actorNameTV.setText(actor.getL());
		current.getA().setL(actor.getL());
	}

	private void changesActorBgColor(Actor actor) {
		String bgc = null;//Anche nel caso imposto il default devo mettere null
		if(actor.getBgc() != null && !actor.getBgc().isEmpty()){
			bgc = actor.getBgc();
			// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
			// IllegalArgumentException on text it cannot parse.
			actorNameTV.setBackgroundColor(Color.parseColor(actor.getBgc()));
		} else{
			actorNameTV.setBackgroundColor(getResources().getColor(R.color.bibi_sfondo_nome));//default color
		}
		
		current.getA().setBgc(bgc);
	}
	
	
	/*
	 * OPTIONS ******************************************************************************************************************
	 * *************************************************************************************************************************
	 */
	
	private void showOptions(final List<Option> options) {
		hideNext();
		
		// Setting the flag here makes elabLine stop reading on after this JSON line; only an
		// option click clears it.
		isShowingOptions = true;
		
		//The dialog is not clickable while the options are shown
		dialogTextView.setClickable(false);
		// Choices from an earlier set are removed, so only the new ones are shown, in list order.
		optionsLayout.removeAllViews();
		
		for(Option o:options){
			optionsLayout.addView(getTextViewFromOption(o));
		}
		optionsLayout.setVisibility(View.VISIBLE);
		
	}

	private TextView getTextViewFromOption(final Option o) {
		final TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tvtemplate, null);
		
		tv.setText(o.getL());
		tv.setPadding(0, 5, 0, 5);
		// All option views share one LayoutParams instance, so every option gets the same margins.
		tv.setLayoutParams(optionLayoutParams);
		tv.setTypeface(customFont);
		
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowingOptions = false;

				/**
				 * I have to go to the destination file and the destination line (if present in the command).
				 * If the file is not present I have to check if the command has a line, else I have to read the next line
				 */
				if(o.getFile()!=null && !o.getFile().trim().isEmpty() && !o.getFile().trim().equals(current.getFile())){
					updateBufferedReader(o.getFile().trim());
					if(o.getBr()!=null && !o.getBr().trim().isEmpty()){
						goToBr(o.getBr().trim());
					}else
						readLine();
				}else
					if(o.getBr()!=null && !o.getBr().trim().isEmpty()){
						goToBr(o.getBr().trim());
					}else
						readLine();

				// The reader already holds the chosen line, which elabLine handles directly
				// without another readLine.
				optionsLayout.setVisibility(View.INVISIBLE);
				showNext();
				elabLine();
			}
		});
		
		return tv;
	}
	
	/*
	 * OPTIONS ******************************************************************************************************************
	 * *************************************************************************************************************************
	 */
	
	private void closeCurrentBufferedReader() {
		if(bufferedReader != null) {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				showException(e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		ending();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ending();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		ending();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		ending();
		super.onStop();
	}
	
	/**
	 * Called from back, pause, stop and destroy. It stops the looping stream, frees the pool that
	 * onResume rebuilds, and stores the last save-point JSON if any dialog line has been shown.
	 */
	private void ending() {
		soundPool.stop(soundStream);
		soundPool.release();
		if(savePoint != null)
			dbService.save(savePoint.getCurrent());
	}
	
	/**
	 * Reached both on an [:END] command and when readLine finds the end of a file; it asks whether
	 * to leave, with the SI and NO choices from getExitOptions.
	 */
	private void showEnd() {
		dialogTextView.setText("SEI SICURO DI VOLER USCIRE?");
		showOptions(getExitOptions());
		System.exit(0);
	}
	
	private void showException(Exception e) {
		// Closing the reader drops the file being read, and the player sees only a general error
		// text.
		closeCurrentBufferedReader();
		dialogTextView.setText("OPS, QUALCOSA E' ANDATO STORTO!");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
		
	private List<Option> getExitOptions(){
		// Both options carry only a label, with no file or br.
		List<Option> exitOptions = new ArrayList<Option>();
		Option optY = new Option();
		Option optN = new Option();

		optY.setL("SI");
		optN.setL("NO");
		
		exitOptions.add(optY);
		exitOptions.add(optN);
		
		return exitOptions;
	}

	private void animateText() {
		mIndex = 0;
		// Removing the pending step first keeps one animation at a time: a new dialog line cancels
		// an unfinished one instead of interleaving with it.
		mHandler.removeCallbacks(characterAdder);
		mHandler.postDelayed(characterAdder, mDelay);
	}

}
