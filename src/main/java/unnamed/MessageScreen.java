/*
 * Shows one mail message on a bar-style screen and handles the actions offered on it. The static
 * receive method parses a message packet from a ByteReader. It reuses the top screen if that is
 * already a MessageScreen, or else builds a new one linked back to the current screen, then calls
 * setup and renderMessage before showing it. setup stores mode, state, flags and code, and
 * dispatchCommand later reads them to choose the popup menu entries and the packets each action
 * sends through PacketHandler. Reply and forward go through showCompose, whose form calls back
 * into commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class MessageScreen extends CommandBar implements CommandListener {

	/**
	 * mode picks the render layout and is sent with the delete request. state and code choose the
	 * menu entries. flags is printed as the peer number, passed to reply and the profile URL, and
	 * selects the system-message layout when it is zero.
	 */
	private int mode;
	private int state;
	private int code;
	private int flags;
	
	/**
	 * Only attached to the bar in modes 2, 3 and 4, by refreshButtons.
	 */
	private TextButton menu = new TextButton(null, "菜單");
	private final RichTextLabel nextButton = new RichTextLabel("下一條");
	private final RichTextLabel forwardButton = new RichTextLabel("轉  發");
	private final RichTextLabel deleteButton = new RichTextLabel("刪  除");
	private final RichTextLabel replyButton = new RichTextLabel("回  複");
	private final RichTextLabel profileButton = new RichTextLabel("對方檔案");
	private final RichTextLabel acceptButton = new RichTextLabel("接  受");
	private final RichTextLabel rejectButton = new RichTextLabel("拒  絕");
	
	/**
	 * dispatchCommand matches this with ==, so the confirm dialog must hand back this same String
	 * object as its command.
	 */
	private final String confirmDeleteTag = "confirmDelCMD";
	
	private int messageId;
	/**
	 * Body text used by forward and sent by commandAction. It is set from the packet in
	 * showMessage and receive, and by renderMessage in mode 4.
	 */
	private String sender;

	private Command sendCommand = new Command("發送", Command.OK, 1);
	private Command cancelCommand = new Command("取消", Command.BACK, 2);
	private TextField peerIdField;

	/**
	 * Set only by receive. It is one of the conditions for keeping the next-message entry in the
	 * menu.
	 */
	private boolean viewedNew;
	
	public MessageScreen(String caption, int mode, int messageId, int state, int flags, int code) {
		// Bar colours are set once here. receive may call setup again on an existing instance,
		// which leaves them unchanged.
		this.gradientColors = this.getBarColors();
		setup(caption, mode, messageId, state, flags, code);
	}

	public void setup(String caption, int mode, int messageId, int state, int flags, int code) {
		this.mode = mode;
		this.messageId = messageId;
		this.state = state;
		this.flags = flags;
		this.code = code;
		// The fixed caption replaces only an empty caption, and only when flags is zero. A null
		// caption with nonzero flags becomes the empty string.
		if (flags == 0 && (caption == null || caption.length() == 0)) {
			caption = "系統消息";
		}
		this.setButtonLabel(null, caption == null ? "" : caption);
		this.setTextColor(0x0);
		this.paddingX = 3;
		this.paddingY = 3;
		
		refreshButtons();
		
		this.setSize(this.width, this.height);
	}

	public void refreshButtons() {
		// Modes 2, 3 and 4 get the menu button beside back. All other modes get back only.
		if (mode == 3 || mode == 2 || mode == 4) {
			setButtons(menu, getBackButton());
		} else {
			setButtons(null, getBackButton());
		}
	}
	
	/**
	 * The reads must follow the packet layout: sender string, one skipped byte, then the unread
	 * count. Rendering uses the stored this.mode, not the mode argument.
	 */
	public void showMessage(int mode, ByteReader r, String k, String fmt, int flags) {
		sender = r.readString();
		r.readUnsignedByte();
		renderMessage(this.mode, sender, k, fmt, flags);
		
		int n = r.readUnsignedByte();
		
		// 0xff means no count update, so the unread count and toolbar visibility keep their
		// current values.
		if (n != 0xff) {
			AppController.unreadCount = n;
			AppController.toolbarLeft.visible = n > 0;
		}
	}
	
	/**
	 * Rebuilds all children on each call. Mode 1 shows sender and dateStr as one wrapped block
	 * filling the inner area. Every other mode stacks header labels above a content label that
	 * gets the remaining height and shows the sender argument as its text.
	 */
	public void renderMessage(int mode, String sender, String dateStr, String content, int flags) {
		final TextField2 contentLabel = new TextField2();
		contentLabel.content = null;
		if (mode == 1) {
			String msg = new StringBuffer(128)
					.append(sender).append('\n')
					.append(dateStr).toString();
			clearChildren();
			contentLabel.setPosition(this.innerX, this.innerY);
			contentLabel.setSize(this.innerWidth, this.innerHeight);
			contentLabel.setTextWrapped(msg, true);
			addChild(contentLabel);
		} else {
			clearChildren();
			RichTextLabel headerLabel = new RichTextLabel();
			headerLabel.setAlign(Graphics.LEFT);
			headerLabel.setPosition(this.innerX, this.innerY);
			// Mode 4 lays out a recipient block: content is printed as the recipient and flags as
			// the number, and sender is also stored for forwarding.
			if (mode == 4) {
				String msg = new StringBuffer(128)
						.append("收件人:").append(content).append("\n")
						.append("蛙號：").append(flags).append("\n")
						.append("發送時間：").append(dateStr).append("\n")
						.append("內容：").toString();
				this.sender = sender;
				headerLabel.layout(msg, this.innerWidth, false);
				addChild(headerLabel);
				contentLabel.setSize(this.innerWidth, this.innerHeight - headerLabel.getHeight2());
			} else {
				if (flags == 0) {
					content = "系統消息";
				}
				// System messages, and flags from 1000 to 1020, get icon sprite 60 from comm.pak
				// beside a label. The label and icon are grouped in one container widget.
				if (flags == 0 || flags >= 1000 && flags <= 1020) {
					AnimatedImage img = UiUtil.createSprites(new int[]{60}, "comm.pak")[0];
					if (flags == 0) {
						RichTextLabel l2 = new RichTextLabel(new StringBuffer().append("來源：").append(content).toString());
						// y is the label height minus the icon height. Whichever is shorter is
						// shifted by half the difference to centre it. Example: a 16px label and a
						// 20px icon give y = -4, so the label moves down 2 and the container is 20
						// tall.
						int y = l2.getHeight2() - img.getHeight2();
						Widget container = new Widget();
						container.addChild(l2);
						container.addChild(img);
						if (y > 0) {
							l2.setPosition(0, 0);
							img.setPosition(l2.getWidth2(), y / 2);
							container.setBounds(this.innerX, this.innerY, this.innerWidth, l2.getHeight2());
						} else {
							l2.setPosition(0, -y / 2);
							img.setPosition(l2.getWidth2(), 0);
							container.setBounds(this.innerX, this.innerY, this.innerWidth, img.getHeight2());
						}
						addChild(container);					
	
						String msg = new StringBuffer(128)
								.append("時間：").append(dateStr).append("\n")
								.append("內容：").toString();
						headerLabel.layout(msg, this.innerWidth, false);
						headerLabel.setPosition(this.innerX, this.innerY + container.getHeight2());
						addChild(headerLabel);
						contentLabel.setSize(this.innerWidth, this.innerHeight - container.getHeight2() - headerLabel.getHeight2());
					} else {
						// Non-system messages in this flags range put the source on its own line,
						// then the number label with the icon below it, then the time header.
						RichTextLabel l1 = new RichTextLabel(new StringBuffer().append("來源：").append(content).toString());
						l1.setPosition(this.innerX, this.innerY);
						RichTextLabel l2 = new RichTextLabel(new StringBuffer().append("蛙號：").append(flags).toString());
						int y = l2.getHeight2() - img.getHeight2();
						Widget container = new Widget();
						container.addChild(l2);
						container.addChild(img);
						if (y > 0) {
							l2.setPosition(0, 0);
							img.setPosition(l2.getWidth2(), y / 2);
							container.setBounds(this.innerX, this.innerY + l1.getHeight2(), this.innerWidth, l2.getHeight2());
						} else {
							l2.setPosition(0, -y / 2);
							img.setPosition(l2.getWidth2(), 0);
							container.setBounds(this.innerX, this.innerY + l1.getHeight2(), this.innerWidth, img.getHeight2());
						}
						addChild(l1);
						addChild(container);

						String msg = new StringBuffer(64)
								.append("時間：").append(dateStr).append("\n")
								.append("內容：").toString();
						headerLabel.layout(msg, this.innerWidth, false);
						headerLabel.setPosition(this.innerX, this.innerY + l1.getHeight2() + container.getHeight2());
						addChild(headerLabel);
						contentLabel.setSize(this.innerWidth, 
								this.innerHeight - l1.getHeight2() - container.getHeight2() - headerLabel.getHeight2());
					}
				} else {
					// The number line is included only when flags is positive. Zero and negative
					// values omit it.
					String msg = new StringBuffer(64)
							.append("來源：").append(content).append("\n")
							.append(flags > 0 ? new StringBuffer().append("蛙號：").append(flags).append("\n").toString() : "")
							.append("時間：").append(dateStr).append("\n")
							.append("內容：").toString();
					headerLabel.layout(msg, this.innerWidth, false);
					addChild(headerLabel);					
					contentLabel.setSize(this.innerWidth, this.innerHeight - headerLabel.getHeight2());
				}
			}
			
			// headerLabel is the last header block placed in every branch, so the content text
			// starts directly below it.
			contentLabel.setPosition(this.innerX, headerLabel.getY() + headerLabel.getHeight2());
			contentLabel.setTextWrapped(sender, true);
			addChild(contentLabel);
		}
	}

	/**
	 * Fields are read in fixed packet order. An id of zero means there is no new message, and only
	 * a notice is shown. The unread byte and short are read before the id check, so the toolbar
	 * count updates either way.
	 */
	public static void receive(int mode, ByteReader r) {
		final int id = r.readInt();
		final int readers = r.readUnsignedByte();
		final int flags = r.readInt();

		final String subject = r.readString();
		final int code = r.readUnsignedShort();
		final String sysMsg = r.readString();
		final String senderName = r.readString();
		final String dateTimeString = r.readString();

		r.readUnsignedByte();
		// Read as a signed short and applied unconditionally, unlike showMessage, which skips the
		// update on 0xff.
		int un = r.readShort();
		AppController.unreadCount = un;
		AppController.toolbarLeft.visible = un > 0;

		if (id != 0) {
			MessageScreen dlg = null;
			// Reusing the top screen keeps its existing back target. A new screen is linked back
			// to whatever is currently on top.
			if (ScreenHost.getTopScreen() instanceof MessageScreen) {
				dlg = (MessageScreen)ScreenHost.getTopScreen();
				String caption = subject == null || subject.length() == 0 ? senderName : subject;
				// Argument mapping: readers becomes mode, the packet's code becomes state, flags
				// is kept, and code is set to 1.
				dlg.setup(caption, readers, id, code, flags, 1);
			} else {
				String caption = subject == null || subject.length() == 0 ? senderName : subject;
				dlg = new MessageScreen(caption, readers, id, code, flags, 1);
				dlg.setBackComponent(ScreenHost.getTopScreen());
			}
			dlg.sender = dateTimeString;
			dlg.viewedNew = true;
			// renderMessage receives dateTimeString as the body text, sysMsg in the time slot and
			// subject as the source text.
			dlg.renderMessage(readers, dateTimeString, sysMsg, subject, flags);
			ScreenHost.setScreen(dlg);
		} else {
			DialogPanel.showMessage("新消息已查看!");
		}

		// Runs in both branches, closing the wait dialog that the next-message action opens.
		ScreenHost.hideWaitDialog();
	}
	
	public boolean dispatchCommand(Object command, Widget source) {
		// The superclass handles the bar's own buttons first. Only commands it rejects reach the
		// menu and action cases below.
		if (super.dispatchCommand(command, source)) {
			return true;
		} else if (menu == command) {
			Widget[] buttons = null;
			
			if (state == 1) {
				if (flags == 0 || mode == 4) {
					buttons = new Widget[] {forwardButton, deleteButton, nextButton};
				} else {
					buttons = new Widget[] {replyButton, forwardButton, deleteButton, nextButton};
				}
			} else if (state == 3) {
				// code 6 is also what accept and reject set, so after answering, the menu offers
				// only delete, profile and possibly next. Example: state 3, flags 5, code 1 gives
				// accept, reject, delete, profile, next.
				final boolean guild = this.code == 6;
				if (flags == 0) {
					buttons = new Widget[guild ? 2 : 4];
				} else {
					buttons = new Widget[guild ? 3 : 5];
				}
				if (guild) {
					buttons[0] = deleteButton;
					buttons[1] = profileButton;
					if (flags != 0) {
						buttons[2] = nextButton;
					}						
				} else {
					buttons[0] = acceptButton;
					buttons[1] = rejectButton;
					buttons[2] = deleteButton;
					buttons[3] = profileButton;
					if (flags != 0) {
						buttons[4] = nextButton;						
					}						
				}
			} else if (mode == 2 || mode == 3 || mode == 4) {
				buttons = new Widget[] {deleteButton, nextButton};
			}
			
			// Next stays in the menu only for a screen opened by receive while unread messages
			// remain. Otherwise it is cut out.
			boolean remove = viewedNew && AppController.toolbarLeft.visible && AppController.unreadCount > 0;
			if (!remove) {
				// Copies the items before and after next into an array one shorter. Example: four
				// items with next at index 3 gives a first copy of 3 items, and the second copy is
				// skipped because its length is 0.
				int i = UiUtil.indexOf(nextButton, buttons);
				if (i >= 0) {
					Widget[] trimmed = new Widget[buttons.length - 1];
					if (i > 0) {
						System.arraycopy(buttons, 0, trimmed, 0, i);
					}
					if (trimmed.length - i > 0) {
						System.arraycopy(buttons, i + 1, trimmed, i, trimmed.length - i);
					}
					buttons = trimmed;
				}
			}

			PopupMenu m = new PopupMenu(null, this);
			m.setItems(buttons);
			// Places the popup so its bottom edge sits just above the bottom bar.
			m.setPosition(0, this.getHeight2() - this.getBarHeight() - m.getHeight2());
			m.attachToCurrent();
			return true;
		} else if (deleteButton == command) {
			DialogPanel dlg = new DialogPanel("提示", this, confirmDeleteTag);
			dlg.createTextArea("確定刪除該郵件？");
			dlg.attachToCurrent();
			
			return true;
		} else if (confirmDeleteTag == command) {
			// Sends messageId with mode as the delete request. If the back screen is a
			// MailListener, it drops the item before the back link is cleared.
			PacketHandler.sendIndexedValue(messageId, mode);
			if (getBackComponent() instanceof MailListener) {
				((MailListener)getBackComponent()).removeOrUpdateItem(messageId, 0, 0);
			}
			clearBackComponent();
			return true;
		} else if (acceptButton == command || rejectButton == command) {
			// 1 means accept and 2 means reject. Both branches send the same packet. Mode 5 only
			// moves state 3 to 2, while other modes set code to 6 and push the new state and code
			// to the list screen.
			int choice = acceptButton == command ? 0x01 : 0x02;
			if (mode == 5) {
				PacketHandler.sendShortPair(messageId, choice);
				if (state == 3) state = 2;
			} else {
				PacketHandler.sendShortPair(messageId, choice);
				code = 6;
				if (getBackComponent() instanceof MailListener) {
					((MailListener)getBackComponent()).removeOrUpdateItem(messageId, state, code);
				}
			}
			DialogPanel.showTimed(1000, "正在發送中...");
			return true;
		} else if (profileButton == command) {
			// The profile page URL is built from flags, used as the peer id.
			String url = AppController.buildLoginUrlWithId(flags);
			AppController.openLink(url, profileButton.getFirstLine());
			return true;
		} else if (replyButton == command) {
			String cmd = replyButton.getFirstLine();
			// The reply label becomes the form title. A positive flags value sends this to
			// MessageDialog.openAskId with that id.
			showCompose(cmd, flags, null);
			return true;
		} else if (forwardButton == command) {
			String cmd = forwardButton.getFirstLine();
			// Passing -1 with the stored body opens the local form, unless sender is null.
			showCompose(cmd, -1, sender);
			return true;
		} else if (nextButton == command) {
			// The request is sent only when unread messages remain. receive later hides the wait
			// dialog opened here.
			if (AppController.toolbarLeft.visible && AppController.unreadCount > 0) {
				PacketHandler.sendEmpty();
				ScreenHost.showWaitDialog((String)null);
			} else {
				DialogPanel.showMessage("沒有新消息！");
			}
			return true;
		}
		return false;
	}

	public void showCompose(String title, int toFrog, final String peerName) {
		// Cleared first so commandAction never reads a field left over from an earlier form.
		peerIdField = null;
		
		if (toFrog > 0 || peerName == null) {
			MessageDialog.openAskId(title, toFrog);
		} else {
			Form f = new Form(title);
			peerIdField = new TextField("對方蛙號：", "", 10, TextField.NUMERIC);
			f.append(peerIdField);
			// Only the displayed copy has meta tags stripped. commandAction sends the raw sender
			// text.
			f.append("正文： ".concat(RichTextLabel.stripMeta(peerName)));
			f.setCommandListener(this);
			f.addCommand(sendCommand);
			f.addCommand(cancelCommand);
			ScreenHost.setScreen(f);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == cancelCommand) {
			ScreenHost.setScreen(ScreenHost.canvas);
		} else if (command == sendCommand) {
			int peerId;
			try {
				// An empty entry, or a number too large for int (such as 9999999999), throws here.
				// The method returns with the form still shown.
				peerId = Integer.parseInt(peerIdField.getString());
			} catch (NumberFormatException e) {
				return;
			}
			DialogPanel.showTimed(1000, "正在發送中...");
			ScreenHost.setScreen(ScreenHost.canvas);
			// Sends the stored body to the entered peer id after switching back to the main
			// canvas.
			PacketHandler.sendNamedEntry(peerId, 0x01, sender, 0, 1);
		}
	}
}
