/*
 * Each test starts the dictionary MIDlet headlessly, keeps the running instance and waits for its
 * root list. It then sends commands by calling commandAction directly. For selection it passes
 * List.SELECT_COMMAND; otherwise it passes a command looked up on the current screen. It then
 * waits in next for a screen with the expected title, and that wait updates the shared screen
 * field. Helpers must therefore run in sequence, since each one reads screen as left by the last
 * successful next. Assertions check list items, images, form text and which commands are attached.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

//runs the real MIDlet in MicroEmulator's headless host and sends commands as the host does
public class DictionaryMIDletTest {
	private DictionaryMIDlet midlet;
	/**
	 * Last screen matched by next; command, select, send and text all act on it.
	 */
	private Displayable screen;

	@Before
	public void start() throws Exception {
		Headless.main(new String[]{"--usesystemclassloader", "DictionaryMIDlet"});
		// The instance is read from the bridge straight after main returns.
		midlet = (DictionaryMIDlet)MIDletBridge.getCurrentMIDlet();
		next("Kaurna dictionary");
	}

	//waits, bounded, until the screen titled title is shown
	private void next(String title) throws InterruptedException {
		// 100 polls of 50 ms give about five seconds before failing.
		for(int i = 0; i < 100; i++){
			Displayable d = Display.getDisplay(midlet).getCurrent();
			// The check d != screen demands a new displayable even when the title repeats, so
			// after resume the entry screen must be rebuilt, not merely still shown.
			if(d != null && d != screen && title.equals(d.getTitle())){
				screen = d;
				return;
			}
			Thread.sleep(50);
		}
		fail("screen " + title + " not shown");
	}

	//the command of the current screen with the label, or null
	private Command command(String label) throws Exception {
		// getCommands is reached through reflection with access forced on; it yields the Vector of
		// commands attached to the screen.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector)getCommands.invoke(screen);
		for(int i = 0; i < commands.size(); i++){
			Command c = (Command)commands.elementAt(i);
			if(c.getLabel().equals(label)){
				return c;
			}
		}
		return null;
	}

	private void select(int index, String title) throws InterruptedException {
		((List)screen).setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, screen);
		next(title);
	}

	private void send(String label, String title) throws Exception {
		midlet.commandAction(command(label), screen);
		next(title);
	}

	private String text(int index) {
		return ((StringItem)((Form)screen).get(index)).getText();
	}

	@Test
	public void startShowsTheRootMenu() throws Exception {
		List root = (List)screen;
		assertEquals(3, root.size());
		assertEquals("K", root.getString(0));
		assertEquals("P", root.getString(1));
		assertEquals("W", root.getString(2));
		assertNotNull(command("Exit"));
		assertNull(command("Back"));
	}

	@Test
	public void selectOpensByItemTextThenByTarget() throws Exception {
		select(0, "K");
		List k = (List)screen;
		assertEquals("kauwi - water", k.getString(0));
		assertNotNull(k.getImage(0));
		assertNull(k.getImage(1));
		select(1, "kuya");
	}

	@Test
	public void entryShowsPartOfSpeechGlossAndPlayOnlyWithSound() throws Exception {
		select(0, "K");
		select(0, "kauwi");
		assertEquals("noun\n", text(0));
		assertEquals("water\n", text(1));
		assertNotNull(command("Back"));
		assertNotNull(command("Play"));
		send("Back", "K");
		select(1, "kuya");
		assertNull(command("Play"));
	}

	//waits, bounded, until the sound stand-in has written what was played
	private void played(File raw) throws InterruptedException {
		// Polling stops as soon as the file holds any bytes, within the same five-second bound.
		for(int i = 0; i < 100 && raw.length() == 0; i++){
			Thread.sleep(50);
		}
		assertTrue("nothing played", raw.length() > 0);
	}

	@Test
	public void playSendsTheSoundToTheDevice() throws Exception {
		File raw = new File("target/played.raw");
		// A file left from an earlier run would let played pass without any playback.
		raw.delete();
		select(0, "K");
		select(0, "kauwi");
		midlet.commandAction(command("Play"), screen);
		played(raw);
		// Clearing between plays shows that the second Play writes output again.
		raw.delete();
		midlet.commandAction(command("Play"), screen);
		played(raw);
	}

	@Test
	public void backReturnsToTheChosenItem() throws Exception {
		select(0, "K");
		select(1, "kuya");
		send("Back", "K");
		// Back restores the index chosen before, here 1.
		assertEquals(1, ((List)screen).getSelectedIndex());
		send("Back", "Kaurna dictionary");
		assertEquals(0, ((List)screen).getSelectedIndex());
		assertNotNull(command("Exit"));
	}

	@Test
	public void resumeRedrawsTheEntry() throws Exception {
		select(0, "K");
		select(0, "kauwi");
		midlet.pauseApp();
		// pauseApp then startApp imitates the host's pause and resume cycle.
		midlet.startApp();
		next("kauwi");
		assertEquals("water\n", text(1));
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		midlet.commandAction(command("Exit"), screen);
		// After Exit the bridge no longer reports this instance as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
