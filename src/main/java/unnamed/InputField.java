/*
 * Adds phone-keypad multi-tap entry to a text field. In mode 0 (stored in rows), each digit key
 * cycles through its characters; the choice stays pending while a countdown runs, then is appended
 * when the countdown ends or another key interrupts. In mode 2 only the digit itself is appended.
 * '*' toggles uppercase, and '#' plus several negative key codes delete the last character.
 * Pending characters are drawn over the caret until committed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InputField extends TextField2 {
	private int pendingTimer;
	private int charIndex;
	private int keyIndex;
	private boolean uppercase;
	/**
	 * In each row, slot 0 is the key code matched by findKeyRow and the rest are the characters to
	 * cycle. keyChar skips slot 0, so index 0 gives the digit itself.
	 */
	private char[][] keyTable = new char[][]{
		new char[] {'0', '0', '+', '-','=','_','*','/','\\','|',',','.','?',':',';','\'','\"','<','>','[',']','{','}'},
		new char[] {'1', '1', ' ', '#','~','!','@','#','$','%','^','&','*','(',')',},
		new char[] {'2', '2', 'a','b','c'},
		new char[] {'3', '3', 'd','e','f'},
		new char[] {'4', '4', 'g','h','i'},
		new char[] {'5', '5', 'j','k','l'},
		new char[] {'6', '6', 'm','n','o'},
		new char[] {'7', '7', 'p','q','r', 's'},
		new char[] {'8', '8', 't','u','v'},
		new char[] {'9', '9', 'w','x','y', 'z'}
	};

	public InputField(String defaultValue, int maxLength, int inputType) {
		this.rows = inputType;
		this.maxLength = maxLength;
		setPadding(3, 0);
		this.setText(defaultValue);
		setCursorOn(true);
		setSize(115, Theme.getPrimaryHeight() + 6);
	}

	/** 每幀由 ScreenCanvas 經 deactivate() 倒數待定字元 */
	public void deactivate() {
		autoScroll();
	}

	public void autoScroll() {
		super.deactivate();
		if (pendingTimer > 0) {
			pendingTimer--;
			// autoScroll counts the timer down each call and commits when it reaches 1, so a fresh
			// press of 16 commits after 15 calls.
			if (pendingTimer == 1) {
				commitPendingChar();
			}
		}
	}

	public void commitPendingChar() {
		if (pendingTimer > 0) {
			pendingTimer = 0;
			String s = getText();
			// A pending character is dropped rather than appended once the text is at maxLength.
			if (s.length() < maxLength) {
				char c = currentChar();
				setText(s + c);
			}
		}
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (keyCode == '*') {
			uppercase = !uppercase;
			return true;
		}
		if (isCursorOn() && (keyCode == '#' || keyCode == -8 || keyCode == -12 || keyCode == -12345)) {
			String s = getText();
			if (s.length() > 0) {
				setText(s.substring(0, s.length() - 1));
			}
			return true;
		}
		int keyRow = findKeyRow(keyCode);
		if (isCursorOn() && keyRow >= 0) {
			// A full field swallows digit keys without starting a new pending character.
			if (getText().length() >= maxLength) {
				return true;
			}
			switch (rows) {
				case 0:
					if (pendingTimer > 0) {
						if (keyIndex == keyRow) {
							// Repeating the same key advances through the row's characters after
							// slot 0. For key '2' (row length 5) the cycle is 2, a, b, c, and then
							// back to 2. It also resets the timer to 14.
							charIndex = (charIndex + 1) % (keyTable[keyIndex].length - 1);
							pendingTimer = 14;
							break;
						} else {
							// A different key commits the old pending character first, then starts
							// a new one below.
							commitPendingChar();
						}
					}
					pendingTimer = 16;
					keyIndex = keyRow;
					charIndex = 0;
					break;
				case 2:
					char c = keyChar(keyRow, 0);
					if (c >= '0' && c <= '9') {
						String s = getText();
						setText(s + c);
					}
					break;
			}
			return true;
		}
		// Any other key commits a pending character before normal handling, so navigation never
		// loses it.
		commitPendingChar();
		return super.handleKey(keyCode, gameAction);
	}

	public char currentChar() {
		char c = keyChar(keyIndex, charIndex);
		if (uppercase && c >= 'a' && c <= 'z') {
			// Only a to z are shifted; digits and punctuation stay as they are.
			c = (char)(c - 'a' + 'A');
		}
		return c;
	}

	public void paintItems(Graphics g) {
		super.paintItems(g);
		if (isCursorOn() && isFocused() && pendingTimer > 0) {
			char c = currentChar();
			Font font = g.getFont();
			int charWidth = font.charWidth(c);
			int lineHeight = font.getHeight() + 1;
			int cursorX = getCursorX();
			int cursorY = getCursorY();
			g.setColor(0x00ff);
			g.fillRect(cursorX, cursorY, charWidth, lineHeight);
			g.setColor(0xffffff);
			// Anchor 36 is Graphics.BOTTOM plus LEFT, so the character sits on the baseline of the
			// blue box drawn at the caret.
			g.drawChar(c, cursorX, cursorY + lineHeight - 2, 36);
		}
	}

	private int findKeyRow(int keyCode) {
		for (int i = 0; i < keyTable.length; ++i) {
			if (keyTable[i][0] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	private char keyChar(int keyRow, int index) {
		return keyTable[keyRow][index + 1];
	}

}
