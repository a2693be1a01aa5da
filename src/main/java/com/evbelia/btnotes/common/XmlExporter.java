/*
 * Converts the notes database to and from XML. Export walks folders and talks through an Android
 * XmlSerializer, writing each talk with its paragraphs and each paragraph's tags, images, text,
 * comment and verse references. Import parses the XML into a DOM and creates or updates the
 * ActiveAndroid rows. An absent reference is written as the literal string "null", and import
 * turns that string back into null, so both sides must keep the convention. Emoji are written as
 * HTML decimal entities and decoded to Unicode on import. Wherever both appear, folders are
 * written and read before talks, because a talk finds its folder by uuid.
 */
package com.evbelia.btnotes.common;

import android.util.Xml;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Image;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Tag;
import com.evbelia.btnotes.model.TagParagraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.btnotes.model.Verse;
import com.vdurmont.emoji.EmojiParser;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds no state: every method is static and works only on the serializer or DOM node it is given,
 * plus the database.
 */
public class XmlExporter {
		
	/**
	 * Writes the whole database under a "db" root that carries serverCounter; importDB in sync
	 * mode later compares this value with the local counter. The writer stays owned by the caller
	 * and is not closed here.
	 */
	public static void exportDB(Writer writer, long serverCounter) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();	
		serializer.setOutput(writer);
		// The declaration names UTF-8, so the writer passed in must really encode UTF-8.
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "db"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "serverCounter", Long.toString(serverCounter)); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Folders go first so that on import each talk's folder uuid refers to an already saved
		// folder.
		generateFolders(serializer);
		generateTalks(serializer);
			
		serializer.endTag("", "db"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.endDocument();
	}	
	
	private static void generateFolders(XmlSerializer serializer) throws Exception {
		// Ordering by Id gives a stable output order, the primary key order.
		List<Folder> folders = new Select().from(Folder.class).orderBy("Id").execute(); //$NON-NLS-1$		
		serializer.startTag("","folders"); //$NON-NLS-1$ //$NON-NLS-2$
		for (Folder folder : folders) {
			generateFolder(serializer, folder);
		}		
		serializer.endTag("","folders"); //$NON-NLS-1$ //$NON-NLS-2$
	}	
	
	/**
	 * Exports one folder subtree under a "folderexp" root, which importFile recognises: first the
	 * folder and all its descendants, then the talks of every collected folder.
	 */
	public static void exportFolder(Writer writer, Folder parent) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();	
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "folderexp"); //$NON-NLS-1$ //$NON-NLS-2$
		
		serializer.startTag("", "folders"); //$NON-NLS-1$ //$NON-NLS-2$
		List<Folder> folderList = new ArrayList<Folder>();
		// The list is filled in the same order the folders are written, so the talks section
		// follows the folder order; the returned list is the same object.
		folderList = generateFolderRecursive(serializer, parent, folderList);
		serializer.endTag("", "folders"); //$NON-NLS-1$ //$NON-NLS-2$
		
		serializer.startTag("", "talks"); //$NON-NLS-1$ //$NON-NLS-2$
		for (Folder f: folderList) {
			List<Talk> talks = f.getTalks();
			for(Talk t: talks) {
				generateSingleTalk(serializer, t);
			}
		}		
		serializer.endTag("", "talks"); //$NON-NLS-1$ //$NON-NLS-2$
		
		serializer.endTag("", "folderexp"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.endDocument();
	}
	
	/**
	 * Pre-order walk: a folder is written before its children, so on import each child's parent is
	 * already saved when the child looks it up by uuid, except the top folder, whose parent lies
	 * outside the export.
	 */
	private static List<Folder> generateFolderRecursive(XmlSerializer serializer, Folder parent, List<Folder> folderList) throws Exception {
		generateFolder(serializer, parent);
		folderList.add(parent);
		List<Folder> folders = parent.getChilds();
		for (Folder folder : folders) {
			generateFolderRecursive(serializer, folder, folderList);
		}		
		return folderList;
	}
		
	
	/**
	 * Writes one empty folder element with all data as attributes. The serializer escapes the
	 * ampersands of the emoji entities, so the parser later hands the entity text back unchanged
	 * for parseToUnicode to decode.
	 */
	private static void generateFolder(XmlSerializer serializer, Folder folder) throws Exception {
		serializer.startTag("", "folder"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "id", String.valueOf(folder.getId())); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "uuid", folder.uuid == null ? "null" : folder.uuid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		serializer.attribute("", "name", EmojiParser.parseToHtmlDecimal(folder.name)); //$NON-NLS-1$ //$NON-NLS-2$
		// Both a missing parent and a parent without uuid become "null", so import makes the
		// folder a root folder in either case.
		serializer.attribute("", "parent", folder.parent == null ? "null" : folder.parent.uuid == null ? "null" : folder.parent.uuid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		
		// importFolder reads "null" back as no password, and any other value as the password
		// itself.
		serializer.attribute("", "password", folder.password == null ? "null" : folder.password); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		serializer.endTag("", "folder"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * The number attribute holds the count of talk elements; the import code here does not read
	 * it.
	 */
	private static void generateTalks(XmlSerializer serializer) throws Exception {
		List<Talk> talks = new Select().from(Talk.class).orderBy("Id").execute(); //$NON-NLS-1$				
		
		serializer.startTag("", "talks");	 //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "number", String.valueOf(talks.size())); //$NON-NLS-1$ //$NON-NLS-2$
		
		for (Talk t :talks) {
			generateSingleTalk(serializer, t);
		}		
		
		serializer.endTag("", "talks"); //$NON-NLS-1$ //$NON-NLS-2$		
	}

	/**
	 * Public so a single talk can be written into another document. Optional timestamps are left
	 * out when null, while date is written as "null"; importTalk relies on this, testing
	 * last_created by presence and date by the "null" string.
	 */
	public static void generateSingleTalk(XmlSerializer serializer, Talk t)
			throws Exception {
		serializer.startTag("", "talk"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "id", String.valueOf(t.getId())); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "uuid", t.uuid == null ? "null" : t.uuid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The newest paragraph creation time; importTalk compares it with the local talk's value
		// to decide whether to replace the paragraphs.
		Date lastCreated = t.lastCreatedParagraf();
		if (lastCreated != null) {
			serializer.attribute("", "last_created", String.valueOf(lastCreated.getTime())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// importTalk parses lang with Integer.parseInt, so this attribute must stay a decimal
		// integer.
		serializer.attribute("", "lang", String.valueOf(t.lang)); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.attribute("", "date", t.date == null ? "null" : String.valueOf(t.date.getTime())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$				
		if (t.lastOpen != null) {
			serializer.attribute("", "last_open", String.valueOf(t.lastOpen.getTime())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Same two-level null check as for a folder's parent; importTalk finds the folder by this
		// uuid.
		serializer.attribute("", "folder", t.folder == null ? "null" : t.folder.uuid == null ? "null" : t.folder.uuid); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		serializer.startTag("", "title"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.text(EmojiParser.parseToHtmlDecimal(t.title));
		serializer.endTag("", "title"); //$NON-NLS-1$ //$NON-NLS-2$

		serializer.startTag("", "speaker"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.text(EmojiParser.parseToHtmlDecimal(t.speaker));
		serializer.endTag("", "speaker"); //$NON-NLS-1$ //$NON-NLS-2$

		// importTalk reads paragraphs only from a child element named "paragrafs".
		serializer.startTag("", "paragrafs"); //$NON-NLS-1$ //$NON-NLS-2$

		generateParagrafs(t, serializer);

		serializer.endTag("", "paragrafs"); //$NON-NLS-1$ //$NON-NLS-2$
		serializer.endTag("", "talk"); //$NON-NLS-1$ //$NON-NLS-2$			
	}
	
	/**
	 * Writes per paragraph: attributes, optional tags, optional images, text, optional comment,
	 * then verses. Each paragraph runs separate queries for tags, images and verses.
	 */
	private static void generateParagrafs(Talk t, XmlSerializer serializer) throws Exception {
		List<Paragraf> paragrafs = t.paragrafs();
		
		for (Paragraf p: paragrafs) {
			serializer.startTag("", "paragraf"); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.attribute("", "id", String.valueOf(p.getId())); //$NON-NLS-1$ //$NON-NLS-2$
			// importParagrafs requires orden, indent and color, parsing the first two as integers;
			// created is optional on both sides.
			serializer.attribute("", "orden", String.valueOf(p.orden)); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.attribute("", "indent", String.valueOf(p.indent)); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.attribute("", "color", String.valueOf(p.color)); //$NON-NLS-1$ //$NON-NLS-2$
			if (p.created != null) {
				serializer.attribute("", "created", String.valueOf(p.created.getTime())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// Only the tag's name is written, not its id, so import matches tags by name.
			List<TagParagraf> tags = new Select().from(TagParagraf.class).where("paragraf = ?", p.getId()).execute(); //$NON-NLS-1$
			// The tags element is left out when there are no links; import simply finds no such
			// child.
			if (tags.size() > 0) {
				serializer.startTag("", "tags"); //$NON-NLS-1$ //$NON-NLS-2$
				for(TagParagraf tp: tags) {
					serializer.startTag("", "tag"); //$NON-NLS-1$ //$NON-NLS-2$
					serializer.attribute("", "name", EmojiParser.parseToHtmlDecimal(tp.tag.name)); //$NON-NLS-1$ //$NON-NLS-2$
					serializer.endTag("", "tag"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				serializer.endTag("", "tags"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			List<Image> imgs = Image.getImages(p);
			if (imgs.size() > 0) {
				serializer.startTag("", "images"); //$NON-NLS-1$ //$NON-NLS-2$
				for(Image img: imgs) {
					serializer.startTag("", "image"); //$NON-NLS-1$ //$NON-NLS-2$
					serializer.attribute("", "uri", img.imageid); //$NON-NLS-1$ //$NON-NLS-2$
					serializer.endTag("", "image"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				serializer.endTag("", "images"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			serializer.startTag("", "text"); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.text(EmojiParser.parseToHtmlDecimal(p.text));
			serializer.endTag("", "text"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// A comment is written only with non-whitespace content; for example "  " is dropped.
			if (p.comment != null && p.comment.trim().length() > 0) {
				serializer.startTag("", "comment"); //$NON-NLS-1$ //$NON-NLS-2$
				serializer.text(EmojiParser.parseToHtmlDecimal(p.comment));
				serializer.endTag("", "comment"); //$NON-NLS-1$ //$NON-NLS-2$
			}
				
			// The verses element is written even when empty, giving an empty element.
			serializer.startTag("", "verses"); //$NON-NLS-1$ //$NON-NLS-2$
			
			generateVerses(p, serializer);
			
			serializer.endTag("", "verses"); //$NON-NLS-1$ //$NON-NLS-2$
			
			serializer.endTag("", "paragraf"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Verses are found by paragraph id; verseid and reference go out without emoji conversion, and
	 * importVerses requires both attributes.
	 */
	private static void generateVerses(Paragraf p, XmlSerializer serializer) throws Exception {
		List<Verse> verses = new Select().from(Verse.class).where("paragraf = ?", p.getId()).execute(); //$NON-NLS-1$
		
		for(Verse v: verses) {
			serializer.startTag("", "verse"); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.attribute("", "id", String.valueOf(v.getId())); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.attribute("", "verseid", v.verseid); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.attribute("", "reference", v.reference); //$NON-NLS-1$ //$NON-NLS-2$
			serializer.endTag("", "verse"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Non-sync import: everything in the document is imported, and the returned counter is
	 * discarded.
	 */
	public static void importDB(InputStream in) throws Exception {
		importDB(in, false, 0L);
	}

	/**
	 * Imports a shared file: a "talk" root is imported as one talk, a "folderexp" root as folders
	 * then talks, and any other root is ignored without error. Parse errors reach the caller as
	 * exceptions.
	 */
	public static void importFile(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// external entities resolve to nothing
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document dom = db.parse(in);
		
		Element root = dom.getDocumentElement();
		
		if (root.getTagName().equals("talk")) { //$NON-NLS-1$
			importTalk(root);
		}
		
		if (root.getTagName().equals("folderexp")) { //$NON-NLS-1$
			importFolderRecursive(root);
		}
		
	}
	
	/**
	 * getElementsByTagName searches every descendant in document order, so all folders are saved
	 * before any talk looks up its folder.
	 */
	private static void importFolderRecursive(Element root) {
		NodeList folders = root.getElementsByTagName("folder"); //$NON-NLS-1$
		for (int i = 0; i < folders.getLength(); i++) {
			Node folderNode = folders.item(i);
			importFolder(folderNode);
		}		
		
		NodeList talks = root.getElementsByTagName("talk"); //$NON-NLS-1$
		for (int i = 0; i < talks.getLength(); i++) {
			Node talkNode = talks.item(i);
			importTalk(talkNode);
		}			
	}		
	
	/**
	 * Imports a full "db" document and returns the counter the caller should keep. Example: with
	 * currentCounter 5, a document with serverCounter 7 is imported and 7 returned; with
	 * serverCounter 5 or 3 nothing is imported and 5 is returned. Without syncMode the document is
	 * always imported and its counter returned.
	 */
	public static long importDB(InputStream in, boolean syncMode, long currentCounter) throws Exception {		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// external entities resolve to nothing
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document dom = db.parse(in);
		
		Element root = dom.getDocumentElement();
		
		long serverCounter = 0L;
		// A DOM getAttribute call returns "" for a missing attribute, so a missing counter counts
		// as 0; a non-numeric value throws NumberFormatException.
		if (!root.getAttribute("serverCounter").equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			serverCounter = Long.parseLong(root.getAttribute("serverCounter")); //$NON-NLS-1$
		}
		
		if (!syncMode || serverCounter > currentCounter) {
						
			NodeList folders = root.getElementsByTagName("folder"); //$NON-NLS-1$
			for (int i = 0; i < folders.getLength(); i++) {
				Node folderNode = folders.item(i);
				importFolder(folderNode);
			}		
			
			NodeList talks = root.getElementsByTagName("talk"); //$NON-NLS-1$
			for (int i = 0; i < talks.getLength(); i++) {
				Node talkNode = talks.item(i);
				importTalk(talkNode);
			}			
			
			// The local counter advances to the document's value only after both loops have
			// finished without an exception.
			currentCounter = serverCounter;			
		}
		
		return currentCounter;
	}

	/**
	 * Creates or updates a folder by uuid: one match is reused, while zero or several matches both
	 * lead to a new row. The uuid, name, parent and password attributes are required; a missing
	 * one makes getNamedItem return null and the next call throw.
	 */
	private static void importFolder(Node folderNode) {
		List<Folder> existingFolders = new Select().from(Folder.class).where("uuid = ?", folderNode.getAttributes().getNamedItem("uuid").getNodeValue()).execute(); //$NON-NLS-1$ //$NON-NLS-2$
		Folder folder;
		if (existingFolders.size() == 1) {
			folder = existingFolders.get(0);
		} else {
			folder = new Folder();			
			folder.uuid = folderNode.getAttributes().getNamedItem("uuid").getNodeValue(); //$NON-NLS-1$
		}
		
		folder.name = EmojiParser.parseToUnicode(folderNode.getAttributes().getNamedItem("name").getNodeValue()); //$NON-NLS-1$
		
		// The parent is looked up by uuid, so it is found only if it was saved earlier in this
		// import or already existed locally.
		String parrentUuid = folderNode.getAttributes().getNamedItem("parent").getNodeValue(); //$NON-NLS-1$
		if (parrentUuid.equals("null")) { //$NON-NLS-1$
			folder.parent = null;
		} else {
			folder.parent = new Select().from(Folder.class).where("uuid = ?", parrentUuid).executeSingle(); //$NON-NLS-1$
		}
		
		String password = folderNode.getAttributes().getNamedItem("password").getNodeValue(); //$NON-NLS-1$
		if (password.equals("null")) { //$NON-NLS-1$
			folder.password = null;
		} else {
			folder.password = password;
		}
		folder.save();
	}
	
	private static void importTalk(Node talkNode) {

		// The uuid, date, folder and lang attributes are required; last_created is optional.
		String uuid = talkNode.getAttributes().getNamedItem("uuid").getNodeValue(); //$NON-NLS-1$		
		Date lastCreatedDate = null;
		if (talkNode.getAttributes().getNamedItem("last_created") != null) { //$NON-NLS-1$
			String lastCreated = talkNode.getAttributes().getNamedItem("last_created").getNodeValue(); //$NON-NLS-1$
			if (lastCreated != null) {
				lastCreatedDate = new Date(Long.parseLong(lastCreated));
			}

		}
		// A talk counts as already present when either its uuid or its exact date in epoch
		// milliseconds matches, so one import can match several local rows.
		// A talk exported without a date holds "null": it matches by uuid alone and keeps no date.
		String date = talkNode.getAttributes().getNamedItem("date").getNodeValue(); //$NON-NLS-1$
		From existing = new Select().from(Talk.class).where("uuid = ?", uuid); //$NON-NLS-1$
		if (!date.equals("null")) existing.or("date = ?", Long.parseLong(date)); //$NON-NLS-1$ //$NON-NLS-2$
		List<Talk> existingTalks = existing.execute();
		Talk talk;
		// The first match is kept and the rest deleted, leaving one row for the talk. Example:
		// uuid matches row A and date matches row B, so B is deleted and A is updated.
		if (existingTalks.size() >= 1) {
			if (existingTalks.size() > 1) {
				for (int j = 1; j < existingTalks.size(); j++) {
					existingTalks.get(j).delete();
				}
			}
			talk = existingTalks.get(0);	
			// keep the local talk when it holds newer paragraphs
			Date oldLastCreated = talk.lastCreatedParagraf();
			// Example: a local newest paragraph at 2000 ms and incoming last_created 1500 returns
			// at once; incoming 2500 or 2000 replaces the paragraphs. A local talk without
			// paragraphs is always replaced. The return also skips the folder, date, lang, title
			// and speaker updates.
			if (oldLastCreated != null && (lastCreatedDate == null || oldLastCreated.getTime() > lastCreatedDate.getTime())) {
				return;
			}
			// Old paragraphs are removed before the incoming ones are added, so importing the same
			// talk twice does not duplicate them.
			new Delete().from(Paragraf.class).where("talk = ?", talk.getId()).execute(); //$NON-NLS-1$		
		} else {
			talk = new Talk();
			talk.uuid = talkNode.getAttributes().getNamedItem("uuid").getNodeValue(); //$NON-NLS-1$ 			
		}
		
		// Needs the folder to be saved already, which is why folders are imported before talks.
		String folderUuid = talkNode.getAttributes().getNamedItem("folder").getNodeValue(); //$NON-NLS-1$
		if (folderUuid.equals("null")) { //$NON-NLS-1$
			talk.folder = null;
		} else {
			talk.folder = new Select().from(Folder.class).where("uuid = ?", folderUuid).executeSingle(); //$NON-NLS-1$
		}
		talk.date = date.equals("null") ? null : new Date(Long.parseLong(date)); //$NON-NLS-1$
		talk.lang = Integer.parseInt(talkNode.getAttributes().getNamedItem("lang").getNodeValue()); //$NON-NLS-1$
		// Saved here so the talk has an id before paragraphs refer to it; saved again at the end
		// to store title and speaker.
		talk.save();
		
		// Child nodes include whitespace text nodes; their names match none of the branches, so
		// they are skipped.
		NodeList properties = talkNode.getChildNodes();
		for (int j = 0; j < properties.getLength(); j++) {
			Node property = properties.item(j);
			String name = property.getNodeName();
			if (name.equalsIgnoreCase("title")){ //$NON-NLS-1$
				talk.title = property.getFirstChild() != null ? EmojiParser.parseToUnicode(property.getFirstChild().getNodeValue()) : ""; //$NON-NLS-1$
			}
			else if (name.equalsIgnoreCase("speaker")){ //$NON-NLS-1$
				talk.speaker = property.getFirstChild() != null ? EmojiParser.parseToUnicode(property.getFirstChild().getNodeValue()) : ""; //$NON-NLS-1$
			}
			else if (name.equalsIgnoreCase("paragrafs")) { //$NON-NLS-1$
				importParagrafs(talk, property);
			}
		}
		talk.save();
	}
	
	/**
	 * Creates a new Paragraf for each element child. It is saved right after its attributes so it
	 * has an id before verses, tags and images refer to it, and again at the end to store text and
	 * comment.
	 */
	private static void importParagrafs(Talk talk, Node parent) {
		NodeList pNodes = parent.getChildNodes();
		for (int j = 0; j < pNodes.getLength(); j++) {
			Node p = pNodes.item(j);
			if(p instanceof Element) {			
				Paragraf paragraf = new Paragraf();
				paragraf.talk = talk;
				paragraf.color = p.getAttributes().getNamedItem("color").getNodeValue(); //$NON-NLS-1$
				paragraf.orden = Integer.parseInt(p.getAttributes().getNamedItem("orden").getNodeValue()); //$NON-NLS-1$
				paragraf.indent = Integer.parseInt(p.getAttributes().getNamedItem("indent").getNodeValue()); //$NON-NLS-1$
				// created is optional; when absent the paragraph's created date is left unset.
				Node createdNode = p.getAttributes().getNamedItem("created"); //$NON-NLS-1$
				String created = createdNode != null ? createdNode.getNodeValue() : null;
				if (created != null) {
					paragraf.created = new Date(Long.parseLong(created));
				}
								
				paragraf.save();
				
				NodeList childs = p.getChildNodes();
				for (int k = 0; k < childs.getLength(); k++) {
					Node child = childs.item(k);
					String name = child.getNodeName();
					if (name.equalsIgnoreCase("text")){ //$NON-NLS-1$
						paragraf.text = child.getFirstChild() != null ? EmojiParser.parseToUnicode(child.getFirstChild().getNodeValue()) : ""; //$NON-NLS-1$
					}
					if (name.equalsIgnoreCase("comment")){ //$NON-NLS-1$
						paragraf.comment = child.getFirstChild() != null ? EmojiParser.parseToUnicode(child.getFirstChild().getNodeValue()) : ""; //$NON-NLS-1$
					}
					else if (name.equalsIgnoreCase("verses")) { //$NON-NLS-1$
						importVerses(paragraf, child);
					}
					else if (name.equalsIgnoreCase("tags")) { //$NON-NLS-1$
						// The paragraph is saved again before tags link to it, which also stores
						// any text or comment already read.
						paragraf.save();
						importTags(paragraf, child);
					}
					else if (name.equalsIgnoreCase("images")) { //$NON-NLS-1$
						paragraf.save();
						importImages(paragraf, child);
					}
				}
				paragraf.save();
				
			}
		}
	}
	
	/**
	 * Each verse element becomes a new row linked to the paragraph and to the paragraph's talk.
	 */
	private static void importVerses(Paragraf paragraf, Node parent) {
		NodeList pNodes = parent.getChildNodes();
		for (int j = 0; j < pNodes.getLength(); j++) {
			Node p = pNodes.item(j);
			if(p instanceof Element) {			
				Verse verse = new Verse();
				verse.talk = paragraf.talk;
				verse.paragraf = paragraf;
				verse.reference = p.getAttributes().getNamedItem("reference").getNodeValue(); //$NON-NLS-1$
				verse.verseid = p.getAttributes().getNamedItem("verseid").getNodeValue(); //$NON-NLS-1$
				verse.save();
			}
		}		
	}	
	
	/**
	 * Reuses the first tag with the same decoded name or creates one, then saves the name and adds
	 * a new TagParagraf link for every tag element.
	 */
	private static void importTags(Paragraf paragraf, Node parent) {
		NodeList pNodes = parent.getChildNodes();
		for (int j = 0; j < pNodes.getLength(); j++) {
			Node p = pNodes.item(j);
			if(p instanceof Element) {			
				// The existing tag is found by the name after emoji decoding, as names are stored.
				List<Tag> tags = new Select().from(Tag.class).where("name = ?", EmojiParser.parseToUnicode(p.getAttributes().getNamedItem("name").getNodeValue())).execute(); //$NON-NLS-1$ //$NON-NLS-2$
				Tag tag;
				if (tags.size() > 0) {
					tag = tags.get(0);
				} else {
					tag = new Tag();
				}
				tag.name = EmojiParser.parseToUnicode(p.getAttributes().getNamedItem("name").getNodeValue()); //$NON-NLS-1$
				tag.save();
				
				TagParagraf tp = new TagParagraf(tag, paragraf);
				tp.save();
			}
		}		
	}

	/**
	 * Each image element becomes a new row holding only the uri string as imageid, linked to the
	 * paragraph and its talk.
	 */
	private static void importImages(Paragraf paragraf, Node parent) {
		NodeList pNodes = parent.getChildNodes();
		for (int j = 0; j < pNodes.getLength(); j++) {
			Node p = pNodes.item(j);
			if(p instanceof Element) {			
				Image image = new Image();
				image.talk = paragraf.talk;
				image.paragraf = paragraf;
				image.imageid = p.getAttributes().getNamedItem("uri").getNodeValue(); //$NON-NLS-1$
				
				image.save();
			}
		}	
	}		
}
