/*
 * The game's screen and its thread. State 3 is the team choice, state 6 the match. Each tick runs
 * both teams' Formation.updateState, then the phase that Formation.mode names, then the camera;
 * the match is drawn from the field (width 0..6500, length 0..12000) onto the screen around the
 * ball. The user plays the home team (direction +1, up the screen), the computer the away team.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.hellomoto.fullscreen.FullCn;

public class RugbyCanvas extends FullCn implements Runnable {
	public static final int frameMillis = 50;
	public static final int defaultSpeed = 4;
	// Half time at matchLength / 2 and full time at matchLength of play, in milliseconds
	public static final long matchLength = 360000;
	// 0 keeps the rule that a pass may not go forward of the carrier
	public static int minSpeed = 0;
	public static int gameMode = 0;
	// saveData[13] is 0 for seven players a side, 1 for fifteen
	public static byte[] saveData = new byte[16];
	public static Image[] images = new Image[47];
	public static Formation homeTeam, awayTeam;
	public static int state = 3;
	// 4 while the user has paused the match, else 0
	public static int subState = 0;
	public static boolean dialogActive = false;
	public static int screenX, screenY;
	public static Thread gameThread;
	public static final String[][] teamNames = {
		{"Thistles", "Ravens", "Mariners", "Kestrels", "Granite", "Roses",
		 "Shadows", "Pilots", "Sunbirds", "Foresters", "Harvest", "Admirals"},
		{"Big pack, slow backs", "Quick and clever", "Long kickers", "Fast wingers", "Hard tacklers", "Sure hands",
		 "Never tire", "Young and quick", "Strong scrum", "Balanced side", "Line-out kings", "Running rugby"}};

	// field units to one pixel
	static final int SCALE = 20;
	static final int POSTS = 280;
	static final String SPRITES = "/sprites.dat";
	static final int K_UP = 1, K_DOWN = 2, K_LEFT = 4, K_RIGHT = 8, K_FIRE = 16, K_NUM0 = 32, K_NUM1 = 64, K_NUM3 = 128,
			K_NUM7 = 256, K_NUM9 = 512;
	// steering keys, in the order of Player2.unitDirections
	static final int[] STEER_KEYS = {K_UP, K_NUM3, K_RIGHT, K_NUM9, K_DOWN, K_NUM7, K_LEFT, K_NUM1};

	static RugbyCanvas instance;
	static Graphics graphics;
	static int camX = 3250, camY = 6000, width, height;
	// keys held now, pressed since the last tick and released since the last tick
	static int held, hit, released;
	static long matchTime;
	static boolean secondHalf;
	static int power, aiWait, message;
	static Formation firstKicker, lastTouch;

	private RUPMIDlet midlet;

	public RugbyCanvas(RUPMIDlet midlet) {
		this.midlet = midlet;
		instance = this;
	}

	public synchronized void init() {
		try {
			RecordStore rs = RecordStore.openRecordStore("rugby", true);
			if (rs.getNumRecords() > 0) {
				byte[] b = rs.getRecord(1);
				System.arraycopy(b, 0, saveData, 0, Math.min(b.length, saveData.length));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
		}
		try {
			images[41] = Image.createImage("/ring.png");
		} catch (Exception e) {
			e.getMessage();
		}
		buildTeams(0, 1);
		state = 3;
		gameThread = new Thread(this);
	}

	static void save() {
		try {
			RecordStore rs = RecordStore.openRecordStore("rugby", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, saveData, 0, saveData.length);
			} else {
				rs.addRecord(saveData, 0, saveData.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	// Home kicks off (side 0), away receives (side 1); the sprites take both teams' colours.
	static void buildTeams(int homeType, int awayType) {
		homeTeam = new Formation((homeType + 12) % 12, 0, 1);
		awayTeam = new Formation((awayType + 12) % 12, 1, -1);
		AnimatedSprite.loadSprites(SPRITES);
	}

	// A system pause: the thread ends and a new one waits for resume or startApp.
	public static void pause() {
		gameThread = new Thread(instance);
	}

	public static void resume() {
		if (!gameThread.isAlive()) {
			gameThread.start();
		}
	}

	public void run() {
		Thread me = Thread.currentThread();
		while (gameThread == me) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				tick();
			}
			repaint();
			serviceRepaints();
			long left = frameMillis - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 1 ? left : 1);
			} catch (InterruptedException e) {
				e.getMessage();
			}
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		if (state == 6 && keyCode == KEY_STAR) {
			// pause and resume the match
			subState = subState == 4 ? 0 : 4;
			Formation.paused = subState == 4;
			dialogActive = Formation.paused || Formation.mode == 3 || Formation.mode == 4;
			resume();
		} else if (keyCode == KEY_POUND && state == 3) {
			midlet.endApp();
		} else if (keyCode == KEY_POUND && subState == 4) {
			endMatch();
			resume();
		}
		int k = keyBit(keyCode);
		held |= k;
		hit |= k;
		repaint();
	}

	protected synchronized void keyReleased(int keyCode) {
		int k = keyBit(keyCode);
		held &= ~k;
		released |= k;
	}

	private int keyBit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0: return K_NUM0;
		case KEY_NUM1: return K_NUM1;
		case KEY_NUM3: return K_NUM3;
		case KEY_NUM7: return K_NUM7;
		case KEY_NUM9: return K_NUM9;
		case KEY_STAR: case KEY_POUND: return 0;
		}
		switch (getGameAction(keyCode)) {
		case Canvas.UP: return K_UP;
		case Canvas.DOWN: return K_DOWN;
		case Canvas.LEFT: return K_LEFT;
		case Canvas.RIGHT: return K_RIGHT;
		case Canvas.FIRE: return K_FIRE;
		}
		return 0;
	}

	final void tick() {
		if (state == 6 && subState == 4) {
			return;
		}
		homeTeam.updateState();
		awayTeam.updateState();
		if (state == 3) {
			chooseTeams();
		} else {
			play();
		}
		hit = 0;
		released = 0;
	}

	private void chooseTeams() {
		if ((hit & (K_LEFT | K_RIGHT | K_UP | K_DOWN)) != 0) {
			int home = homeTeam.type + ((hit & K_RIGHT) != 0 ? 1 : 0) - ((hit & K_LEFT) != 0 ? 1 : 0);
			int away = awayTeam.type + ((hit & K_DOWN) != 0 ? 1 : 0) - ((hit & K_UP) != 0 ? 1 : 0);
			buildTeams(home, away);
		} else if ((hit & K_NUM0) != 0) {
			saveData[13] = (byte) (saveData[13] == 0 ? 1 : 0);
			save();
			buildTeams(homeTeam.type, awayTeam.type);
		} else if ((hit & K_FIRE) != 0) {
			startMatch();
		}
	}

	static void startMatch() {
		buildTeams(homeTeam.type, awayTeam.type);
		firstKicker = homeTeam;
		lastTouch = homeTeam;
		matchTime = 0;
		secondHalf = false;
		subState = 0;
		dialogActive = false;
		Formation.paused = false;
		Formation.mode = 0;
		homeTeam.prepareStart();
		awayTeam.prepareStart();
		state = 6;
	}

	static void endMatch() {
		AnimatedSprite.releaseImages();
		subState = 0;
		Formation.paused = false;
		dialogActive = false;
		state = 3;
		buildTeams(homeTeam.type, awayTeam.type);
	}

	// the team in possession, and the one without
	static Formation attack() {
		return homeTeam.side == 1 ? homeTeam : awayTeam;
	}

	static Formation defence() {
		return homeTeam.side == 1 ? awayTeam : homeTeam;
	}

	private void play() {
		if (Formation.mode != 0 && Formation.mode != 3 && Formation.mode != 4) {
			matchTime += frameMillis;
			if (!secondHalf && matchTime >= matchLength / 2) {
				secondHalf = true;
				stoppage(3);
			} else if (matchTime >= matchLength) {
				stoppage(4);
			}
		}
		switch (Formation.mode) {
		case 0:
			if (walkOn(homeTeam) & walkOn(awayTeam)) {
				homeTeam.resetPositions();
				awayTeam.resetPositions();
				Formation.mode = 1;
				aiWait = 0;
			}
			break;
		case 1:
			kick(defence());
			break;
		case 6:
		case 7:
			kick(attack());
			break;
		case 15:
			kickFlight();
			break;
		case 13:
			passFlight();
			break;
		case 20:
			homeTeam.toggleSide();
			awayTeam.toggleSide();
			Formation.mode = 12;
			break;
		case 12:
		case 14:
			openPlay();
			break;
		case 3:
			if ((hit & K_FIRE) != 0) {
				dialogActive = false;
				// the team that received the first kick-off kicks off the second half
				homeTeam.reset(firstKicker == homeTeam ? 1 : 0);
				awayTeam.reset(firstKicker == awayTeam ? 1 : 0);
				aiWait = 0;
			}
			break;
		case 4:
			if ((hit & K_FIRE) != 0) {
				endMatch();
				return;
			}
			break;
		}
		camX = Formation.cursorX;
		camY = Formation.cursorY;
	}

	static void stoppage(int mode) {
		Formation.mode = mode;
		message = mode;
		dialogActive = true;
	}

	// Walk-on: each unit runs by its velocity until it reaches its place across the field.
	private boolean walkOn(Formation f) {
		boolean home = true;
		for (int i = 0; i < Formation.unitCount; i++) {
			Player2 u = f.units[i];
			if (u.posY < u.homeX) {
				u.posY = Math.min(u.posY + Math.max(u.velY, 1), u.homeX);
				home = false;
			}
		}
		return home;
	}

	// The kicker of team f holds the ball; the user charges with FIRE (or 0 in open play) and
	// kicks on release, the computer kicks after resetDelay ticks.
	private void kick(Formation f) {
		Player2 u = f.units[f.selected];
		Formation.cursorX = u.posY;
		Formation.cursorY = u.posX;
		if (f == homeTeam) {
			int key = Formation.mode == 1 ? K_FIRE : K_NUM0;
			if ((held & key) != 0 && power < 20) {
				power++;
			}
			if ((released & key) != 0) {
				fire(f, power);
			}
		} else if (++aiWait > Formation.resetDelay) {
			fire(f, 8 + Math.abs(Formation.random.nextInt() % 12));
		}
	}

	private void fire(Formation f, int p) {
		f.fire(p > 0 ? p : 1);
		lastTouch = f;
		power = 0;
		aiWait = 0;
	}

	private void kickFlight() {
		if (Formation.moveFlag != 0) {
			Formation.cursorX += Formation.stepX;
			Formation.cursorY += Formation.stepY;
			if (--Formation.travel <= 0) {
				Formation.travel = 0;
				Formation.moveFlag = 0;
			}
		}
	}

	// The ball flies by stepX/stepY until it reaches the receiver, or passes it.
	private void passFlight() {
		Formation f = attack();
		Player2 r = f.units[f.selected];
		Formation.cursorX += Formation.stepX;
		Formation.cursorY += Formation.stepY;
		int dx = r.posY - Formation.cursorX, dy = r.posX - Formation.cursorY;
		boolean passed = Formation.stepX != 0 ? dx * Formation.stepX <= 0 : dy * Formation.stepY <= 0;
		if (passed || Math.abs(dx) <= 100 && Math.abs(dy) <= 100) {
			r.hasBall = true;
			Formation.moveFlag = 0;
			Formation.mode = 12;
			Formation.cursorX = r.posY;
			Formation.cursorY = r.posX;
		}
	}

	private void openPlay() {
		Formation att = attack();
		user();
		computer();
		Player2 c = att.units[att.selected];
		if (Formation.mode == 12 || Formation.mode == 14) {
			Formation.cursorX = c.posY;
			Formation.cursorY = c.posX;
			Formation.stepX = c.velY;
			Formation.stepY = c.velX;
		}
	}

	private void user() {
		for (int d = 0; d < 8; d++) {
			if ((held & STEER_KEYS[d]) != 0) {
				steer(homeTeam, d);
				break;
			}
		}
		if ((hit & K_FIRE) != 0) {
			if (homeTeam.side == 1) {
				lastTouch = homeTeam;
			}
			homeTeam.chooseMove();
		} else if ((hit & K_NUM0) != 0 && homeTeam.side == 1) {
			Formation.mode = 7;
			power = 0;
		}
	}

	private void computer() {
		Formation f = awayTeam;
		Player2 u = f.units[f.selected];
		aiWait++;
		if (f.side == 1) {
			if (u.dirIndex != 4) {
				steer(f, 4);
			}
			if (aiWait > Formation.resetDelay && near(homeTeam, u, 500)) {
				aiWait = 0;
				int m = f.chooseBehavior();
				if (m == 6 || m == 7) {
					Formation.mode = m;
					Formation.typeIndex = u.frame;
				} else {
					lastTouch = f;
					f.chooseMove();
				}
			}
		} else {
			int d = direction(Formation.cursorX - u.posY, Formation.cursorY - u.posX);
			if (d >= 0 && d != u.dirIndex) {
				steer(f, d);
			}
			if (aiWait > 40) {
				aiWait = 0;
				f.chooseMove();
			}
		}
	}

	// true when a unit of f in play stands within d of u on both axes
	static boolean near(Formation f, Player2 u, int d) {
		for (int i = 0; i < Formation.unitCount; i++) {
			Player2 o = f.units[i];
			if (o.state < 7 && Math.abs(o.posY - u.posY) <= d && Math.abs(o.posX - u.posX) <= d) {
				return true;
			}
		}
		return false;
	}

	// the index in Player2.unitDirections that heads along (dw, dl), or -1 when there
	static int direction(int dw, int dl) {
		int sw = dw > 50 ? 1 : dw < -50 ? -1 : 0;
		int sl = dl > 50 ? 1 : dl < -50 ? -1 : 0;
		for (int d = 0; d < 8; d++) {
			if (Player2.unitDirections[d][0] == sw && Player2.unitDirections[d][1] == sl) {
				return d;
			}
		}
		return -1;
	}

	// Steers team f toward screen direction d (0 up, then clockwise) through its eight methods.
	static void steer(Formation f, int d) {
		boolean up = f.direction > 0;
		switch (d) {
		case 0: if (up) f.updateAll(); else f.tickAllMirror(); break;
		case 1: if (up) f.updateAllAlt(); else f.tickAllAlt(); break;
		case 2: f.tickAll(); break;
		case 3: if (up) f.tickAllAlt(); else f.updateAllAlt(); break;
		case 4: if (up) f.tickAllMirror(); else f.updateAll(); break;
		case 5: if (up) f.tickAllSecond(); else f.tickOther(); break;
		case 6: f.tickSpeed(); break;
		case 7: if (up) f.tickOther(); else f.tickAllSecond(); break;
		}
		if (f.side == 1) {
			Formation.typeIndex = f.units[f.selected].frame;
		}
	}

	public static boolean isOnScreen(int w, int l) {
		screenX = (w - camX) / SCALE + width / 2;
		screenY = (l - camY) / SCALE + height / 2;
		return screenX > -32 && screenX < width + 32 && screenY > -32 && screenY < height + 48;
	}

	public static void drawSprite(int id, int x, int y, int anchor) {
		if (images[id] != null) {
			graphics.drawImage(images[id], x, y, anchor);
		}
	}

	protected synchronized void paint(Graphics g) {
		if (homeTeam == null) {
			return;
		}
		graphics = g;
		width = getWidth();
		height = getHeight();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		if (state == 3) {
			paintChoice(g);
		} else {
			paintMatch(g);
		}
	}

	private void paintChoice(Graphics g) {
		g.setColor(0x104010);
		g.fillRect(0, 0, width, height);
		int fh = g.getFont().getHeight();
		paintTeam(g, homeTeam, "< Home >", 2, height / 2 - 4);
		paintTeam(g, awayTeam, "^ Away v", height / 2 + 2, height - 2 * fh - 6);
		g.setColor(0xffff00);
		g.drawString((Formation.unitCount == 7 ? "7" : "15") + " players (0)", width / 2, height - 2 * fh - 2,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("FIRE: play  #: quit", width / 2, height - 2, Graphics.HCENTER | Graphics.BOTTOM);
	}

	private void paintTeam(Graphics g, Formation f, String title, int y, int runnerY) {
		int fh = g.getFont().getHeight();
		g.setColor(0xffffff);
		g.drawString(title, width / 2, y, Graphics.HCENTER | Graphics.TOP);
		g.drawString(f.name, width / 2, y + fh, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xc0c0c0);
		g.drawString(f.description, width / 2, y + 2 * fh, Graphics.HCENTER | Graphics.TOP);
		screenX = width / 2;
		screenY = runnerY;
		f.units[0].render(g);
	}

	private void paintMatch(Graphics g) {
		g.setColor(0x208020);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		line(g, 0, 0, 0, 12000);
		line(g, 6500, 0, 6500, 12000);
		int[] lines = {1000, 3200, 6000, 8800, 11000};
		for (int i = 0; i < lines.length; i++) {
			line(g, 0, lines[i], 6500, lines[i]);
		}
		for (int end = 1000; end <= 11000; end += 10000) {
			for (int p = 3250 - POSTS; p <= 3250 + POSTS; p += 2 * POSTS) {
				isOnScreen(p, end);
				g.drawLine(screenX, screenY, screenX, screenY - 30);
			}
			int x = screenX;
			isOnScreen(3250 - POSTS, end);
			g.drawLine(screenX, screenY - 10, x, screenY - 10);
		}
		if (Formation.mode != 0 && !dialogActive) {
			homeTeam.units[homeTeam.selected].select();
		}
		for (int i = 0; i < Formation.unitCount; i++) {
			homeTeam.units[i].render(g);
			awayTeam.units[i].render(g);
		}
		if (Formation.mode != 0 && isOnScreen(Formation.cursorX, Formation.cursorY)) {
			g.setColor(0xf0e0a0);
			g.fillArc(screenX - 3, screenY - 3 - ballHeight(), 7, 5, 0, 360);
		}
		int fh = g.getFont().getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, fh + 2);
		g.setColor(0xffffff);
		g.drawString(homeTeam.name + " " + homeTeam.counter, 2, 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(awayTeam.counter + " " + awayTeam.name, width - 2, 1, Graphics.RIGHT | Graphics.TOP);
		long min = matchTime * 80 / matchLength;
		g.drawString(String.valueOf(min), width / 2, 1, Graphics.HCENTER | Graphics.TOP);
		if (dialogActive) {
			String text = subState == 4 ? "Paused  *: play  #: end"
					: message == 3 ? "Half time  FIRE"
					: message == 4 ? "Full time " + homeTeam.counter + "-" + awayTeam.counter : "";
			g.setColor(0x000040);
			g.fillRect(4, height / 2 - fh, width - 8, 2 * fh);
			g.setColor(0xffffff);
			g.drawString(text, width / 2, height / 2 - fh / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// the ball's height in pixels while a kick is in the air
	static int ballHeight() {
		int t = Formation.travel - Formation.pauseY - Formation.halfTravel;
		int h = Formation.halfTravel;
		if (Formation.mode != 15 && Formation.mode != 18 || Formation.moveFlag == 0 || h <= 0 || t < -h) {
			return 0;
		}
		return 40 - 40 * t * t / (h * h);
	}

	private void line(Graphics g, int w1, int l1, int w2, int l2) {
		isOnScreen(w1, l1);
		int x = screenX, y = screenY;
		isOnScreen(w2, l2);
		g.drawLine(x, y, screenX, screenY);
	}
}
