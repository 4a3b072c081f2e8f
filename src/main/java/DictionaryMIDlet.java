import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DictionaryMIDlet extends MIDlet implements CommandListener {
	//a constant for the depth of the dictionary menu.
	private final int MENU_DEPTH = 3;
	//formatting characters
	private final String ITEM_TEXT = "1"; //the list item
	private final String ITEM_TEXT_SOUND = "2"; //the list item with a speaker icon
	private final String TARGET = "3"; //the list item's target
	private final String PS = "4"; //the part of speech
	private final String GLOSS = "5"; //the gloss text
	private final String SOUND = "6"; //the sound file of the entry
	//the directory where the dictionary files are kept
	private final String DIR = "dic";
	//the directory where the sound files are kept
	private final String SOUND_DIR = "audio";
	//the name of the main dictionary
	private final String DICTIONARY = "Kaurna dictionary";
	//the location of the speaker Icon
	private final String SPEAKER_ICON_LOCATION = "speaker.png";

	//a variable keeping track of the menu's history
	private String menuTree[];
	private int menuIndex[];
	private int currentDepth;
	//a variable keeping track of the current menu's targets
	private Vector currentTargets;
	//commands used
	private Command select = new Command("Select", Command.ITEM, 1);
	private Command play = new Command("Play", "Play sound", Command.ITEM, 1);
	private Command back = new Command("Back", Command.BACK, 1);
	private Command exit = new Command("Exit", Command.EXIT, 1);
	//the current menu
	private List currentMenu;
	//the icon for sound
	private Image speakerIcon;
	//the file of the audio file currently playing
	private String currentSound;
	//the sound player
	private Player soundPlayer;

	public DictionaryMIDlet() {
		try{
			// A failed load leaves speakerIcon null rather than stopping startup.
			speakerIcon = Image.createImage("/" + SPEAKER_ICON_LOCATION);
		}catch(IOException e){
			System.out.println("There was an error opening the speaker icon file: " + e);
		}

		// MENU_DEPTH caps how many levels can be stored; going deeper than three screens overflows
		// these arrays.
		menuTree = new String[MENU_DEPTH];
		menuIndex = new int[MENU_DEPTH];
		currentDepth = 0;
		menuTree[currentDepth] = DICTIONARY;
		menuIndex[0] = 0;
	}


	/**
	* makeMenu(String name, int index, Vector fileContent) creates a menu
	* @param name the name of the menu
	* @param index the menu item to select
	* @param fileContent The lines of the file read as a Vector
	* 
	*/
	private void makeMenu(String name, int index, Vector fileContent){
		//create a new menu
		currentMenu = new List(name, List.IMPLICIT);

		//create an initial list of targets
		currentTargets = new Vector();

		//populate the menu
		for(int i = 0; i < fileContent.size(); i++){
			String currentLine = (String)fileContent.elementAt(i);
			
			if(currentLine.startsWith(ITEM_TEXT)){ //regular line
				// The first character is the line type code and is dropped from the text that is
				// shown.
				currentMenu.append(currentLine.substring(1), null);

			}else if(currentLine.startsWith(ITEM_TEXT_SOUND)){ //item with sound icon
				// speakerIcon may be null if the icon failed to load; the item is then shown
				// without an image.
				currentMenu.append(currentLine.substring(1), speakerIcon);

			}else if(currentLine.startsWith(TARGET)){ //target
				currentTargets.addElement(currentLine.substring(1));

			}

		}

		//add commands
		currentMenu.addCommand(select);
		if(currentDepth == 0){
			currentMenu.addCommand(exit);
		}else{
			currentMenu.addCommand(back);
		}

		//add a command listener
		currentMenu.setCommandListener(this);

		//save the current menu in the tree of previous menus
		menuTree[currentDepth] = name;

		// The index must be within the list's size; menus shown fresh pass 0, and Back passes the
		// index saved at that depth.
		currentMenu.setSelectedIndex(index, true);

		//show the menu
		show(currentMenu);

	}

	/**
	* makeEntry(String name, Vector fileContent) creates an entry display
	* @param name the name of the entry
	* @param fileContent The lines of the file read as a Vector
	* 
	*/

	private void makeEntry(String name, Vector fileContent){
		//create the entry form
		Form entryForm = new Form(name);
		// Reset so a sound from an earlier entry is not offered on an entry that has none.
		currentSound = null;

		//go through the vector with the contents of the entry file
		for(int i = 0; i < fileContent.size(); i++){
			String currentLine = (String)fileContent.elementAt(i);
			if(currentLine.startsWith(PS) || currentLine.startsWith(GLOSS)){
				entryForm.append(currentLine.substring(1) + "\n");

			}else if(currentLine.startsWith(SOUND)){
				currentSound = currentLine.substring(1);
			}

		}

		//add commands
		entryForm.addCommand(back);
		// Play is only offered when a sound line was found, so playSound never runs with
		// currentSound null from this form.
		if(currentSound != null){
			entryForm.addCommand(play);
		}

		//add the command listener
		entryForm.setCommandListener(this);

		//save the current entry in the tree of previous menus
		menuTree[currentDepth] = name;

		//show the resulting form:
		show(entryForm);
	}

	/**
	* showCurrent(String name, int index) shows the new screen.
	* @param name The name of the item to be shown
	* @param index the menu item to select if it is a menu
	*/

	private void showCurrent(String name, int index){
		//step 1: read the file
		Vector fileContent = readFile(name);

		//step 2: determine if this is a menu or an entry:
		String firstLine = (String)fileContent.elementAt(0);
		// Only the first kept line decides the screen type: if it starts with "1" or "2" the file
		// is a menu, otherwise it is an entry. An empty result fails at elementAt(0) just above.
		if(firstLine.startsWith(ITEM_TEXT) || firstLine.startsWith(ITEM_TEXT_SOUND)){
			//it is a menu:
			makeMenu(name, index, fileContent);
		}else{
			//it is an entry
			makeEntry(name, fileContent);
		}
	}
	/**
	* show(Displayable d) displays a new dislayable
	* @param d the thing to be displayed
	*/
	private void show(Displayable d){
		Display.getDisplay(this).setCurrent(d);
	}

	/**
	* readFile(String filename) opens a file and returns its relevant lines as a Vector
	* @param filename the name of the file to be read
	*/
	private Vector readFile(String filename){
		//create a Vector that will hold the result
		Vector result = new Vector();

		//wrap code in a try/catch block
		try{
			//create a reader that reads an InputStream reading from the file
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/" + DIR + "/" + filename), "UTF-8");

			//aStringBuffer that will be used to contain each line before it is added to the Vector
			StringBuffer currentBuffer = new StringBuffer();

			//read character by character
			int currentCode = 0;
			char currentChar;

			//read each character...
			while((currentCode = reader.read()) != -1){
				// Each read() result is one UTF-16 unit decoded from UTF-8; the loop ends only on
				// -1 at end of stream.
				currentChar = (char)currentCode;

				//if the character is a newline, process the line that was read:
				if(currentChar == '\n'){

					// A final line with no trailing newline stays in the buffer and is never
					// added, so every file must end with a newline.
					String currentLine = currentBuffer.toString();
					//empty the buffer
					currentBuffer.delete(0, currentBuffer.length());
					//only add the line to the Vector if it starts with a relevant starting character:

					if(currentLine.startsWith(ITEM_TEXT) || currentLine.startsWith(ITEM_TEXT_SOUND) || currentLine.startsWith(TARGET) || currentLine.startsWith(PS) || currentLine.startsWith(GLOSS) || currentLine.startsWith(SOUND)){
						//create a copy of the line as a new String object
						String smallerCurrentLine = new String(currentLine.toCharArray());
						//add the line to the vector:
						result.addElement(smallerCurrentLine);
					}
				}else{
					//otherwise just add the character to the current buffer
					currentBuffer.append(currentChar);
				}
			}

			//close the reader:
			reader.close();

		}catch(IOException e){
			System.err.println("There was an error reading the file " + filename);
		}

		// On a read error the lines gathered so far, possibly none, are returned; callers get an
		// empty Vector rather than null.
		return result;
	}

	/**
	* commandAction handles the selection of a new command
	* @param c the command to perform
	* @param d the displayable from which the command was called
	*/
	public void commandAction(Command c, Displayable d) {
		//variables for keeping track of the menu index and name
		int currentIndex;
		String currentName;

		//the action to be performed depends on the command selected
		if(c == select || c == List.SELECT_COMMAND){
			//show the following menu item
			//determine the menu index:
			currentIndex = currentMenu.getSelectedIndex();
			menuIndex[currentDepth] = currentIndex;
			//determine the target of that menu item:
			currentName = null;
			if(currentTargets.size() > 0){
				// Targets are collected in file order, so the Nth target line belongs to the Nth
				// list item; a menu file is expected to have either no target lines or one per
				// item.
				currentName = (String)currentTargets.elementAt(menuIndex[currentDepth]);
			}else{
				//simply use the text of the current menu
				currentName = currentMenu.getString(menuIndex[currentDepth]);
			}
			// The depth is raised before the next screen is built, so makeMenu stores the new name
			// at the new depth and picks Back instead of Exit.
			currentDepth++;
			//display the next menu item:
			showCurrent(currentName, 0);

		}else if(c == back){
			// Back is only added when depth is above zero, so this never goes below the root; the
			// stored index reselects the item that was chosen before.
			currentDepth--;
			//show the back menu item:
			showCurrent(menuTree[currentDepth], menuIndex[currentDepth]);


		}else if(c == play){
			//try to play the current sound file
			playSound();


		}else if(c == exit){
			try{
				// destroyApp is called by hand because notifyDestroyed does not call it.
				destroyApp(true);
				notifyDestroyed();
			}catch(Exception e){
				System.err.println("There was an error in quitting the application: " + e.getMessage());
			}
		}
	}

	/**
	* playSound() plays the current sound file as audio/mpeg.
	*/
	private void playSound(){
		try{
			if(soundPlayer != null){
				// The previous player is closed before a new one is made, so only one player holds
				// audio resources at a time.
				soundPlayer.close();
			}
			// Sound files are loaded from the jar under /audio and always played as MPEG audio.
			soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + SOUND_DIR + "/" + currentSound), "audio/mpeg");
			soundPlayer.start();
			
		}catch(IOException e){
			System.err.println("Unable to open sound file: " + e);
		}catch(MediaException e){
			System.err.println("The sound player could not play the file: " + e);
		}
	}

	protected void startApp() throws MIDletStateChangeException {
		// On start and on resume this redraws the screen recorded at the current depth.
		showCurrent(menuTree[currentDepth], menuIndex[currentDepth]);
	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		//release the sound player
		if(soundPlayer != null){
			soundPlayer.close();
		}
	}
}
