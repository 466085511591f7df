/*
 * Reads the store configuration from application properties once, at construction, and exposes it
 * through public fields and the static instance. MG_Impl selects the implementation type, and
 * MG_PRODUCTS is filtered against a fixed list of codes. Each kept product gets its buy and
 * catalog URIs and an enabled flag, all in parallel arrays. show() loads the store entries for the
 * app's language code, initializes the menu canvas and makes it the current display.
 */
package unnamed;

import game.MonkeyApp;

import java.util.Vector;

import multime.MultiME;

public final class PurchaseManager {
	// class private data
	private MenuCanvas menu		= null;
	private MoreGamesList store	= null;

	// class public data
	public MonkeyApp app		= null;

	public String[] products	= null;
	public String[] buyUris		= null;
	public String[] catUris		= null;

	public static boolean[] productEnabled = null;

	public boolean enabled		= false;
	public byte implType		= 0x00;

	public static PurchaseManager instance	= null;
	public static int productCount			= 0;

	static {
		MultiME.classLoaded("bm");
	}

	public PurchaseManager(MonkeyApp app) {
		instance = this;
		this.app = app;
		store = new MoreGamesList();
		menu = new MenuCanvas();
		loadConfig();
	}

	private void loadConfig() {
		String v;

		// A missing or "off" MG_Impl returns early, leaving enabled false and the product arrays
		// null; an unrecognized value does the same at the final else.
		if ((v = app.getAppProp("MG_Impl")) == null || v.equals("off")) {
			return;
		}

		// These checks ignore case, but the later "wap" test does not, so "WAP" sets implType 2
		// yet never disables any product.
		if (v.toLowerCase().equals("static")) {
			this.implType = 1;
		}
		else if (v.toLowerCase().equals("wap")) {
			this.implType = 2;
		}
		else if (v.toLowerCase().equals("wapstatic")) {
			this.implType = 3;
		}
		else {
			return;
		}

		this.products = parseProductList(app.getAppProp("MG_PRODUCTS"));

		if (this.products != null && this.products.length > 0) {
			productCount = this.products.length;
			this.enabled = true;
			this.buyUris = new String[this.products.length];
			this.catUris = new String[this.products.length];
			productEnabled = new boolean[this.products.length];

			for (int i = 0; i < this.products.length; ++i) {
				this.buyUris[i] = app.getAppProp("MG_BUYURI_" + this.products[i]);
				this.catUris[i] = app.getAppProp("MG_CATURI_" + this.products[i]);

				// trim possible spaces around URI
				if (this.buyUris[i] != null && this.catUris[i] != null) {
					this.buyUris[i] = this.buyUris[i].trim();
					this.catUris[i] = this.catUris[i].trim();
				}

				// include product to list when buy or catalog URI not empty or implementation is not plain wap
				if ((this.buyUris[i] == null ||
					this.buyUris[i].length() == 0) &&
					(this.catUris[i] == null ||
					this.catUris[i].length() == 0) &&
					v.equals("wap")) {
					// A product is disabled only when MG_Impl is exactly "wap" and both of its
					// URIs are null or empty.
					productEnabled[i] = false;
				}
				else {
					productEnabled[i] = true;
				}
			}
		}
		else {
			this.enabled = false;
		}
	}

	private static String[] productCodes = new String[]{"TET", "FFA", "BEJ", "BUR", "SMC", "LOG"};

	/**
	 * Splits on commas, trims each item and keeps only exact code matches, in order and with
	 * duplicates; for example "TET, XYZ,BEJ" gives {"TET","BEJ"}.
	 */
	private String[] parseProductList(String list) {
		if (list == null || list.equals("")) {
			return null;
		}

		String item;
		Vector tmp = new Vector();

		for (;;) {
			if (!(list.indexOf(',') != -1)) {
				break;
			}

			item = list.substring(0, list.indexOf(','));
			list = list.substring(list.indexOf(',') + 1);

			item = item.trim();
			for (int i = productCodes.length-1; i != -1; --i)
			{
				if (productCodes[i].equals(item)) 
				{
					tmp.addElement(item);
					break;
				}
			}
		}

		// The text after the last comma, or the whole string when there is no comma, is checked
		// the same way.
		item = list;

		item = item.trim();
		for (int i = productCodes.length-1; i != -1; --i)
		{
			if (productCodes[i].equals(item)) 
			{
				tmp.addElement(item);
				break;
			}
		}

		// The result can be empty when nothing matches, and loadConfig then leaves enabled false.
		String[] products = new String[tmp.size()];

		for (int i = 0; i < products.length; ++i) {
			products[i] = (String) tmp.elementAt(i);
		}

		return products;
	}

	public final void show() {
		store.loadEntries(app.getLanguageCode());
		this.menu.initialize();
		app.display.setCurrent(this.menu);
	}

	/**
	 * Restores every static field, including productCodes, to its class-load value.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
		productCodes = new String[]{"TET", "FFA", "BEJ", "BUR", "SMC", "LOG"};
		productEnabled = null;
		instance = null;
		productCount = 0;
	}

	public static void staticSuperCleaningRoutine() {
		productEnabled = null;
		instance = null;
		productCount = 0;
	}
}
