import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Opens the built MIDlet jar in MicroEmulator, as the host does, presses the phone's keys and
 * reads the game's own fields. Every test starts a new emulator with an empty record store.
 */
public abstract class GameHarness {
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@Before
	public void startGame() throws Exception {
		Headless.main(new String[] { "--quiet", System.getProperty("midlet.jar") });
		waitForState(4);
	}

	/** Starts the MIDlet again in the same emulator, so the record store is kept. */
	void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitForState(4);
	}

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess();
	}

	Object screen() {
		return access().getDisplayAccess().getCurrent();
	}

	Object engine() throws Exception {
		return get(screen(), "game");
	}

	Object logic() throws Exception {
		return get(engine(), "gameLogic");
	}

	Object stage() throws Exception {
		return get(logic(), "stage");
	}

	Class<?> engineClass() throws Exception {
		return engine().getClass();
	}

	int state() throws Exception {
		return getInt(logic(), "state");
	}

	String string(int index) throws Exception {
		return (String) call(engineClass(), "getString", index);
	}

	/** The player in a slot of GameEngine.players. */
	Player player(int slot) throws Exception {
		return (Player) ((Object[]) get(engineClass(), "players"))[slot];
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Calls one of the game's own methods, private ones too. */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Presses a key, waits until the display has handed it to the game and, unless the test holds
	 * the game loop still, until the loop has taken it and cleared the key flags.
	 */
	void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			access().getDisplayAccess().keyPressed(keyCode);
			CountDownLatch handedOn = new CountDownLatch(1);
			Display.getDisplay(access().midlet).callSerially(handedOn::countDown);
			waitFor(() -> handedOn.getCount() == 0);
			if (!Thread.holdsLock(access().midlet)) {
				waitFor(() -> !Arrays.toString((boolean[]) get(engine(), "inputFlags")).contains("true"));
			}
		}
	}

	/** Waits until the two-step switch to the state is over. */
	void waitForState(int wanted) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			try {
				if (state() == wanted && getInt(logic(), "pendingState") == wanted && getInt(logic(), "inputLocked") == 0) {
					return;
				}
			} catch (NullPointerException | ClassCastException | NoSuchFieldException e) {
				// the game is not on the display yet
			}
			Thread.sleep(20);
		}
		throw new AssertionError("state " + wanted + " not reached, state is " + state());
	}

	void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + state());
			}
			Thread.sleep(20);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Holds the game loop still, between two frames, while the step runs. */
	void frozen(Step step) throws Exception {
		synchronized (access().midlet) {
			Thread.sleep(150);
			step.run();
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Presses fire from where the game stands on its way through the sound prompt, the logos, the
	 * typing intro and the splash, to the menu.
	 */
	void toMenu() throws Exception {
		int[] path = { 4, 1, 2, 3, 5, 6, 7 };
		for (int i = 1; i < path.length; i++) {
			if (path[i - 1] == state()) {
				press(FIRE);
				waitForState(path[i]);
			}
		}
	}

	/** Waits until intro.mid plays: its player started and its media time past 0. */
	void waitForMusic() throws Exception {
		waitFor(() -> player(3).getState() == Player.STARTED && player(3).getMediaTime() > 0);
	}

	/** New game from the menu, through the story, to level 1 in play. */
	void toLevel1() throws Exception {
		toMenu();
		press(FIRE);
		waitForState(20);
		press(FIRE, FIRE);
		waitForState(16);
	}

	/** Solves level 1, its mirror turned back by one step, and goes on to the word board. */
	void winLevel1() throws Exception {
		toLevel1Mirror();
		press(FIRE, FIRE, LEFT);
		waitFor(() -> getInt(logic(), "dialogueIndex") != -1);
		skipDialogue();
		waitForState(19);
		skipDialogue();
	}

	/** Steps through the dialogue on screen, and stops where the state changes. */
	void skipDialogue() throws Exception {
		int state = state();
		while (state() == state && getInt(logic(), "dialogueIndex") != -1) {
			press(FIRE);
		}
	}

	void moveCursorTo(int x, int y) throws Exception {
		while (getInt(stage(), "cursorX") != x) {
			press(getInt(stage(), "cursorX") < x ? RIGHT : LEFT);
		}
		while (getInt(stage(), "cursorY") != y) {
			press(getInt(stage(), "cursorY") < y ? DOWN : UP);
		}
	}

	/** Level 1 of levels.lvs, past its dialogue, with the cursor on its one mirror. */
	void toLevel1Mirror() throws Exception {
		toLevel1();
		skipDialogue();
		moveCursorTo(4, 6);
	}

	/** Saves progress in the format of GameLogic.saveProgress and starts the game again. */
	void restartWithSave(int bestLevel, int wordSet, int wordSlot, int letterPos) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(bestLevel);
		data.writeInt(wordSet);
		data.writeInt(wordSlot);
		data.writeInt(letterPos);
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("dvc_game", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		restart();
	}

	/** Continues a saved game from the menu into play. */
	void continueAt(int bestLevel, int wordSet, int wordSlot, int letterPos) throws Exception {
		restartWithSave(bestLevel, wordSet, wordSlot, letterPos);
		toMenu();
		press(FIRE);
		waitForState(16);
	}

	/** The newest record of a store, or null when there is no store. */
	DataInputStream record(String name) throws Exception {
		RecordStore store;
		try {
			store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
		} catch (Exception e) {
			return null;
		}
		byte[] data = store.getRecord(store.getNextRecordID() - 1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
