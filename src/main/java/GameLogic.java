/*
 * Runs the screens of a J2ME game as a numbered state machine held in the int field state. init
 * loads options, progress, strings and images; after that, update(delta) advances per-state
 * timers, paint draws the current state and handleKey routes keys, and all three switch on state.
 * setState is the only way between states: it releases what the old state loaded, loads what the
 * new one needs and records previousState, which the back keys use. The shared fields elapsedMs
 * and phase drive each state's timed steps, and an elapsedMs of -1 holds a state's clock. Options
 * and progress each live in their own record store, which is rewritten as a single record on every
 * save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * All state is kept in instance fields. init must run first because it leaves state at -1, and the
 * first update call turns that into the sound prompt (state 4).
 */
public final class GameLogic {

	/**
	 * Options are read first and a failed read falls back to defaults that are saved at once. The
	 * progress fields are zeroed before loadProgress, so they stay zero when no save store exists.
	 */
	public final void init() {
		if (!loadOptions()) {
			// Defaults used when the options record is missing or unreadable. Writing them back
			// here means the next start finds a record.
			this.savedOptions = 0;
			this.soundOn = true;
			this.hintOn = true;
			this.tutorialDone = true;
			GameEngine.setSoundEnabled(true);
			saveOptions();
		}
		this.letterPos = 0;
		this.wordSet = 0;
		this.wordSlot = 0;
		this.bestLevel = 0;
		loadProgress();
		// State -1 has no screen of its own. paint returns early because pendingState is still 0,
		// and update switches to state 4.
		this.state = -1;
		this.dialogueStep = -1;
		// A dialogueIndex of -1 means no dialogue is open; drawPlay, drawWordBoard and the key
		// handlers test for it.
		this.dialogueIndex = -1;
		this.dialogueLine = 0;
		GameEngine.setOffset(0, 0);
		GameEngine.setFontIndex(0);
		// The images loaded here go into slots 2, 6, 9, 10 and 11, which no code in this class
		// frees. The other slots used below are loaded and freed by setState.
		GameEngine.loadStrings("/str.txt", 200);
		GameEngine.loadImage("/overlay.png", 2);
		GameEngine.loadImage("/chars.png", 10);
		GameEngine.loadImage("/misc.png", 11);
		GameEngine.loadImage("/map01.png", 6);
		GameEngine.loadImage("/map02.png", 9);
	}

	public final boolean isEnded() {
		return this.state == 0;
	}

