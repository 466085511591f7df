/*
 * Builds an ad screen for a Java ME game: it fetches documents, images and menu commands over HTTP
 * and renders them as form items and commands. The constructor reads application properties and
 * stores any credentials they carry. commandAction drives the flow, choosing between a login
 * request, a live ad request, a cached ad or resuming the game. Requests run on one worker thread,
 * and each response is dispatched by content type to text output, a binary document reader or a
 * binary stream of entries. Each entry has a header table, a content type and a length-limited
 * body, and is handed to an AdCallback. While a document is read, groupStack collects input fields
 * into submit groups, and commandList mirrors the commands so they can be hidden and restored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Serves as its own command listener and as the AdCallback that renders entries from binary
 * response streams.
 */
public final class AdForm extends Form implements AdStreamListener, AdCallback,
		CommandListener {
	/**
	 * Bytes that must open a menu-options stream; expectMarker compares them byte by byte. They
	 * are assigned in the static initializer and again in staticClinitSuperClone.
	 */
	public static byte[] menuOptionsMarker;
	/**
	 * Bytes that must open a stream of binary entries, checked in readBinaryBody.
	 */
	public static byte[] binaryResponsesMarker;
	/**
	 * Bytes that must open each entry inside a binary stream; an EOF while reading them ends the
	 * entry loop.
	 */
	public static byte[] contentMarker;
	/**
	 * Bytes that must open a binary document, checked in readDocument.
	 */
	public static byte[] binaryXhtmlMarker;
	public final FakeMIDlet midlet;
	/**
	 * Every HTTP request in sendRequest connects to this URL; the real target travels encoded in
	 * the Url request header.
	 */
	private String gatewayUrl;
	/**
	 * Receives entries from ad responses and serves as the completion callback when cached ads are
	 * synced.
	 */
	private AdCacheManager adHandler;
	private String distributorId;
	/**
	 * Screen size as width "x" height, e.g. "176x208", sent as DeviceInfo.
	 */
	private String deviceInfo;
	/**
	 * True when the AdCaching property is missing or unparseable.
	 */
	private boolean adCaching;
	/**
	 * When false, showAlert shows nothing and the title shows "Downloading" instead of the
	 * response code.
	 */
	private boolean debug;
	public String adUrl;
	private String loginUrl;
	/**
	 * Logged as TransactionID each time a cached ad renders successfully.
	 */
	public String transactionId;
	public String gameId;
	/**
	 * Guarded by this form's monitor in startWorker; at most one live worker at a time.
	 */
	private Thread loadThread;
	/**
	 * Must be set before start or commandAction runs, since both call it without a null check.
	 */
	public Exitable navigator;
	/**
	 * Mirrors the commands added through this class, so clearCommands and restoreCommands can hide
	 * and re-add them.
	 */
	private Vector commandList;
	/**
	 * Stack of FormSubmitCommand groups open while a document is read; set to null by
	 * finishDocument until resetDocument makes a new one.
	 */
	private Stack groupStack;
	public final Command clickCommand;
	public final Command gotoGameCommand;
	public final Command startGameCommand;
	public final Command exitCommand;
	public final Command continueCommand;
	private Image adImage;
	/**
	 * Each byte is the numeric suffix of a record name, e.g. byte 3 selects "AdCache3".
	 */
	private byte[] adCacheIds;
	private int adCacheIndex;
	/**
	 * Chooses the command shown after the last cached ad: Goto Game when true, Exit when false.
	 */
	private boolean fromGame;

	public AdForm(FakeMIDlet midlet) {
		// No title; setPageTitle and the command handlers set it later.
		super(null);
		this.groupStack = new Stack();
		this.adHandler = new AdCacheManager(this);
		this.clickCommand = new Command("Click", 4, 1);
		this.gotoGameCommand = new Command("Goto Game", 7, 1);
		this.startGameCommand = new Command("Start Game", 7, 1);
		this.exitCommand = new Command("Exit", 7, 1);
		this.continueCommand = new Command("Continue", 7, 1);
		this.commandList = new Vector();
		super.setCommandListener(this);
		this.midlet = midlet;
		this.gatewayUrl = midlet.getAppProperty("Gateway");
		this.gameId = midlet.getAppProperty("GameID");
		this.distributorId = midlet.getAppProperty("DistributorID");
		this.adUrl = midlet.getAppProperty("UrlAd");
		this.loginUrl = midlet.getAppProperty("UrlLogin");
		// Uses the form's own size, so the value depends on the screen when the form is built.
		this.deviceInfo = new StringBuffer().append(this.getWidth()).append(
				"x").append(this.getHeight()).toString();
		// A missing property gives null, whose toLowerCase throws inside parseFlag, which then
		// returns the default.
		this.adCaching = parseFlag(midlet.getAppProperty("AdCaching"), true);
		this.debug = parseFlag(midlet.getAppProperty("Debug"), false);
		final String userName = midlet.getAppProperty("UserName");
		final String hash = midlet.getAppProperty("PasswordHash");
		final String sub = midlet.getAppProperty("SubscriberID");
		// SubscriberID wins; SubID is read only when it is absent, and likewise PasswordHash
		// before Hash.
		String subId = sub;
		if (sub == null) {
			final String sub2 = midlet.getAppProperty("SubID");
			subId = sub2;
		}
		String passwordHash = hash;
		if (hash == null) {
			final String hash2 = midlet.getAppProperty("Hash");
			passwordHash = hash2;
		}
		try {
			// Credentials are copied into the auth and user stores only when writeToc reports
			// true.
			if (AdCacheManager.writeToc(userName, passwordHash, subId)) {
				saveCredentials(userName, subId, passwordHash);
			}
		} catch (RecordStoreException ex) {
			this.showError("Failed to save login information from JAD.");
		}
		// Default endpoints for any URL property the application leaves unset.
		if (this.adUrl == null) {
			this.adUrl = "http://www.adportal.example:8080/GetAd.ashx";
		}
		if (this.gatewayUrl == null) {
			this.gatewayUrl = "http://www.adportal.example:8080/Gateway.ashx";
		}
		if (this.loginUrl == null) {
			this.loginUrl = "http://www.adportal.example:8080/Login.ashx";
		}
	}

	/**
	 * Keeps commandList in step with the screen so restoreCommands can bring this command back.
	 */
	public void addCommand(final Command command) {
		super.addCommand(command);
		this.commandList.addElement(command);
	}

	/**
	 * Without caching, requests an ad for placement "en" that ends by showing Exit. With caching,
	 * a false result from loadCache logs TransactionID -1 and exits the app. Each branch returns
	 * on the first pass.
	 */
	public void start() {
		while (true) {
			if (!this.adCaching) {
				this.requestAd(false, "en",
						new CommandLifecycle(this, this.exitCommand));
				return;
			} else if (!AdCacheManager.loadCache(this, false)) {
				AdCacheManager.appendEntry("TransactionID", "-1");
				this.navigator.exitApp();
				this.midlet.notifyDestroyed();
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Reads the subscriber id from record 2 and the log from record 5 of the TOC store. The
	 * request runs on the worker thread, so the store is closed here before any response arrives.
	 */
	private void requestAd(final boolean cacheSize, final String placement,
			final AdCallback2 done) {
		RecordStore ts = null;
		try {
			ts = AdCacheManager.openTocStore(false);
			final String subscriberId = AdCacheManager.readString(ts, 2, null);
			final String log = AdCacheManager.readString(ts, 5, null);
			final StringBuffer params = this.buildRequestParams(cacheSize, placement,
					subscriberId, log);
			this.startAdRequest(this.adUrl, params.toString(), done);
		} catch (RecordStoreException ex) {
			this.showError("Failed to read SubscriberID/Log from recordstore");
		} finally {
			closeRecordStore(ts);
		}
	}

	public void showWelcome() {
		this.setTitle("AdPortal");
		this
				.append("Welcome to AdPortal where we bring you the best mobile applications, all for FREE. From time to time, this application will download ads so that we may continue to provide you this game for FREE. Downloading ads uses data access for which normal charges apply. Checkout www.adportal.example for full terms and conditions.");
		this.addCommand(this.startGameCommand);
	}

	/**
	 * Sends a GET, because requestUrl passes null post data.
	 */
	public void openUrl(final String url) {
		this.requestUrl(url, null);
	}

	public void requestUrl(final String url, final String postData) {
		this.startAdRequest(url, postData, null);
	}

	/**
	 * done is wrapped in a ChainedLifecycle and may be null, as for login and plain URL requests.
	 */
	private void startAdRequest(final String url, final String postData,
			final AdCallback2 done) {
		final AdFetchTask task = new AdFetchTask(this, url, postData);
		task.listener = new ChainedLifecycle(this, done);
		this.startWorker(task);
	}

	/**
	 * If a worker is still alive the new task is not queued; it is dropped.
	 */
	private void startWorker(final Runnable task) {
		synchronized (this) {
			if (this.loadThread == null || !this.loadThread.isAlive()) {
				(this.loadThread = new Thread(task)).start();
			}
		}
	}

	/**
	 * Commands from menu options are handled without clearing the form; every other command clears
	 * it first.
	 */
	public void commandAction(final Command c, final Displayable displayable) {
		if (MultiME.previewCommandAction(this, c, displayable)) {
			return;
		}
		if (c instanceof NamedCommand) {
			final NamedCommand nc = (NamedCommand) c;
			final String href = nc.payload;
			// The menu key is logged before the target is checked, so even ignored schemes are
			// recorded.
			AdCacheManager.appendEntry("MenuID", nc.key);
			if (href.startsWith("http:")) {
				// An http link with a non-empty target goes to the platform browser; one without a
				// target loads into this form.
				if (nc.target.length() > 0) {
					this.openPlatformRequest(href);
				} else {
					this.openUrl(href);
				}
				return;
			} else if (href.startsWith("tel:")) {
				this.openPlatformRequest(href);
				return;
			} else {
				return;
			}
		} else {
			this.deleteAll();
			if (c == this.startGameCommand) {
				this.removeCommand(this.startGameCommand);
				// Until the cache is complete, Start Game sends a login POST carrying only GameID;
				// its response entries can add Start Game back.
				if (!AdCacheManager.isCacheComplete()) {
					this.startAdRequest(this.loginUrl,
							new StringBuffer().append("GameID=").append(
									this.gameId).toString(), null);
				} else if (!this.adCaching) {
					// With caching off, a live ad for placement "st" is requested and ends by
					// offering Goto Game.
					this.requestAd(false, "st",
							new CommandLifecycle(this, this.gotoGameCommand));
				} else if (!AdCacheManager.loadCache(this, true)) {
					RecordStore ts = null;
					long minAdTtl = 0L;
					long timeLast = 0L;
					try {
						ts = AdCacheManager.openTocStore(false);
						minAdTtl = AdCacheManager.readLong(ts, 7, 0L);
						timeLast = AdCacheManager.readLong(ts, 6, 0L);
					} catch (RecordStoreException ex) {
					} finally {
						closeRecordStore(ts);
					}
					// Example: timeLast 1000 and minAdTtl 600000 resume the game with
					// TransactionID 0 as long as the clock reads below 601000; after that a sync
					// starts.
					if (timeLast + minAdTtl > new Date().getTime()) {
						AdCacheManager.appendEntry("TransactionID", "0");
						this.navigator.resumeApp();
						return;
					}
					this.setTitle("Downloading");
					// A non-interactive gauge with indefinite range (-1) in continuous running
					// mode (2) serves as a busy indicator.
					final Gauge g = new Gauge("Loading", false, -1, 2);
					g.setLayout(18947);
					this.append(g);
					this.append("Syncing with server.  Please wait.");
					// Asks the server for ads to cache; adHandler gets both the ad entries and the
					// completion call.
					this.requestAd(true, "mx", this.adHandler);
				}
			} else if (c == this.gotoGameCommand) {
				this.navigator.resumeApp();
			} else if (c == this.exitCommand) {
				this.navigator.exitApp();
			} else if (c == this.continueCommand) {
				this.showNextAd();
			}
			return;
		}
	}

	/**
	 * Only 404 and 500 are turned into errors; a 500 includes the body text. Every other status,
	 * including other errors, is parsed as content.
	 */
	public void onResponse(final int response, final String contentType,
			final String url, final InputStream is) throws Exception {
		switch (response) {
		case 404: {
			throw new Exception("404: File Not Found");
		}
		case 500: {
			throw new Exception("500: Internal Server Error.\n"
					+ new String(readAll(is)));
		}
		default: {
			this.handleResponse(contentType, is);
			break;
		}
		}
	}

	/**
	 * Builds form-encoded parameters in a fixed order, leaving out any null value. Example start:
	 * "Version=3.0&AdCaching=true&GamePlacement=mx&GameID=...".
	 */
	private StringBuffer buildRequestParams(final boolean adCache,
			final String placement, final String subscriberId, final String log) {
		final StringBuffer params = new StringBuffer();
		appendQueryParam(params, "Version", "3.0");
		appendQueryParam(params, "AdCaching",
				new StringBuffer().append(adCache).append("").toString());
		appendQueryParam(params, "GamePlacement", placement);
		appendQueryParam(params, "GameID", this.gameId);
		appendQueryParam(params, "DistributorID", this.distributorId);
		appendQueryParam(params, "DeviceInfo", this.deviceInfo);
		appendQueryParam(params, "Microedition.jtwi.version", System
				.getProperty("microedition.jtwi.version"));
		appendQueryParam(params, "SubscriberID", subscriberId);
		appendQueryParam(params, "Log", log);
		// Passing null asks for content types across all protocols; the list is joined with
		// spaces, so "audio/midi video/mpeg" is sent as "audio%2Fmidi%20video%2Fmpeg".
		final String[] types = Manager.getSupportedContentTypes(null);
		if (types != null) {
			final StringBuffer allTypes = new StringBuffer(10 * types.length);
			for (int i = 0; i < types.length; ++i) {
				final String supportedContentType = types[i];
				if (supportedContentType != null) {
					if (allTypes.length() > 0) {
						allTypes.append(' ');
					}
					allTypes.append(supportedContentType);
				}
			}
			appendQueryParam(params, "supported", allTypes.toString());
		}
		return params;
	}

	/**
	 * Called once per entry of a binary stream. Login data in the entry header is stored first,
	 * then the body is handled by its content type.
	 */
	public void onResponse(final Hashtable header, final String contentType,
			final long contentLength, final InputStream in) throws IOException {
		final String userName = (String) header.get("UserName");
		final String hash = (String) header.get("PasswordHash");
		final String subscriberId = (String) header.get("SubscriberID");
		try {
			if (AdCacheManager.writeToc(userName, hash, subscriberId)) {
				// A login entry with credentials brings back the Start Game command removed when
				// it was pressed.
				this.addCommand(this.startGameCommand);
				saveCredentials(userName, subscriberId, hash);
				saveGameId(this.gameId);
			}
		} catch (RecordStoreException ex) {
			// Record-store failures are rethrown unchecked with the original text added.
			throw new RuntimeException(new StringBuffer().append(
					"Failed to save login information.\n\n").append(
					ex.toString()).toString());
		}
		if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
			this.readDocument(new DataInputStream(in));
		} else if (contentType.startsWith("image/")) {
			// The image is only held here; readElement cases 2 and 3 take it from adImage and
			// clear it.
			this.adImage = Image.createImage(in);
		} else if (contentType.equals("application/vnd.hovr.menu+options")) {
			this.readMenuOptions(new DataInputStream(in));
		} else {
			throw new IOException(new StringBuffer().append(
					"Uknown content type: ").append(contentType).toString());
		}
	}

	/**
	 * Dropping the stack ends all groups; resetDocument makes a new one before the next document.
	 */
	private void finishDocument() {
		this.groupStack = null;
		this.append("\n\n.");
	}

	/**
	 * An unmatched group close is ignored rather than failing.
	 */
	private void popGroup() {
		if (!this.groupStack.isEmpty()) {
			this.groupStack.pop();
		}
	}

	private void pushContainer(final String groupName, final String action) {
		this.groupStack.addElement(new FormSubmitCommand(this, groupName,
				action));
	}

	private void appendImage(final Image icon) {
		this.append(icon);
	}

	/**
	 * Appearance 1 is a hyperlink; selecting it fires clickCommand, which the LinkCommand handles
	 * with the given href and target.
	 */
	private void appendAdImage(final Image icon, final String href,
			final String target) {
		final ImageItem item = new ImageItem(null, icon, 0, null, 1);
		item.setDefaultCommand((Command) (this.clickCommand));
		item.setItemCommandListener(new LinkCommand(this, href, target));
		this.append(item);
	}

	/**
	 * Fields outside any group are shown but not collected for submission.
	 */
	private void addToGroup(final Element node) {
		if (!this.groupStack.isEmpty()) {
			((FormSubmitCommand) this.groupStack.peek()).addElement(node);
		}
	}

	/**
	 * Adds one entry per index, passing value[i], no image and button[i], so both arrays need the
	 * same length; the group is then shown and registered with the open group.
	 */
	private void appendChoice(final String name, final String[] button,
			final String[] value) {
		final ValueChoiceGroup cg = new ValueChoiceGroup(name);
		for (int i = 0; i < button.length; ++i) {
			cg.appendWithValue(value[i], null, button[i]);
		}
		this.append(cg);
		this.addToGroup(cg);
	}

	/**
	 * A hidden name/value pair: it is never displayed and is kept only if a group is open.
	 */
	private void appendEntry(final String key, final String value) {
		this.addToGroup(new NameValuePair(key, value));
	}

	/**
	 * A negative maxLength means 255; constraint 65536 is the password modifier, so input is
	 * masked.
	 */
	private void appendButton(final String name, final String value,
			final int maxLength) {
		final NamedTextField field = new NamedTextField(name, value,
				maxLength >= 0 ? maxLength : 255, 65536);
		this.append(field);
		this.addToGroup(field);
	}

	/**
	 * Appearance 2 shows a button; inside a group, clicking it goes to the group on top of the
	 * stack, otherwise the text is inert.
	 */
	private void appendText(final String text) {
		final Item item = new StringItem(null, text, 2);
		if (!this.groupStack.isEmpty()) {
			item
					.setDefaultCommand((Command) (this.clickCommand));
			item.setItemCommandListener((FormSubmitCommand) this.groupStack
					.peek());
		}
		this.append(item);
	}

	/**
	 * Same as appendButton but with constraint 0, so any text is shown in the clear.
	 */
	private void appendLink(final String name, final String value,
			final int maxLength) {
		final NamedTextField field = new NamedTextField(name, value,
				maxLength >= 0 ? maxLength : 255, 0);
		this.append(field);
		this.addToGroup(field);
	}

	private void appendBreak() {
		final Item item = new StringItem(null, " \n");
		item.setLayout(16897);
		this.append(item);
	}

	/**
	 * Empty: readBinaryBody calls begin before and commit after the entries, and this form renders
	 * each entry as it arrives.
	 */
	public void commit() {
	}

	public void begin() {
	}

	/**
	 * Must run before elements are read, since the group methods dereference groupStack.
	 */
	private void resetDocument() {
		this.groupStack = new Stack();
		this.deleteAll();
	}

	private void appendStyledText(final int fontColor, final byte fontStyle,
			final byte size, final String face, final String text) {
		final StringItem i = new StringItem(null, text);
		applyFont(i, fontStyle, size, face);
		this.append(i);
	}

	/**
	 * Size 1 maps to small (8), 3 to large (16), anything else to medium (0). MONOSPACE and
	 * PROPORTIONAL pick those faces, anything else the system face. Only the low three style bits
	 * (bold 1, italic 2, underline 4) are kept, so 0x0B gives bold italic.
	 */
	private static void applyFont(final StringItem i, final byte fontStyle,
			final byte size, final String face) {
		int sz;
		switch (size) {
		case 1: {
			sz = 8;
			break;
		}
		case 3: {
			sz = 16;
			break;
		}
		default: {
			sz = 0;
			break;
		}
		}
		int ff = 0;
		if (face.equals("MONOSPACE")) {
			ff = 32;
		} else if (face.equals("PROPORTIONAL")) {
			ff = 64;
		}
		i.setFont(Font.getFont(ff, (int) (fontStyle & 7), sz));
	}

	private void appendStyledLink(final int fontColor, final byte fontStyle,
			final byte size, final String face, final String text,
			final String href, final String target) {
		final StringItem item = new StringItem(null, text, 1);
		item.setDefaultCommand((Command) (this.clickCommand));
		item.setItemCommandListener(new LinkCommand(this, href, target));
		applyFont(item, fontStyle, size, face);
		this.append(item);
	}

	/**
	 * A null or empty title clears the title bar instead of showing an empty one.
	 */
	private void setPageTitle(final String title) {
		if (title == null || title.length() == 0) {
			super.setTitle((String) null);
		} else {
			super.setTitle(title);
		}
	}

	/**
	 * Removes via super so commandList keeps every entry, ready for restoreCommands.
	 */
	public void clearCommands() {
		for (int i = 0; i < this.commandList.size(); ++i) {
			super.removeCommand((Command) this.commandList.elementAt(i));
		}
	}

	/**
	 * Resets the cursor to the first id and shows that ad at once; the array needs at least one
	 * byte.
	 */
	public void setAdData(final byte[] stringList, final boolean lastAdShown) {
		this.adCacheIds = stringList;
		this.adCacheIndex = 0;
		this.fromGame = lastAdShown;
		this.showNextAd();
	}

	/**
	 * Layout: document marker, UTF title, one int that is read and discarded, then elements until
	 * end of stream.
	 */
	private void readDocument(final DataInputStream in) throws IOException {
		this.resetDocument();
		expectMarker(in, AdForm.binaryXhtmlMarker);
		this.setPageTitle(in.readUTF());
		in.readInt();
		while (this.readElement(in)) {
		}
		this.finishDocument();
	}

	private boolean readElement(final DataInputStream in) throws IOException {
		// A single id byte; end of stream here is the normal end of the document.
		final int elementId = in.read();
		if (elementId == -1) {
			return false;
		}
		switch (elementId) {
		case 0: {
			// Java evaluates arguments left to right, so the stream order is color int, style
			// byte, size byte, face and text.
			this.appendStyledText(in.readInt(), in.readByte(), in.readByte(),
					in.readUTF(), in.readUTF());
			break;
		}
		case 1: {
			// Same fields as styled text, followed by href and target.
			this.appendStyledLink(in.readInt(), in.readByte(), in.readByte(),
					in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
			break;
		}
		case 2: {
			// The image arrives as a nested binary entry, which onResponse stores in adImage
			// before it is appended.
			readBinaryEntry(in, this);
			this.appendImage(this.adImage);
			this.adImage = null;
			break;
		}
		case 3: {
			// The nested image entry comes before the href and target strings.
			readBinaryEntry(in, this);
			final Image tmp = this.adImage;
			this.appendAdImage(tmp, in.readUTF(), in.readUTF());
			this.adImage = null;
			break;
		}
		case 4: {
			this.appendBreak();
			break;
		}
		case 5: {
			// Opens a submit group from a name and an action string.
			this.pushContainer(in.readUTF(), in.readUTF());
			break;
		}
		case 6: {
			this.popGroup();
			break;
		}
		case 7: {
			// Name then value, kept only in the open group.
			this.appendEntry(in.readUTF(), in.readUTF());
			break;
		}
		case 8: {
			// Name, initial value, then max length, where a negative length means 255.
			this.appendLink(in.readUTF(), in.readUTF(), in.readInt());
			break;
		}
		case 9: {
			this.appendButton(in.readUTF(), in.readUTF(), in.readInt());
			break;
		}
		case 10: {
			// Name, count, then count pairs of UTF strings; a count of zero gives an empty group.
			int index = 0;
			final String name = in.readUTF();
			final int choiceCount = in.readInt();
			if (choiceCount < 0) {
				throw new IOException(
						"Input binary is not valid.  InputChoiceCount must be a positive number.");
			}
			final String[] button = new String[choiceCount];
			final String[] value = new String[choiceCount];
			for (int i = 0; i < choiceCount; ++i) {
				button[index] = in.readUTF();
				value[index] = in.readUTF();
				++index;
			}
			this.appendChoice(name, value, button);
			break;
		}
		case 11: {
			this.appendText(in.readUTF());
			break;
		}
		// An unknown id aborts the whole document with an IOException.
		default: {
			throw new IOException(new StringBuffer().append(
					"Input binary is not valid.  Invalid Element ").append(
					elementId).toString());
		}
		}
		return true;
	}

	/**
	 * Each record is key, type byte, priority byte, url, target and label. EOF ends the loop,
	 * including one in mid-record, which drops that partial record.
	 */
	public void readMenuOptions(final DataInputStream in) throws IOException {
		expectMarker(in, AdForm.menuOptionsMarker);
		try {
			while (true) {
				final String key = in.readUTF();
				byte type = in.readByte();
				byte priority = in.readByte();
				final String url = in.readUTF();
				final String target = in.readUTF();
				final String label = in.readUTF();
				// -1 selects defaults: type 8 (an item command) and priority 5.
				if (type == -1) {
					type = 8;
				}
				if (priority == -1) {
					priority = 5;
				}
				final NamedCommand cmd = new NamedCommand(key, type, priority,
						url, target, label);
				this.addCommand((Command) cmd);
			}
		} catch (EOFException ex) {
		}
	}

	private static void readBinaryStream(final InputStream in,
			final AdCallback handler) throws IOException {
		readBinaryBody(new DataInputStream(in), handler);
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the request can be served, so
	 * the app is destroyed then.
	 */
	void openPlatformRequest(final String url) {
		try {
			if (this.midlet.platformRequest(url)) {
				this.midlet.notifyDestroyed();
			}
		} catch (ConnectionNotFoundException ex) {
			this.showException((Exception) ex);
		}
	}

	/**
	 * text/plain is appended as text. Both response types go through readBinaryStream with this
	 * form as handler, while ad responses go to adHandler. A bare binary document is read
	 * directly.
	 */
	private void handleResponse(final String contentType,
			final InputStream in) throws IOException {
		if (contentType == null) {
			throw new RuntimeException("Http Content-Type is not valid.  ");
		}
		if (contentType.startsWith("text/plain")) {
			this.append(new String(readAll(in)));
		} else if (contentType.equals("application/vnd.hovr.responses")) {
			readBinaryStream(in, this);
		} else if (contentType
				.equals("application/vnd.hovr.binary+xhtml+response")) {
			readBinaryStream(in, this);
		} else if (contentType.equals("application/vnd.hovr.ad+response")) {
			readBinaryStream(in, this.adHandler);
		} else if (contentType.equals("application/vnd.hovr.binary+xhtml")) {
			this.readDocument(new DataInputStream(in));
		} else {
			throw new RuntimeException(new StringBuffer().append(
					"Http Content-Type is not valid.  ").append(contentType)
					.toString());
		}
	}

	/**
	 * Offers Exit and a Help menu command of type 8 whose target makes commandAction open the page
	 * in the platform browser.
	 */
	public void showNetworkError() {
		this.setTitle("Error");
		this.deleteAll();
		this.append("Please allow network access.");
		this.addCommand(this.exitCommand);
		this.addCommand(new NamedCommand(null, 8, 1,
				"http://adportal.example/Phone/help.asp", "_blank", "Help"));
	}

	public void removeCommand(final Command cmd) {
		super.removeCommand(cmd);
		this.commandList.removeElement(cmd);
	}

	/**
	 * Re-adds every mirrored command; adding one already on screen has no effect.
	 */
	public void restoreCommands() {
		for (int i = 0; i < this.commandList.size(); ++i) {
			super.addCommand((Command) this.commandList.elementAt(i));
		}
	}

	public void showException(final Exception ex) {
		this.showError(ex.toString());
	}

	private void showError(final String text) {
		this.showAlert("Error", text);
	}

	/**
	 * Only shown in debug mode. Timeout -2 keeps the alert until dismissed, after which this form
	 * returns.
	 */
	public void showAlert(final String title, final String text) {
		if (this.debug) {
			final Alert alert = new Alert(title, text, null, AlertType.ERROR);
			alert.setTimeout(-2);
			FakeDisplay.getDisplay(this.midlet).setCurrent(alert, this);
		}
	}

	/**
	 * Example with ids {4,7}: the first call loads AdCache4 and leaves Continue; the second loads
	 * AdCache7 and, as the index reaches 2, offers Goto Game or Exit.
	 */
	private void showNextAd() {
		final String id = new StringBuffer().append("AdCache").append(
				this.adCacheIds[this.adCacheIndex]).toString();
		final byte[] data = AdCacheManager.loadFromStore(this, id);
		Command tmpCmd = this.continueCommand;
		if (++this.adCacheIndex >= this.adCacheIds.length) {
			if (this.fromGame) {
				tmpCmd = this.gotoGameCommand;
			} else {
				tmpCmd = this.exitCommand;
			}
		}
		// Continue is removed first so the finally block never adds it twice.
		this.removeCommand(this.continueCommand);
		this.setTitle("Loading");
		try {
			if (data != null) {
				this.readDocument(new DataInputStream(new ByteArrayInputStream(
						data)));
				// TransactionID is logged only after the ad rendered without error.
				AdCacheManager.appendEntry("TransactionID", this.transactionId);
			} else {
				throw new Exception(new StringBuffer().append("Failed to load ad from record store: ").append(id).toString());
			}
		} catch (Exception ex) {
			this.showException(ex);
		} finally {
			// The chosen command is added even when loading failed, so the user can always move
			// on.
			this.addCommand((Command)tmpCmd);
		}
	}

	public void handleFailure(final Exception ex) {
		// A SecurityException means network access was refused, so the network help screen
		// replaces the error.
		if (ex instanceof SecurityException) {
			this.showNetworkError();
		} else {
			this.showException(ex);
			this.addCommand(this.gotoGameCommand);
		}
	}

	/**
	 * Repeats the static initializer's work, rebuilding all four marker arrays.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("b");
		AdForm.menuOptionsMarker = new byte[] { 77, 101, 110, 117, 79, 112,
				116, 105, 111, 110, 115 };
		AdForm.binaryResponsesMarker = new byte[] { 66, 105, 110, 97, 114, 121,
				82, 101, 115, 112, 111, 110, 115, 101, 115 };
		AdForm.contentMarker = new byte[] { 67, 111, 110, 116, 101, 110, 116 };
		AdForm.binaryXhtmlMarker = new byte[] { 66, 105, 110, 97, 114, 121, 88,
				72, 84, 77, 76 };
	}

	public static void staticSuperCleaningRoutine() {
	}

	static {
		// The markers must be set before any stream is parsed, since expectMarker reads their
		// lengths.
		MultiME.classLoaded("b");
		AdForm.menuOptionsMarker = new byte[] { 77, 101, 110, 117, 79, 112,
				116, 105, 111, 110, 115 };
		AdForm.binaryResponsesMarker = new byte[] { 66, 105, 110, 97, 114, 121,
				82, 101, 115, 112, 111, 110, 115, 101, 115 };
		AdForm.contentMarker = new byte[] { 67, 111, 110, 116, 101, 110, 116 };
		AdForm.binaryXhtmlMarker = new byte[] { 66, 105, 110, 97, 114, 121, 88,
				72, 84, 77, 76 };
	}

	/**
	 * Example: ("GameID", "a b") on an empty buffer gives "GameID=a%20b"; a later pair is preceded
	 * by '&'.
	 */
	public static final void appendQueryParam(final StringBuffer params,
			final String key, final String value) {
		if (value == null) {
			return;
		}
		if (params.length() > 0) {
			params.append('&');
		}
		appendEncoded(key, params);
		final StringBuffer append = params.append('=');
		appendEncoded(value, append);
	}

	/**
	 * Writes the id to record 1 of the game-id store; record-store errors are ignored.
	 */
	private static void saveGameId(final String id) {
		RecordStore ts = null;
		try {
			ts = MultiME.openRecordStore("hovrgameid", true, "b");
			AdCacheManager.writeString(ts, 1, id);
		} catch (RecordStoreException ex) {
		} finally {
			closeRecordStore(ts);
		}
	}

	/**
	 * The auth record is "subscriberId, hash", e.g. "S1, H", and a null part appears as "null".
	 * The first store is closed before the user store opens, so finally only closes the second.
	 */
	private static void saveCredentials(final String userName,
			final String subscriberId, final String hash) {
		RecordStore ts = null;
		try {
			ts = MultiME.openRecordStore("hovrauth", true, "b");
			AdCacheManager.writeString(ts, 1, new StringBuffer().append(
					subscriberId).append(", ").append(hash).toString());
			ts.closeRecordStore();
			ts = MultiME.openRecordStore("hovruser", true, "b");
			AdCacheManager.writeString(ts, 1, userName);
		} catch (RecordStoreException ex) {
		} finally {
			closeRecordStore(ts);
		}
	}

	/**
	 * Opens the gateway URL and sends the target link as an encoded Url header, using POST when
	 * postData is given and GET otherwise. Status 100 means the gateway wraps a full HTTP reply in
	 * the body, and a 301, 302 or 307 repeats the request with the Location value. Any Throwable
	 * is rethrown unchanged.
	 */
	public static final void sendRequest(final AdForm callback,
			final AdStreamListener listener, final String link,
			final String postData) {
		try {
			HttpConnection connection = null;
			LimitedInputStream limitedIs = null;
			OutputStream postOut = null;
			String newLocation = null;
			int connectMode = 1;
			String method = "GET";
			if (postData != null) {
				connectMode = 3;
				method = "POST";
			}
			try {
				callback.setTitle("Connecting...");
				// Mode 1 is read only and 3 is read-write, which the POST body needs; true asks
				// for timeout exceptions.
				connection = (HttpConnection) Connector.open(callback.gatewayUrl,
						connectMode, true);
				callback.setTitle("Sending...");
				connection.setRequestMethod(method);
				final StringBuffer header = new StringBuffer();
				appendEncoded(link, header);
				MultiME.out.println(link);
				MultiME.out.println(postData);
				connection.setRequestProperty("Url", header.toString());
				if (postData != null) {
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					(postOut = ((HttpConnection) connection).openOutputStream())
							.write(postData.getBytes());
				}
				// Asking for the response code sends the request and any body written above.
				final int response = connection.getResponseCode();
				final long contentLength = connection.getLength();
				if (callback.debug) {
					callback.setTitle(new StringBuffer().append("Response: ")
							.append(response).toString());
				} else {
					callback.setTitle("Downloading");
				}
				switch (response) {
				case 100: {
					// the real status line and headers follow in the body
					final int bufSize = 50;
					final InputStream is = connection.openInputStream();
					limitedIs = new LimitedInputStream(is, contentLength);
					final InputStreamReader reader = new InputStreamReader(
							(InputStream) limitedIs);
					int c = 0;
					final Hashtable header2 = new Hashtable();
					final StringBuffer buf = new StringBuffer(bufSize);
					int statusCode = 100;
					boolean readingStatusCode = true;
					// Lines end at '\n' (10) and a '\r' stays in buf, so a blank "\r" line has
					// length 1 and ends the headers.
					while ((c = reader.read()) != -1) {
						if (c != 10) {
							buf.append((char) c);
						} else {
							if (buf.length() <= 1) {
								break;
							}
							String line;
							if (readingStatusCode) {
								int firstStart = 0;
								int firstEnd = 0;
								readingStatusCode = false;
								line = buf.toString();
								buf.setLength(0);
								// For "HTTP/1.1 200 OK" the code is the text between the first and
								// second spaces, 200; any parse failure is an invalid status.
								firstStart = line.indexOf(32);
								firstEnd = line.indexOf(32, firstStart + 1);
								try {
									statusCode = Integer.parseInt(line.substring(
											firstStart + 1, firstEnd));
								} catch (Exception ex2) {
									throw new IOException("Invalid HTTP Status");
								}
							} else {
								line = buf.toString();
								buf.setLength(0);
								// Splits on the first ':' and trims both sides, which also drops a
								// trailing '\r'; lines without a name before a colon are skipped.
								final int sep = line.indexOf(58);
								if (sep > 0) {
									header2.put(line.substring(0, sep).trim(),
											line.substring(sep + 1).trim());
								}
							}
						}
					}
					// An inner Content-Length caps the body further inside the outer length limit.
					final String bodyLengthStr = (String) header2
							.get("Content-Length");
					if (bodyLengthStr != null) {
						long bodyLength;
						try {
							bodyLength = Long.parseLong(bodyLengthStr);
						} catch (Exception ex) {
							throw new Exception("Content-Length invalid");
						}
						limitedIs = new LimitedInputStream(limitedIs, bodyLength);
					}
					// Passes the inner status and Content-Type, not those of the gateway reply.
					listener.onResponse(statusCode, (String) header2
							.get("Content-Type"), link, (InputStream) limitedIs);
					break;
				}
				case 301:
				case 302:
				case 307: {
					// The redirect is only recorded here and followed after finally has closed
					// this connection.
					newLocation = connection.getHeaderField("Location");
					if (newLocation == null) {
						throw new Exception("Location Missing");
					}
					break;
				}
				default: {
					// The body is capped at the length the connection reports.
					limitedIs = new LimitedInputStream(connection
							.openInputStream(), contentLength);
					listener.onResponse(response, ((ContentConnection) connection)
							.getType(), link, (InputStream) limitedIs);
					break;
				}
				}
			} finally {
				// Closed body first and connection last; the helpers swallow close errors so one
				// cannot mask another.
				closeOutputStream(postOut);
				closeInputStream(limitedIs);
				closeConnection(connection);
			}

			if (newLocation != null) {
				callback.setTitle("Redirecting");
				// The follow-up request reuses the same listener and postData, with the Location
				// value as the new link.
				sendRequest(callback, listener, newLocation, postData);
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/** Throws the given throwable without having to declare it. */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			final Throwable thrown) throws T {
		// The cast to T is unchecked, so nothing is cast at run time and the original object is
		// thrown; the return type only lets callers write throw.
		throw (T) thrown;
	}

	private static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}

	private static void closeInputStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

	}

	private static void closeOutputStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each byte becomes one char; used only to show the expected marker in an error message.
	 */
	private static void appendBytes(final byte[] array, final StringBuffer sb) {
		for (int i = 0; i < array.length; ++i) {
			sb.append((char) array[i]);
		}
	}

	/**
	 * Keeps ASCII letters, digits and '.'; other chars are UTF-8 encoded as %XX bytes. Example:
	 * 'é' (0xE9) gives 0xC0|3 and 0x80|0x29, i.e. "%C3%A9", and a space gives "%20".
	 */
	private static void appendEncoded(final String value, final StringBuffer sb) {
		for (int valueLen = value.length(), i = 0; i < valueLen; ++i) {
			final char c = value.charAt(i);
			if (isUnreserved(c) || c == '.') {
				sb.append(c);
			} else if (c < 0x80) {
				appendPercent(c, sb);
			} else if (c < 0x800) {
				appendPercent(0xC0 | (c >> 6), sb);
				appendPercent(0x80 | (c & 0x3F), sb);
			} else {
				appendPercent(0xE0 | (c >> 12), sb);
				appendPercent(0x80 | ((c >> 6) & 0x3F), sb);
				appendPercent(0x80 | (c & 0x3F), sb);
			}
		}
	}

	/**
	 * Writes two uppercase hex digits of the low byte, e.g. 0x2F becomes "%2F".
	 */
	private static void appendPercent(final int b, final StringBuffer sb) {
		final String digits = "0123456789ABCDEF";
		sb.append('%');
		sb.append(digits.charAt((b >> 4) & 0xF));
		sb.append(digits.charAt(b & 0xF));
	}

	private static boolean isUnreserved(final char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9');
	}

	/**
	 * Takes the remainder of |nextInt()| by max; max must be non-zero.
	 */
	public static int randomInt(final Random rnd, final int max) {
		return Math.abs(rnd.nextInt()) % max;
	}

	/**
	 * commit is not reached if parsing throws, so a handler sees begin without commit on failure.
	 */
	private static void readBinaryBody(final DataInputStream in,
			final AdCallback handler) throws IOException {
		handler.begin();
		expectMarker(in, AdForm.binaryResponsesMarker);
		while (readBinaryEntry(in, handler)) {
		}
		handler.commit();
	}

	/**
	 * Compares case-insensitively: "TRUE" gives true, while "yes" or null give defValue.
	 */
	public static boolean parseFlag(final String flag, final boolean defValue) {
		try {
			final String lowerCase = flag.toLowerCase();
			final String s = lowerCase;
			if (s.equals("true")) {
				return true;
			} else if (s.equals("false")) {
				return false;
			} else {
				return defValue;
			}
		} catch (Exception ex) {
			return defValue;
		}
	}

	/**
	 * Layout: entry marker, UTF key/value pairs ended by an empty key, UTF content type, a long
	 * length, then the body. Only an EOF while reading the marker ends the stream normally.
	 */
	private static boolean readBinaryEntry(final DataInputStream in,
			final AdCallback handler) throws IOException {
		try {
			expectMarker(in, AdForm.contentMarker);
		} catch (EOFException ex) {
			return false;
		}
		final Hashtable header = new Hashtable();
		String headerKey = null;
		while ((headerKey = in.readUTF()).length() > 0) {
			final String headerValue = in.readUTF();
			header.put(headerKey, headerValue);
		}
		final String contentType = in.readUTF();
		final long contentLength = in.readLong();
		final LimitedInputStream eis = new LimitedInputStream(in, contentLength);
		handler.onResponse(header, contentType, contentLength,
				(InputStream) eis);
		// Skips what the handler left unread so the next entry starts aligned; e.g. length 100
		// with 60 read skips 40, and a short skip throws.
		if (eis.bytesRead < contentLength) {
			final long tmpLength = contentLength - eis.bytesRead;
			final long n = in.skip(tmpLength);
			if (n != tmpLength) {
				throw new IOException(new StringBuffer().append("Fail to read ")
						.append(contentLength).append(
								" bytes from the Content Body.").toString());
			}
		}
		return true;
	}

	/**
	 * Reads exactly marker.length bytes; a mismatch throws a RuntimeException, while an EOF
	 * surfaces as EOFException from readByte.
	 */
	private static void expectMarker(final DataInputStream in,
			final byte[] marker) throws IOException {
		for (int i = 0; i < marker.length; ++i) {
			final int b = in.readByte();
			if (b != marker[i]) {
				final StringBuffer sb = new StringBuffer();
				sb
						.append(
								"Input stream contains invalid characters.  Expected to read ");
				appendBytes(marker, sb);
				throw new RuntimeException(sb.toString());
			}
		}
	}

	private static byte[] readAll(final InputStream is) throws IOException {
		final byte[] tmpStorage = new byte[1024];
		final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		int read;
		// Reads 1024-byte chunks until read returns zero or -1.
		while ((read = is.read(tmpStorage)) > 0) {
			bytesOut.write(tmpStorage, 0, read);
		}
		return bytesOut.toByteArray();
	}

	/**
	 * Fills buf until it is full or read returns zero or -1, and returns the total, which can be
	 * short; e.g. reads of 4 then 6 into a 10-byte buffer return 10.
	 */
	public static int readFully(final InputStream is, final byte[] buf)
			throws IOException {
		int totalRead;
		int read;
		for (totalRead = 0; (read = is.read(buf, totalRead, buf.length
				- totalRead)) > 0
				&& (totalRead += read) != buf.length;) {
		}
		return totalRead;
	}

	/**
	 * Accepts null and swallows close errors, so finally blocks can always call it.
	 */
	public static final void closeRecordStore(final RecordStore ts) {
		if (ts != null) {
			try {
				ts.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
