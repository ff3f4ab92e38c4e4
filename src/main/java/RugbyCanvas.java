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
	public static volatile Thread gameThread;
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
	static int power, aiWait, message, dialogTicks, setPiece;
	static Formation firstKicker, lastTouch, kickTeam, scorer;
	static Player2 tackled;
	static boolean conversion, retreating, inFlight;
	// what the set piece of mode 9 is, and the messages over the match
	static final int SCRUM = 1, LINEOUT = 2, TRY = 3;
	static final int MSG_FULL = 4, MSG_TRY = 5, MSG_CONVERSION = 6, MSG_GOAL = 7,
			MSG_DROP_OUT = 8, MSG_HIGH_TACKLE = 9;
	static final String[] MESSAGES = {"", "", "", "Half time  FIRE", "Full time", "Try!", "Conversion!",
			"Goal!", "22 drop-out", "High tackle: penalty"};
	// stamina below which a unit is replaced at a scrum or lineout
	static final int TIRED = 150;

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
		kickTeam = homeTeam;
		conversion = false;
		inFlight = false;
		dialogTicks = 0;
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
		return other(attack());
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
		if (dialogTicks > 0 && --dialogTicks == 0) {
			dialogActive = false;
		}
		if (inFlight && Formation.mode != 15) {
			caught();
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
		case 18:
			throwFlight();
			break;
		case 20:
			homeTeam.toggleSide();
			awayTeam.toggleSide();
			Formation.mode = 12;
			break;
		case 2:
			scrum();
			break;
		case 9:
			setPiece();
			break;
		case 12:
		case 14:
		case 16:
		case 17:
			openPlay();
			break;
		case 3:
			if ((hit & K_FIRE) != 0) {
				dialogActive = false;
				// the team that received the first kick-off kicks off the second half
				kickOff(firstKicker == homeTeam ? awayTeam : homeTeam);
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
		say(mode, 0);
	}

	// shows message m over the match, for ticks ticks or until a key clears it when 0
	static void say(int m, int ticks) {
		message = m;
		dialogActive = true;
		dialogTicks = ticks;
	}

	static void kickOff(Formation kicker) {
		other(kicker).reset(1);
		kicker.reset(0);
		aiWait = 0;
	}

	static Formation other(Formation f) {
		return f == homeTeam ? awayTeam : homeTeam;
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

	// The kicker of team f holds the ball; the user aims with the steering keys, charges with FIRE
	// (or 0 in open play) and kicks on release, the computer kicks after resetDelay ticks.
	private void kick(Formation f) {
		Player2 u = f.units[f.selected];
		Formation.cursorX = u.posY;
		Formation.cursorY = u.posX;
		if (dialogTicks > 0) {
			return;
		}
		if (f == homeTeam) {
			int key = Formation.mode == 1 ? K_FIRE : K_NUM0;
			user();
			if ((held & key) != 0 && power < 20) {
				power++;
			}
			if ((released & key) != 0) {
				fire(f, power);
			}
		} else if (++aiWait > Formation.resetDelay) {
			if (conversion) {
				steer(f, direction(3250 - u.posY, (f.direction > 0 ? 1000 : 11000) - u.posX));
			}
			fire(f, 8 + Math.abs(Formation.random.nextInt() % 12));
		}
	}

	private void fire(Formation f, int p) {
		f.fire(p > 0 ? p : 1);
		lastTouch = f;
		kickTeam = f;
		inFlight = true;
		power = 0;
		aiWait = 0;
	}

	// A kick flies by stepX/stepY; it scores between the posts in the air, goes into touch across
	// the width, and where it ends beyond a goal line the defending team drops out.
	private void kickFlight() {
		int lastY = Formation.cursorY;
		if (Formation.moveFlag != 0) {
			Formation.cursorX += Formation.stepX;
			Formation.cursorY += Formation.stepY;
			if (--Formation.travel <= 0) {
				Formation.travel = 0;
				Formation.moveFlag = 0;
			}
		} else if (!inFlight) {
			return;
		}
		Formation k = kickTeam;
		int line = k == homeTeam ? 1000 : 11000;
		boolean over = (lastY - line) * (Formation.cursorY - line) <= 0 && lastY != line;
		boolean out = Formation.cursorX < 0 || Formation.cursorX > 6500;
		if (over && ballHeight() > 0 && Math.abs(Formation.cursorX - 3250) <= POSTS) {
			k.points += conversion ? 2 : 3;
			say(conversion ? MSG_CONVERSION : MSG_GOAL, 40);
			kickOff(other(k));
		} else if (conversion) {
			if (!over && !out && Formation.moveFlag != 0) {
				return;
			}
			kickOff(other(k));
		} else if (out) {
			lineout(other(lastTouch));
		} else if (Formation.moveFlag != 0) {
			return;
		} else if (k.anyBlocked) {
			penalty(other(k));
		} else if (Formation.cursorY < 1000 || Formation.cursorY > 11000) {
			Formation d = Formation.cursorY < 1000 ? awayTeam : homeTeam;
			other(d).setSideOne();
			d.setSideZero();
			Formation.mode = 1;
			say(MSG_DROP_OUT, 40);
		}
		inFlight = false;
		conversion = false;
	}

	// A kick caught in the air ends its flight too: after a conversion comes the kick-off, after
	// a kick with a teammate in front of the kicker a penalty.
	private void caught() {
		inFlight = false;
		if (Formation.mode == 3 || Formation.mode == 4) {
			conversion = false;
		} else if (conversion) {
			conversion = false;
			kickOff(other(kickTeam));
		} else if (kickTeam.anyBlocked) {
			penalty(other(kickTeam));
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
		if (Formation.cursorX < 0 || Formation.cursorX > 6500) {
			lineout(other(f));
		} else if (passed || Math.abs(dx) <= 100 && Math.abs(dy) <= 100) {
			take(r);
			Formation.mode = 12;
		}
	}

	// p has the ball at the end of a pass or throw
	static void take(Player2 p) {
		p.hasBall = true;
		Formation.moveFlag = 0;
		Formation.cursorX = p.posY;
		Formation.cursorY = p.posX;
	}

	// The lineout throw flies across; at its end the chosen jumper has the ball.
	private void throwFlight() {
		Formation.cursorX += Formation.stepX;
		if (--Formation.travel <= 0) {
			Formation f = attack();
			Player2 j = f.units[f.selected];
			take(j);
			homeTeam.resetTargets();
			awayTeam.resetTargets();
			// the team in possession faces the way that resetTargets turned it
			Formation.typeIndex = j.frame;
			Formation.mode = 14;
		}
	}

	// A lineout thrown in by team t where the ball crossed, or where it was kicked from when it
	// went out on the full.
	static void lineout(Formation t) {
		if (Formation.blocked && Formation.mode == 15) {
			Formation.cursorY = Formation.originY;
		}
		Formation.blocked = false;
		substitute(homeTeam);
		substitute(awayTeam);
		t.prepareThrowingTeam();
		other(t).prepareOpposingTeam();
		Formation.moveFlag = 0;
		Formation.mode = 9;
		setPiece = LINEOUT;
		aiWait = 0;
	}

	// A knock-on: the team that knocked on is made side 1, and rebuildLineup turns the scrum's
	// put-in over to the other team.
	static void scrum() {
		Formation k = homeTeam.attacking ? homeTeam : awayTeam;
		k.attacking = false;
		k.side = 1;
		other(k).side = 0;
		substitute(homeTeam);
		substitute(awayTeam);
		homeTeam.rebuildLineup();
		awayTeam.rebuildLineup();
		Formation.mode = 9;
		setPiece = SCRUM;
		aiWait = 0;
	}

	// A unit on the field in state 0 whose stamina has run low goes off for a fresh one.
	static void substitute(Formation f) {
		for (int i = 0; i < Formation.unitCount; i++) {
			Player2 u = f.units[i];
			if (u.state == 0 && u.stamina < TIRED && f.swapUnit(u) != null) {
				u.state = 9;
			}
		}
	}

	// Mode 9: a scrum, a lineout or a try waits for the user's FIRE, or the computer's after
	// resetDelay ticks.
	private void setPiece() {
		Formation f = attack();
		boolean go = f == homeTeam ? (hit & K_FIRE) != 0 : ++aiWait > Formation.resetDelay;
		if (setPiece == TRY) {
			if (dialogTicks == 0) {
				f = scorer;
				f.formCenter();
				f.moveForward();
				other(f).resetLine();
				f.side = 0;
				other(f).side = 1;
				conversion = true;
				Formation.mode = 1;
				aiWait = 0;
			}
		} else if (setPiece == LINEOUT) {
			if (f == homeTeam && (hit & (K_LEFT | K_RIGHT)) != 0) {
				f.rotation += (hit & K_RIGHT) != 0 ? 1 : -1;
				f.advanceRotation();
			} else if (go) {
				if (f == awayTeam) {
					f.rotation = Formation.random.nextInt() % 3;
					f.advanceRotation();
				}
				f.throwIn();
			}
		} else if (go) {
			homeTeam.resetTargets();
			awayTeam.resetTargets();
			Formation.typeIndex = f.units[f.selected].frame;
			lastTouch = f;
			f.chooseMove();
		}
	}

	private void openPlay() {
		Formation att = attack();
		Formation def = defence();
		if (Formation.mode == 17) {
			ruck(att);
		} else if (Formation.mode == 16) {
			att.assignBackward();
			if (att.altStage > 3 || (att == homeTeam ? fire() : aiWait > 4 * Formation.resetDelay)) {
				att.clearStates();
				Formation.mode = 12;
			}
		}
		if (Formation.mode != 17) {
			user();
			computer();
		}
		Player2 c = att.units[att.selected];
		if (Formation.mode == 12 || Formation.mode == 14 || Formation.mode == 16) {
			Formation.cursorX = c.posY;
			Formation.cursorY = c.posX;
			Formation.stepX = c.velY;
			Formation.stepY = c.velX;
			if (c.hasBall && (att.direction > 0 ? c.posX <= 1000 : c.posX >= 11000)) {
				score(att, c);
			} else if (Formation.mode != 16) {
				tackle(att, def, c);
			}
		}
	}

	// A try: 5 points, the scorer dives, and after the message the conversion is set up.
	private void score(Formation att, Player2 c) {
		att.points += 5;
		c.blocking = true;
		scorer = att;
		say(MSG_TRY, 40);
		Formation.mode = 9;
		setPiece = TRY;
	}

	// A defender in play that reaches the carrier tackles it: a ruck when the carrier is not
	// stronger, a maul when it is. Now and then the tackle is high, or the carrier is hurt.
	private void tackle(Formation att, Formation def, Player2 c) {
		for (int i = 0; i < Formation.unitCount && c.state == 0 && c.hasBall; i++) {
			Player2 t = def.units[i];
			if (t.state >= 7 || Math.abs(t.posY - c.posY) > 100 || Math.abs(t.posX - c.posX) > 100) {
				continue;
			}
			int luck = Math.abs(Formation.random.nextInt() % 20);
			if (luck == 0) {
				t.state = 10;
				def.sinBinned++;
				say(MSG_HIGH_TACKLE, 40);
				penalty(att);
				return;
			}
			t.state = 8;
			t.heavyAttack = true;
			c.quickAttack = true;
			tackled = c;
			if (luck == 1) {
				// the carrier is hurt and drops the ball, which lies loose
				c.state = 11;
				att.injured++;
				c.hasBall = false;
				Formation.travel = 0;
				Formation.moveFlag = 0;
				Formation.mode = 15;
			} else if (c.posA > t.posA) {
				// held up: the carrier stops, and drifts on unless steered
				c.velX = 0;
				c.velY = 0;
				att.altStage = 1;
				Formation.mode = 16;
			} else {
				c.state = 7;
				att.stage = 1;
				retreating = false;
				Formation.mode = 17;
			}
			aiWait = 0;
			return;
		}
	}

	// The ruck: support binds until the tackled carrier is up again (or FIRE), then the chain
	// steps back one a tick and the last support takes the ball.
	private void ruck(Formation att) {
		if (!retreating) {
			// updateState's ruck lines divide by unitCount - stage, so the chain stops one short
			if (att.stage < Formation.unitCount - 1) {
				att.assignForward();
			}
			retreating = tackled.state != 7
					|| (att == homeTeam ? fire() : ++aiWait > 2 * Formation.resetDelay);
		} else if (att.stage > 1) {
			att.retreatOne();
		} else {
			tackled.hasBall = false;
			att.units[att.selected].hasBall = true;
			att.clearStates();
			att.stage = 0;
			Formation.mode = 12;
		}
	}

	// A penalty: team p kicks from the cursor (side 0), the other team retreats.
	static void penalty(Formation p) {
		Formation o = other(p);
		p.regroupAtCursor();
		o.lineUpAtCursor();
		p.side = 0;
		o.side = 1;
		p.anyBlocked = false;
		o.anyBlocked = false;
		Formation.mode = 1;
		aiWait = 0;
	}

	// FIRE pressed since the last tick, taken so that nothing else acts on it
	private boolean fire() {
		boolean f = (hit & K_FIRE) != 0;
		hit &= ~K_FIRE;
		return f;
	}

	private void user() {
		for (int d = 0; d < 8; d++) {
			if ((held & STEER_KEYS[d]) != 0) {
				steer(homeTeam, d);
				break;
			}
		}
		if (Formation.mode != 12 && Formation.mode != 14) {
			return;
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
			if (aiWait > Formation.resetDelay && Formation.mode != 16 && near(homeTeam, u, 500)) {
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
			if (aiWait > 40 && Formation.mode != 16) {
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
		case 0: if (up) f.moveForward(); else f.moveBack(); break;
		case 1: if (up) f.moveForwardRight(); else f.moveBackRight(); break;
		case 2: f.moveRight(); break;
		case 3: if (up) f.moveBackRight(); else f.moveForwardRight(); break;
		case 4: if (up) f.moveBack(); else f.moveForward(); break;
		case 5: if (up) f.moveBackLeft(); else f.moveForwardLeft(); break;
		case 6: f.moveLeft(); break;
		case 7: if (up) f.moveForwardLeft(); else f.moveBackLeft(); break;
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
		g.drawString(homeTeam.name + " " + homeTeam.points, 2, 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(awayTeam.points + " " + awayTeam.name, width - 2, 1, Graphics.RIGHT | Graphics.TOP);
		long min = matchTime * 80 / matchLength;
		g.drawString(String.valueOf(min), width / 2, 1, Graphics.HCENTER | Graphics.TOP);
		if (dialogActive) {
			String text = subState == 4 ? "Paused  *: play  #: end" : MESSAGES[message];
			if (message == MSG_FULL && subState != 4) {
				text += " " + homeTeam.points + "-" + awayTeam.points;
			}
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
