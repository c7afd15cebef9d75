/*
 * A rich-text input widget that pairs a text field with four icon buttons and a help line, and
 * tags the entered text with a meta header holding the current font color and size. The
 * constructor fixes the hint and the length limit, then calls buildUi, which creates the children
 * and an LCDUI Form; setSize lays them out. Font color, size and style are static, so every editor
 * shares them. Changing color or size rewraps the field's text, and each setter pauses the current
 * screen when the value actually changes. Key action 8 opens a ChatStyleScreen popup for the
 * focused button, or starts editing when the text field has focus.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MetaTextEditor extends Widget {

	static {
		// The static defaults are set when the class loads. initDefaults can be called again to
		// reset them for all editors.
		MetaTextEditor.initDefaults();
	}

	private AnimatedImage fontButton = new AnimatedImage();
	private AnimatedImage emotionButton = new AnimatedImage();
	private AnimatedImage colorButton = new AnimatedImage();
	private AnimatedImage meteorButton = new AnimatedImage();
	private RichTextLabel helpBox = new RichTextLabel();
	private RichTextLabel tipBox = null;
	private TextField2 inputField = null;
	private Image iconImage;
	private int mode;
	private String title;
	private String hint;
	private String description;
	private String initialText;
	/**
	 * Character limit. A non-positive argument falls back to 30. The same value goes to the inner
	 * field, the LCDUI TextField and the native editor.
	 */
	private final int maxLength;
	private Widget parent;
	/**
	 * Width given to the help line, computed in buildUi from the width current while the
	 * constructor runs.
	 */
	private int helpY;
	/**
	 * Built with a TextField and an optional description item, but never added as a child of this
	 * widget.
	 */
	public Form form;
	public static int fontColor;
	public static String fontSize;
	public static int fontStyle;
	
	public void setParent(Widget parent){
		this.parent = parent;
	}
	
	public void returnToParent(){
		// This guard stops the editor from notifying itself when it was set as its own parent.
		if (parent != null && parent != this) {
			parent.onChildSelected(this);
		}
	}

	public MetaTextEditor(int mode, String title, String hint, String description, String initialText, int maxLength) {
		this.mode = mode;
		this.title = title;
		this.maxLength = maxLength <= 0 ? 30 : maxLength;
		StringBuffer sb = new StringBuffer()
				.append("(")
				.append(this.maxLength)
				.append("字以內):");
		// The limit suffix always appears. A given hint is placed before it; without one the
		// suffix alone is the hint.
		this.hint = hint == null ? sb.toString() : sb.insert(0, hint).toString();
		this.description = description;
		this.initialText = initialText;
		this.cornerRadius = 8;
		this.fillColor = 0xbbff;
		this.borderColor = 0x8bbd;
		this.inputField = new TextField2();
		this.inputField.maxLength = this.maxLength;
		this.gradientColors = null;
		this.inputField.setCursorOn(true);
		// buildUi already reads maxLength, hint and the inner field, so those must be set first.
		// The field's gradient and border are styled afterwards.
		this.buildUi();
		this.inputField.gradientColors = new int[]{0xe3f9ff, 0xd7ff};
		((TextField2)this.inputField).borderColor = 0x99e4ff;
		((TextField2)this.inputField).cornerRadius = 8;
	}
	
	public int getPreferredHeight() {
		// The taller of the help line and the font button, plus 8, plus one primary-font line,
		// plus 8.
		return Math.max(this.helpBox.getHeight2(), this.fontButton.getHeight2()) + 8 + Theme.getPrimaryFont().getHeight() + 8;
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		this.layoutItems();
	}
	
	public void removeTip(){
		// After removal, the next setSize uses the no-tip branch and gives the field the freed
		// height.
		this.removeChild(this.tipBox);
		this.tipBox = null;
	}
	
	private void layoutItems() {

		
		// Row height is the taller of the help line and the last button.
		int maxHeight = Math.max(this.helpBox.getHeight2(), this.meteorButton.getHeight2());
		int margin = 3;
		int unit = 1;

		if(this.tipBox == null) {
			// For example, width 240, height 100, row height 20 and no tip give a field of 234 by
			// 100-20-3-2 = 75.
			this.inputField.setSize(this.width - margin * 2, this.height - maxHeight - margin - (unit * 2));																																									
		} else {
			this.inputField.setSize(this.width - margin * 2, this.height - maxHeight - this.tipBox.getHeight2() - margin - (unit * 2));																	
		}
		if (this.tipBox != null) {
			// In mode 16 the tip and the field sit at the top with the button row below them. In
			// other modes the row comes first.
			this.tipBox.setPosition(margin, this.mode == 16 ? 2 : maxHeight + margin);
			this.inputField.setPosition(margin, this.tipBox.getY() + this.tipBox.getHeight2());
		} else {
			this.inputField.setPosition(margin, this.mode == 16 ? 2 : maxHeight + (unit * 2));
		}
		// Half the height difference between a button and the help line, which centres them on one
		// row. A 20-pixel button and a 14-pixel help line give 3, so the help line sits 3 pixels
		// lower.
		int textOffset = (this.fontButton.getHeight2() - this.helpBox.getHeight2()) / 2;
		int baseY = unit;

		if (this.mode == 16) {
			baseY = this.inputField.getY() + this.inputField.getHeight2() + (unit * 2);
		}
		// When the help line is taller, textOffset is negative, so the buttons move down by that
		// amount and the help line stays at baseY.
		int rowY = textOffset > 0 ? baseY : baseY - textOffset;

		this.fontButton.setPosition(margin, rowY);
		// Each button follows the previous one's right edge with a 3-pixel gap. The help line
		// comes last on the same row.
		this.emotionButton.setPosition(margin + this.fontButton.getX() + this.fontButton.getWidth2(), rowY);
		this.colorButton.setPosition(margin + this.emotionButton.getX() + this.emotionButton.getWidth2(), rowY);
		this.meteorButton.setPosition(margin + this.colorButton.getX() + this.colorButton.getWidth2(), rowY);
		this.helpBox.setPosition(margin + this.meteorButton.getX() + this.meteorButton.getWidth2(), this.meteorButton.getY() + textOffset);
	}
    
	public void setFocused(boolean focused) {
        // On gaining focus the text field becomes the selected child, so input goes there first.
        if (this.selectable && focused && !this.isFocused()) {
            this.setSelected(this.inputField);
        }
        super.setFocused(focused);
    }

	private void buildUi() {
		if (this.iconImage == null) {
			// Loads the icon strip once. Each button shows one of its four frames, indices 0 to 3.
			this.iconImage = UiUtil.createImages(new int[]{19}, "comm.pak")[0];
		}
		// Tip text is the hint, with the description on a second line when one is given.
		String combined = this.description != null && this.description.length() != 0 ? new StringBuffer().append(this.hint).append("\n").append(this.description).toString() : this.hint;

		this.tipBox = new RichTextLabel();
		this.tipBox.setAlign(4);
		this.tipBox.layout(combined, this.width, false);
		this.tipBox.selectable = false;
		this.tipBox.color = 0;

		this.fontButton.setImageFrames(this.iconImage, 4);
		this.fontButton.setFrameValue(0);
		this.fontButton.focusFillColor = 0xbbffff;
		this.fontButton.focusBorderColor = 0xb588e;

		this.emotionButton.setImageFrames(this.iconImage, 4);
		this.emotionButton.setFrameValue(1);
		this.emotionButton.focusFillColor = 0xbbffff;
		this.emotionButton.focusBorderColor = 0xb588e;

		this.colorButton.setImageFrames(this.iconImage, 4);
		this.colorButton.setFrameValue(2);
		this.colorButton.focusFillColor = 0xbbffff;
		this.colorButton.focusBorderColor = 0xb588e;

		this.meteorButton.setImageFrames(this.iconImage, 4);
		this.meteorButton.setFrameValue(3);
		this.meteorButton.focusFillColor = 0xbbffff;
		this.meteorButton.focusBorderColor = 0xb588e;

		this.helpBox.selectable = false;
		this.helpBox.setAutoScroll(false);
		this.helpBox.color = 0;
		this.helpBox.setText("說明:");

		// Subtracts four button widths with their 3-pixel gaps and 6 more pixels of margin.
		this.helpY = this.width - 4 * (this.meteorButton.getWidth2() + 3) - 6;

		this.helpBox.setSize(this.helpY, this.helpBox.getHeight2());
		this.form = new Form(this.title);

		TextField field = new TextField(this.hint, "", maxLength, javax.microedition.lcdui.TextField.ANY);

		this.form.append(field);
		if (this.description != null && this.description.length() > 0) {
			StringItem info = new StringItem(this.description, "");

			this.form.append(info);
		}
		if (this.initialText != null) {
			// Text without a meta tag at offset 0 gets wrapped with the current font settings.
			// Text that already has one keeps its own header.
			if (RichTextLabel.findMetaAt(this.initialText, 0) == null) {
				this.inputField.setTextWrapped(this.wrapWithMeta(this.initialText), true);
			} else {
				this.inputField.setTextWrapped(this.initialText, true);
			}
		}

		this.inputField.setForm(this);
		this.addChild(this.fontButton);
		this.addChild(this.emotionButton);
		this.addChild(this.colorButton);
		this.addChild(this.meteorButton);
		this.setSoftKeys(2, 5);
		this.addChild(this.helpBox);
		if (this.tipBox != null) {
			this.addChild(this.tipBox);
		}
		this.addChild(this.inputField);
	}

	public boolean handleKey(int keyCode, int action) {
		// Actions 1 and 6 move selection between the font button and the text field, with the
		// direction swapped in mode 32. If the target is already selected, the method falls
		// through and returns false.
		if (super.handleKey(keyCode, action)) {
			return true;
		} else {
			switch (action) {
				case 1:
					if (this.mode == 32) {
						if (this.getChild(this.getSelectedIndex()) != this.fontButton) {
							this.setSelected(this.fontButton);
							this.notifyFocusChange(null, this.getFocusedChild());
							return true;
						}
					} else if (this.getChild(this.getSelectedIndex()) != this.inputField) {
						this.setSelected(this.inputField);
						this.notifyFocusChange(null, this.getFocusedChild());
						return true;
					}
					break;

				case 6:
					if (this.mode == 32) {
						if (this.getChild(this.getSelectedIndex()) != this.inputField) {
							this.setSelected(this.inputField);
							this.notifyFocusChange(null, this.getFocusedChild());
							return true;
						}
					} else if (this.getChild(this.getSelectedIndex()) != this.fontButton) {
						this.setSelected(this.fontButton);
						this.notifyFocusChange(null, this.getFocusedChild());
						return true;
					}
					break;

				case 8:
					// Action 8 is consumed whatever has focus. Each button opens its own popup
					// placed just above the button and owned by the current screen.
					if (this.getFocusedChild() == this.fontButton) {
						ChatStyleScreen menu = new ChatStyleScreen(this);
						
						menu.layoutSizeMenu();
						menu.setPosition(0, this.getFocusedChild().getY() + this.getY() - menu.getHeight2());
						menu.setOwner(AppController.getCurrentScreen());
					} else if (this.getFocusedChild() == this.emotionButton) {
						ChatStyleScreen menu = new ChatStyleScreen(this);
						
						menu.showSpinnerPanel();
						int popupY = this.getFocusedChild().getY() + this.getY() - menu.getHeight2();

						// Only the emotion popup clamps a negative y to 0.
						if (popupY < 0) {
							popupY = 0;
						}
						menu.setPosition(0, popupY);
						menu.setOwner(AppController.getCurrentScreen());
					} else if (this.getFocusedChild() == this.colorButton) {
						ChatStyleScreen menu = new ChatStyleScreen(this);
						
						menu.layoutPreview(MetaTextEditor.fontColor);
						menu.setPosition(0, this.getFocusedChild().getY() + this.getY() - menu.getHeight2());
						menu.setOwner(AppController.getCurrentScreen());
					} else if (this.getFocusedChild() == this.meteorButton) {
						ChatStyleScreen menu = new ChatStyleScreen(this);
						
						menu.layoutConvertMenu();
						menu.setPosition(0, this.getFocusedChild().getY() + this.getY() - menu.getHeight2());
						menu.setOwner(AppController.getCurrentScreen());
					} else if (this.getFocusedChild() == this.inputField) {
						this.commitInput();
					}
					return true;
			}

			return false;
		}
	}

	public void notifyFocusChange(Widget oldFocus, Widget newFocus) {
		super.notifyFocusChange(oldFocus, newFocus);
		// While this editor is focused, the help line describes the newly focused child. Otherwise
		// the focus state is pushed to newFocus, which must then be non-null.
		if (this.isFocused()) {
			if (newFocus == this.fontButton) {
				this.helpBox.updateText("更換字體", true);
			} else if (newFocus == this.emotionButton) {
				this.helpBox.updateText("選擇表情", true);
			} else if (newFocus == this.colorButton) {
				this.helpBox.updateText("更換字體顏色", true);
			} else if (newFocus == this.meteorButton) {
				this.helpBox.updateText("火星文轉換", true);
			} else {
				this.helpBox.updateText("說 明", true);
			}
		} else {
			newFocus.setFocused(this.isFocused());
		}
	}

	public static void initDefaults() {
		MetaTextEditor.fontColor = 0;
		MetaTextEditor.fontSize = "small";
		MetaTextEditor.fontStyle = 1;
	}

	public void commitInput() {
		// Edits only when the cursor is on. The native editor gets the plain text with meta
		// stripped, along with the title and the limit.
		if (this.inputField.isCursorOn()) {
			inputField.showEditor(
					title,
					RichTextLabel.stripMeta(this.inputField.getText()),
					maxLength, 0);
		}
	}

	public void insertText(String newText) {
		// Works on plain text: meta is stripped, newText goes in at the cursor offset, and the
		// current header is added again. Input already at the limit is refused with a message
		// instead.
		String current = RichTextLabel.stripMeta(this.inputField.getText() == null ? "" : this.inputField.getText());
		int cursor = this.inputField.getCursorOffset();

		if (current != null && current.length() >= this.maxLength) {
			DialogPanel.showMessage(new StringBuffer().append("輸入超過限制(").append(this.maxLength).append("字以內)").toString());
		} else {
			StringBuffer sb = new StringBuffer(current.length() + 3).append(current.substring(0, cursor)).append(newText).append(current.substring(cursor));

			this.inputField.setTextWrapped(this.wrapWithMeta(sb.toString()), true);
		}
	}

	public int getFontStyle() {
		return MetaTextEditor.fontStyle;
	}

	public void setFontStyle(int newStyle) {
		if (newStyle != MetaTextEditor.fontStyle) {
			MetaTextEditor.fontStyle = newStyle;
			// Style only records the value and pauses the screen. The header carries no style, so
			// the text is not rewrapped.
			AppController.getCurrentScreen().onPause();
		}
	}

	public void setFontColor(int colorValue) {
		if (colorValue != MetaTextEditor.fontColor) {
			MetaTextEditor.fontColor = colorValue;
			// Rewraps the plain text so the header shows the new color at once. A value equal to
			// the current one does nothing.
			this.inputField.setTextWrapped(this.wrapWithMeta(RichTextLabel.stripMeta(this.inputField.getText())), true);
			AppController.getCurrentScreen().onPause();
		}
	}

	public void setFontSize(String sizeName) {
		// A null or unchanged size name is ignored.
		if (sizeName != null && !sizeName.equals(MetaTextEditor.fontSize)) {
			MetaTextEditor.fontSize = sizeName;
			this.inputField.setTextWrapped(this.wrapWithMeta(RichTextLabel.stripMeta(this.inputField.getText())), true);
			AppController.getCurrentScreen().onPause();
		}
	}

	public String getText() {
		// Always returns text that has a header: plain or null input is wrapped with the current
		// settings.
		String text = this.inputField.getText() == null ? "" : this.inputField.getText();

		if (RichTextLabel.findMetaAt(text, 0) == null) {
			return this.wrapWithMeta(text);
		} else {
			return text;
		}
	}

	public void clearInput() {
		this.inputField.setTextWrapped(null, true);
	}

	/**
	 * Prepends a header built from the static settings, such as [meta fontColor="0"
	 * fontSize="small" /]. Null content yields the header alone.
	 */
	public String wrapWithMeta(String content) {
		if (content == null) {
			content = "";
		}

		StringBuffer buffer = new StringBuffer(128);

		buffer.append("[meta ")
				.append("fontColor=")
				.append("\"")
				.append(MetaTextEditor.fontColor)
				.append("\" ")
				.append("fontSize=")
				.append("\"")
				.append(MetaTextEditor.fontSize)
				.append("\" ")
				.append("/]");
		buffer.append(content);
		return buffer.toString();
	}
}
