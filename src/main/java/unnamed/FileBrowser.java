/*
 * A ChoiceList that browses the device file system through the JSR-75 FileConnection API and lets
 * the user pick a file. The constructor trims the start path to a directory and calls
 * listDirectory, which lists the file-system roots or one directory's entries as icon-and-label
 * rows, with a leading ".." row below the roots. dispatchCommand resolves a chosen row against
 * currentDir: a directory is listed in place, while a file is stored in selectedPath and its full
 * path is sent to the listener as a command. readFile is a standalone helper that loads a chosen
 * file into memory.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

public class FileBrowser extends ChoiceList {
	private String fileUrlPrefix = "file:///";
	private String selectedPath;
	private String currentDir;
	private String filterPattern;
	private static Image fileIcon;
	private Widget listener;

	public FileBrowser(String title, String path, String filter, Widget l) {
		setButtonLabel((AnimatedImage) null, title);
		gradientColors = getBarColors();
		listener = l;
		setButtons(getOkButton(), getBackButton());
		// a path that does not end in '/' is reduced to its parent directory
		if (path != null && path.length() > 0 && path.charAt(path.length() - 1) != '/')
			path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
		listDirectory(path, filter);
	}

	public static String getFileName(String path) {
		if (path != null) {
			int n = path.lastIndexOf('/');
			if (n != -1 && n + 1 < path.length())
				return path.substring(n + 1);
		}
		return path;
	}

	public void listDirectory(String path, String filter) {
		if (filter == null)
			filter = "*";
		FileConnection c = null;
		Enumeration e;
		try {
			Vector list = new Vector();
			// At the roots no ".." row is added, since there is no parent to go up to.
			if (path == null || path.length() == 0 || path.equals(fileUrlPrefix)) {
				e = FileSystemRegistry.listRoots();
			} else {
				if (!path.startsWith(fileUrlPrefix))
					path = fileUrlPrefix + path;
				c = (FileConnection) Connector.open(path, Connector.READ);
				// The false argument leaves hidden files out of the listing.
				e = c.list(filter, false);
				list.addElement("..");
			}

			while (e.hasMoreElements())
				list.addElement((String) e.nextElement());

			// The icon strip is static, so it is loaded once and shared by every browser.
			if (fileIcon == null)
				fileIcon = UiUtil.createImages(new int[] { 37 }, "comm.pak")[0];

			Widget[] items = new Widget[list.size()];
			for (int i = 0; i < items.length; ++i) {
				String name = (String) list.elementAt(i);

				AnimatedImage icon = new AnimatedImage();
				// The strip holds two frames: frame 0 marks a directory and frame 1 a file.
				icon.setImageFrames(fileIcon, 2);
				if (isDirectory(name))
					icon.setFrameValue(0);
				else
					icon.setFrameValue(1);

				RichTextLabel label = new RichTextLabel(name);

				items[i] = createEntry(icon, label, width - getScrollBarWidth(), 0);
			}

			// Filter and directory are stored only after the listing succeeds, so a failed open
			// keeps the previous state and rows.
			filterPattern = filter;
			currentDir = path;
			setItems(0, items);
		} catch (Exception err) {
			DialogPanel.showMessage("無法開啟目錄！");
		} finally {
			// Any exception from closing is ignored, including when no connection was opened for a
			// root listing.
			try {
				c.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The label's first line is stored as object 0 so getEntryName can recover the entry name when
	 * the row is chosen.
	 */
	public static Widget createEntry(AnimatedImage image, RichTextLabel label, int width, int height) {
		Widget item = createIconTextItem(image, label, width, height);
		item.setObject(0, label.getFirstLine());
		return item;
	}

	public static String getEntryName(Widget item) {
		return (String) item.getObject(0);
	}

	public boolean dispatchCommand(Object cmd, Widget sender) {
		if (super.dispatchCommand(cmd, sender))
			return true;

		if (cmd instanceof Widget) {
			Widget item = (Widget) cmd;
			String name = getEntryName(item);
			if (name != null) {
				String path = name;
				if (currentDir != null) {
					if (path.endsWith(".."))
						path = currentDir.substring(0, currentDir.lastIndexOf('/', currentDir.length() - 2) + 1);
					else
						path = currentDir + path;
				}
				if (isDirectory(path)) {
					listDirectory(path, filterPattern);
				} else {
					selectedPath = path;
					clearBackComponent();
					if (listener != null)
						listener.dispatchCommand(path, this);
				}
			}
			// Any widget command is consumed, even one with no stored name.
			return true;
		}

		return false;
	}

	/**
	 * Directory entries end in '/', and ".." also counts as a directory so that choosing it
	 * relists.
	 */
	public boolean isDirectory(String path) {
		return path.charAt(path.length() - 1) == '/' || path.endsWith("..");
	}

	/**
	 * Returns null for a null path, a missing file, a file over the size limit, or any I/O error,
	 * since data stays null until the read completes.
	 */
	public static byte[] readFile(String path) {
		if (path == null)
			return null;

		FileConnection c = null;
		InputStream in = null;
		byte[] data = null;

		try {
			c = (FileConnection) Connector.open(path, Connector.READ);
			if (!c.exists())
				return null;

			in = c.openInputStream();
			int size = (int) c.fileSize();
			// files larger than 80 KB are refused
			if (size > 80 * 1024) {
				DialogPanel.showMessage("檔尺寸太大，不能讀取！");
				return null;
			}

			data = UiUtil.readStream(size, in);
		} catch (Exception e) {
		} finally {
			// The stream is closed before its connection, and each close error is ignored on its
			// own.
			try {
				in.close();
			} catch (Exception ex) {
			}

			try {
				c.close();
			} catch (Exception ex) {
			}
		}

		return data;
	}
}