	public final void paint() {
		// The frame is skipped while a switch is still pending, so a screen is never drawn before
		// setState has finished entering it.
		if (this.pendingState != this.state) {
			return;
		}
		// States 1 to 5 fill the whole screen themselves, so the black clear is skipped for them.
		switch (this.state) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			default:
				GameEngine.resetClip();
				GameEngine.drawRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), 0, 0, 0, true);
				break;
		}

		// State 0 has no case here and so shows only the black fill.
		switch (this.state) {
			case 1:
			case 2:
			case 3:
				drawLogo();
				return;
			case 4:
				drawSoundPrompt();
				return;
			case 6:
				drawSplash();
				return;
			case 7:
				drawMainMenu();
				return;
			case 13:
				drawQuestion();
				return;
			case 21:
				drawGoodbye();
				return;
			case 5:
				drawTypingIntro();
				return;
			case 20:
				drawStory();
				return;
			case 19:
				drawWordBoard();
				return;
			case 16:
				drawPlay();
				return;
			case 9:
				drawHelpMenu();
				return;
			case 8:
				drawOptionsMenu();
				return;
			case 10:
				drawInstructions();
				return;
			case 12:
				drawAbout();
				return;
			case 15:
				drawPauseMenu();
				return;
			case 11:
				drawCredits();
				return;
			case 14:
				drawLevelStart();
				return;
		}
	}

	/**
	 * Shared by the three logo states 1 to 3. setState loads a different logo file into image slot
	 * 7 for each of them.
	 */
	private static void drawLogo() {
		GameEngine.resetClip();
		GameEngine.drawRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), 255, 255, 255, true);
		GameEngine.drawStoredSprite(9);
	}

	private static void drawSplash() {
		GameEngine.drawStoredSprite(10);
	}

	/**
	 * Sprites 46 and 47 are the two choices. The one matching soundOn gets two outline rectangles,
	 * with the sprite's values 0 to 3 passed as x, y, width and height.
	 */
	private void drawSoundPrompt() {
		GameEngine.resetClip();
		GameEngine.drawRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), 254, 226, 210, true);
		GameEngine.drawStoredSprite(46);
		GameEngine.drawStoredSprite(47);

		int selected = this.soundOn ? 46 : 47;
		GameEngine.resetClip();
		GameEngine.drawRect(GameEngine.getSpriteValue(selected, 0) - 1, GameEngine.getSpriteValue(selected, 1) - 1, GameEngine.getSpriteValue(selected, 2), GameEngine.getSpriteValue(selected, 3), 180, 180, 180, false);
		// The outer outline is 1 pixel further out on each side. For a sprite at (10, 20) of size
		// 40 by 12, the inner box is (9, 19, 40, 12) and the outer box is (8, 18, 42, 14).
		GameEngine.drawRect(GameEngine.getSpriteValue(selected, 0) - 2, GameEngine.getSpriteValue(selected, 1) - 2, GameEngine.getSpriteValue(selected, 2) + 2, GameEngine.getSpriteValue(selected, 3) + 2, 150, 150, 150, false);
	}

	private void drawTypingIntro() {
		GameEngine.drawStoredSprite(56);
		int brightness = 255;
		// In phase 0 the grey level rises by 13 for each whole 100 ms. At 700 ms it is 7 * 13 =
		// 91, and it is capped at 255 from 2000 ms on (20 * 13 = 260). Phase 1 stays at 255.
		if (this.phase == 0) {
			if ((brightness = (int) (13L * (this.elapsedMs / 100L))) > 255) {
				brightness = 255;
			}
		} else if (this.phase == 2 && this.elapsedMs >= 1000L) {
			int fade;
			if ((fade = (int) (13L * ((this.elapsedMs - 1000L) / 100L))) > 255) {
				fade = 255;
			}

			brightness = 255 - fade;
		}

		GameEngine.resetClip();
		GameEngine.drawRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), brightness, brightness, brightness, true);
		GameEngine.setFontIndex(1);
		// String 1000 is the dynamic copy that setState and updateTyping rewrite letter by letter.
		// lineBreaks was laid out from string 27 in setState(5), and that fits because the copy
		// was built from string 27 with the same length.
		GameEngine.drawWrappedText(1000, 13, 0, 8, -1, this.lineBreaks, 0);
		GameEngine.setFontIndex(0);
	}

	/**
	 * Phase 0 scrolls the text; updateStory keeps phase 0 for 6000 ms. Phases 2 and 3 slide two
	 * sprites in, one per phase, and each sprite stays drawn in all later phases.
	 */
	private void drawStory() {
		GameEngine.drawStoredSprite(56);
		int textOffset;
		int rightX;
		int leftX;
		// Slot 9 holds /map02.png from init. Without it, only the scrolling text is drawn on white
		// and the sliding sprites are skipped.
		if (GameEngine.getImage(9) == null) {
			GameEngine.resetClip();
			GameEngine.drawRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), 255, 255, 255, true);
			textOffset = 0;
			if (this.phase == 0) {
				// interpolate is passed sprite 14's value 3 as the start, 0 as the end, 6000 ms
				// and the phase clock. Row 14 is filled by copySpriteRow in setState(20).
				textOffset = GameEngine.interpolate(GameEngine.getSpriteValue(14, 3), 0, 6000L, this.elapsedMs);
			}

			GameEngine.setFontIndex(1);
			GameEngine.drawWrappedText(12, 55, 0, 8, -1, this.lineBreaks, textOffset);
			GameEngine.setFontIndex(0);
			return;
		} else {
			GameEngine.drawStoredSprite(15);
			textOffset = 0;
			if (this.phase == 0) {
				textOffset = GameEngine.interpolate(GameEngine.getSpriteValue(14, 3), 0, 6000L, this.elapsedMs);
			}

			GameEngine.setFontIndex(1);
			GameEngine.drawWrappedText(12, 55, 0, 8, -1, this.lineBreaks, textOffset);
			GameEngine.setFontIndex(0);
			leftX = GameEngine.getSpriteValue(16, 0);
			if (this.phase == 2) {
				// Sprite 16 starts at minus its own width, just off the left edge, and is passed
				// with its stored x as the end over the 1000 ms of phase 2.
				leftX = GameEngine.interpolate(-GameEngine.getSpriteValue(16, 2), leftX, 1000L, this.elapsedMs);
			}

			if (this.phase >= 2) {
				GameEngine.drawSpriteOffset(leftX, GameEngine.getSpriteValue(16, 1), 16);
			}

			rightX = GameEngine.getSpriteValue(17, 0);
			if (this.phase == 3) {
				// Sprite 17 starts at the screen width, just off the right edge, during the 1000
				// ms of phase 3.
				rightX = GameEngine.interpolate(GameEngine.getScreenWidth(), rightX, 1000L, this.elapsedMs);
			}

			if (this.phase >= 3) {
				GameEngine.drawSpriteOffset(rightX, GameEngine.getSpriteValue(17, 1), 17);
			}

		}
	}

	public final void handleKey(int keyCode, int gameAction) {
		// Keys are dropped while a switch is pending or while inputLocked is set. States 0 and 14
		// have no case, so the level-start bar cannot be skipped.
		if (pendingState == state && this.inputLocked == 0) {
			switch (this.state) {
				case 1:
				case 2:
				case 3:
					this.advanceState();
					return;
				case 4:
					this.handleSoundPromptKey(keyCode, gameAction);
					return;
				case 5:
					// Any key during the typing intro skips straight to the splash.
					showSplash();
					return;
				case 6:
					// Only FIRE leaves the splash early. Any other key falls through to the break
					// and does nothing; the timer in update still moves on after 3000 ms.
					if (gameAction == Canvas.FIRE) {
						this.setState(7);
						return;
					}
					break;
				case 7:
					this.handleMenuKey(keyCode, gameAction);
					return;
				case 13:
					this.handleQuestionKey(keyCode, gameAction);
					return;
				case 21:
					this.exitGame();
					return;
				case 20:
					this.handleStoryKey();
					return;
				case 19:
					this.handleBoardAction();
					return;
				case 16:
					this.handlePlayKey(keyCode, gameAction);
					return;
				case 9:
					this.handleHelpMenuKey(keyCode, gameAction);
					return;
				case 8:
					this.handleOptionsMenuKey(keyCode, gameAction);
					return;
				case 10:
					this.handleInstructionsKey(keyCode, gameAction);
					return;
				case 12:
					this.handleAboutKey(keyCode, gameAction);
					return;
				case 15:
					this.handlePauseMenuKey(keyCode, gameAction);
					return;
				case 11:
					this.handleCreditsKey(keyCode);
					return;
			}

		}
	}

	/**
	 * Logos run 1, 2, 3, and state 3 jumps to the typing intro 5. The sound prompt (state 4) comes
	 * before the logos and is not revisited.
	 */
	private void advanceState() {
		this.setState(this.state == 3 ? 5 : this.state + 1);
	}

	private void showSplash() {
		this.setState(6);
	}

	private void handleSoundPromptKey(int keyCode, int gameAction) {
		// Confirming saves the current sound choice with the other options and starts the logos.
		if (gameAction == Canvas.FIRE || keyCode == -6) {
			this.saveOptions();
			this.setState(1);
		} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			// UP and DOWN both switch between the only two choices, and sound is applied at once
			// so the choice can be heard.
			this.soundOn = !this.soundOn;
			GameEngine.setSoundEnabled(this.soundOn);
		}

	}

	private void handleStoryKey() {
		// The first key in phase 0 or 1 cuts the text scroll short and restarts the clock for the
		// slide-ins. Any key in phase 2 or later goes to the level start.
		if (this.phase <= 1) {
			this.phase = 2;
			this.elapsedMs = 0L;
		} else {
			this.setState(14);
		}
	}

	public final void update(long delta) {
		// Menu states, the sound prompt, the question and state 0 have no case because they change
		// only on keys.
		switch (this.state) {
			case -1:
				this.setState(4);
				return;
			case 1:
			case 2:
			case 3:
				this.tickLogo();
				return;
			case 16:
				this.updatePlay(delta);
				return;
			case 21:
				this.updateGoodbye(delta);
				return;
			case 19:
				this.updateBoard(delta);
				return;
			case 6:
				// After 3000 ms the splash asks for the main menu and starts counting again from
				// 0.
				if ((this.elapsedMs += delta) > 3000L) {
					this.setState(7);
					this.elapsedMs = 0L;
				}
				return;
			case 5:
				this.updateTyping(delta);
				return;
			case 20:
				this.updateStory(delta);
				return;
			case 14:
				this.updateLevelStart(delta);
				return;
		}
	}

	/**
	 * Switching is two-step: the first call records pendingState and, for the listed states, sets
	 * inputLocked and returns without switching. paint and handleKey do nothing while
	 * pendingState differs from state, so the same setState call must be made again once
	 * inputLocked is back to 0.
	 */
	public final void setState(int newState) {
		// Asking for the current state returns at once, so timers can call this on every tick
		// after the switch.
		if (newState == this.state) {
			return;
		}
		// A repeated call for the same target skips this block and goes straight to the lock
		// check.
		if (this.pendingState != newState) {
			this.pendingState = newState;
			// these states are entered only once input is unlocked again
			if (newState == 6 || newState == 7 || newState == 14 || newState == 16 || newState == 19 || newState == 15) {
				this.inputLocked = 1;
				return;
			}
		}
		if (this.inputLocked != 0) {
			return;
		}

		// release what the state being left has loaded
		switch (this.state) {
			case 1:
			case 2:
			case 3:
				GameEngine.freeImage(7);
				break;
			case 5:
				this.textBuffer = null;
				break;
			case 6:
				GameEngine.freeImage(7);
				break;
			case 9:
				// The help chart is loaded only when help is entered from the main menu or pause
				// menu. It is freed only when going back to one of those two, so instructions,
				// credits and about keep it for the return trip.
				if (newState != 7 && newState != 15) {
					break;
				}
				GameEngine.freeImage(22);
				break;
			case 14:
				GameEngine.freeImage(8);
				break;
			case 16:
				// Entering play frees menu slots 3 and 4, so leaving play loads them again for the
				// menus that follow.
				LevelMap.unloadTiles();
				GameEngine.loadImage("/menu_title.png", 3);
				GameEngine.loadImage("/menu_back.png", 4);
				break;
			case 19:
				GameEngine.freeImage(12);
				GameEngine.freeImage(13);
				break;
			case 20:
				GameEngine.freeImage(8);
				break;
			default:
				break;
		}
		// Placed between the release above and the loads below, so memory from freed images can be
		// reclaimed before new ones are allocated.
		System.gc();

		switch (newState) {
			case 0:
				// Final state: sound is turned off and the LevelMap is released and dropped, after
				// which isEnded returns true.
				GameEngine.setSoundEnabled(false);
				this.stage.release();
				this.stage = null;
				break;
			case 1:
			case 2:
			case 3:
				// Logo states hold a wall-clock start time in elapsedMs, not an accumulated delta;
				// tickLogo compares it with System.currentTimeMillis.
				this.elapsedMs = System.currentTimeMillis();
				GameEngine.reloadImage(newState == 1 ? "/logo0.png" : newState == 2 ? "/logo1.png" : "/logo2.png", 7);
				break;
			case 4:
				GameEngine.reloadImage("/snd.png", 7);
				break;
			case 5:
				startIntro(true);
				// Row 52 is stretched to the screen width and to the height left below its y. On a
				// 176 by 208 screen with y 40, that gives 176 by 168, and this area is handed to
				// the LevelMap.
				GameEngine.setSpriteValue(52, 2, GameEngine.getScreenWidth());
				GameEngine.setSpriteValue(52, 3, GameEngine.getScreenHeight() - GameEngine.getSpriteValue(52, 1));
				// The only place a LevelMap is created. Start-up always passes 4, 1, 2, 3 and then
				// 5, so the stage exists before any menu reads stage.levelIndex.
				this.stage = new LevelMap();
				this.stage.configure(GameEngine.getSpriteValue(52, 0), GameEngine.getSpriteValue(52, 1), GameEngine.getSpriteValue(52, 2), GameEngine.getSpriteValue(52, 3));
				this.phase = 0;
				this.scrollOffset = 0;
				this.elapsedMs = 0L;
				GameEngine.setFontIndex(1);
				// The layout is taken from string 27 while string 1000 is drawn, which works
				// because both have the same length.
				GameEngine.layoutWrappedText(27, 13, this.lineBreaks);
				GameEngine.setFontIndex(0);
				this.textBuffer = new StringBuffer(GameEngine.getString(27));
				// start with random letters, '~' is kept as it is
				for (int index = 0; index < this.textBuffer.length(); index++) {
					if (this.textBuffer.charAt(index) != '~') {
						this.textBuffer.setCharAt(index, (char) GameEngine.randomRange(65, 90));
					}
				}
				GameEngine.setDynamicString(1000, this.textBuffer.toString());
				break;
			case 6:
				this.elapsedMs = 0L;
				GameEngine.reloadImage("/splash.png", 7);
				GameEngine.setFontIndex(1);
				GameEngine.layoutWrappedText(20, 10, this.lineBreaks);
				GameEngine.setFontIndex(0);
				break;
			case 7:
				// Returning from the question in phase 1, which the pause menu's last item sets,
				// restarts the intro music that play had stopped.
				if (this.state == 13 && this.phase == 1) {
					startIntro(true);
				}
				// The menu starts from the first word and level. The continue item reloads the
				// saved values in handleMenuKey.
				this.wordSlot = 0;
				this.wordSet = 0;
				this.letterPos = 0;
				this.stage.levelIndex = 0;
				this.cursor = 0;
				// Only the entry from the splash loads these three images. Leaving play reloads
				// slots 3 and 4, and the other menu screens never free them.
				if (this.state == 6) {
					GameEngine.loadImage("/menu_title.png", 3);
					GameEngine.loadImage("/menu_back.png", 4);
					GameEngine.loadImage("/red_line.png", 5);
				}
				// openRecordStore with createIfNecessary false throws when no save store exists,
				// and the catch then leaves the cursor on item 0.
				try {
					RecordStore.openRecordStore("dvc_game", false).closeRecordStore();
					// a saved game exists: preselect "continue"
					if (this.bestLevel > 0) {
						this.cursor = 1;
					}
					break;
				} catch (Exception e) {
					break;
				}
			case 8:
				this.cursor = 0;
				break;
			case 9:
				// The cursor returns to the item that was left. Credits is item 1; about is item 2
				// when slot 7 holds an image and three items are shown, otherwise item 1, matching
				// handleHelpMenuKey.
				if (this.state == 11) {
					this.cursor = 1;
				} else if (this.state == 12) {
					this.cursor = GameEngine.getImage(7) == null ? 1 : 2;
				} else {
					this.cursor = 0;
				}
				if (this.state != 7 && this.state != 15) {
					break;
				}
				GameEngine.loadImage("/menu_chart.png", 22);
				break;
			case 10:
				this.cursor = 0;
				this.scrollOffset = 0;
				this.atTextEnd = false;
				GameEngine.setFontIndex(1);
				GameEngine.layoutWrappedText(29, 8, this.lineBreaks);
				GameEngine.setFontIndex(0);
				break;
			case 11:
				this.cursor = 0;
				break;
			case 12:
				this.cursor = 0;
				this.scrollOffset = 0;
				this.atTextEnd = false;
				GameEngine.setFontIndex(1);
				GameEngine.layoutWrappedText(28, 8, this.lineBreaks);
				GameEngine.setFontIndex(0);
				break;
			case 13:
				GameEngine.setFontIndex(1);
				// phase must be set before switching here, and drawQuestion uses the same choice
				// of string. Confirming in phase 0 ends the game, in phase 1 returns to the main
				// menu, and in phase 2 clears progress and starts the story.
				GameEngine.layoutWrappedText(this.phase == 2 ? 15 : this.phase == 1 ? 21 : 14, 11, this.lineBreaks);
				GameEngine.setFontIndex(0);
				break;
			case 14:
				// The clock is held at -1 until drawLevelStart has painted once.
				this.elapsedMs = -1L;
				this.dialogueIndex = -1;
				// Only a retry straight from play sets this. Entering from the pause menu or the
				// word board clears it, so entering play then shows the level's opening dialogue.
				this.fromPlay = this.state == 16;
				GameEngine.loadImage("/map03.png", 8);
				// Player slots 0, 1, 4, 5 and 6 loaded here are the ones updatePlay stops when a
				// level ends.
				GameEngine.stopPlayer(3);
				GameEngine.loadMusic("/tool", 1, 0);
				GameEngine.loadMusic("/crys", 1, 1);
				GameEngine.loadMusic("/move", 1, 4);
				GameEngine.loadMusic("/rotate", 1, 5);
				GameEngine.loadMusic("/select", 1, 6);
				// coming from the word board: reveal the next letter, then move on to the next word
				if (this.state == 19 && ++this.letterPos >= this.wordTable[this.wordSet][this.wordSlot].length()) {
					this.letterPos = 0;
					// Slots run 0, 2, 4 and then the next set. Finishing the 3-letter word in slot
					// 4 of set 0 moves to set 1, slot 0, letter 0.
					if (this.wordSlot == 4) {
						this.wordSet++;
						this.wordSlot = 0;
						this.letterPos = 0;
					} else {
						this.wordSlot += 2;
					}
				}
				// Progress is written only when the level index passes bestLevel, and the word
				// position changed above is saved in the same record.
				if (this.bestLevel < this.stage.levelIndex) {
					this.bestLevel = this.stage.levelIndex;
					saveProgress();
				}
				this.stage.prepareLevel();
				// The level text is string 22, a space and the 1-based number; level index 4 shows
				// 5.
				GameEngine.setDynamicString(1000, new StringBuffer().append(GameEngine.getString(22)).append(" ").append(this.stage.levelIndex + 1).toString());
				break;
			case 15:
				this.cursor = 0;
				break;
			case 16:
				this.elapsedMs = -1L;
				// Menu images are freed for the level's duration; leaving play reloads them.
				GameEngine.freeImage(3);
				GameEngine.freeImage(4);
				this.dialogueIndex = -1;
				this.dialogueStep = 0;
				this.dialogueNextLine = 0;
				this.dialogueLine = 0;
				LevelMap.loadTiles();
				// Opening dialogues: level 0 uses sequence 0, level 3 uses sequence 1, and every
				// third level from 4 to 37 uses (level - 4) / 3 + 2. Level 10 gives 6 / 3 + 2 = 4,
				// and level 37 gives 13. Other levels get a sequence from randomRange(15, 17).
				if (this.state == 14 && !this.fromPlay) {
					if (this.stage.levelIndex == 0) {
						setDialogue(0);
						break;
					}
					if (this.stage.levelIndex == 3) {
						setDialogue(1);
						break;
					}
					if (this.stage.levelIndex > 3 && this.stage.levelIndex < 38 && (this.stage.levelIndex - 4) % 3 == 0) {
						setDialogue((this.stage.levelIndex - 4) / 3 + 2);
						break;
					}
					setDialogue(GameEngine.randomRange(15, 17));
				}
				break;
			case 19:
				GameEngine.loadImage("/crypto.png", 12);
				GameEngine.loadImage("/ft_code.png", 13);
				// On a word's first letter the clock is held at -1. updateBoard waits for it only
				// while bestLevel is 0, and drawWordBoard draws no letters until it is released.
				this.elapsedMs = this.letterPos == 0 ? -1L : 0L;
				this.phase = 0;
				// A later setDialogue below replaces this one, because setDialogue only overwrites
				// the fields.
				if (this.bestLevel == 0) {
					setDialogue(21);
				}
				// On a word's last letter the closing dialogue depends on the slot. Slot 4 ends
				// the set and picks 23 plus the set (23 to 26); the other slots pick 22.
				if (this.letterPos == this.wordTable[this.wordSet][this.wordSlot].length() - 1) {
					if (this.wordSlot == 4) {
						setDialogue(23 + this.wordSet);
						break;
					}
					setDialogue(22);
				}
				break;
			case 20:
				this.phase = 0;
				this.elapsedMs = 0L;
				this.scrollOffset = 0;
				GameEngine.loadImage("/map03.png", 8);
				GameEngine.setFontIndex(1);
				GameEngine.layoutWrappedText(12, 14, this.lineBreaks);
				GameEngine.setFontIndex(0);
				GameEngine.copySpriteRow(14, 55);
				break;
			case 21:
				this.elapsedMs = -1L;
				// Font -1 is set here for the layout and again in drawGoodbye for drawing, so both
				// measure the text the same way.
				GameEngine.setFontIndex(-1);
				GameEngine.layoutWrappedText(30, 57, this.lineBreaks);
				break;
			default:
				break;
		}
		// The back keys on options, instructions, credits, about and the question return to
		// previousState.
		this.previousState = this.state;
		this.state = newState;
		System.gc();
	}

	private void tickLogo() {
		// Each logo stays 2000 ms of wall-clock time unless a key advances it sooner.
		if (System.currentTimeMillis() - this.elapsedMs > 2000L) {
			this.setState(this.state == 3 ? 5 : this.state + 1);
		}

	}

	/**
	 * Phase 0 fades in for 2000 ms. Phase 1 settles one letter every 200 ms, so a 12-character
	 * text takes 2400 ms. Phase 2 holds and fades out for 3000 ms before the splash.
	 */
	private void updateTyping(long delta) {
		this.elapsedMs += delta;
		// On the tick that enters phase 1, the phase-1 block below also runs with a clock of 0.
		if (this.phase == 0 && this.elapsedMs >= 2000L) {
			this.phase = 1;
			this.elapsedMs = 0L;
		} else if (this.phase == 2 && this.elapsedMs >= 3000L) {
			this.setState(6);
		}

		if (this.phase == 1) {
			if (this.elapsedMs >= 200L) {
				this.elapsedMs = 0L;
				++this.scrollOffset;
			}

			// Here scrollOffset equals the length, so scrollOffset - 1 is the final character,
			// which is set to its true value before phase 2.
			if (this.scrollOffset >= this.textBuffer.length()) {
				String text = GameEngine.getString(27);
				this.textBuffer.setCharAt(this.scrollOffset - 1, text.charAt(this.scrollOffset - 1));
				GameEngine.setDynamicString(1000, this.textBuffer.toString());
				this.phase = 2;
				this.elapsedMs = 0L;
			} else {
				String text = GameEngine.getString(27);

				int index;
				// Settled positions are rewritten from string 27 each tick. Positions after
				// scrollOffset keep the random letters set in setState(5).
				for (index = 0; index < this.scrollOffset; ++index) {
					this.textBuffer.setCharAt(index, text.charAt(index));
				}

				// Only the position being revealed changes letter each tick; a '~' keeps its place
				// unchanged.
				if (this.textBuffer.charAt(this.scrollOffset) != '~') {
					this.textBuffer.setCharAt(this.scrollOffset, (char) GameEngine.randomRange(65, 90));
				}

				GameEngine.setDynamicString(1000, this.textBuffer.toString());
			}
		}

	}

	private void updateStory(long delta) {
		// Phase 1 freezes the clock until a key moves it to phase 2 in handleStoryKey.
		if (this.phase >= 0 && this.phase != 1) {
			this.elapsedMs += delta;
		}

		// Phases 2 and 3 each last 1000 ms to match the slide-ins in drawStory. Phase 4 has no
		// case and stays until handleStoryKey leaves.
		switch (this.phase) {
			case 0:
				if (this.elapsedMs >= 6000L) {
					this.phase = 1;
					this.elapsedMs = 0L;
				}

				return;
			case 1:
			default:
				return;
			case 2:
				if (this.elapsedMs >= 1000L) {
					this.phase = 3;
					this.elapsedMs = 0L;
				}

				return;
			case 3:
				if (this.elapsedMs >= 1000L) {
					this.phase = 4;
					this.elapsedMs = 0L;
				}

		}
	}

	private void drawMainMenu() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);

		for (int item = 0; item < 5; ++item) {
			// Items 0 to 4 use strings 0 to 4 on sprite rows 2 to 6. The marker sprite 7 is placed
			// 3 pixels left of the origin at the item's bottom edge, its y plus its height.
			GameEngine.drawStringSprite(item, item + 2, 0);
			if (this.cursor == item) {
				GameEngine.drawSpriteOffset(-3, GameEngine.getSpriteValue(item + 2, 1) + GameEngine.getSpriteValue(item + 2, 3), 7);
			}
		}

		GameEngine.setOffset(0, 0);
		drawHud(18, 4);
	}

	private void handleMenuKey(int keyCode, int gameAction) {
		// Key code -7 opens the question in phase 0, whose confirm ends the game.
		if (keyCode == -7) {
			this.phase = 0;
			this.setState(13);
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (gameAction == Canvas.UP) {
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = 4;
				}
			} else if (gameAction == Canvas.DOWN) {
				++this.cursor;
				if (this.cursor > 4) {
					this.cursor = 0;
				}
			}
		} else if (this.cursor == 0) {
			this.stage.levelIndex = 0;
			if (this.bestLevel == 0) {
				this.setState(20);
			} else {
				this.phase = 2;
				this.bestLevel = 0;
				this.setState(13);
			}
		} else if (this.cursor == 1) {
			// Continue reloads the record, so changes made in memory since the last save are
			// dropped. The level then starts at bestLevel.
			this.loadProgress();
			this.stage.levelIndex = this.bestLevel;
			this.setState(14);
		} else if (this.cursor == 2) {
			this.setState(8);
			this.phase = 0;
		} else if (this.cursor == 3) {
			this.helpFromPause = false;
			this.setState(9);
		} else if (this.cursor == 4) {
			this.phase = 0;
			this.setState(13);
		}

	}

	private void drawOptionsMenu() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		// Strings 6 and 7 are the two sound labels and strings 8 and 9 the two hint labels;
		// soundOn false picks 7.
		GameEngine.drawStringSprite((this.soundOn ? 0 : 1) + 6, 2, 0);
		GameEngine.drawStringSprite((this.hintOn ? 0 : 1) + 8, 3, 0);

		for (int item = 0; item < 2; ++item) {
			if (this.cursor == item) {
				GameEngine.drawSpriteOffset(-3, GameEngine.getSpriteValue(item + 2, 1) + GameEngine.getSpriteValue(item + 2, 3), 7);
			}
		}

		GameEngine.setOffset(0, 0);
		drawHud(18, 19);
	}

	private void handleOptionsMenuKey(int keyCode, int gameAction) {
		if (keyCode == -7) {
			// Options are saved only on leaving, and the screen returns to the main menu or the
			// pause menu, whichever was previousState.
			this.saveOptions();
			this.setState(this.previousState);
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (gameAction == Canvas.UP) {
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = 1;
				}
			} else if (gameAction == Canvas.DOWN) {
				++this.cursor;
				if (this.cursor > 1) {
					this.cursor = 0;
				}
			}
		} else {
			switch (this.cursor) {
				case 0:
					this.soundOn = !this.soundOn;
					GameEngine.setSoundEnabled(this.soundOn);
					// Turning sound back on from the main menu restarts the intro music at once.
					if (this.soundOn && this.previousState == 7) {
						startIntro(true);
					}
					break;
				case 1:
					// hintOn decides whether updatePlay vibrates when a level ends as finished.
					this.hintOn = !this.hintOn;
			}

		}
	}

	private void drawHelpMenu() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		GameEngine.drawStringSprite(24, 2, 0);
		// Slot 7 decides between three items (strings 24, 25, 26) and two (24, 26).
		// handleHelpMenuKey repeats the same test, so the two must stay in step.
		if (GameEngine.getImage(7) != null) {
			GameEngine.drawStringSprite(25, 3, 0);
			GameEngine.drawStringSprite(26, 4, 0);
		} else {
			GameEngine.drawStringSprite(26, 3, 0);
		}

		for (int item = 0; item < 3; ++item) {
			if (this.cursor == item) {
				GameEngine.drawSpriteOffset(-3, GameEngine.getSpriteValue(item + 2, 1) + GameEngine.getSpriteValue(item + 2, 3), 7);
			}
		}

		GameEngine.setOffset(0, 0);
		drawHud(18, 19);
	}

	private void drawCredits() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(51);
		drawHud(-1, 19);
	}

	private void drawInstructions() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		GameEngine.setFontIndex(1);
		// A return of 0 is taken as the end of the text. atTextEnd then stops
		// handleInstructionsKey from scrolling further down, and sprite 50 is hidden.
		this.atTextEnd = GameEngine.drawWrappedText(29, 8, this.scrollOffset, 0, 12, this.lineBreaks, 0) == 0;
		GameEngine.setFontIndex(0);
		if (this.scrollOffset > 0) {
			GameEngine.drawStoredSprite(49);
		}

		if (!this.atTextEnd) {
			GameEngine.drawStoredSprite(50);
		}

		GameEngine.setOffset(0, 0);
		drawHud(-1, 19);
	}

	private void drawAbout() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		GameEngine.setFontIndex(1);
		// Same scrolling as drawInstructions, but for string 28 with a vertical offset of 8.
		this.atTextEnd = GameEngine.drawWrappedText(28, 8, this.scrollOffset, 8, 12, this.lineBreaks, 0) == 0;
		GameEngine.setFontIndex(0);
		if (this.scrollOffset > 0) {
			GameEngine.drawStoredSprite(49);
		}

		if (!this.atTextEnd) {
			GameEngine.drawStoredSprite(50);
		}

		GameEngine.setOffset(0, 0);
		drawHud(-1, 19);
	}

	private void handleHelpMenuKey(int keyCode, int gameAction) {
		// Back uses helpFromPause instead of previousState, because previousState becomes 10, 11
		// or 12 after visiting a subscreen.
		int itemCount = GameEngine.getImage(7) == null ? 2 : 3;
		if (keyCode == -7) {
			this.setState(this.helpFromPause ? 15 : 7);
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (gameAction == Canvas.UP) {
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = itemCount - 1;
				}
			} else if (gameAction == Canvas.DOWN) {
				++this.cursor;
				if (this.cursor > itemCount - 1) {
					this.cursor = 0;
				}
			}

		} else if (this.cursor == 0) {
			this.setState(10);
		} else {
			if (itemCount == 3) {
				this.setState(this.cursor == 1 ? 11 : 12);
			} else {
				// With only two items, item 1 is about, because the credits entry is the one left
				// out.
				this.setState(12);
			}

		}
	}

	/**
	 * previousState is help (9) here. DOWN scrolls only while the last painted frame still had
	 * text below.
	 */
	private void handleInstructionsKey(int keyCode, int gameAction) {
		if (keyCode == -7) {
			this.setState(this.previousState);
		} else if (gameAction == Canvas.UP) {
			if (this.scrollOffset > 0) {
				--this.scrollOffset;
			}
		} else if (gameAction == Canvas.DOWN && !this.atTextEnd) {
			++this.scrollOffset;
		}

	}

	private void handleCreditsKey(int keyCode) {
		if (keyCode == -7) {
			this.setState(this.previousState);
		}

	}

	private void handleAboutKey(int keyCode, int gameAction) {
		if (keyCode == -7) {
			this.setState(this.previousState);
		} else if (gameAction == Canvas.UP) {
			if (this.scrollOffset > 0) {
				--this.scrollOffset;
			}
		} else if (gameAction == Canvas.DOWN && !this.atTextEnd) {
			++this.scrollOffset;
		}

	}

	private void drawLevelStart() {
		// progress comes from interpolate between 0 and sprite 20's width over 1500 ms and is
		// clamped to that width. While the clock is still -1 it stays 0.
		int progress = 0;
		if (this.elapsedMs >= 0L) {
			progress = GameEngine.interpolate(0, GameEngine.getSpriteValue(20, 2), 1500L, this.elapsedMs);
		}

		if (progress > GameEngine.getSpriteValue(20, 2)) {
			progress = GameEngine.getSpriteValue(20, 2);
		}

		int barX = GameEngine.getSpriteValue(20, 0);
		int barY = GameEngine.getSpriteValue(20, 1);
		GameEngine.drawRect(barX, barY, GameEngine.getSpriteValue(20, 2), GameEngine.getSpriteValue(20, 3), 0, 0, 0, false);
		// The bar splits into a light part of progress pixels and a dark rest. With width 100 and
		// progress 40, light covers 40 px from x + 1 and dark covers 59 px from x + 41.
		GameEngine.drawRect(barX + 1, barY + 1, progress, GameEngine.getSpriteValue(20, 3) - 2, 255, 220, 81, true);
		GameEngine.drawRect(barX + 1 + progress, barY + 1, GameEngine.getSpriteValue(20, 2) - progress - 1, GameEngine.getSpriteValue(20, 3) - 2, 186, 149, 0, true);
		// The filled box and its outline sit 2 pixels above row 18's y, behind the level text in
		// string 1000.
		GameEngine.drawRect(GameEngine.getSpriteValue(18, 0), GameEngine.getSpriteValue(18, 1) - 2, GameEngine.getSpriteValue(18, 2), GameEngine.getSpriteValue(18, 3), 238, 218, 182, true);
		GameEngine.drawRect(GameEngine.getSpriteValue(18, 0), GameEngine.getSpriteValue(18, 1) - 2, GameEngine.getSpriteValue(18, 2), GameEngine.getSpriteValue(18, 3), 124, 88, 0, false);
		GameEngine.drawStringSprite(1000, 18, 8);
		GameEngine.drawStoredSprite(19);
		// State 14 is entered with -1, so updateLevelStart counts nothing until this first frame
		// has been painted. The bar then fills over 1500 ms.
		if (this.elapsedMs < 0L) {
			this.elapsedMs = 0L;
		}

	}

	private void updateLevelStart(long delta) {
		// Nothing counts until the first paint releases the clock. At 1500 ms play is requested,
		// and state 16 is one of the locked targets in setState.
		if (this.elapsedMs >= 0L) {
			this.elapsedMs += delta;
			if (this.elapsedMs >= 1500L) {
				this.setState(16);
			}
		}

	}

	private void drawPauseMenu() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		// The five labels map in order to the actions in handlePauseMenuKey: resume, restart at
		// level start, options, help and the main-menu question.
		GameEngine.drawStringSprite(1, 2, 0);
		GameEngine.drawStringSprite(13, 3, 0);
		GameEngine.drawStringSprite(2, 4, 0);
		GameEngine.drawStringSprite(3, 5, 0);
		GameEngine.drawStringSprite(23, 6, 0);

		for (int item = 0; item < 5; ++item) {
			if (this.cursor == item) {
				GameEngine.drawSpriteOffset(-3, GameEngine.getSpriteValue(item + 2, 1) + GameEngine.getSpriteValue(item + 2, 3), 7);
			}
		}

		GameEngine.setOffset(0, 0);
		drawHud(18, 19);
	}

	private void handlePauseMenuKey(int keyCode, int gameAction) {
		// Key code -7 resumes play directly.
		if (keyCode == -7) {
			this.setState(16);
		} else if (gameAction != Canvas.FIRE && keyCode != -6) {
			if (gameAction == Canvas.UP) {
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = 4;
				}
			} else if (gameAction == Canvas.DOWN) {
				++this.cursor;
				if (this.cursor > 4) {
					this.cursor = 0;
				}
			}
		} else if (this.cursor == 0) {
			this.setState(16);
		} else if (this.cursor == 1) {
			// This enters the level start from state 15, so fromPlay is false and the level's
			// opening dialogue plays again.
			this.setState(14);
		} else if (this.cursor == 2) {
			this.setState(8);
		} else if (this.cursor == 3) {
			this.helpFromPause = true;
			this.setState(9);
		} else if (this.cursor == 4) {
			// Phase 1 makes the question's confirm return to the main menu and restart the intro
			// music.
			this.phase = 1;
			this.setState(13);
		}

	}

	private void drawQuestion() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		// The string choice must match the layout done in setState(13), because lineBreaks holds
		// that layout.
		GameEngine.drawWrappedText(this.phase == 2 ? 15 : (this.phase == 1 ? 21 : 14), 11, 0, 24, -2, this.lineBreaks, 0);
		drawHud(16, 17);
	}

	private void handleQuestionKey(int keyCode, int gameAction) {
		if (keyCode == -7) {
			// Going back leaves the question without changes, to the main menu or pause menu that
			// opened it.
			this.setState(this.previousState);
		} else if (keyCode == -6 || gameAction == Canvas.FIRE) {
			switch (this.phase) {
				case 0:
					this.setState(21);
					break;
				case 1:
					this.setState(7);
					break;
				case 2:
					// A confirmed new game clears every progress field and saves them before the
					// story starts.
					this.stage.levelIndex = 0;
					this.bestLevel = 0;
					this.wordSlot = 0;
					this.letterPos = 0;
					this.wordSet = 0;
					this.saveProgress();
					this.setState(20);
			}
		}

	}

	private void drawWordBoard() {
		GameEngine.drawStoredSprite(0);
		GameEngine.drawStoredSprite(1);
		drawHud(1, -1);
		int wordIndex = 0;

		// One row per word pair, reading slot row * 2, so slots 0, 2 and 4 give rows 0, 1 and 2.
		// Each row draws its start pieces, one cell per letter, a closing piece, and an end piece
		// only if it fits on screen.
		for (int row = 0; row < 3; ++row) {
			int x = GameEngine.getSpriteValue(34 + row, 0);
			int y = GameEngine.getSpriteValue(34 + row, 1);
			int length = this.wordTable[this.wordSet][row << 1].length();
			int glyphWidth = GameEngine.getSpriteValue(37, 2);
			if (row == 0) {
				GameEngine.drawSpriteOffset(x, y, 28);
				x += GameEngine.getSpriteValue(28, 2);
			} else {
				GameEngine.drawSpriteOffset(x, y, 33);
				x += GameEngine.getSpriteValue(33, 2);
				GameEngine.drawSpriteOffset(x, y, 30);
				x += GameEngine.getSpriteValue(30, 2);
			}

			for (int column = 0; column < length; ++column) {
				int letter = -1;
				// Words before the current slot show their finished form and later words stay
				// blank. The current word depends on phase, and in phases -2 and 3 it shows its
				// finished form.
				if (wordIndex == this.wordSlot) {
					if (this.phase == -1) {
						// Phase -1 shows the current entry's letters up to and including
						// letterPos.
						letter = column > this.letterPos ? -1 : this.wordTable[this.wordSet][wordIndex].charAt(column);
					} else if (this.phase != -2 && this.phase != 3) {
						if (this.phase == 0) {
							if (column == this.letterPos) {
								letter = GameEngine.randomRange(65, 90);
							} else if (column < this.letterPos) {
								letter = this.wordTable[this.wordSet][wordIndex].charAt(column);
							}
						} else if (this.phase == 1) {
							// Phase 1 blinks the letters up to letterPos. elapsedMs / 200 is odd
							// from 200 to 399 ms, so they show, and even from 0 to 199 ms, so they
							// are hidden.
							letter = column <= this.letterPos && (this.elapsedMs / 200L & 1L) != 0L ? this.wordTable[this.wordSet][wordIndex].charAt(column) : -1;
						} else if (this.phase == 2) {
							// Phase 2 changes one column every 500 ms from the left. At 1200 ms,
							// revealed is 2: columns 0 and 1 are finished, column 2 is random, and
							// the rest keep the current entry.
							int revealed = (int) (this.elapsedMs / 500L);
							if (column > revealed) {
								letter = this.wordTable[this.wordSet][wordIndex].charAt(column);
							} else if (column < revealed) {
								letter = this.wordTable[this.wordSet][wordIndex + 1].charAt(column);
							} else {
								letter = GameEngine.randomRange(65, 90);
							}
						}
					} else {
						letter = this.wordTable[this.wordSet][wordIndex + 1].charAt(column);
					}
				} else if (wordIndex < this.wordSlot) {
					letter = this.wordTable[this.wordSet][wordIndex + 1].charAt(column);
				}

				GameEngine.drawSpriteOffset(x, y, 29);
				if (this.elapsedMs >= 0L && letter != -1) {
					if (GameEngine.getImage(13) != null) {
						// pick the letter's glyph from the font strip
						GameEngine.setSpriteValue(37, 4, (letter - 65) * glyphWidth);
						GameEngine.drawSpriteOffset(x + 1, y + GameEngine.getSpriteValue(37, 1), 37);
					} else {
						GameEngine.drawGlyph(letter, x, y + GameEngine.getSpriteValue(29, 1) + 8, GameEngine.getSpriteValue(29, 2));
					}
				}

				x += GameEngine.getSpriteValue(29, 2);
			}

			GameEngine.drawSpriteOffset(x, y, 30);
			x += GameEngine.getSpriteValue(30, 2);
			if (row == 2) {
				if (x + GameEngine.getSpriteValue(31, 2) <= GameEngine.getScreenWidth()) {
					GameEngine.drawSpriteOffset(x, y, 31);
				}
			} else if (x + GameEngine.getSpriteValue(32, 2) <= GameEngine.getScreenWidth()) {
				GameEngine.drawSpriteOffset(x, y, 32);
			}

			wordIndex += 2;
		}

		// The dialogue is drawn only after the animation has ended (negative phase) or while the
		// clock is held.
		if ((this.phase < 0 || this.elapsedMs < 0L) && this.dialogueIndex != -1) {
			this.drawDialogue();
		}

	}

	private void handleBoardAction() {
		// For a first-time player with the clock held, keys step the dialogue, and the animation
		// starts once it ends.
		if (this.bestLevel == 0 && this.elapsedMs < 0L) {
			if (this.advanceDialogue()) {
				this.elapsedMs = 0L;
			}

		} else {
			// Otherwise keys act only after the animation, in phase -1 or -2. They finish any
			// dialogue, then advance the level. Level 51 returns to the main menu; any other level
			// goes through the level start, which moves on to the next letter.
			if (this.phase < 0 && (this.dialogueIndex == -1 || this.advanceDialogue())) {
				++this.stage.levelIndex;
				if (this.stage.levelIndex == 51) {
					this.setState(7);
				} else {
					this.setState(14);
				}
			}

		}
	}

	private void updateBoard(long delta) {
		// With bestLevel 0 and the clock held, nothing runs until handleBoardAction releases it.
		if (this.bestLevel != 0 || this.elapsedMs >= 0L) {
			this.elapsedMs += delta;
			switch (this.phase) {
				case 0:
					if (this.elapsedMs >= 1500L) {
						this.phase = 1;
						this.elapsedMs = 0L;
					}

					return;
				case 1:
					if (this.elapsedMs >= 2000L) {
						// The letter just settled decides what follows. For "ELAA" with letterPos
						// 3, the length 4 equals 3 + 1, so the word changes form in phase 2;
						// otherwise the board stops at -1.
						if (this.wordTable[this.wordSet][this.wordSlot].length() == this.letterPos + 1) {
							this.phase = 2;
						} else {
							this.phase = -1;
						}

						this.elapsedMs = 0L;
					}

					return;
				case 2:
					// After phase 2, case 2 falls through to the default return.
					if (this.elapsedMs >= 2000L) {
						this.phase = 3;
						this.elapsedMs = 0L;
					}
				default:
					return;
				case 3:
					if (this.elapsedMs > 1000L) {
						this.phase = -2;
						this.elapsedMs = 0L;
						return;
					}
			}
		}

	}

	private void drawPlay() {
		int offsetX = 0;
		int offsetY = 0;
		// The shake shrinks by one pixel every 400 ms: amplitude 4 at 0 ms, 2 at 800 ms, and 1
		// from 1200 ms until updatePlay stops it at 1500 ms.
		int amplitude = (int) (4L - this.elapsedMs / 400L);
		if (this.stage.finished && this.elapsedMs >= 0L) {
			offsetX = GameEngine.randomRange(-amplitude, amplitude);
			offsetY = GameEngine.randomRange(-amplitude, amplitude);
		}

		GameEngine.translate(offsetX, offsetY);
		// The background is tiled from sprite 38 only when image slot 16 holds an image.
		if (GameEngine.getImage(16) != null) {
			int tileWidth = GameEngine.getSpriteValue(38, 2);
			int tileHeight = GameEngine.getSpriteValue(38, 3);

			for (int tileY = 0; tileY < GameEngine.getScreenHeight(); tileY += tileHeight) {
				for (int tileX = 0; tileX < GameEngine.getScreenWidth(); tileX += tileWidth) {
					GameEngine.drawSpriteOffset(tileX, tileY, 38);
				}
			}
		}

		this.stage.render();
		this.drawCounter();
		// Translation is undone before sprite 54 and the dialogue, so those do not shake.
		GameEngine.translate(-offsetX, -offsetY);
		GameEngine.drawStoredSprite(54);
		if (this.dialogueIndex != -1) {
			this.drawDialogue();
		}

	}

	private void drawCounter() {
		int segmentWidth = GameEngine.getSpriteValue(43, 2);
		int barWidth = GameEngine.getSpriteValue(42, 2);
		int segments = barWidth / segmentWidth;
		// Integer division happens before the multiply. For a 60 px bar, 6 px segments, moveLimit 10
		// and moveCount 5: 54 / 10 = 5, times 5 = 25 px.
		int markerX = (barWidth - segmentWidth) / this.stage.moveLimit * this.stage.moveCount;
		// The band picks the colour frame for the segments. With markerX 25 and a 60 px bar, 25 /
		// 10 = 2, giving a strip offset of (2 + 2) * 6 = 24.
		int band = markerX / (barWidth / 6);
		GameEngine.setSpriteValue(43, 4, (band + 2) * segmentWidth);

		int segment;
		int segmentX = GameEngine.getSpriteValue(42, 0);
		for (segment = 0; segment < segments; ++segment) {
			GameEngine.setSpriteValue(43, 0, segmentX);
			GameEngine.drawStoredSprite(43);
			segmentX += segmentWidth;
		}

		GameEngine.drawStoredSprite(41);
		// The marker uses frame 0 in bands 0 to 3 and the next frame from band 4 on.
		GameEngine.setSpriteValue(43, 4, band < 4 ? 0 : segmentWidth);
		GameEngine.drawSpriteOffset(markerX + GameEngine.getSpriteValue(42, 0), GameEngine.getSpriteValue(43, 1), 43);
		// Moves left are drawn as decimal digits from sprite 45's strip at (digit) * digitWidth.
		// 12 draws glyph 1 and then glyph 2, with each glyph taking row 44's y.
		String movesLeft = new StringBuffer().append(this.stage.moveLimit - this.stage.moveCount).toString();
		int digitWidth = GameEngine.getSpriteValue(45, 2);
		GameEngine.setSpriteValue(45, 1, GameEngine.getSpriteValue(44, 1));

		int digitX = GameEngine.getSpriteValue(44, 0);
		for (int digit = 0; digit < movesLeft.length(); ++digit) {
			char ch = movesLeft.charAt(digit);
			GameEngine.setSpriteValue(45, 0, digitX);
			GameEngine.setSpriteValue(45, 4, (ch - 48) * digitWidth);
			GameEngine.drawStoredSprite(45);
			digitX += digitWidth;
		}

	}

	private void handlePlayKey(int keyCode, int gameAction) {
		// While a dialogue is open, keys only step it. When it ends, solved leads to the word
		// board, and finished or running out of moves leads back to the level start for the same
		// level.
		if (this.dialogueIndex != -1) {
			if (this.advanceDialogue()) {
				this.dialogueIndex = -1;
				if (this.stage.solved) {
					this.setState(19);
					return;
				}

				if (this.stage.finished) {
					this.setState(14);
					return;
				}

				if (this.stage.moveCount == this.stage.moveLimit) {
					this.setState(14);
					return;
				}
			}

		} else if (!this.stage.solved && !this.stage.finished && this.stage.moveCount != this.stage.moveLimit) {
			if (keyCode == -7) {
				this.setState(15);
			} else if (keyCode != -6) {
				switch (gameAction) {
					case Canvas.UP:
						this.stage.moveCursor(0, -1);
						return;
					case Canvas.LEFT:
						this.stage.moveCursor(-1, 0);
						return;
					default:
						break;
					case Canvas.RIGHT:
						this.stage.moveCursor(1, 0);
						return;
					case Canvas.DOWN:
						this.stage.moveCursor(0, 1);
						return;
					case Canvas.FIRE:
						this.stage.toggleMode();
						return;
				}

			}
		}

	}

	private void updatePlay(long delta) {
		// An engine pause becomes the pause menu, and the engine flag is toggled back off.
		if (GameEngine.isPaused()) {
			this.setState(15);
			GameEngine.togglePause();
		}

		if (this.stage.solved || this.stage.finished || this.stage.moveCount == this.stage.moveLimit) {
			GameEngine.stopPlayer(0);
			GameEngine.stopPlayer(1);
			GameEngine.stopPlayer(4);
			GameEngine.stopPlayer(5);
			GameEngine.stopPlayer(6);
		}

		if (this.dialogueIndex == -1) {
			// After a solve the stage keeps updating for 1500 ms before the end dialogue and
			// music. Setting the dialogue stops this branch on later ticks.
			if (this.stage.solved) {
				this.stage.update(delta);
				this.elapsedMs += delta;
				if (this.elapsedMs >= 1500L) {
					this.elapsedMs = -1L;
					this.setDialogue(GameEngine.randomRange(18, 20));
					GameEngine.loadMusic("/end", 1, 2);
					GameEngine.playSound(2);
				}
			} else if (this.stage.finished) {
				// Play is entered with -1, so the first finished tick starts the clock and
				// vibrates once if hints are on. The shake then runs for 1500 ms before dialogue
				// 28.
				if (this.elapsedMs == -1L) {
					this.elapsedMs = 0L;
					if (this.hintOn) {
						GameEngine.vibrate(200);
					}
				} else if (this.elapsedMs >= 0L) {
					this.elapsedMs += delta;
					if (this.elapsedMs > 1500L) {
						this.elapsedMs = -1L;
						this.setDialogue(28);
					}
				}
			} else if (this.stage.moveCount == this.stage.moveLimit) {
				// With no moves left, dialogue 27 opens on the next tick without any delay.
				this.setDialogue(27);
			} else {
				this.stage.update(delta);
			}

		}
	}

	private void drawGoodbye() {
		GameEngine.resetClip();
		GameEngine.setFontIndex(-1);
		GameEngine.drawRect(0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), 81, 51, 2, true);
		GameEngine.setColor(227, 159, 51);
		GameEngine.drawWrappedText(30, 57, 0, 8, -1, this.lineBreaks, 0);
		// State 21 is entered with -1, so updateGoodbye counts from this first painted frame.
		if (this.elapsedMs < 0L) {
			this.elapsedMs = 0L;
		}
	}

	private void exitGame() {
		this.setState(0);
	}

	private void updateGoodbye(long delta) {
		// Counting starts only after drawGoodbye's first paint. State 0 follows 2000 ms later, or
		// sooner on any key through exitGame.
		if (this.elapsedMs >= 0L) {
			this.elapsedMs += delta;
		}

		if (this.elapsedMs >= 2000L) {
			this.setState(0);
		}

	}

	/**
	 * Every caller in this class passes true. Player slot 3 holds this music and is stopped on
	 * entering the level start.
	 */
	private static void startIntro(boolean reload) {
		if (reload) {
			GameEngine.loadMusic("/intro.mid", 2, 3);
		}

		GameEngine.playSound(3);
	}

	private static void drawHud(int leftText, int rightText) {
		// On screens under 200 pixels tall, the labels move up 9 pixels and use font 1. Both
		// settings are restored after drawing.
		if (GameEngine.getScreenHeight() < 200) {
			GameEngine.setOffset(0, -9);
			GameEngine.setFontIndex(1);
		}

		// A value of -1 leaves that side empty. Both labels use row 12, with the third argument 0
		// for the left label and 2 for the right.
		if (leftText != -1) {
			GameEngine.drawStringSprite(leftText, 12, 0);
		}

		if (rightText != -1) {
			GameEngine.drawStringSprite(rightText, 12, 2);
		}

		if (GameEngine.getScreenHeight() < 200) {
			GameEngine.setFontIndex(0);
		}

		GameEngine.setOffset(0, 0);
	}

	private static void drawFrame(int x, int y, int width, int height, int tailSide) {
		// Corners are drawn first, then white fills over the middle and edges, then black lines
		// along the four sides, and the tail last. The tail's x is (x + width) >> 1, since + binds
		// tighter than >>, so x 10 and width 100 give 55.
		GameEngine.drawRegion(x, y, 0, 0, 15, 9, 0, 11);
		GameEngine.drawRegion(x + width - 15 + 1, y, 16, 0, 15, 9, 0, 11);
		GameEngine.drawRegion(x, y + height - 9 + 1, 0, 10, 15, 9, 0, 11);
		GameEngine.drawRegion(x + width - 15 + 1, y + height - 9 + 1, 16, 10, 15, 9, 0, 11);
		GameEngine.resetClip();
		GameEngine.drawRect(x, y + 9, width, height - 17, 255, 255, 255, true);
		GameEngine.drawRect(x + 15, y, width - 29, 9, 255, 255, 255, true);
		GameEngine.drawRect(x + 15, y + height - 9, width - 29, 9, 255, 255, 255, true);
		GameEngine.drawLine(x, y + 9, x, y + height - 9, 0, 0, 0);
		GameEngine.drawLine(x + width, y + 9, x + width, y + height - 9, 0, 0, 0);
		GameEngine.drawLine(x + 15, y, x + width - 15, y, 0, 0, 0);
		GameEngine.drawLine(x + 15, y + height, x + width - 15, y + height, 0, 0, 0);
		// tailSide 0 reads the tail from a different source row than any other value.
		GameEngine.drawRegion(x + width >> 1, y + height, 31, tailSide == 0 ? 0 : 10, 13, 9, 0, 11);
	}

	private void setDialogue(int index) {
		// Starts a sequence at its first pair and resets the line position.
		this.dialogueIndex = index;
		this.dialogueStep = 0;
		this.dialogueNextLine = 0;
		this.dialogueLine = 0;
	}

	/**
	 * Returns true when no dialogue is open or the sequence has just ended. For sequence 2, {1, 9,
	 * -1}, the first call moves step to 2, reads -1 and closes it.
	 */
	private boolean advanceDialogue() {
		if (this.dialogueIndex == -1) {
			return true;
		} else {
			// A nonzero value left by drawWrappedText in drawDialogue means the current line is not
			// finished: it continues from that point instead of stepping on.
			if (this.dialogueNextLine != 0) {
				this.dialogueLine = this.dialogueNextLine;
			} else {
				this.dialogueStep += 2;
				if (this.dialogueTable[this.dialogueIndex][this.dialogueStep] == -1) {
					this.dialogueIndex = -1;
					return true;
				}

				this.dialogueNextLine = 0;
				this.dialogueLine = 0;
			}

			return false;
		}
	}

	private void drawDialogue() {
		byte frameElement;
		short speaker;
		// Speaker 0 uses frame 23, text area 24 and portrait 21, and also draws sprite 54. Any
		// other speaker uses 25, 26 and 22. The speaker value also serves as the frame's tailSide.
		if ((speaker = this.dialogueTable[this.dialogueIndex][this.dialogueStep]) == 0) {
			frameElement = 23;
		} else {
			frameElement = 25;
		}

		// Text numbers in dialogueTable start at string 31; for example, the pair (1, 0) shows string
		// 31.
		int textId = this.dialogueTable[this.dialogueIndex][this.dialogueStep + 1] + 31;
		drawFrame(GameEngine.getSpriteValue(frameElement, 0), GameEngine.getSpriteValue(frameElement, 1), GameEngine.getSpriteValue(frameElement, 2), GameEngine.getSpriteValue(frameElement, 3), this.dialogueTable[this.dialogueIndex][this.dialogueStep]);
		int textElement;
		if (speaker == 0) {
			textElement = 24;
		} else {
			textElement = 26;
		}

		GameEngine.setFontIndex(1);
		// lineBreaks is shared with every other text screen, so this dialogue's layout is redone
		// each frame before drawing.
		GameEngine.layoutWrappedText(textId, textElement, this.lineBreaks);
		// The return value is kept for advanceDialogue to decide between continuing this line and
		// moving to the next pair.
		this.dialogueNextLine = GameEngine.drawWrappedText(textId, textElement, this.dialogueLine, 16, 12, this.lineBreaks, 0);
		GameEngine.setFontIndex(0);
		byte speakerElement;
		if (speaker == 0) {
			speakerElement = 21;
		} else {
			speakerElement = 22;
		}

		GameEngine.drawStoredSprite(speakerElement);
		if (speaker == 0) {
			GameEngine.drawStoredSprite(54);
		}

	}

	/**
	 * Reads the last record, at getNextRecordID() - 1, which saveProgress leaves as the only one.
	 * Fields must be read in the order saveProgress writes them.
	 */
	private boolean loadProgress() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("dvc_game", false);
			ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
			DataInputStream data = new DataInputStream(input);
			this.bestLevel = data.readInt();
			this.wordSet = data.readInt();
			this.wordSlot = data.readInt();
			this.letterPos = data.readInt();
			data.close();
			input.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			// If the open failed, store is null and the close throws a NullPointerException, which
			// the empty catch absorbs.
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
			return false;
		}
	}

	/**
	 * Same pattern as loadProgress for the options store, and it also applies the stored sound
	 * setting to the engine.
	 */
	private boolean loadOptions() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("dvc_opts", false);
			ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
			DataInputStream data = new DataInputStream(input);
			this.savedOptions = data.readInt();
			this.soundOn = data.readBoolean();
			this.hintOn = data.readBoolean();
			this.tutorialDone = data.readBoolean();
			GameEngine.setSoundEnabled(this.soundOn);
			data.close();
			input.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
			return false;
		}
	}

	private boolean saveProgress() {
		try {
			// Deleting first means the store holds exactly one record after the add; a missing
			// store is ignored.
			RecordStore.deleteRecordStore("dvc_game");
		} catch (Exception e) {
		}

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);
			// The write order is the read order in loadProgress. Callers ignore the returned flag.
			data.writeInt(this.bestLevel);
			data.writeInt(this.wordSet);
			data.writeInt(this.wordSlot);
			data.writeInt(this.letterPos);
			byte[] bytes = output.toByteArray();
			RecordStore store = RecordStore.openRecordStore("dvc_game", true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
			data.close();
			output.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean saveOptions() {
		try {
			// Same delete-then-add pattern as saveProgress, in the order loadOptions reads.
			RecordStore.deleteRecordStore("dvc_opts");
		} catch (Exception e) {
		}

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);
			data.writeInt(this.savedOptions);
			data.writeBoolean(this.soundOn);
			data.writeBoolean(this.hintOn);
			data.writeBoolean(this.tutorialDone);
			byte[] bytes = output.toByteArray();
			RecordStore store = RecordStore.openRecordStore("dvc_opts", true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
			data.close();
			output.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * -1 before the first update, 0 once the game has ended, and 1 to 21 for the screens handled
	 * in paint, update and handleKey.
	 */
	public int state;
	/**
	 * Sub-step of the current state. Menu handlers also set it before entering the question, to
	 * choose its text and confirm action.
	 */
	public int phase;
	private LevelMap stage;
	private StringBuffer textBuffer;
	public int previousState;
	public int cursor;
	/**
	 * Character index during the typing intro, and first shown line on the instructions and about
	 * screens.
	 */
	public int scrollOffset;
	private int dialogueIndex;
	private int dialogueStep;
	/**
	 * Line where the current dialogue text starts. dialogueNextLine holds drawWrappedText's result
	 * for the next advance.
	 */
	private int dialogueLine;
	private int dialogueNextLine;
	/**
	 * Timer for the current state, built from update deltas except on the logo screens. A value of
	 * -1 holds the clock until a paint or a key releases it.
	 */
	private long elapsedMs;
	private boolean fromPlay;
	public int pendingState;
	public int savedOptions;
	/**
	 * Highest level index saved. A value of 0 means no progress and sends a new game straight to
	 * the story.
	 */
	public int bestLevel;
	public boolean soundOn;
	public boolean hintOn;
	public boolean tutorialDone;
	private boolean atTextEnd;
	private boolean helpFromPause;
	/**
	 * Layout buffer shared by every wrapped-text screen, so each screen lays out its own text on
	 * entry or per frame.
	 */
	private short[] lineBreaks = new short[300];
	// dialogue sequences: (speaker side, text) pairs, -1 ends a sequence
	private short[][] dialogueTable = new short[][] {
			{1, 0, 0, 1, 1, 2, 0, 3, 1, 5, 0, 6, -1},
			{1, 65, 0, 66, -1},
			{1, 9, -1},
			{0, 7, 1, 8, -1},
			{0, 10, 1, 11, -1},
			{1, 12, 0, 13, -1},
			{0, 14, 1, 15, -1},
			{1, 16, 0, 17, -1},
			{1, 27, 0, 28, -1},
			{1, 20, 0, 21, 1, 22, -1},
			{0, 18, 1, 19, -1},
			{0, 23, 1, 24, 0, 25, 1, 26, -1},
			{0, 29, 1, 30, -1},
			{1, 31, 0, 32, -1},
			{0, 33, 1, 34, -1},
			{0, 35, 1, 36, -1},
			{1, 37, -1},
			{0, 38, 1, 39, -1},
			{1, 40, 0, 41, -1},
			{1, 43, -1},
			{0, 44, 1, 45, -1},
			{1, 46, 0, 47, 1, 48, -1},
			{1, 50, -1},
			{0, 51, 1, 52, -1},
			{0, 53, 1, 54, -1},
			{0, 55, 1, 56, -1},
			{0, 57, 1, 58, 0, 59, 1, 60, -1},
			{0, 62, 1, 63, -1},
			{1, 64, -1}
	};
	/**
	 * wordSet, wordSlot and letterPos locate the letter revealed next, one letter per level. The
	 * 12 words have 51 letters in total, matching the level index 51 at which handleBoardAction
	 * returns to the menu.
	 */
	private int wordSet;
	private int wordSlot;
	private int letterPos;
	/**
	 * Rows are word sets. Slots 0, 2 and 4 hold the word shown while it is being revealed, and the
	 * odd slot after each holds the form shown once it is done. drawWordBoard reads the odd entry
	 * using the even entry's length, so each pair must be the same length.
	 */
	public String[][] wordTable = new String[][] {
			{"ELAA", "ALEA", "ATCAI", "IACTA", "TES", "EST"},
			{"TIOGOC", "COGITO", "ROGE", "ERGO", "MSU", "SUM"},
			{"ROTNAFU", "FORTUNA", "SET", "EST", "ACCEA", "CAECA"},
			{"EN", "NE", "DEEC", "CEDE", "LIMAS", "MALIS"}
	};
	/**
	 * Set to 1 by setState for locked targets. While it is nonzero, setState makes no switch and
	 * handleKey ignores keys.
	 */
	public int inputLocked = 0;
}
