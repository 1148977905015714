import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode in this JVM and works its screens as a user does.
 */
final class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts NDGE with the descriptor of that name in the test resources. */
	static void start(String jad) {
		String path = new File("target/test-classes/" + jad).getAbsolutePath();
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", path, "NDGE"});
	}

	/** Starts NDGE, skips the splash and the logo, answers the sound question, and waits for the main menu. */
	static void startToMenu(boolean sound) {
		start("ndge.jad");
		skipSplash();
		answer(sound);
		skipSplash();
		await(ListCanvas.class);
	}

	static Displayable current() {
		return NDGE.display == null ? null : NDGE.display.getCurrent();
	}

	/** Presses keys on the splash while it shows: each press ends the fade or the pause. */
	static void skipSplash() {
		long end = System.currentTimeMillis() + 15000;
		while (!(current() instanceof SplashScreen) && System.currentTimeMillis() < end) {
			sleep(10);
		}
		while (current() instanceof SplashScreen && System.currentTimeMillis() < end) {
			((SplashScreen) current()).keyPressed(Canvas.KEY_NUM5);
			sleep(20);
		}
	}

	/** Answers the question on screen: the left soft key says yes, the right one no. */
	static void answer(boolean yes) {
		PromptCanvas prompt = (PromptCanvas) await(PromptCanvas.class);
		prompt.keyPressed(yes ? KeyCodes.getLeftSoftKey() : KeyCodes.getRightSoftKey());
	}

	/** Waits until a screen of that class is current, and returns it. */
	static Displayable await(Class type) {
		until(() -> type.isInstance(current()));
		return current();
	}

	/** Waits until a list other than that one is the current menu, and returns it. */
	static ListCanvas menuAfter(ListCanvas old) {
		until(() -> PageNavigator.currentMenu != null && PageNavigator.currentMenu != old);
		return PageNavigator.currentMenu;
	}

	/** Waits up to 10 s for the condition. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + current());
			}
			sleep(5);
		}
	}

	/** Presses a key on a list and waits until its thread has taken it. */
	static void press(ListCanvas list, int key) {
		list.keyPressed(key);
		until(() -> intField(list, "pendingKey") == 0 && !(Boolean) field(list, "scrolling"));
		list.keyReleased(key);
	}

	/** Moves the current list's cursor down to that row, then opens it. */
	static void open(int index) {
		ListCanvas list = PageNavigator.currentMenu;
		for (int i = 0; i < 10 && intField(list, "selectedIndex") != index; i++) {
			press(list, DOWN);
		}
		press(list, FIRE);
	}

	/** The depth of one of PageNavigator's stacks, 0 while it is null. */
	static int stack(String name) {
		Object stack = field(PageNavigator.class, name);
		return stack == null ? 0 : java.lang.reflect.Array.getLength(stack);
	}

	static int intField(Object owner, String name) {
		return ((Integer) field(owner, name)).intValue();
	}

	/** Calls a private method of the program without arguments. */
	static Object call(Object owner, String name) {
		try {
			java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A private field of the program, as a test sees what it draws. */
	static Object field(Object owner, String name) {
		try {
			Class type = owner instanceof Class ? (Class) owner : owner.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
