/*
 * Runs an ear-training quiz on a MIDP canvas: it draws table-driven menus, plays short MIDI
 * segments, scores the player's guesses and keeps rank and per-answer statistics. A thread started
 * in the constructor ticks about every 100 ms, counting down splash, feedback and meter timers and
 * performing a pending statistics upload, while keyPressed and commandAction change screenState
 * and paint draws the screen it names. Menu ids index the menu tables and also categoryLabels,
 * answerStats and categoryStats. All progress is rewritten to one record after each answer or
 * setting change and read back at startup.
 */
package unnamed;

import eartraining.EarTraining;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final public class EarTrainingCanvas extends Canvas implements Runnable, CommandListener {

	public EarTraining midlet;
	/**
	 * Holds one of the screen constants below and decides what paint draws and how keyPressed and
	 * the tick thread react. INFOBOX, CHOOSENAME and INPUTEMAIL mean a Form or TextBox is on
	 * display instead of this canvas.
	 */
	public int screenState;
	public int menuId;
	/**
	 * Highlighted row of the current menu or quiz list. In a quiz it indexes answerOptions, and
	 * submitAnswer and drawQuiz compare answerOptions[cursor] with the current question.
	 */
	public int cursor;
	/**
	 * Index of the last row of the current menu, used for wrap-around; setMenu recomputes it for
	 * each menu.
	 */
	public int lastCursor;
	public int backgroundColor;
	public boolean fullScreenSet;
	public int screenWidth;
	public int screenHeight;
	public int splashCountdown;
	/**
	 * Ticks after a new question during which quiz keys are ignored; set to 3, so about 300 ms at
	 * the 100 ms tick.
	 */
	public int keyCooldown;
	/**
	 * Splash length in run-loop ticks; at 100 ms per tick this is about four seconds.
	 */
	private final static int SPLASHDELAY	= 40;
	public Random random						= new Random();
	/**
	 * Number of entries in answerOptions, counting the trailing End session entry 29.
	 */
	public int questionCount;
	/**
	 * Position in questionSequence; the meter screen advances it and wraps from 199 back to 0 to
	 * stay inside the 200-entry sequence.
	 */
	public int questionIndex;
	/**
	 * 200 answer ids drawn when a quiz starts; entry i is the correct answer for question i.
	 */
	public int[] questionSequence;
	/**
	 * Selects the data class playMidi reads segments from: 0 scales, 1 chords, 2 intervals. Each
	 * init...Tables method sets it to match its own quiz.
	 */
	public int bankType;
	public int quizType;
	/**
	 * Answer ids offered in the running quiz, in display order. Ids index answerLabels and
	 * answerStats, and id 29 is always End session.
	 */
	public int[] answerOptions;
	/**
	 * Labels indexed by answer id, copied from categoryLabels at quiz start; 30 slots so id 29
	 * fits.
	 */
	public String[] answerLabels;
	/**
	 * In QUIZ, ticks left for the correct/wrong box (30, or 40 after a rank-up); in CORRECTOMETER
	 * it is reloaded with 10 and acts as a lockout before a key can continue.
	 */
	public int feedbackTimer;
	/**
	 * Segment number of the sound being asked about; the left soft key replays it on both the quiz
	 * and meter screens.
	 */
	public int currentSegment;
	public Player player						= null;
	public int correctCount;
	public int totalAnswers;
	/**
	 * Meter bar height in 1/256-pixel units, eased toward its target on each paint of the
	 * correct-o-meter.
	 */
	public int meterValue;
	/**
	 * Paints left for the "Last example" overlay; decremented in drawCorrectOMeter rather than in
	 * the run loop.
	 */
	public int exampleTimer;
	/**
	 * Set by the star key so the next digit selects answer ids 10 to 18; nextQuestion clears it.
	 */
	public boolean sharpModifier;
	public int score;
	public int streak;
	public int rank;
	/**
	 * rankedUp and timeBonus describe only the latest answer: submitAnswer sets them and run
	 * clears them when the answer box closes.
	 */
	public boolean rankedUp;
	public boolean timeBonus;
	/**
	 * Time the current sound started, compared in submitAnswer for the time bonus.
	 */
	public long questionStartTime;
	/**
	 * Start of the current quiz session; End session adds the elapsed time to totalTimeMillis and
	 * to the category's column 4.
	 */
	public long sessionStartTime;
	/**
	 * Milliseconds spent in finished sessions, saved with the record and shown as h:m:s.
	 */
	public long	totalTimeMillis;
	public Command cancelCommand;
	public Command okCommand;
	public TextBox nameBox;
	public TextBox emailBox;
	public Form statsForm;
	public Font normalFont;
	public Font boldFont;
	// Resources
	public Image topLogo;
	public Image checkerImage;
	public Image logoImage;
	public Image arrowUpImage;
	public Image arrowDownImage;
	public Image scaleImage;
	public Image meterImage;
	public Image meterYellowImage;
	public Image meterRedImage;
	// Settings
	public int instrument;
	/**
	 * instrument holds a MIDI program number from instrumentPrograms, not a row index, and tempo
	 * holds a value from tempoValues; playMidi writes both straight into the segment bytes.
	 */
	public int tempo;
	public String userName;
	public boolean sendStats;
	/* Special arrays, used for dynamic generation of menus and quiz screens */
	public String[][] menuItems;
	/**
	 * menuItems[id] holds the row labels of menu id and menuActions[id][row] the row's action:
	 * values below 19 are menu ids to open, values of 1000 and above are commands handled in
	 * handleMenuKey.
	 */
	public int[][] menuActions;
	/**
	 * Menu opened by Back for each menu id; -1 on the main menu stops the walk.
	 */
	public int[] parentMenu;
	public String[] menuTitles;
	public String[] menuSubtitles;
	/**
	 * Checkbox state of each row of the current menu, 0 or 1, indexed by cursor; setMenu clears
	 * it, and startQuiz, buildStatsText and buildEmailPayload read it by row position.
	 */
	public int[] checkedStates;
	public String[] instrumentNames;
	public int[] instrumentPrograms;
	public int[] tempoValues;
	public String[] tempoNames;
	public String[][] categoryLabels;
	/**
	 * answerStats[category][answerId][0] counts correct answers and [1] all answers for that id;
	 * the category is a menu id, with group-scale quizzes folded into SCALEITEMS.
	 */
	public int[][][] answerStats;
	/**
	 * categoryStats[menuId] columns: 0 correct, 1 answered, 2 sessions, 3 last tempo, 4
	 * milliseconds played, 5 time bonuses.
	 */
	public int[][] categoryStats;
	// Scales
	public int[][] scaleSequences;
	// Chords
	public int[][] triadSequences;
	public int[][] seventhSequences;
	public int[][] ninthSequences;
	// Intervals
	public int[][] dissonanceSequences;
	public int[][] intervalSequences;
	// Screens
	private final static int SPLASH			= 3;
	private final static int NOTHING		= 0;
	private final static int MENU			= 1;
	private final static int QUIZ			= 2;
	private final static int CORRECTOMETER	= 4;
	private final static int INFOBOX		= 5;
	private final static int CHOOSENAME		= 6;
	private final static int INPUTEMAIL		= 7;
	private final static int SENDINGMAIL	= 8;
	private final static int SHOWHELP		= 9;
	// Menus
	private final static int MAINMENU					= 1;
	private final static int STATISTICSMENU				= 13;
	private final static int STATISTICSCHOOSEMENU		= 14;
	private final static int CLEARSTATSMENU				= 15;
	private final static int SCALEMENU					= 2;
	private final static int CHORDMENU					= 3;
	private final static int	INTERVALMENU			= 4;
	private final static int SCALEITEMS					= 5;
	private final static int SCALEGROUPITEMS			= 6;
	private final static int TRIADITEMS					= 7;
	private final static int SEVENTHITEMS				= 8;
	private final static int NINTHITEMS					= 9;
	private final static int	INTERVALDISSONANCEITEMS	= 10;
	private final static int	SELECTINTERVALITEMS		= 11;
	/* Quiz types */
	private final static int QZSCALE	= 0;
	private final static int QZTRIAD	= 1;
	private final static int QZSEVENTH	= 2;
	private final static int QZNINTH	= 3;
	private final static int QZDISS		= 4;
	private final static int QZINTERVAL	= 5;
	/* Answer labels */
	private final static String CHOOSEANSWER		= "Choose";
	private final static String QZTITLESCALE		= "What scale is this?";
	private final static String QZTITLECHORD		= "What chord is this?";
	private final static String QZTITLEINTERVAL	= "What interval is this?";
	private final static String REPLAYLABEL			= "Play again";
	private final static String REPLAYLAST			= "Play last";
	private final static String CONTINUEGAME		= "Continue";
	/* Application constants */
	private final static int APPDELAY		= 100;
	private final static int INITSCREEN		= SPLASH;
	private final static int INITMENU		= MAINMENU;
	/**
	 * ACCURACYLIMIT is the meter height in pixels that a perfect score approaches; ACCURACYLOW and
	 * ACCURACYCRIT are bar heights below which the yellow and red meter images are used.
	 */
	private final static int ACCURACYLIMIT	= 67;
	private final static int ACCURACYLOW	= 46;
	private final static int ACCURACYCRIT	= 24;


	/**
	 * Builds all state in an order the later steps depend on, starts the splash tune and the tick
	 * thread, then restores saved progress over the defaults.
	 */
	public EarTrainingCanvas(EarTraining m) {
		midlet = m;

		fullScreenSet = false;
		screenWidth = getWidth();
		screenHeight = getHeight();
		if (!fullScreenSet) {
			// Width and height are read again after the switch, since full-screen mode can enlarge
			// the canvas and every layout uses screenWidth and screenHeight.
			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			fullScreenSet = true;
		}

		screenState = INITSCREEN;
		splashCountdown = SPLASHDELAY;
		// Screens wider than 176 pixels get the medium plain font, smaller ones the small font;
		// list spacing everywhere is derived from normalFont's height.
		if (screenWidth > 176)
			normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		else
			normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		score = 0;
		rank = 0;
		userName = "Not entered";
		sendStats = false;
		loadImages();
		detectSoftKeys();
		// initInstrumentData must run before initMenus, because menus 17 and 18 take
		// instrumentNames and tempoNames as their item arrays.
		initInstrumentData();
		resetSettings();
		initMenus();
		// initAnswerLabels must come before resetStats, which shapes answerStats from
		// categoryLabels, and resetStats before loadRecords, which fills those arrays in that
		// shape.
		initAnswerLabels();
		setMenu(INITMENU);
		bankType = 0;
		// bankType is 0 here, so segment 24 is read from the scale data; playMidi leaves the
		// instrument and tempo bytes alone for exactly this segment and bank.
		playMidi(24); /* Splash theme */
		// The tick thread begins in SPLASH and counts splashCountdown down to the menu.
		new Thread(this).start();
		resetStats();
		loadRecords();
		keyCooldown = 0;
	}


	/* Load/Save functions ---------------------------------------------------- */
	private void loadRecords() {
		// Restores settings, score and statistics from record 1. Reads go through a fixed
		// 1024-byte buffer in exactly the order saveRecords writes; with the current label arrays
		// the record is 761 bytes plus the name bytes. If opening the store or getRecord fails, as
		// when no record exists yet, nothing is read and the defaults set earlier stay.
		RecordStore rs = null;

		byte[] ba = new byte[1024];
		ByteArrayInputStream bis = new ByteArrayInputStream(ba);
		DataInputStream dis = new DataInputStream(bis);

		try {
			rs = RecordStore.openRecordStore("eartraining", true);
			rs.getRecord(1, ba, 0);

			// Settings
			instrument = dis.readInt();
			tempo = dis.readInt();

			// Score & rank
			score = dis.readInt();
			rank = dis.readInt();
			totalTimeMillis = dis.readLong();

			// Answer stats
			for (int i = 0; i < answerStats.length; i++) {
				// Only non-null category slots are stored, so the layout follows the label array
				// lengths: 10 + 6 + 8 + 8 + 4 + 20 = 56 answer entries of two ints, 448 bytes.
				// Changing any label array length shifts every later field of an already saved
				// record.
				if (answerStats[i] != null)
					for (int j = 0; j < answerStats[i].length; j++)
						for (int k = 0; k < 2; k++)
							answerStats[i][j][k] = dis.readInt();
			}

			// Category stats
			for (int i = 0; i < 12; i++)
				for (int j = 0; j < 6; j++)
					categoryStats[i][j] = dis.readInt();

			// User name as length-prefixed bytes
			int strLen = dis.readByte() & 0xFF;
			// Before this come the fixed 12 by 6 category grid (288 bytes) and a single length
			// byte; each name byte is masked with 0xFF so values 128 to 255 come back as the same
			// characters saveRecords wrote in ISO-8859-1.
			String s = "";
			for (int i = 0; i < strLen; i++) {
				char c = (char)(dis.readByte() & 0xFF);
				s += c;
			}
			userName = s;
			
			rs.closeRecordStore();	
		} catch (Exception e) {
			System.out.println("recordstore error: " + e.toString());
		}
	}
	

	/**
	 * Serializes the same fields in the same order loadRecords reads them and overwrites record 1.
	 * On a new store record 1 does not exist yet, so setRecord throws and the catch adds the bytes
	 * as the store's first record, which gets id 1.
	 */
	private void saveRecords() {
		RecordStore rs = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] ba = new byte[0];

		try {

			// Settings
			dos.writeInt(instrument);
			dos.writeInt(tempo);
			
			// Score & rank
			dos.writeInt(score);
			dos.writeInt(rank);
			dos.writeLong(totalTimeMillis);

			// Answer stats
			for (int i = 0; i < answerStats.length; i++) {
				if (answerStats[i] != null)
					for (int j = 0; j < answerStats[i].length; j++)
						for (int k = 0; k < 2; k++)
							dos.writeInt(answerStats[i][j][k]);
			}

			// Category stats
			for (int i = 0; i < 12; i++)
				for (int j = 0; j < 6; j++)
					dos.writeInt(categoryStats[i][j]);

			// User name as length-prefixed bytes
			dos.write(userName.length());
			// The preceding write keeps only the low 8 bits of the length; the name box allows at
			// most 20 characters, and ISO-8859-1 gives one byte per character so length and byte
			// count agree.
			dos.write(userName.getBytes("ISO-8859-1"));
						
			rs = RecordStore.openRecordStore("eartraining", true);
			baos.flush();
			ba = baos.toByteArray();
			// The whole record is rewritten on every call; submitAnswer calls this after each
			// answer.
			rs.setRecord(1, ba, 0, ba.length);

			rs.closeRecordStore();

		} catch (Exception e) {
			try {
				rs.addRecord(ba, 0, ba.length);
			} catch (Exception d) {
			}

			System.out.println("recordstore error: " + e.toString());
		}
	}
	
	
	/* The game loop ---------------------------------------------------------- */
	public final void run() {
		// Each pass advances the timers of the current screen, performs a pending upload, then
		// waits until 100 ms after the pass finished; all tick counts in the class are measured in
		// these passes.
		while (true) {
			switch (screenState) {
				case SPLASH:
					// When the countdown reaches zero the logo image is dropped and collected and
					// the menu appears; keyPressed takes the same path when a key skips the
					// splash.
					if (splashCountdown > 0) {
						splashCountdown--;
						if (splashCountdown == 0) {
							logoImage = null;
							System.gc();
							screenState = MENU;
						}
						repaint();
					}
				break;

				case QUIZ:
					// When the answer box expires the meter screen takes over. feedbackTimer is
					// reloaded with 10 so keyPressed ignores Continue for about a second, and the
					// rank-up and time-bonus flags are cleared so their lines show for one answer
					// only.
					if (feedbackTimer > 0) {
						feedbackTimer--;
						if (feedbackTimer == 0) {
							rankedUp = false;
							timeBonus = false;
							screenState = CORRECTOMETER;
							exampleTimer = 0;
							feedbackTimer = 10;
							repaint();
						}
					}
					// keyCooldown only counts down while in QUIZ, which is the only screen that
					// checks it.
					if (keyCooldown > 0)
						keyCooldown--;
				break;

				case CORRECTOMETER:
					if (feedbackTimer > 0)
						feedbackTimer--;
					// Repaints every tick so drawCorrectOMeter can ease the bar toward its target
					// and let the example overlay run out.
					repaint();
				break;

				case SENDINGMAIL:
					repaint();
				break;
			}

			// sendStats is set by commandAction; the upload runs on this thread and blocks the
			// loop until it returns. Failures are only printed, and the flag and screen are reset
			// to the menu either way.
			if (sendStats) {
				try {
					sendStatsMail("http://www.musicapp.example/stats/statmail.php?ac=" + System.currentTimeMillis());
				} catch (Exception e) {
					System.out.println("error: " + e.toString());
				}
				sendStats = false;
				screenState = MENU;
				repaint();
			}

			// Busy-waits with yield instead of sleeping.
			long nextTime = System.currentTimeMillis() + APPDELAY;
			while (System.currentTimeMillis() < nextTime)
				Thread.yield();
		}
	}


	/* Graphic output --------------------------------------------------------- */
	public final void paint(Graphics g) {

		// Only canvas screens have a case; INFOBOX, CHOOSENAME and INPUTEMAIL draw nothing because
		// a Form or TextBox is current then.
		switch (screenState) {
			case MENU:
				drawMenu(menuId, g);
			break;

			case SPLASH:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Shifting the free space right by one halves it, centring the logo in both
				// directions.
				g.drawImage(logoImage, (screenWidth - (logoImage.getWidth())) >> 1, (screenHeight - (logoImage.getHeight())) >> 1, 0);
			break;

			case QUIZ:
				drawQuiz(g);	
			break;

			case CORRECTOMETER:
				drawCorrectOMeter(g);				
			break;

			case SENDINGMAIL:
				drawSending(g);
			break;
			
			case SHOWHELP:
				drawHelp(g);
			break;
		}
	}


	/**
	 * Draws the logo or title, a scrolling item list with checkbox marks, scroll arrows and soft
	 * key labels. Two passes go over the items: the first finds the cursor row's y and the total
	 * height to decide scrolling, the second draws with the same gaps.
	 */
	private void drawMenu(int menu, Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// The main menu shows the logo in place of a title and subtitle, and its items are centred
		// rather than indented.
		if (menuId == MAINMENU)
			g.drawImage(topLogo, (screenWidth - topLogo.getWidth()) / 2, 0, 0);
		else {
			if (menuTitles[menuId] != null)
				drawShadowedText(g, menuTitles[menuId], 2, boldFont, true);

			if (menuSubtitles[menuId] != null) {
				int subX = normalFont.stringWidth(menuSubtitles[menuId]);
				g.setFont(normalFont);
				g.setColor(0x404040);
				g.drawString(menuSubtitles[menuId], (screenWidth - subX) >> 1, 15, 0);
			}
		}

		int textY = 0;
		String[] s = getMenuItems(menu);
		int y = 5;
		int listTop = 0;
		if (menuId == MAINMENU)
			listTop = 35;
		else
			listTop = 30;
		int itemSpace = normalFont.getHeight() + 2;
		int listGap = normalFont.getHeight() + 1;
		int startY = 0;
		int totalHeight = 0;
		int bottomMargin = itemSpace + 4;
		int listEnd = screenHeight - bottomMargin;
		int textOffset = 0;
		textY = cursor * itemSpace;/* Cursor position */
		startY = y;
		// Rows with action 1003 (Play) or 1006 (View statistics) get 10 extra pixels above them.
		// This measuring pass must add the same gaps as the drawing loop, or the scroll offset
		// would not line up with the drawn rows.
		for (int i = 0; i < s.length; i++) {
			if (menuActions[menuId][i] == 1003)
				startY += 10;
			if (menuActions[menuId][i] == 1006)
				startY += 10;
			if (i == cursor) {
				textY = startY;/* We need the cursor position */
			}
			startY += itemSpace;
		}
		totalHeight = startY;
		// Scrolling starts only when the list is taller than the box and the cursor row is past
		// mid-screen; the offset keeps the cursor one row above the middle and is capped so the
		// last row stops at listEnd. Example: screenHeight 320, itemSpace 20, cursor row at 200
		// gives offset 200 - (160 - 20) = 60.
		if (totalHeight > (screenHeight - listTop - itemSpace - 4))
			if (textY > (screenHeight >> 1) - itemSpace) {
				textOffset = textY - ((screenHeight >> 1) - itemSpace);
				if (textOffset > (listTop + totalHeight + 4) - listEnd)
					textOffset = (listTop + totalHeight + 4) - listEnd;
			}
		/* Draw menu rectangle */
		g.setColor(brightenColor(backgroundColor, 20));
		g.fillRect(0, listTop, screenWidth, listEnd - listTop);

		g.setFont(normalFont);
		// Clipping to the list box keeps scrolled rows off the title and soft key labels; the clip
		// is reset to the full screen after the loop.
		g.setClip(0, listTop, screenWidth, listEnd - listTop);
		for (int i = 0; i < s.length; i++) {
			if (menuActions[menuId][i] == 1003)/* Draw a gap between the "Play" item and rest of items */
				y += 10;
			if (menuActions[menuId][i] == 1006)/* Draw a gap between "View statistics" and rest of items */
				y += 10;
			g.setColor(0x000000);
			if (i == cursor) { /* Hilight the cursor bar */
				g.setColor(0xffffff);
				g.fillRect(0, y + listTop - textOffset, screenWidth, listGap);
				g.setColor(0xff0000);
			}
			if (menuId == MAINMENU) { /* Draw text */
				int x = normalFont.stringWidth(s[i]);
				g.drawString(s[i], (screenWidth - x) >> 1, y + listTop - textOffset, 0);
			} else {
				// On checked rows the text colour changes to black on the highlighted row and
				// white elsewhere, so ticked items stand out; the checker image itself is
				// unaffected by the colour.
				if (checkedStates[i] == 1) { /* Draw checkbox */
					if (i == cursor)
						g.setColor(0x000000);
					else
						g.setColor(0xFFFFFF);
					g.drawImage(checkerImage, 0, (y - 3) + listTop - textOffset, 0);
				}

				g.drawString(s[i], 16, y + listTop - textOffset, 0);
			}
			y += itemSpace;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		textY = screenHeight - itemSpace;

		// The up arrow shows whenever the list is scrolled, the down arrow whenever the last drawn
		// row ends below listEnd.
		if (textOffset > 0)
			g.drawImage(arrowUpImage, screenWidth - 15, 3 + listTop, 0);

		if ((listTop + y - textOffset) > listEnd)
			g.drawImage(arrowDownImage, screenWidth - 15, (screenHeight - itemSpace) - 15 - 3, 0);

		g.setFont(normalFont);
		// Back is labelled only off the main menu, where LEFT or the left soft key has a parent to
		// return to.
		if (menuId != MAINMENU)
			g.drawString("Back", 4, textY, 0);
		int labelW = normalFont.stringWidth(CHOOSEANSWER);
		g.drawString(CHOOSEANSWER, screenWidth - labelW - 2, textY, 0);		
	}


	/**
	 * Static help text inside the same box layout as a menu; keyPressed returns to the menu on any
	 * key.
	 */
	private void drawHelp(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawShadowedText(g, "HELP", 2, boldFont, true);

		int listTop = 35;
		int itemSpace = normalFont.getHeight() + 2;
		int bottomMargin = itemSpace + 4;
		int listEnd = screenHeight - bottomMargin;
		
		// Draw menu rectangle
		g.setColor(brightenColor(backgroundColor, 20));
		g.fillRect(0, listTop, screenWidth, listEnd - listTop);

		g.setFont(normalFont);
		g.setColor(0x000000);
		int margin = 16;
		int lineSpace = itemSpace + 2;
		int y = 5;
		g.drawString("For full documentation", margin, listTop + y, 0);
		y += lineSpace;
		g.drawString("visit the website:", margin, listTop + y, 0);
		y += lineSpace;
		g.drawString("www.musicapp.example", margin, listTop + y, 0);
	}
	
	
	/**
	 * Adds amount to each 8-bit channel and clamps at 255. Red is taken as everything above bit
	 * 16, so rgb must carry no alpha bits. Example: 0xf2d919 plus 20 gives 0xffed2d, red clamped
	 * from 262 to 255.
	 */
	private static int brightenColor(int rgb, int amount) {
		int red = (rgb >> 16);
		int green = (rgb >> 8 & 0xFF);
		int blue = (rgb & 0xFF);
		red += amount;
		green += amount;
		blue += amount;
		red = Math.min(red, 255);
		green = Math.min(green, 255);
		blue = Math.min(blue, 255);
		return (red << 16) + (green << 8) + blue;
	}


	/**
	 * Loads every image from the application's resources; an exception skips the remaining loads
	 * and is swallowed, so those fields stay null.
	 */
	private void loadImages() {
		try {
			topLogo = Image.createImage("/img/top_logo.png");
			checkerImage = Image.createImage("/img/checker.png");
			logoImage = Image.createImage("/img/logo.png");
			arrowUpImage = Image.createImage("/img/arrow_up.png");
			arrowDownImage = Image.createImage("/img/arrow_down.png");
			scaleImage = Image.createImage("/img/scale.png");
			meterImage = Image.createImage("/img/meter.png");
			meterYellowImage = Image.createImage("/img/meter_yellow.png");
			meterRedImage = Image.createImage("/img/meter_red.png");
		} catch (Exception e) {}

	}


	/* Initializers ----------------------------------------------------------- */
	private void resetSettings() {
		// Defaults used until loadRecords finds a saved record: program 0 and tempo value 4, the
		// "Normal" entry of tempoValues.
		instrument = 0;
		tempo = 4;
	}	
	

	/**
	 * Builds each menu as item and action arrays stored under its id, plus title, subtitle and
	 * parent; ids 1 to 18 are filled and menuItems[0] stays null. Quiz code reads ticked rows by
	 * position, so reordering rows here changes which answers a quiz offers.
	 */
	private void initMenus() {
		menuItems = new String[19][];
		menuActions = new int[19][];
		parentMenu = new int[19];
		menuTitles = new String[19];
		menuSubtitles = new String[19];
		checkedStates = new int[40];
		String[] mi;
		int[] ma;
		mi = new String[8];
		ma = new int[8];
		mi[0] = "Scales";
		ma[0] = SCALEMENU;
		mi[1] = "Chords";
		ma[1] = CHORDMENU;
		mi[2] = "Intervals";
		ma[2] = INTERVALMENU;
		mi[3] = "Help";
		// Action 1000 opens help and 1001 quits; 16 and 12 are the settings and clear-score menu
		// ids, which have no named constant.
		ma[3] = 1000;
		mi[4] = "Settings";
		ma[4] = 16;
		mi[5] = "Clear score";
		ma[5] = 12;
		mi[6] = "Statistics";
		ma[6] = STATISTICSMENU;
		mi[7] = "Quit";
		ma[7] = 1001;
		menuItems[MAINMENU] = mi;
		menuActions[MAINMENU] = ma;
		parentMenu[MAINMENU] = -1;
		mi = new String[2];
		ma = new int[2];
		mi[0] = "Yes";
		ma[0] = 1004;
		mi[1] = "No";
		ma[1] = 1005;
		menuItems[12] = mi;
		menuActions[12] = ma;
		parentMenu[12] = MAINMENU;
		menuTitles[12] = "CLEAR SCORE";
		menuSubtitles[12] = "Are you sure?";
		mi = new String[2];
		ma = new int[2];
		mi[0] = "Set instrument";
		ma[0] = 17;
		mi[1] = "Set tempo";
		ma[1] = 18;
		menuItems[16] = mi;
		menuActions[16] = ma;
		parentMenu[16] = MAINMENU;
		menuTitles[16] = "SETTINGS";
		// The instrument menu uses the instrumentNames array itself as its rows; each row's action
		// 1010 stores instrumentPrograms[cursor].
		mi = instrumentNames;
		ma = new int[instrumentNames.length];
		for (int i = 0; i < ma.length; i++)
			ma[i] = 1010;
		menuItems[17] = mi;
		menuActions[17] = ma;
		parentMenu[17] = 16;
		menuTitles[17] = "SETTINGS";
		menuSubtitles[17] = "Set instrument";
		mi = tempoNames;
		// Five rows, matching tempoNames and tempoValues; action 1011 stores tempoValues[cursor].
		ma = new int[5];
		for (int i = 0; i < ma.length; i++)
			ma[i] = 1011;
		menuItems[18] = mi;
		menuActions[18] = ma;
		parentMenu[18] = 16;
		menuTitles[18] = "SETTINGS";
		menuSubtitles[18] = "Set tempo";
		mi = new String[3];
		ma = new int[3];
		mi[0] = "View/email stats";
		ma[0] = STATISTICSCHOOSEMENU;
		mi[1] = "Enter name";
		ma[1] = 1007;
		mi[2] = "Clear statistics";
		ma[2] = CLEARSTATSMENU;
		menuItems[STATISTICSMENU] = mi;
		menuActions[STATISTICSMENU] = ma;
		parentMenu[STATISTICSMENU] = MAINMENU;
		menuTitles[STATISTICSMENU] = "STATISTICS";
		mi = new String[2];
		ma = new int[2];
		mi[0] = "Yes";
		ma[0] = 1009;
		mi[1] = "No";
		ma[1] = 1005;
		menuItems[CLEARSTATSMENU] = mi;
		menuActions[CLEARSTATSMENU] = ma;
		parentMenu[CLEARSTATSMENU] = STATISTICSMENU;
		menuTitles[CLEARSTATSMENU] = "CLEAR STATISTICS";
		menuSubtitles[CLEARSTATSMENU] = "Are you sure?";
		// Rows 0 to 7 are checkboxes read by position in buildStatsText and buildEmailPayload: row
		// 0 is All, rows 1 to 7 each pick one category in the order listed.
		mi = new String[10];
		ma = new int[10];
		mi[0] = "All statistics";
		mi[1] = "Individual scales";
		mi[2] = "Groups of scales";
		mi[3] = "Triad chords";
		mi[4] = "Seventh chords";
		mi[5] = "9th,11th,13th,sus4";
		mi[6] = "Consonance diss..";
		mi[7] = "Individual intervals";
		for (int i = 0; i < 8; i++)
			ma[i] = 1002;
		mi[8] = "View statistics";
		ma[8] = 1006;
		mi[9] = "Email statistics";
		ma[9] = 1008;
		menuItems[STATISTICSCHOOSEMENU] = mi;
		menuActions[STATISTICSCHOOSEMENU] = ma;
		parentMenu[STATISTICSCHOOSEMENU] = STATISTICSMENU;
		menuTitles[STATISTICSCHOOSEMENU] = "STATISTICS";
		menuSubtitles[STATISTICSCHOOSEMENU] = "Choose one or more";
		mi = new String[2];
		ma = new int[2];
		mi[0] = "Individual scales";
		ma[0] = SCALEITEMS;
		mi[1] = "Groups of scales";
		ma[1] = SCALEGROUPITEMS;
		menuItems[SCALEMENU] = mi;
		menuActions[SCALEMENU] = ma;
		parentMenu[SCALEMENU] = MAINMENU;
		menuTitles[SCALEMENU] = "SCALES";
		// Rows 0 to 8 are the nine scales; startQuiz uses the row number directly as the answer id
		// into categoryLabels[SCALEITEMS].
		mi = new String[9 + 1];
		ma = new int[9 + 1];
		mi[0] = "Ionian (Major Scale)";
		mi[1] = "Dorian";
		mi[2] = "Phrygian";
		mi[3] = "Lydian";
		mi[4] = "Mixolydian";
		mi[5] = "Aeolian (Natural minor)";
		mi[6] = "Locrian";
		mi[7] = "Melodic minor";
		mi[8] = "Harmonic minor";
		mi[9] = "Play scales";
		ma[9] = 1003;
		for (int i = 0; i < 9; i++)
			ma[i] = 1002;
		menuItems[SCALEITEMS] = mi;
		menuActions[SCALEITEMS] = ma;
		parentMenu[SCALEITEMS] = SCALEMENU;
		menuTitles[SCALEITEMS] = "INDIVIDUAL SCALES";
		menuSubtitles[SCALEITEMS] = "Choose two or more";
		// Each ticked group row expands into a fixed set of scale ids in startQuiz.
		mi = new String[5 + 1];
		ma = new int[5 + 1];
		mi[0] = "Modal scales maj 3rd";
		mi[1] = "Modal scales min 3rd";
		mi[2] = "All modal scales";
		mi[3] = "Minor Scales";
		mi[4] = "All scales";
		for (int i = 0; i < 5; i++)
			ma[i] = 1002;
		mi[5] = "Play scales";
		ma[5] = 1003;

		menuItems[SCALEGROUPITEMS] = mi;
		menuActions[SCALEGROUPITEMS] = ma;
		parentMenu[SCALEGROUPITEMS] = SCALEMENU;
		menuTitles[SCALEGROUPITEMS] = "GROUPS OF SCALES";
		menuSubtitles[SCALEGROUPITEMS] = "Choose one or more";
		mi = new String[2+1];
		ma = new int[2+1];
		mi[0] = "Triads";
		ma[0] = TRIADITEMS;
		mi[1] = "Seventh chords";
		ma[1] = SEVENTHITEMS;
		mi[2] = "9th,11th,13th,sus4";
		ma[2] = NINTHITEMS;
		menuItems[CHORDMENU] = mi;
		menuActions[CHORDMENU] = ma;
		parentMenu[CHORDMENU] = MAINMENU;
		menuTitles[CHORDMENU] = "CHORDS";
		// startQuiz turns rows 0, 1 and 2 into answer id pairs 0-1, 2-3 and 4-5, and row 3 into
		// all three pairs.
		mi = new String[4 + 1];
		ma = new int[4 + 1];
		mi[0] = "Maj/min root";
		mi[1] = "Maj/min 1st inv.";
		mi[2] = "Maj/min 2nd inv.";
		mi[3] = "Maj/min all inv.";
		mi[4] = "Play chords";
		for (int i = 0; i < 4; i++)
			ma[i] = 1002;
		ma[4] = 1003;
		menuItems[TRIADITEMS] = mi;
		menuActions[TRIADITEMS] = ma;
		parentMenu[TRIADITEMS] = CHORDMENU;
		menuTitles[TRIADITEMS] = "CHORDS TRIADS";
		menuSubtitles[TRIADITEMS] = "Choose one or more";
		mi = new String[5 + 1];
		ma = new int[5 + 1];
		mi[0] = "7th maj 3rd root";
		mi[1] = "7th maj 3rd 2nd inv.";
		mi[2] = "7th min 3rd root";
		mi[3] = "7th min 3rd 2nd inv.";
		mi[4] = "7th maj/min both inv.";
		mi[5] = "Play chords";
		for (int i = 0; i < 5; i++)
			ma[i] = 1002;
		ma[5] = 1003;
		menuItems[SEVENTHITEMS] = mi;
		menuActions[SEVENTHITEMS] = ma;
		parentMenu[SEVENTHITEMS] = CHORDMENU;
		menuTitles[SEVENTHITEMS] = "SEVENTH CHORDS";
		menuSubtitles[SEVENTHITEMS] = "Choose one or more";
		mi = new String[4 + 1];
		ma = new int[4 + 1];
		mi[0] = "Maj 9th,Maj 13th";
		mi[1] = "Dom 9th,Dom 13th";
		mi[2] = "9th sus4,13th sus4";
		mi[3] = "Min 9th,Min 11th";
		mi[4] = "Play chords";
		for (int i = 0; i < 4; i++)
			ma[i] = 1002;
		ma[4] = 1003;
		menuItems[NINTHITEMS] = mi;
		menuActions[NINTHITEMS] = ma;
		parentMenu[NINTHITEMS] = CHORDMENU;
		menuTitles[NINTHITEMS] = "9th,11th,13th,sus4";
		menuSubtitles[NINTHITEMS] = "Choose one or more";
		mi = new String[2];
		ma = new int[2];
		mi[0] = "Consonance diss..";
		ma[0] = INTERVALDISSONANCEITEMS;
		mi[1] = "Individual intervals";
		ma[1] = SELECTINTERVALITEMS;
		menuItems[INTERVALMENU] = mi;
		menuActions[INTERVALMENU] = ma;
		parentMenu[INTERVALMENU] = MAINMENU;
		menuTitles[INTERVALMENU] = "INTERVALS";
		mi = new String[4 + 1];
		ma = new int[4 + 1];
		mi[0] = "Sharp dissonance";
		mi[1] = "Mild dissonance";
		mi[2] = "Imperfect consonance";
		mi[3] = "Perfect consonance";
		mi[4] = "Play intervals";
		// The loop marks all five rows as checkboxes and the next line turns row 4 back into the
		// Play row.
		for (int i = 0; i < 5; i++)
			ma[i] = 1002;
		ma[4] = 1003;
		menuItems[INTERVALDISSONANCEITEMS] = mi;
		menuActions[INTERVALDISSONANCEITEMS] = ma;
		parentMenu[INTERVALDISSONANCEITEMS] = INTERVALMENU;
		menuTitles[INTERVALDISSONANCEITEMS] = "CONSONANCE DISS..";
		menuSubtitles[INTERVALDISSONANCEITEMS] = "Choose two or more";
		mi = new String[7 + 1];
		ma = new int[7 + 1];
		mi[0] = "Major intervals";
		mi[1] = "Minor intervals";
		mi[2] = "Perfect and tritone";
		mi[3] = "Sharp dissonance";
		mi[4] = "Mild dissonance";
		mi[5] = "Imperfect consonance";
		mi[6] = "Perfect consonance";
		mi[7] = "Play intervals";
		for (int i = 0; i < 8; i++)
			ma[i] = 1002;
		ma[7] = 1003;
		menuItems[SELECTINTERVALITEMS] = mi;
		menuActions[SELECTINTERVALITEMS] = ma;
		parentMenu[SELECTINTERVALITEMS] = INTERVALMENU;
		menuTitles[SELECTINTERVALITEMS] = "INDIVIDUAL INTERVALS";
		menuSubtitles[SELECTINTERVALITEMS] = "Choose one or more";
	}


	/**
	 * Parallel tables: instrumentNames[i] is shown and instrumentPrograms[i] is stored and written
	 * into the MIDI data; tempoNames[i] and tempoValues[i] pair the same way. Matching lengths are
	 * required, since menus 17 and 18, setMenu and handleMenuKey index them with one cursor.
	 */
	private void initInstrumentData() {
		instrumentNames = new String[22];
		instrumentNames[0] = "Grand Piano";
		instrumentNames[1] = "Electric Grand Piano";
		instrumentNames[2] = "Electric Piano 1";
		instrumentNames[3] = "Vibraphone";
		instrumentNames[4] = "Marimba";
		instrumentNames[5] = "Draw Organ";
		instrumentNames[6] = "Church Organ";
		instrumentNames[7] = "Accordion French";
		instrumentNames[8] = "Nylon String Gt.";
		instrumentNames[9] = "Violin";
		instrumentNames[10] = "Strings";
		instrumentNames[11] = "Syn. Strings 1";
		instrumentNames[12] = "Choir Aahs";
		instrumentNames[13] = "Trumpet";
		instrumentNames[14] = "French Horn";
		instrumentNames[15] = "Synth Brass 1";
		instrumentNames[16] = "Tenor Sax";
		instrumentNames[17] = "Oboe";
		instrumentNames[18] = "Clarinet";
		instrumentNames[19] = "Flute";
		instrumentNames[20] = "Pan Flute";
		instrumentNames[21] = "Polysynth";
		/* MIDI program numbers of the instruments above */
		instrumentPrograms = new int[22];
		instrumentPrograms[0] = 0;
		instrumentPrograms[1] = 2;
		instrumentPrograms[2] = 4;
		instrumentPrograms[3] = 11;
		instrumentPrograms[4] = 12;
		instrumentPrograms[5] = 16;
		instrumentPrograms[6] = 19;
		instrumentPrograms[7] = 21;
		instrumentPrograms[8] = 24;
		instrumentPrograms[9] = 40;
		instrumentPrograms[10] = 48;
		instrumentPrograms[11] = 50;
		instrumentPrograms[12] = 52;
		instrumentPrograms[13] = 56;
		instrumentPrograms[14] = 60;
		instrumentPrograms[15] = 62;
		instrumentPrograms[16] = 66;
		instrumentPrograms[17] = 68;
		instrumentPrograms[18] = 71;
		instrumentPrograms[19] = 73;
		instrumentPrograms[20] = 75;
		instrumentPrograms[21] = 90;
		tempoValues = new int[5];
		tempoValues[0] = 2;
		tempoValues[1] = 3;
		tempoValues[2] = 4;
		tempoValues[3] = 5;
		tempoValues[4] = 15;
		tempoNames = new String[5];
		tempoNames[0] = "Slow";
		tempoNames[1] = "Medium slow";
		tempoNames[2] = "Normal (default)";
		tempoNames[3] = "Medium fast";
		tempoNames[4] = "Fast";
	}


	private String[] getMenuItems(int menu) {
		return menuItems[menu];
	}


	/* Menu functions --------------------------------------------------------- */
	private void setMenu(int menu) {
		// Changing menu resets the cursor and clears all ticks, so leaving a checklist discards
		// its choices.
		menuId = menu; /* Set menu id */
		cursor = 0; /* Reset cursor position */
		lastCursor = menuItems[menu].length - 1; /* Remember last menu item */
		/* Clear the checked states */
		for (int i = 0; i < checkedStates.length; i++) {
			checkedStates[i] = 0;
		}
		/* Modify background color according to current menu */
		if (menu == MAINMENU)
			backgroundColor = 0xc0c0c0;
		// Only the main menu and the three category menus set a colour; submenus keep the one in
		// force when they were opened, so the scale lists stay 0x3f50a2.
		if (menu == SCALEMENU)
			backgroundColor = 0x3f50a2;
		if (menu == CHORDMENU)
			backgroundColor = 0xdd6342;
		if (menu == INTERVALMENU)
			backgroundColor = 0xf2d919;
		// Returning to a category menu ends any sound still playing from a quiz.
		if (menu == SCALEMENU | menu == CHORDMENU | menu == INTERVALMENU)
			stopPlayer(); /* Stop player at quiz category selection menus */
		// The cursor starts on the current setting; if no table entry matches, it stays on row 0.
		if (menu == 17) /* Set current cursor to the current instrument */
			for (int i = 0; i < instrumentPrograms.length; i++)
				if (instrument == instrumentPrograms[i])
					cursor = i;
		if (menu == 18) /* Set current cursor to the current tempo setting */
			for (int i = 0; i < tempoValues.length; i++)
				if (tempo == tempoValues[i])
					cursor = i;
	}


	/* Input functions -------------------------------------------------------- */
	public final void keyPressed(int keyCode) {
		// Routes each key by screen and always repaints afterwards.
		switch (screenState) {
			// Any key closes the help screen.
			case SHOWHELP:
				screenState = MENU;
			break;

			case MENU:
				handleMenuKey(keyCode);
			break;

			case QUIZ:
				// During the cooldown after a new question, quiz keys are dropped so a repeated
				// press does not answer the fresh question at once.
				if (keyCooldown == 0)
					handleQuizKey(keyCode);
			break;

			case CORRECTOMETER:
				// The left soft key replays the last sound and opens the "Last example" overlay
				// for 20 paints; any other key continues only after the 10-tick lockout set by run
				// has run out.
				if (keyCode == leftSoftKey) {
					playMidi(currentSegment);
					exampleTimer = 20;
				} else if (feedbackTimer == 0) {
					keyCooldown = 3;
					// Wraps at 199 so the index stays within the 200-entry questionSequence.
					if (questionIndex < 199)
						questionIndex++;
					else
						questionIndex = 0;
					cursor = 0;
					nextQuestion();
					screenState = QUIZ;
				}
			break;

			// Any key skips the splash, with the same cleanup as the timed path in run.
			case SPLASH:
				logoImage = null;
				System.gc();
				screenState = MENU;
			break;
		}
		repaint();
	}


	/**
	 * Soft keys get the sentinel action -666 so getGameAction cannot also read them as UP, DOWN or
	 * FIRE; the right soft key then selects and the left goes back.
	 */
	private void handleMenuKey(int keyCode) {
		int gameAct = 0;
		if (keyCode == leftSoftKey | keyCode == rightSoftKey)
			gameAct = -666;
		else
			gameAct = getGameAction(keyCode);
		// UP and DOWN wrap between row 0 and lastCursor.
		if (gameAct == UP) {
			cursor--;
			if (cursor == -1)
				cursor = lastCursor;
		}
		if (gameAct == DOWN) {
			cursor++;
			if (cursor > lastCursor)
				cursor = 0;
		}
		if (gameAct == FIRE | keyCode == rightSoftKey) {
			int n = menuActions[menuId][cursor];
			// Action values below 19 open that menu if it exists; command codes start at 1000, so
			// the two ranges cannot collide.
			if (n < 19 && menuItems[n] != null)
				setMenu(n);
			if (n >= 1000) {
				// checkedCount is taken before any toggle in this press, so it reflects ticks
				// already made.
				int checkedCount = 0;
				for (int i = 0; i < checkedStates.length; i++)
					if (checkedStates[i] == 1)
						checkedCount++;
				switch (n) {
					case 1000:
						screenState = SHOWHELP;
					break;
										
					case 1001:
						midlet.notifyDestroyed();
					break;
					
					case 1002:
						// Incrementing then taking modulo 2 flips the row between 0 and 1.
						checkedStates[cursor]++;
						checkedStates[cursor] = checkedStates[cursor] % 2;
					break;
					
					case 1003: /* Functions on "Play" menu items */
						switch (menuId) {
							case SCALEITEMS:
							case INTERVALDISSONANCEITEMS:
								// Lists of single answers need two ticks so the quiz offers a real
								// choice; every group row adds at least two answers, so one tick
								// suffices there. Play with too few ticks does nothing.
								if (checkedCount > 1)
									startQuiz();
							break;
							
							case SCALEGROUPITEMS:
							case TRIADITEMS:
							case SEVENTHITEMS:
							case NINTHITEMS:
							case SELECTINTERVALITEMS:
								if (checkedCount > 0)
									startQuiz();
							break;
						}
					break;
					
					// Clears score and rank only; statistics are kept. The change is saved before
					// returning to the parent menu.
					case 1004:
						score = 0;
						rank = 0;
						saveRecords();
						if (parentMenu[menuId] > -1)
							setMenu(parentMenu[menuId]);
					break;
					
					case 1005:
						if (parentMenu[menuId] > -1)
							setMenu(parentMenu[menuId]);
					break;
					
					case 1006:
						showStatistics();
					break;
					
					case 1007:
						showNameBox();
					break;
					
					case 1008:
						showEmailBox();
					break;
					
					// Clears all statistics and total time but keeps score and rank, then saves.
					case 1009:
						resetStats();
						saveRecords();
						if (parentMenu[menuId] > -1)
							setMenu(parentMenu[menuId]);
					break;
					
					case 1010:
						// The cursor row of the instrument menu picks the program, saved at once.
						instrument = instrumentPrograms[cursor];
						saveRecords();
						if (parentMenu[menuId] > -1)
							setMenu(parentMenu[menuId]);
					break;
					
					case 1011:
						tempo = tempoValues[cursor];
						saveRecords();
						if (parentMenu[menuId] > -1)
							setMenu(parentMenu[menuId]);
					break;

				}
			}
		}
		// On the main menu the parent is -1, so Back there does nothing.
		if (gameAct == LEFT | keyCode == leftSoftKey) {/* Go to parent menu */
			if (parentMenu[menuId] > -1)
				setMenu(parentMenu[menuId]);
		}		
	}

	/**
	 * categoryLabels[menuId][answerId] names each answer id; only quiz menu ids get an array, and
	 * group-scale quizzes borrow the SCALEITEMS one. These lengths also fix the answerStats shape
	 * and so the saved record layout.
	 */
	private void initAnswerLabels() {
		categoryLabels = new String[12][];
		categoryLabels[SCALEITEMS] = new String[10];
		categoryLabels[SCALEITEMS][0] = "Ionian";
		categoryLabels[SCALEITEMS][1] = "Dorian";
		categoryLabels[SCALEITEMS][2] = "Phrygian";
		categoryLabels[SCALEITEMS][3] = "Lydian";
		categoryLabels[SCALEITEMS][4] = "Mixolydian";
		categoryLabels[SCALEITEMS][5] = "Aeolian";
		categoryLabels[SCALEITEMS][6] = "Locrian";
		categoryLabels[SCALEITEMS][7] = "Melodic minor";
		categoryLabels[SCALEITEMS][8] = "Harmonic minor";

		// Ids pair major and minor per inversion: 0-1 root position, 2-3 first inversion, 4-5
		// second, matching the pairs startQuiz adds.
		categoryLabels[TRIADITEMS] = new String[6];
		categoryLabels[TRIADITEMS][2] = "Maj 1st inv.";
		categoryLabels[TRIADITEMS][3] = "Min 1st inv.";
		categoryLabels[TRIADITEMS][4] = "Maj 2nd inv.";
		categoryLabels[TRIADITEMS][5] = "Min 2nd inv.";
		categoryLabels[TRIADITEMS][0] = "Maj root pos.";
		categoryLabels[TRIADITEMS][1] = "Min root pos.";

		categoryLabels[SEVENTHITEMS] = new String[8];
		categoryLabels[SEVENTHITEMS][0] = "Maj 7th root";
		categoryLabels[SEVENTHITEMS][1] = "Dom 7th root";
		categoryLabels[SEVENTHITEMS][2] = "Maj 7th 2nd";
		categoryLabels[SEVENTHITEMS][3] = "Dom 7th 2nd";
		categoryLabels[SEVENTHITEMS][4] = "Min 7th root";
		categoryLabels[SEVENTHITEMS][5] = "Min 7th(b5) root";
		categoryLabels[SEVENTHITEMS][6] = "Min 7th 2nd";
		categoryLabels[SEVENTHITEMS][7] = "Min 7th(b5) 2nd.";

		categoryLabels[NINTHITEMS] = new String[8];
		categoryLabels[NINTHITEMS][0] = "Maj 9th";
		categoryLabels[NINTHITEMS][1] = "Maj 13th";
		categoryLabels[NINTHITEMS][2] = "Dom 9th";
		categoryLabels[NINTHITEMS][3] = "Dom 13th";
		categoryLabels[NINTHITEMS][4] = "9th sus4";
		categoryLabels[NINTHITEMS][5] = "13th sus4";
		categoryLabels[NINTHITEMS][6] = "Min 9th";
		categoryLabels[NINTHITEMS][7] = "Min 11th";


		categoryLabels[INTERVALDISSONANCEITEMS] = new String[4];
		categoryLabels[INTERVALDISSONANCEITEMS][0] = "Sharp diss.";
		categoryLabels[INTERVALDISSONANCEITEMS][1] = "Mild diss.";
		categoryLabels[INTERVALDISSONANCEITEMS][2] = "Imperfect cons.";
		categoryLabels[INTERVALDISSONANCEITEMS][3] = "Perfect cons.";

		// Ids 1 to 8 are major and perfect intervals and 11 to 18 minor ones and the tritone, so
		// star plus a digit reaches the second group. Null slots are skipped by the statistics
		// text and encoders.
		categoryLabels[SELECTINTERVALITEMS] = new String[20];
		categoryLabels[SELECTINTERVALITEMS][1] = "Major 2nd";
		categoryLabels[SELECTINTERVALITEMS][2] = "Major 3rd";
		categoryLabels[SELECTINTERVALITEMS][3] = "Perfect 4th";
		categoryLabels[SELECTINTERVALITEMS][4] = "Perfect 5th";
		categoryLabels[SELECTINTERVALITEMS][5] = "Major 6th";
		categoryLabels[SELECTINTERVALITEMS][6] = "Major 7th";
		categoryLabels[SELECTINTERVALITEMS][7] = "Perfect 8th";
		categoryLabels[SELECTINTERVALITEMS][8] ="Major 9th";
		categoryLabels[SELECTINTERVALITEMS][11] = "Minor 2nd";
		categoryLabels[SELECTINTERVALITEMS][12] = "Minor 3rd";
		categoryLabels[SELECTINTERVALITEMS][14] = "Tritone";
		categoryLabels[SELECTINTERVALITEMS][15] = "Minor 6th";
		categoryLabels[SELECTINTERVALITEMS][16] = "Minor 7th";
		categoryLabels[SELECTINTERVALITEMS][18] = "Minor 9th";
	}


	/**
	 * Resets the session counters, builds answerOptions from the ticked rows of the current menu,
	 * draws 200 questions, loads the matching segment tables and plays the first question.
	 */
	private void startQuiz() {
		streak = 0;
		rankedUp = false;
		timeBonus = false;
		correctCount = 0;
		totalAnswers = 0;
		meterValue = 0;
		cursor = 0;
		questionIndex = 0;
		answerOptions = new int[30];
		answerLabels = new String[30];
		// Group-scale quizzes use the individual scale labels and answer statistics, while
		// categoryStats still counts under the group menu's own id.
		int sourceCategory = menuId;
		if (menuId == SCALEGROUPITEMS)
			sourceCategory = SCALEITEMS;
		for (int i = 0; i < categoryLabels[sourceCategory].length; i++)
			answerLabels[i] = categoryLabels[sourceCategory][i];
		categoryStats[menuId][2]++;
		categoryStats[menuId][3] = tempo;
		sessionStartTime = System.currentTimeMillis();
		// Slot 29 is shared by every quiz type as the End session row.
		answerLabels[29] = "End session";
		switch (menuId) {
			case SCALEITEMS:
				quizType = QZSCALE;
				int a = 0;
				for (int i = 0; i < menuItems[menuId].length; i++)
					if (checkedStates[i] == 1)
						answerOptions[a++] = i;
				// 29 is appended last, and questions draw indexes 0 to questionCount-2, so it is
				// never asked. Example: ticking Dorian and Lydian gives options {1, 3, 29},
				// questionCount 3, and each question uses randomIndex(2), picking option 1 or 3.
				answerOptions[a++] = 29;
				questionCount = a;
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initScaleTables();
				nextQuestion();
			break;
			
			case SCALEGROUPITEMS:
				quizType = QZSCALE;
				a = 0;
				// Each ticked group adds its scale ids and containsAnswer skips ids already
				// present, so overlapping groups do not repeat rows. The first two groups add
				// without checking because their id sets {0, 3, 4} and {1, 2, 5, 6} are disjoint.
				if (checkedStates[0] == 1) {
					answerOptions[a++] = 0;
					answerOptions[a++] = 3;
					answerOptions[a++] = 4;
				}
				if (checkedStates[1] == 1) {
					answerOptions[a++] = 1;
					answerOptions[a++] = 2;
					answerOptions[a++] = 5;
					answerOptions[a++] = 6;
				}
				if (checkedStates[2] == 1) {
					if (!containsAnswer(0, a))
						answerOptions[a++] = 0;
					if (!containsAnswer(3, a))
						answerOptions[a++] = 3;
					if (!containsAnswer(4, a))
						answerOptions[a++] = 4;
					if (!containsAnswer(1, a))
						answerOptions[a++] = 1;
					if (!containsAnswer(2, a))
						answerOptions[a++] = 2;
					if (!containsAnswer(5, a))
						answerOptions[a++] = 5;
					if (!containsAnswer(6, a))
						answerOptions[a++] = 6;
				}
				if (checkedStates[3] == 1) {
					if (!containsAnswer(1, a))
						answerOptions[a++] = 1;
					if (!containsAnswer(5, a))
						answerOptions[a++] = 5;
					if (!containsAnswer(7, a))
						answerOptions[a++] = 7;
					if (!containsAnswer(8, a))
						answerOptions[a++] = 8;
				}
				if (checkedStates[4] == 1) {
					if (!containsAnswer(0, a))
						answerOptions[a++] = 0;
					if (!containsAnswer(3, a))
						answerOptions[a++] = 3;
					if (!containsAnswer(4, a))
						answerOptions[a++] = 4;
					if (!containsAnswer(1, a))
						answerOptions[a++] = 1;
					if (!containsAnswer(2, a))
						answerOptions[a++] = 2;
					if (!containsAnswer(5, a))
						answerOptions[a++] = 5;
					if (!containsAnswer(6, a))
						answerOptions[a++] = 6;
					if (!containsAnswer(7, a))
						answerOptions[a++] = 7;
					if (!containsAnswer(8, a))
						answerOptions[a++] = 8;
				}
				answerOptions[a++] = 29; // End session command
				questionCount = a;
				// Sorting lists the scales in id order; 29 is larger than every scale id, so it
				// stays last and remains excluded from questions.
				sortAnswerOptions();
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initScaleTables();
				nextQuestion();
			break;

			case TRIADITEMS:
				quizType = QZTRIAD;
				a = 0;
				// Row 3, all inversions, switches on all three pairs.
				if (checkedStates[0] == 1 | checkedStates[3] == 1) {
					answerOptions[a++] = 0;
					answerOptions[a++] = 1;
				}
				if (checkedStates[1] == 1 | checkedStates[3] == 1) {
					answerOptions[a++] = 2;
					answerOptions[a++] = 3;
				}
				if (checkedStates[2] == 1 | checkedStates[3] == 1) {
					answerOptions[a++] = 4;
					answerOptions[a++] = 5;
				}
				answerOptions[a++] = 29; // End session command
				questionCount = a;
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initTriadTables();
				nextQuestion();
			break;
			
			case SEVENTHITEMS:
				quizType = QZSEVENTH;
				a = 0;
				// Row 4, both inversions, switches on all four pairs.
				if (checkedStates[0] == 1 | checkedStates[4] == 1) {
					answerOptions[a++] = 0;
					answerOptions[a++] = 1;
				}
				if (checkedStates[1] == 1 | checkedStates[4] == 1) {
					answerOptions[a++] = 2;
					answerOptions[a++] = 3;
				}
				if (checkedStates[2] == 1 | checkedStates[4] == 1) {
					answerOptions[a++] = 4;
					answerOptions[a++] = 5;
				}
				if (checkedStates[3] == 1 | checkedStates[4] == 1) {
					answerOptions[a++] = 6;
					answerOptions[a++] = 7;
				}				
				answerOptions[a++] = 29; // End session command
				questionCount = a;
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initSeventhTables();
				nextQuestion();
			break;
			
			case NINTHITEMS:
				quizType = QZNINTH;
				a = 0;
				if (checkedStates[0] == 1) {
					answerOptions[a++] = 0;
					answerOptions[a++] = 1;
				}
				if (checkedStates[1] == 1) {
					answerOptions[a++] = 2;
					answerOptions[a++] = 3;
				}
				if (checkedStates[2] == 1) {
					answerOptions[a++] = 4;
					answerOptions[a++] = 5;
				}
				if (checkedStates[3] == 1) {
					answerOptions[a++] = 6;
					answerOptions[a++] = 7;
				}
				answerOptions[a++] = 29; // End session command				
				questionCount = a;
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initNinthTables();
				nextQuestion();
			break;
			
			case INTERVALDISSONANCEITEMS:
				quizType = QZDISS;
				a = 0;
				if (checkedStates[0] == 1)
					answerOptions[a++] = 0;
				if (checkedStates[1] == 1)
					answerOptions[a++] = 1;
				if (checkedStates[2] == 1)
					answerOptions[a++] = 2;
				if (checkedStates[3] == 1)
					answerOptions[a++] = 3;
				answerOptions[a++] = 29; // End session command
				questionCount = a;
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initDissonanceTables();
				nextQuestion();
			break;
			
			case SELECTINTERVALITEMS:
				quizType = QZINTERVAL;
				a = 0;
				// Rows 0 to 2 add disjoint sets (major, minor, perfect plus tritone); rows 3 to 6
				// regroup the same ids by consonance and use containsAnswer to avoid repeats.
				if (checkedStates[0] == 1) {
					answerOptions[a++] = 1;
					answerOptions[a++] = 2;
					answerOptions[a++] = 5;
					answerOptions[a++] = 6;
					answerOptions[a++] = 8;
				}
				if (checkedStates[1] == 1) {
					answerOptions[a++] = 11;
					answerOptions[a++] = 12;
					answerOptions[a++] = 15;
					answerOptions[a++] = 16;
					answerOptions[a++] = 18;
				}
				if (checkedStates[2] == 1) {
					answerOptions[a++] = 3;
					answerOptions[a++] = 4;
					answerOptions[a++] = 7;
					answerOptions[a++] = 14;
				}
				if (checkedStates[3] == 1) {
					if (!containsAnswer(11, a))
						answerOptions[a++] = 11;
					if (!containsAnswer(6, a))
						answerOptions[a++] = 6;
					if (!containsAnswer(18, a))
						answerOptions[a++] = 18;
				}
				if (checkedStates[4] == 1) {
					if (!containsAnswer(1, a))
						answerOptions[a++] = 1;
					if (!containsAnswer(14, a))
						answerOptions[a++] = 14;
					if (!containsAnswer(16, a))
						answerOptions[a++] = 16;
					if (!containsAnswer(8, a))
						answerOptions[a++] = 8;
				}
				if (checkedStates[5] == 1) {
					if (!containsAnswer(12, a))
						answerOptions[a++] = 12;
					if (!containsAnswer(2, a))
						answerOptions[a++] = 2;
					if (!containsAnswer(15, a))
						answerOptions[a++] = 15;
					if (!containsAnswer(5, a))
						answerOptions[a++] = 5;
				}
				if (checkedStates[6] == 1) {
					if (!containsAnswer(3, a))
						answerOptions[a++] = 3;
					if (!containsAnswer(4, a))
						answerOptions[a++] = 4;
					if (!containsAnswer(7, a))
						answerOptions[a++] = 7;
				}
				answerOptions[a++] = 29; // End session command
				
				questionCount = a;
				// The largest interval id is 18, so after sorting 29 is still the final row.
				sortAnswerOptions();
				questionSequence = new int[200];
				for (int i = 0; i < 200; i++)
					questionSequence[i] = answerOptions[randomIndex(questionCount-1)];
				initIntervalTables();
				nextQuestion();
			break;
		}
		screenState = QUIZ;
		repaint();
	}


	/**
	 * Linear search of the first count entries only, the part of answerOptions filled so far.
	 */
	private boolean containsAnswer(int answer, int count) {
		boolean contains = false;
		for (int i = 0; i < count; i++)
			if (answerOptions[i] == answer)
				contains = true;
		return contains;
	}
	
	
	/**
	 * Bubble sort of the first questionCount entries in ascending order, running questionCount-1
	 * full passes.
	 */
	private void sortAnswerOptions() {
		for (int i = 0; i < questionCount-1; i++)
			for (int j = 0; j < questionCount-1; j++)
				if (answerOptions[j] > answerOptions[j+1]) {
					int t = answerOptions[j];
					answerOptions[j] = answerOptions[j+1];
					answerOptions[j+1] = t;
				}
	}
	

	/**
	 * Each scale id maps to a list of segment numbers in the scale bank; nextQuestion picks one at
	 * random, so the same answer can sound in several forms. Segment 24, the splash theme, appears
	 * in none of the lists.
	 */
	private void initScaleTables() {
		scaleSequences = new int[9][];
		scaleSequences[0] = new int[] { 38, 37, 40, 39, 41, 43, 42, 45, 44, 46, 48, 47 };		
		scaleSequences[1] = new int[] { 13, 12, 15, 14, 16, 18, 17, 20, 19, 21, 23, 22 };		
		scaleSequences[2] = new int[] { 98, 97, 100, 99, 101, 103, 102, 105, 104, 106, 108, 107 };		
		scaleSequences[3] = new int[] { 62, 61, 64, 63, 65, 67, 66, 69, 68, 70, 72, 71 };		
		scaleSequences[4] = new int[] { 86, 85, 88, 87, 89, 91, 90, 93, 92, 94, 96, 95 };
		scaleSequences[5] = new int[] { 1, 0, 3, 2, 4, 6, 5, 8, 7, 9, 11, 10 };
		scaleSequences[6] = new int[] { 50, 49, 52, 51, 53, 55, 54, 57, 56, 58, 60, 59 };
		scaleSequences[7] = new int[] { 74, 73, 76, 75, 77, 79, 78, 81, 80, 82, 84, 83 };
		scaleSequences[8] = new int[] { 26, 25, 28, 27, 29, 31, 30, 33, 32, 34, 36, 35 };
		bankType = 0;
	}
	

	/**
	 * Indexed by triad answer id 0 to 5; segments come from the chord bank.
	 */
	private void initTriadTables() {
		triadSequences = new int[6][];
		triadSequences[2] = new int[] { 0x71, 0x70, 0x73, 0x72, 0x74, 0x76, 0x75, 0x78, 0x77, 0x79, 0x7B, 0x7A, };
		triadSequences[3] = new int[] { 0xC1, 0xC0, 0xC3, 0xC2, 0xC4, 0xC6, 0xC5, 0xC8, 0xC7, 0xC9, 0xCB, 0xCA, };
		triadSequences[4] = new int[] { 0x7D, 0x7C, 0x7F, 0x7E, 0x80, 0x82, 0x81, 0x84, 0x83, 0x85, 0x87, 0x86, };
		triadSequences[5] = new int[] { 0xCD, 0xCC, 0xCF, 0xCE, 0xD0, 0xD2, 0xD1, 0xD4, 0xD3, 0xD5, 0xD7, 0xD6, };
		triadSequences[0] = new int[] { 0x89, 0x88, 0x8B, 0x8A, 0x8C, 0x8E, 0x90, 0x8F, 0x91, 0x93, 0x92, };
		triadSequences[1] = new int[] { 0xD9, 0xD8, 0xDB, 0xDA, 0xDC, 0xDE, 0xDD, 0xE0, 0xDF, 0xE1, 0xE3, 0xE2, };
		bankType = 1;
	}
	

	/**
	 * Indexed by seventh-chord answer id 0 to 7; segments come from the chord bank.
	 */
	private void initSeventhTables() {
		seventhSequences = new int[8][];
		seventhSequences[0] = new int[] { 81, 80, 83, 82, 84, 86, 85, 88, 87, 89, 91, 90, };
		seventhSequences[1] = new int[] { 13, 12, 15, 14, 16, 18, 17, 20, 19, 21, 23, 22, };
		seventhSequences[2] = new int[] { 69, 68, 71, 70, 72, 74, 73, 76, 75, 77, 79, 78, };
		seventhSequences[3] = new int[] { 1, 0, 3, 2, 4, 6, 5, 8, 7, 9, 11, 10, };
		seventhSequences[4] = new int[] { 161, 160, 163, 162, 164, 166, 165, 168, 167, 169, 171, 170, };
		seventhSequences[5] = new int[] { 57, 56, 59, 58, 60, 62, 61, 64, 63, 65, 67, 66, };
		seventhSequences[6] = new int[] { 149, 148, 151, 150, 152, 154, 153, 156, 155, 157, 159, 158, };
		seventhSequences[7] = new int[] { 45, 44, 47, 46, 48, 50, 49, 52, 51, 53, 55, 54, };
		bankType = 1;
	}
	

	/**
	 * Indexed by answer id 0 to 7 with ten segments per answer, from the chord bank.
	 */
	private void initNinthTables() {
		ninthSequences = new int[8][];
		ninthSequences[0] = new int[] { 93, 92, 94, 96, 95, 98, 97, 99, 101, 100 };
		ninthSequences[1] = new int[] { 103, 102, 104, 106, 105, 108, 107, 109, 111, 110 };
		ninthSequences[2] = new int[] { 25, 24, 26, 28, 27, 30, 29, 31, 33, 32 };
		ninthSequences[3] = new int[] { 35, 34, 36, 38, 37, 40, 39, 41, 43, 42 };
		ninthSequences[4] = new int[] { 229, 228, 230, 232, 231, 234, 233, 235, 237, 236 };
		ninthSequences[5] = new int[] { 239, 238, 240, 242, 241, 244, 243, 245, 247, 246 };
		ninthSequences[6] = new int[] { 173, 172, 174, 176, 175, 178, 177, 179, 181, 180 };
		ninthSequences[7] = new int[] { 183, 182, 184, 186, 185, 188, 187, 189, 191, 190 };
		bankType = 1;
	}
	

	/**
	 * Each consonance class joins the segment lists of its member intervals: class 0 holds the
	 * lists used for interval ids 11, 6 and 18, the same ids the Sharp dissonance row adds in the
	 * interval quiz, and class 1 those for ids 1, 16, 8 and 14.
	 */
	private void initDissonanceTables() {
		dissonanceSequences = new int[4][];
		dissonanceSequences[0] = new int[] { 61, 60, 63, 62, 64, 66, 65, 68, 67, 69, 71, 70, 37, 36, 39, 38, 40, 42, 41, 44, 43, 45, 47, 46, 109, 108, 111, 110, 112, 114, 113, 116, 115, 117, 119, 118 };
		
		dissonanceSequences[1] = new int[] { 1, 0, 3, 2, 4, 6, 5, 8, 7, 9, 11, 10, 97, 96, 99, 98, 100, 102, 101, 104, 103, 105, 107, 106, 49, 48, 51, 50, 52, 54, 53, 56, 55, 57, 59, 58, 157, 156, 159, 158, 160, 162, 161, 164, 163, 165, 167, 166 } ;
		dissonanceSequences[2] = new int[] { 13, 12, 15, 14, 16, 18, 17, 20, 19, 21, 23, 22, 73, 72, 75, 74, 76, 78, 77, 80, 79, 81, 83, 82, 85, 84, 87, 86, 88, 90, 89, 92, 91, 93, 95, 94, 25, 24, 27, 26, 28, 30, 29, 32, 31, 33, 35, 34 } ;
		dissonanceSequences[3] = new int[] { 121, 120, 123, 122, 124, 126, 125, 128, 127, 129, 131, 130, 133, 132, 135, 134, 136, 138, 137, 140, 139, 141, 143, 142, 145, 144, 147, 146, 148, 150, 149, 152, 151, 153, 155, 154 } ;
		bankType = 2;
	}

	/**
	 * Indexed by interval answer id, leaving null the same slots categoryLabels leaves empty.
	 */
	private void initIntervalTables() {
		intervalSequences = new int[20][];
		intervalSequences[1] = new int[] { 1, 0, 3, 2, 4, 6, 5, 8, 7, 9, 11, 10 };
		intervalSequences[2] = new int[] { 13, 12, 15, 14, 16, 18, 17, 20, 19, 21, 23, 22 };
		intervalSequences[3] = new int[] { 121, 120, 123, 122, 124, 126, 125, 128, 127, 129, 131, 130, };
		intervalSequences[4] = new int[] { 133, 132, 135, 134, 136, 138, 137, 140, 139, 141, 143, 142, };
		intervalSequences[5] = new int[] { 25, 24, 27, 26, 28, 30, 29, 32, 31, 33, 35, 34, };
		intervalSequences[6] = new int[] { 37, 36, 39, 38, 40, 42, 41, 44, 43, 45, 47, 46, };
		intervalSequences[7] = new int[] { 145, 144, 147, 146, 148, 150, 149, 152, 151, 153, 155, 154, };
		intervalSequences[8] = new int[] { 49, 48, 51, 50, 52, 54, 53, 56, 55, 57, 59, 58, };
		
		intervalSequences[11] = new int[] { 61, 60, 63, 62, 64, 66, 65, 68, 67, 69, 71, 70, };
		intervalSequences[12] = new int[] { 73, 72, 75, 74, 76, 78, 77, 80, 79, 81, 83, 82, };

		intervalSequences[14] = new int[] { 157, 156, 159, 158, 160, 162, 161, 164, 163, 165, 167, 166, };
		intervalSequences[15] = new int[] { 85, 84, 87, 86, 88, 90, 89, 92, 91, 93, 95, 94, };
		intervalSequences[16] = new int[] { 97, 96, 99, 98, 100, 102, 101, 104, 103, 105, 107, 106, };
		
		intervalSequences[18] = new int[] { 109, 108, 111, 110, 112, 114, 113, 116, 115, 117, 119, 118, };
		bankType = 2;
	}	

	/**
	 * Every quiz type follows one pattern: the answer id of the current question selects a segment
	 * list and a random entry is played. The star modifier is cleared so it never carries into the
	 * next question, and the start time is taken for the time bonus.
	 */
	private void nextQuestion() {
		sharpModifier = false;
		switch (quizType) {
			case QZSCALE:
				int v = questionSequence[questionIndex];
				int i = randomIndex(scaleSequences[v].length);
				currentSegment = scaleSequences[v][i];
				playMidi(currentSegment);
			break;

			case QZTRIAD:
				v = questionSequence[questionIndex];
				i = randomIndex(triadSequences[v].length);
				currentSegment = triadSequences[v][i];
				playMidi(currentSegment);
			break;
			
			case QZSEVENTH:
				v = questionSequence[questionIndex];
				i = randomIndex(seventhSequences[v].length);
				currentSegment = seventhSequences[v][i];
				playMidi(currentSegment);
			break;
		
			case QZNINTH:
				v = questionSequence[questionIndex];
				i = randomIndex(ninthSequences[v].length);
				currentSegment = ninthSequences[v][i];
				playMidi(currentSegment);
			break;
		
			case QZDISS:
				v = questionSequence[questionIndex];
				i = randomIndex(dissonanceSequences[v].length);
				currentSegment = dissonanceSequences[v][i];
				playMidi(currentSegment);
			break;
			
			case QZINTERVAL:
				v = questionSequence[questionIndex];
				i = randomIndex(intervalSequences[v].length);
				currentSegment = intervalSequences[v][i];
				playMidi(currentSegment);
			break;
		}
		questionStartTime = System.currentTimeMillis();
	}


	/**
	 * Returns the remainder of the clock plus a random int divided by a. Callers pass
	 * questionCount-1, which the tick checks in handleMenuKey keep at 2 or more.
	 */
	private int randomIndex(int a) {
		long y = System.currentTimeMillis();
		y += random.nextInt();
		return (int)(y % a);
	}


	/**
	 * Stops, deallocates and closes the current player so at most one exists, then collects
	 * garbage and pauses 50 ms before the caller creates a new one.
	 */
	private void stopPlayer() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
			}
			player = null;
			System.gc();
			Thread.sleep(50);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}


	/**
	 * Plays segment n of the bank chosen by bankType: fetch its bytes, write the instrument
	 * program into byte 75 and the tempo value into byte 12, and start a new player at full
	 * volume. Exceptions are only printed.
	 */
	private void playMidi(int n) {
		try {
			stopPlayer();
			byte[] midiData = null;
			/* MIDI bank: 0 scales, 1 chords, 2 intervals */
			switch (bankType) {
				case 0:
					midiData = ScaleData.readSegment(n);
				break;
				
				case 1:
					midiData = ChordData.readSegment(n);
				break;
				
				case 2:
					midiData = IntervalData.readSegment(n);
				break;
			}

			// The patch is skipped only for n 24 in bank 0, the splash theme.
			if (n != 24 | bankType > 0) { /* The splash theme keeps its own instrument and tempo */
				midiData[75] = (byte)instrument;
				midiData[12] = (byte)tempo;
			}
			InputStream midiStream = new ByteArrayInputStream(midiData);
			player = Manager.createPlayer(midiStream, "audio/midi");
			player.realize();
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			// Level 100 is the top of the VolumeControl range of 0 to 100.
			vc.setLevel(100);
			player.start();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}


	/**
	 * Handles answer keys, replay, navigation and End session while a question is open.
	 */
	private void handleQuizKey(int keyCode) {
		// Any key while the answer box shows just sets feedbackTimer to 1, so the next tick closes
		// it and opens the meter.
		if (feedbackTimer == 0) {
			int gameAct = 0;
			if (keyCode == leftSoftKey | keyCode == rightSoftKey)
				gameAct = -666;
			else
				gameAct = getGameAction(keyCode);
			// Digits 1 to 9 set n; after star, n gains 10, and the answer chosen is id n-1.
			// Example: star then 2 gives n 12 and id 11, which drawQuiz labels "*2".
			int n = -1;
			if (keyCode == KEY_NUM1)
				n = 1;
			if (keyCode == KEY_NUM2)
				n = 2;
			if (keyCode == KEY_NUM3)
				n = 3;
			if (keyCode == KEY_NUM4)
				n = 4;
			if (keyCode == KEY_NUM5)
				n = 5;
			if (keyCode == KEY_NUM6)
				n = 6;
			if (keyCode == KEY_NUM7)
				n = 7;
			if (keyCode == KEY_NUM8)
				n = 8;
			if (keyCode == KEY_NUM9)
				n = 9;
			if (n > -1 & sharpModifier)
				n += 10;
			// Star sets the modifier and leaves n at -1, so this press only falls into the
			// navigation branch.
			if (keyCode == KEY_STAR)
				sharpModifier = true;
			if (n > -1) {
				// Moves the cursor onto the row showing that id and submits it; a digit whose id
				// is not offered does nothing.
				for (int i = 0; i < questionCount; i++) {
					if (answerOptions[i] == n-1) {
						cursor = i;
						submitAnswer();
						break;
					}
				}
			}
			if (keyCode == leftSoftKey)
				playMidi(currentSegment);
			if (n == -1) {
				// Raw key codes -1 and -2 are accepted as up and down alongside the game actions.
				if (gameAct == UP | keyCode == -1) {
					if (cursor > 0)
						cursor--;
					else
						cursor = questionCount - 1;
				}
				if (gameAct == DOWN | keyCode == -2) {
					if (cursor < questionCount - 1)
						cursor++;
					else
						cursor = 0;
				}
				if (gameAct == FIRE | keyCode == rightSoftKey) {
					// End session adds the session time to the total and to the category, saves,
					// and returns to the main menu without scoring an answer.
					if (answerOptions[cursor] == 29) {
						screenState = MENU;
						totalTimeMillis += System.currentTimeMillis() - sessionStartTime;
						categoryStats[menuId][4] += System.currentTimeMillis() - sessionStartTime;
						saveRecords();
						setMenu(MAINMENU);
					} else {
						submitAnswer();
					}
				}
			}
		} else
			feedbackTimer = 1;
	}


	/**
	 * Scores the row at cursor against the current question, updates statistics, streak, rank and
	 * score, and saves. feedbackTimer 30 opens the answer box for about three seconds.
	 */
	private void submitAnswer() {
		feedbackTimer = 30;
		totalAnswers++;
		int cat = menuId;
		if (menuId == SCALEGROUPITEMS)
			cat = SCALEITEMS;
		// The answered count rises before the check; correct counts rise only on a match.
		answerStats[cat][questionSequence[questionIndex]][1]++;
		categoryStats[menuId][1]++;
		if (answerOptions[cursor] == questionSequence[questionIndex]) {
			correctCount++;
			answerStats[cat][questionSequence[questionIndex]][0]++;
			categoryStats[menuId][0]++;
			streak++;
			int newRank = rank;
			// Rank rises one step when the streak hits the exact threshold for the current rank:
			// 3, 5, 8, 12, 20, then 30. An unbroken run reaches rank 1 at 3, rank 2 at 5 and rank
			// 3 at 8. A wrong answer restarts the streak at 0 and drops the rank by one.
			switch (rank) {
				case 0:
					if (streak == 3)
						newRank = 1;
				break;

				case 1:
					if (streak == 5)
						newRank = 2;
				break;

				case 2:
					if (streak == 8)
						newRank = 3;
				break;

				case 3:
					if (streak == 12)
						newRank = 4;
				break;

				case 4:
					if (streak == 20)
						newRank = 5;
				break;

				case 5:
					if (streak == 30)
						newRank = 6;
				break;
			}
			if (rank != newRank) {
				rankedUp = true;
				rank = newRank;
				// A rank-up keeps the box 10 ticks longer, 40 in all, for the extra line.
				feedbackTimer += 10;
			}
			// Correct answers within 2 s, or 4.4 s for scales, count a time bonus and add 100
			// points.
			int timeLim = 2000;
			if (cat == SCALEITEMS)
				timeLim = 4400;
			if (System.currentTimeMillis() - questionStartTime < timeLim) {
				categoryStats[menuId][5]++;
				timeBonus = true;
				score += 100;
			}
			// Base points grow with the number of choices and with the rank after any rise.
			// Example: three scales plus End session (questionCount 4) at rank 1 give 3 × 4 + 2 ×
			// 2 = 16.
			score += ((questionCount-1) << 2) + ((rank+1) << 1);
		} else {
			streak = 0;
			if (rank > 0)
				rank--;
		}
		saveRecords();
	}


	/**
	 * Draws the question title, the scrolling answer list with key hints, the soft key labels and,
	 * while feedbackTimer runs, the result box.
	 */
	private void drawQuiz(Graphics g) {
		g.setColor(0xeeeeee);
		g.fillRect(0, 0, screenWidth, screenHeight);

		String s = "";
		switch (quizType) {
			case QZSCALE:
				s = QZTITLESCALE;
			break;

			case QZTRIAD:
			case QZSEVENTH:
			case QZNINTH:
				s = QZTITLECHORD;
			break;

			case QZDISS:
			case QZINTERVAL:
				s = QZTITLEINTERVAL;
			break;
		}

		int x = normalFont.stringWidth(s);
		g.setFont(normalFont);
		g.setColor(0);
		g.drawString(s, (screenWidth - x) >> 1, 5, 0);

		// The list column starts 60 pixels left of the screen centre.
		int listX = (screenWidth >> 1) - 60;
		int textY = 5;
		int y = 0;
		int itemSpace = normalFont.getHeight() + 1;
		int bottomMargin = itemSpace + 4;
		int listEnd = screenHeight - bottomMargin;
		/* Draw the list background */
		g.setColor(0xeeeeee);
		g.fillRect(0, 30, screenWidth, listEnd - 30);
		g.setFont(normalFont);
		g.setClip(0, 30, screenWidth, screenHeight - 30 - 20);
		int textOffset = 0;
		int cursorY = cursor * itemSpace;/* Cursor position */
		int totalHeight = questionCount * itemSpace;
		// The list scrolls once the cursor row is more than 10 pixels past mid-screen, holding the
		// cursor there.
		if (cursorY > (screenHeight >> 1) - 10)
			textOffset = cursorY - ((screenHeight >> 1) - 10);
		/* Draw the question list */
		for (int i = 0; i < questionCount; i++) {
			g.setColor(0);
			if (i == cursor) { /* Hilight the cursor bar */
				g.setColor(0xc0c0c0);
				g.fillRect(0, textY + 30 - textOffset, screenWidth, itemSpace);
				g.setColor(0xff0000);
			}
			String ansLabel = answerLabels[answerOptions[i]];
			// Ids 0 to 8 show their digit key, id+1; ids 9 to 19 show "*" and id-9, which for ids
			// 10 to 18 is the digit to press after star. Id 29 gets no prefix.
			if (answerOptions[i] < 9) {
				int number = answerOptions[i] + 1;
				ansLabel = number + " " + ansLabel;
			}
			if (answerOptions[i] >= 9 & answerOptions[i] < 20) {
				y = answerOptions[i] - 9;
				ansLabel = "*" + y + " " + ansLabel;
			}
			g.drawString(ansLabel, listX, textY + 30 - textOffset, 0);
			textY += itemSpace;
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);		
		textY = screenHeight - 17;

		if (textOffset > 0)
			g.drawImage(arrowUpImage, screenWidth - 17, 30+5, 0);

		if ((30 + totalHeight - textOffset) > screenHeight - 20)
			g.drawImage(arrowDownImage, screenWidth - 17, screenHeight - 40, 0);

		g.drawString(REPLAYLABEL, 4, textY, 0);
		int labelW = normalFont.stringWidth(CHOOSEANSWER);
		g.drawString(CHOOSEANSWER, screenWidth - labelW - 2, textY, 0);

		// The box grows by one row each for the time bonus and rank lines. Correctness is judged
		// again from answerOptions[cursor], which stays put because handleQuizKey changes nothing
		// but feedbackTimer while the box is up.
		if (feedbackTimer > 0) {

			g.setColor(0x999999);
			y = itemSpace * 2 + 10;/* 2 rows + margins */
			if (rankedUp)
				y += itemSpace;/* +1 row */
			if (timeBonus)
				y += itemSpace;/* +1 row */
			g.fillRect((screenWidth >> 1) - 80, (screenHeight >> 1) - (y >> 1), 160, y);
			y = (screenHeight >> 1) - (y >> 1) + 5; /* Reuse y as current draw point */
			String top = null;
			String bottom = null;
			if (answerOptions[cursor] == questionSequence[questionIndex]) {
				g.setColor(0xAAFFAA);
				top = "Correct!";
				bottom = answerLabels[questionSequence[questionIndex]] + " it was!";
			} else {
				g.setColor(0xff3030);
				top = "Wrong!";
				bottom = answerLabels[questionSequence[questionIndex]] + " is correct!";
			}
			g.setFont(normalFont);
			x = normalFont.stringWidth(top);
			g.drawString(top, (screenWidth - x) >> 1, y, 0);
			y += itemSpace;
			x = normalFont.stringWidth(bottom);
			g.drawString(bottom, (screenWidth - x) >> 1, y, 0);
			y += itemSpace;
			if (timeBonus) {
				top = "Time bonus!";
				drawCenteredText(g, top, y, normalFont);
				y += itemSpace;
			}
			if (rankedUp) {
				top = "New rank: " + rankName(rank) + "!";
				drawCenteredText(g, top, y, normalFont);
			}
		}

	}


	/**
	 * Draws the accuracy bar, the session tally, score and rank, and the optional "Last example"
	 * overlay.
	 */
	private void drawCorrectOMeter(Graphics g) {
		int h = boldFont.getHeight();
		int room = ACCURACYLIMIT;
		int y = 1;
		// Target height is the share of correct answers scaled to 67 pixels, capped at 66, and 1
		// when none are correct. Example: 3 of 4 correct gives 201 / 4 = 50 pixels.
		if (correctCount > 0)
			y = (correctCount * room) / totalAnswers;
		if (y == room)
			y--;
		// Shifting by 8 lets the easing move by fractions of a pixel. Each paint closes a quarter
		// of the gap and snaps once within 100 units, under half a pixel; easing from 0 toward 50
		// pixels, the first frame shows 12.
		y = y << 8;
		meterValue += (y - meterValue) >> 2;
		if (Math.abs(meterValue - y) < 100)
			meterValue = y;
		y = meterValue >> 8;
		// The bar's bottom stays at h + 71, so a taller bar moves its top up.
		int meterTop = h + room - y + 4;

		g.setColor(0x487286);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(scaleImage, (screenWidth >> 1) - scaleImage.getWidth(), h, 0);
		g.setColor(0);
		int meterX = (screenWidth >> 1) + 5;

		g.drawRect(meterX, meterTop, 18, y);
		// The clip shows only the filled part of the full-height meter image; red is used below 24
		// pixels, yellow below 46, the normal image otherwise.
		g.setClip(meterX + 1, meterTop + 1, 17, y);
		if (y < ACCURACYCRIT)
			g.drawImage(meterRedImage, meterX + 1, h + 6, 0);
		else if (y < ACCURACYLOW)
			g.drawImage(meterYellowImage, meterX + 1, h + 6, 0);
		else
			g.drawImage(meterImage, meterX + 1, h + 6, 0);

		g.setClip(0, 0, screenWidth, screenHeight);
		drawShadowedText(g, "Correct-o-meter", 0, boldFont, true);

		String rName = rankName(rank);
		y = normalFont.getHeight();
		g.setColor(0xffffff);
		drawCenteredText(g, "Correct " + correctCount + "/" + totalAnswers, h + room + 9, normalFont);
		drawCenteredText(g, "Overall score: " + score, h + room + 9 + y, normalFont);
		drawCenteredText(g, "Rank: " + rName, h + room + y * 2 + 9, normalFont);
		int m = (screenHeight - y) - 2;
		g.drawString(REPLAYLAST, 3, m, 0);
		String c = CONTINUEGAME;
		g.drawString(c, (screenWidth - normalFont.stringWidth(c)) - 2, m, 0);

		// exampleTimer counts paints; with run repainting every tick the overlay lasts about two
		// seconds.
		if (exampleTimer > 0) {

			exampleTimer--;
			g.setColor(0x999999);
			y = normalFont.getHeight();
			y = y * 2 + 10;/* 2 rows + margins */
			g.fillRect((screenWidth >> 1) - 80, (screenHeight >> 1) - (y >> 1), 160, y);
			y = (screenHeight >> 1) - (y >> 1) + 5; /* Reuse y as current draw point */
			
			String top = null;
			String bottom = null;
			g.setColor(0x000000);
			top = "Last example:";
			bottom = answerLabels[questionSequence[questionIndex]];
			g.setFont(normalFont);
			int x = normalFont.stringWidth(top);
			g.drawString(top, (screenWidth - x) >> 1, y, 0);
			y += normalFont.getHeight();
			x = normalFont.stringWidth(bottom);
			g.drawString(bottom, (screenWidth - x) >> 1, y, 0);
		}
	}


	/**
	 * Rank 0 and any value outside 1 to 6 read "Newbie".
	 */
	private static String rankName(int a) {
		String result = null;
		if (a == 6)
			result = "Maestro";
		else if (a == 5)
			result = "Master";
		else if (a == 4)
			result = "Advanced";
		else if (a == 3)
			result = "Skilled";
		else if (a == 2)
			result = "Amateur";
		else if (a == 1)
			result = "Novice";
		else
			result = "Newbie";
		return result;
	}


	/**
	 * Allocates zeroed statistics shaped after categoryLabels and clears total time; score and
	 * rank stay. loadRecords and saveRecords rely on this shape.
	 */
	private void resetStats() {
		answerStats = new int[categoryLabels.length][][];
		for (int i = 0; i < categoryLabels.length; i++)
			if (categoryLabels[i] != null)
				answerStats[i] = new int[categoryLabels[i].length][2];
		categoryStats = new int[12][6];
		totalTimeMillis = 0;
	}


	/**
	 * Replaces the canvas with a Form of statistics text; its OK command reaches commandAction
	 * while screenState is INFOBOX.
	 */
	private void showStatistics() {
		screenState = INFOBOX;
		statsForm = new Form("Statistics");
		statsForm.append(buildStatsText());
		Command cmd = new Command("OK", Command.OK, 1);
		statsForm.addCommand(cmd);
		midlet.getDisplay().setCurrent(statsForm);
		statsForm.setCommandListener(this);
	}


	private String buildStatsText() {
		String result = "User: " + userName + "\n";
		result += "Score: " + score + "\n";
		result += "Current rank: " + rankName(rank) + "\n";
		// Falls back to the first tempo name if tempo matches no entry.
		int tempoIndex = 0;
		for (int i = 0; i < tempoValues.length; i++)
			if (tempo == tempoValues[i]) {
				tempoIndex = i;
				break;
			}
		result += "Tempo: " + tempoNames[tempoIndex] + "\n";
		// Example: 3,725,000 ms is 3725 s and 62 minutes, so 1 h, 2 min, 5 s, shown as "1:2:5"
		// without zero padding.
		int seconds = (int)totalTimeMillis / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;
		minutes = minutes - hours * 60;
		seconds = seconds % 60;
		result += "Total time: " + hours + ":" + minutes + ":" + seconds + "\n\n";
		boolean showAll = false;
		// Row 0, All, forces every section; rows 1 to 7 select one section each in menu order.
		if (checkedStates[0] == 1)
			showAll = true;
		if (checkedStates[1] == 1 | showAll)
			result += categoryStatsText("Individual scales", SCALEITEMS);
		if (checkedStates[2] == 1 | showAll)
			result += categoryStatsText("Groups of scales", SCALEGROUPITEMS);
		// Both scale menus share the SCALEITEMS answer table, so its per-answer lines are added
		// once if either is ticked.
		if (checkedStates[1] == 1 | checkedStates[2] == 1 | showAll)
			result += "\n" + answerStatsText(SCALEITEMS);
		if (checkedStates[3] == 1 | showAll)
			result += categoryStatsText("Triad Chords", TRIADITEMS) + "\n" + answerStatsText(TRIADITEMS);
		if (checkedStates[4] == 1 | showAll)
			result += categoryStatsText("Seventh Chords", SEVENTHITEMS) + "\n" + answerStatsText(SEVENTHITEMS);
		if (checkedStates[5] == 1 | showAll)
			result += categoryStatsText("9th,11th,13th,sus4", NINTHITEMS) + "\n" + answerStatsText(NINTHITEMS);
		if (checkedStates[6] == 1 | showAll)
			result += categoryStatsText("Consonance diss..", INTERVALDISSONANCEITEMS) + "\n" + answerStatsText(INTERVALDISSONANCEITEMS);
		if (checkedStates[7] == 1 | showAll)
			result += categoryStatsText("Individual intervals", SELECTINTERVALITEMS) + "\n" + answerStatsText(SELECTINTERVALITEMS);
		return result;
	}
	
	
	private String categoryStatsText(String category, int statsType) {
		String result = "";
		int correct = categoryStats[statsType][0];
		int total = categoryStats[statsType][1];
		int sessions = categoryStats[statsType][2];
		int lastTempo = categoryStats[statsType][3];
		int time = categoryStats[statsType][4];
		int timeBonus = categoryStats[statsType][5];
		int rate = 0;
		// rate stays 0 unless something was correct, which also keeps a zero total out of the
		// division.
		if (correct > 0)
			rate = (correct * 100) / total;
		result += category + "\nTotal score: " + correct + "/" + total + " (" + rate + "%)" + "\nSessions: " + sessions + "\n";
		// Starts at 2, "Normal (default)", so a category never played, with stored tempo 0, shows
		// the default.
		int tempoIndex = 2;
		for (int i = 0; i < tempoValues.length; i++)
			if (lastTempo == tempoValues[i]) {
				tempoIndex = i;
				break;
			}
		result += "Last tempo: " + tempoNames[tempoIndex] + "\n";
		int seconds = time / 1000;
		int minutes = seconds / 60;
		int hours = minutes / 60;
		minutes = minutes - hours * 60;
		seconds = seconds % 60;
		result += "Total time: " + hours + ":" + minutes + ":" + seconds + "\n";
		result += "Time bonus: " + timeBonus + "/" + total + "\n";
		return result;
	}
	
	
	/**
	 * One line per labelled answer id with correct, total and percentage; null slots are skipped.
	 */
	private String answerStatsText(int statsType) {
		String result = "";
		String[] list = categoryLabels[statsType];
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				int correct = answerStats[statsType][i][0];
				int total = answerStats[statsType][i][1];
				int rate = 0;
				if (correct > 0)
					rate = (correct * 100) / total;
				result += list[i] + ": " + correct + "/" + total + " (" + rate + "%)" + "\n";
			}
		}
		return result + "\n";
	}
	
	
	/**
	 * Pre-fills the current name unless it is still the "Not entered" placeholder; the
	 * 20-character limit keeps the saved length byte in range.
	 */
	private void showNameBox() {
		screenState = CHOOSENAME;
		String s = "";
		if (!userName.equals("Not entered"))
			s = userName;
		nameBox = new TextBox("Enter your name", s, 20, TextField.ANY | TextField.NON_PREDICTIVE | TextField.INITIAL_CAPS_WORD);
		Command cmd = new Command("OK", Command.OK, 1);
		nameBox.addCommand(cmd);
		midlet.getDisplay().setCurrent(nameBox);
		nameBox.setCommandListener(this);
	}
	
	
	/**
	 * okCommand and cancelCommand are kept in fields so commandAction can tell the two apart.
	 */
	private void showEmailBox() {
		screenState = INPUTEMAIL;
		emailBox = new TextBox("Enter email address", "", 40, TextField.EMAILADDR | TextField.NON_PREDICTIVE);
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		emailBox.addCommand(okCommand);
		emailBox.addCommand(cancelCommand);
		midlet.getDisplay().setCurrent(emailBox);
		emailBox.setCommandListener(this);
	}
	
	
	/**
	 * Block layout: byte 1, byte category id, int correct, int total, byte rate percent, then ints
	 * sessions, tempo, milliseconds and time bonuses, 27 bytes in all.
	 */
	private byte[] encodeCategoryStats(int index) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.write(1); // category header
			dos.write(index);
			int correct, total, sessions, tempo, time, timeBonus, rate;
			correct = categoryStats[index][0];
			total = categoryStats[index][1];
			sessions = categoryStats[index][2];
			tempo = categoryStats[index][3];
			time = categoryStats[index][4];
			timeBonus = categoryStats[index][5];
			rate = 0;
			if (correct > 0)
				rate = (correct * 100) / total;
			dos.writeInt(correct);
			dos.writeInt(total);
			dos.write(rate);
			dos.writeInt(sessions);
			dos.writeInt(tempo);
			dos.writeInt(time);
			dos.writeInt(timeBonus);
			
			baos.flush();
		} catch (Exception e) {}
		return baos.toByteArray();
	}
	
	
	/**
	 * Block layout: byte 2, byte category id, byte count of labelled ids, then per id a byte id,
	 * int correct, int total and byte rate. Example: the 14 interval labels give 3 + 14 × 10 = 143
	 * bytes.
	 */
	private byte[] encodeAnswerStats(int index) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.write(2); // answer data header
			dos.write(index);
			String[] list = categoryLabels[index];
			int i = 0;
			for (int j = 0; j < list.length; j++)
				if (list[j] != null)
					i++;
			dos.write(i);
			for (int j = 0; j < list.length; j++) {
				if (list[j] != null) {
					dos.write(j);
					int correct = answerStats[index][j][0];
					int total = answerStats[index][j][1];
					int rate = 0;
					if (correct > 0)
						rate = (correct * 100) / total;
					dos.writeInt(correct);
					dos.writeInt(total);
					dos.write(rate);
				}
			}

			baos.flush();
		} catch (Exception e) {}
		return baos.toByteArray();
	}
	
	
	/**
	 * Upload body: a leading byte 1, length-prefixed email and name, int score, int tempo, byte
	 * rank, int total seconds, then category and answer blocks for the ticked rows in the same
	 * order as buildStatsText.
	 */
	private byte[] buildEmailPayload() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {			
			dos.write(1);
			dos.write(emailBox.getString().length());/* 8b email */
			dos.write(emailBox.getString().getBytes());
			dos.write(userName.length());/* 8b name */
			dos.write(userName.getBytes("ISO-8859-1"));
			dos.writeInt(score);/* 32b score */
			dos.writeInt(tempo);/* 32b tempo */
			dos.write(rank);/* 8b rank */
			if (totalTimeMillis > 0) /* 32b seconds */
				dos.writeInt((int)(totalTimeMillis / 1000));
			else
				dos.writeInt(0);
			boolean showAll = false;
			if (checkedStates[0] == 1)
				showAll = true;
			if (checkedStates[1] == 1 | showAll)
				dos.write(encodeCategoryStats(SCALEITEMS));
			if (checkedStates[2] == 1 | showAll)
				dos.write(encodeCategoryStats(SCALEGROUPITEMS));
			if (checkedStates[1] == 1 | checkedStates[2] == 1 | showAll)
				dos.write(encodeAnswerStats(SCALEITEMS));
			if (checkedStates[3] == 1 | showAll) {
				dos.write(encodeCategoryStats(TRIADITEMS));
				dos.write(encodeAnswerStats(TRIADITEMS));
			}
			if (checkedStates[4] == 1 | showAll) {
				dos.write(encodeCategoryStats(SEVENTHITEMS));
				dos.write(encodeAnswerStats(SEVENTHITEMS));
			}
			if (checkedStates[5] == 1 | showAll) {
				dos.write(encodeCategoryStats(NINTHITEMS));
				dos.write(encodeAnswerStats(NINTHITEMS));
			}
			if (checkedStates[6] == 1 | showAll) {
				dos.write(encodeCategoryStats(INTERVALDISSONANCEITEMS));
				dos.write(encodeAnswerStats(INTERVALDISSONANCEITEMS));
			}
			if (checkedStates[7] == 1 | showAll) {
				dos.write(encodeCategoryStats(SELECTINTERVALITEMS));
				dos.write(encodeAnswerStats(SELECTINTERVALITEMS));
			}
			baos.flush();
		} catch (Exception e) {}
		return baos.toByteArray();
	}
	
	
	/* Posts the statistics payload and reads the whole response */
	private void sendStatsMail(String url) throws IOException {
		// Any status other than 200 throws, and run only prints it. The reply is read into a
		// buffer of the announced length, or byte by byte to end of stream, then dropped; the
		// finally block closes streams and connection on every path.
		HttpConnection connection = null;
		InputStream responseStream = null;
		OutputStream requestStream = null;
		int chr;
		int contentLength = -1;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
					byte[] logFile = buildEmailPayload();
					connection.setRequestMethod(HttpConnection.POST);
					connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
					connection.setRequestProperty("Content-Language", "en-US");
					// Content-Length is set from the payload size before the output stream is
					// opened.
					connection.setRequestProperty("Content-Length", Integer.toString(logFile.length));
			requestStream = connection.openOutputStream();
			requestStream.write(logFile);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK)
				throw new IOException("HTTP response code: " + responseCode);
			responseStream = connection.openInputStream();
			contentLength = (int)connection.getLength();
			if (contentLength > 0) {
				int readLen = 0;
				int readLenOld = 0;
				byte [] buf = new byte[contentLength];
				// Reads until the buffer is full or read returns -1.
				while ((readLen != contentLength) && (readLenOld != -1)) {
					readLenOld = responseStream.read(buf, readLen, contentLength - readLen);
					readLen += readLenOld;
				}
			} else {
				do {
					chr = responseStream.read();
				} while (chr != -1);
			}
		} catch (ClassCastException e) {
			// Connector.open returns a non-HTTP connection for other URL schemes, and the cast
			// failure is reported as an illegal argument.
			throw new IllegalArgumentException("Not an HTTP URL");
		} finally {
			if (responseStream != null) responseStream.close();
			if (requestStream != null) requestStream.close();
			if (connection != null) connection.close();
		}
	}
	
	
	/**
	 * Overlays a "Sending mail.." bar on the menu the upload was started from.
	 */
	private void drawSending(Graphics g) {
		drawMenu(menuId, g);
		g.setColor(0x404040);
		g.fillRect((screenWidth >> 1) - 80, (screenHeight >> 1) - 10, 160, 20);
		g.setColor(0xffffff);
		drawCenteredText(g, "Sending mail..", (screenHeight >> 1) - 10, normalFont);
	}
	
	
	/**
	 * Centres the text without a shadow, in the colour the caller set.
	 */
	private void drawCenteredText(Graphics g, String s, int y, Font f) {
		drawShadowedText(g, s, y, f, false);
	}
	
	
	/**
	 * With large true, draws a black copy one pixel down and right, then the text in white on top;
	 * otherwise only the text, in the current colour.
	 */
	private void drawShadowedText(Graphics g, String s, int y, Font f, boolean large) {
		g.setFont(f);
		int length = f.stringWidth(s);
		if (large) {
			g.setColor(0);
			g.drawString(s, (screenWidth >> 1) - (length >> 1) + 1, y+1, 0);
			g.setColor(0xffffff);
		}
		g.drawString(s, (screenWidth >> 1) - (length >> 1), y, 0);
	}
	
	
	/**
	 * Soft key codes found once by detectSoftKeys; static, so shared by every instance of the
	 * class.
	 */
	public static int leftSoftKey;
	public static int rightSoftKey;
	
	
	/**
	 * Finds soft key codes, which MIDP does not fix. Probes in turn: whether key -21 is named
	 * SOFT1; otherwise vendor-specific classes whose presence sets the codes; then the names of
	 * keys 21 and -6; finally a scan of codes -127 to 126 for names containing SOFT, with "1"
	 * meaning left and "2" right. Codes whose name lookup throws fall back to -6 and -7.
	 */
	private void detectSoftKeys() {
		leftSoftKey = 0;
		rightSoftKey = 0;
		try {
			String keyName = getKeyName(-21);
			keyName = keyName.toUpperCase();
			if (keyName.indexOf("SOFT1") >= 0) {
				leftSoftKey = -21;
				rightSoftKey = -22;
			}
		} catch (Exception e) {
		}
	
		if (leftSoftKey == 0) {
			try {
				// The presence of this class alone selects codes -1 and -4 and ends detection.
				Class.forName("com.siemens.mp.lcdui.Image");
				leftSoftKey = -1;
				rightSoftKey = -4;
				return;
			} catch (ClassNotFoundException e) {}
	
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				String keyName = getKeyName(-21);
				keyName = keyName.toUpperCase();
				if (keyName.indexOf("SOFT") >= 0) {
					leftSoftKey = -21;
					rightSoftKey = -22;
				} else {
					leftSoftKey = 21;
					rightSoftKey = 22;
				}
				return;
			} catch (ClassNotFoundException e) {}
	
			try {
				String keyName = getKeyName(21);
				keyName = keyName.toUpperCase();
				if (keyName.indexOf("SOFT") >= 0) {
					leftSoftKey = 21;
					rightSoftKey = 22;
				}
				// A match here overrides one for key 21, and the full scan below still runs and
				// can override both.
				keyName = getKeyName(-6);
				keyName = keyName.toUpperCase();
				if (keyName.indexOf("SOFT") >= 0) {
					leftSoftKey = -6;
					rightSoftKey = -7;
				}
			} catch (Exception e) {}
	
			//search soft keys codes
			for (int i = -127; i < 127; i++) {
				try {
					String keyName = getKeyName(i);
					keyName = keyName.toUpperCase();
					if (keyName.indexOf("SOFT") >= 0) {
						// The digit test uses the name as returned rather than the upper-cased
						// copy; digits do not change with case.
						if (getKeyName(i).indexOf("1") >= 0)
							leftSoftKey = i;
						if (getKeyName(i).indexOf("2") >= 0)
							rightSoftKey = i;
					}
				} catch (Exception e) {
					// Fall back to the common soft key codes where none was found
					if (leftSoftKey == 0)
						leftSoftKey = -6;
					if (rightSoftKey == 0)
						rightSoftKey = -7;
				}
			}
			return;
		}
	} 	


	/**
	 * Handles the commands of the name box, email box and statistics form by screenState. The
	 * email OK branch moves the state to SENDINGMAIL first, so the last check no longer matches
	 * and the upload stays queued; Cancel reaches the last check and returns to the menu.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (screenState == CHOOSENAME) {
			// The name is saved at once; an empty entry is stored as an empty string.
			userName = nameBox.getString();
			System.out.println("length:" + userName.getBytes().length);
			saveRecords();	
			screenState = MENU;
			midlet.getDisplay().setCurrent(this);
		}
		if (screenState == INPUTEMAIL & c == okCommand) {
			// run sees the flag on its next tick and performs the upload.
			sendStats = true;
			midlet.getDisplay().setCurrent(this);
			screenState = SENDINGMAIL;
		}
		if (screenState == INFOBOX | screenState == INPUTEMAIL) {
			screenState = MENU;
			midlet.getDisplay().setCurrent(this);
		}
	}
}
