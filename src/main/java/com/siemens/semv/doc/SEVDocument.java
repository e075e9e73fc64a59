/*
 * Represents one .sev document, addressed by a file, content or asset URI, and reads what the
 * viewer needs from it. getUriType sorts the URI by its prefix, and that choice decides how
 * streams, readers, names and deletion work. The document type comes from an SEFileType element
 * found by a pull parser. Previews and sheet pictures are Base64 text holding a 12-byte
 * little-endian header followed by raw deflate data. getSheets walks the file by byte offset,
 * reopens it for each marker search, bounds reads with BoundedInputStream, and writes each sheet's
 * inflated picture to a temporary .emf file in the cache directory.
 */
package com.siemens.semv.doc;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;
import android.util.Base64InputStream;
import android.widget.ImageView;

import com.siemens.semv.SEMVApplication;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SEVDocument {

	private final static String TAG = "SEVDocument";
	
	public final static String AssetFolder = "android_asset";
	public final static String AssetPath = "file" + File.pathSeparator + File.separator + File.separator + File.separator + AssetFolder;
	public final static String SamplesFolder = "samples";
	public final static String SamplesPath = AssetPath + File.separator + SamplesFolder;
	/**
	 * getBaseFileName compares this extension case-insensitively, so ".SEV" also matches.
	 */
	public final static String Ext = ".sev"; 
	
	//
	// Supported XML tags
	static public final String XmlTag_SEFileType = "SEFileType";
	static public final String XmlTag_SEModelPreview = "SEModelPreview";
	
	/**
	 * getUriType picks one of these from the URI prefix; Unknown covers a null URI and any other
	 * scheme.
	 */
	enum UriType {	Unknown, File, Asset, Content };
	
	/**
	 * getDocumentTypeFromString maps the numeric codes 0 to 4 onto Part through Folder in
	 * declaration order; any other value gives Unknown.
	 */
	public enum SEVDocumentType {
		Unknown,
		Part, Sheetmetal, Assembly, Draft, 
		Folder
	}

	private Uri uri = null;
	private File file = null;
	private Bitmap preview = null;
	/**
	 * When true, getDocumentType returns the stored type without opening the file, even if that
	 * type is still Unknown.
	 */
	private boolean cachedPreviewInfo = false;
	/**
	 * Views waiting for a preview that has not arrived yet; the weak references do not keep the
	 * views alive, and the list is dropped after each updateImageView.
	 */
	private List<WeakReference<ImageView>> viewReferences = null;
	private String displayName = null;
	private SEVDocumentType documentType = SEVDocumentType.Unknown;
	private boolean selected = false;
	/**
	 * Null until the first getSheets call; after that the built list is returned unchanged until
	 * clear.
	 */
	private ArrayList<SEVSheet> sheets = null;


	private Context context;

	public SEVDocument(Uri uri, Context context) {
		this.context = context;
		this.uri = uri;

		if (getUriType() == UriType.File) {
			String path = uri.getPath();
			file = new File(path);
		}
	}

	public SEVDocument(File file, Context context) {
		this.context = context;
		this.uri = Uri.fromFile(file);		
		this.file = file;
	}

	/**
	 * Drops the preview, the pending views and the sheets, clearing each sheet first; type, name
	 * and selection stay, and the next getSheets reads the sheets from the file again.
	 */
	public void clear() {
			this.preview = null;
			this.viewReferences = null;
			if (this.sheets != null) {
				for (SEVSheet sheet: this.sheets)
					sheet.clear();
				this.sheets.clear();	
				this.sheets = null;
			}
	}

	public Uri getUri() {
		return uri;
	}

	public SEVDocumentType getDocumentType() {
		// A document whose SEFileType is missing or unreadable stays Unknown and is parsed again
		// on every call until setCachedPreview(true) or setDocumentType is used.
		if (!cachedPreviewInfo && documentType == SEVDocumentType.Unknown) {
			List<String> xmlFields = new ArrayList<String>();
			xmlFields.add(XmlTag_SEFileType);

			Reader reader =  getFileReader();
			Map<String, String> results = ParseXML(reader, xmlFields);
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}

			// The map has no SEFileType entry when the tag is absent or parsing failed; the null
			// that results decodes to Unknown.
			String strSEFileType = results.get(XmlTag_SEFileType);
			setDocumentType(strSEFileType);
		}
		return documentType;
	}

	public void setImageView(ImageView imageView, Drawable defaultDrawable) {
		// The tag ties the view to this document, and updateImageView skips any view whose tag was
		// later set to another document.
		imageView.setTag(this);
		if (preview == null) {
			imageView.setImageDrawable(defaultDrawable);
			if (imageView != null) {
				if (viewReferences == null) {
					viewReferences = new ArrayList<WeakReference<ImageView>>();
				}
				WeakReference<ImageView> imgViewRef = new WeakReference<ImageView>(imageView);
				viewReferences.add(imgViewRef);
			}
		} else {
			// Draft previews use FIT_CENTER and all other types use CENTER_CROP; getDocumentType
			// may parse the file on first use.
			imageView.setScaleType(getDocumentPreviewScaleType());
			imageView.setImageBitmap(preview);
		}
	}


	public void updateImageView(Bitmap previewBitmap) {
		// The preview is stored before the loop, so a view bound after this call takes the direct
		// branch of setImageView.
		preview = previewBitmap;
		if (viewReferences != null) {
			for (int i = 0; i<viewReferences.size(); i++) {
				ImageView iv = viewReferences.get(i).get();
				// This is an identity test: the tag must be this very object, not an equal
				// document.
				if ( iv != null && iv.getTag() == this) {
					iv.setScaleType(getDocumentPreviewScaleType());
					iv.setImageBitmap(preview);
				}
			}
			viewReferences = null; // \todo Do we really need to clear this whenever there's an update since it gets redone again in setImageView?
		}
	}
	
	private ImageView.ScaleType getDocumentPreviewScaleType() {
		return (getDocumentType() == SEVDocument.SEVDocumentType.Draft) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
	}

	public UriType getUriType() {
		UriType uriType = UriType.Unknown;

		if (uri != null) {
			String uriStr = uri.toString();
			if (uriStr != null) {
				uriStr = uriStr.toLowerCase(Locale.getDefault());
				if (uriStr.startsWith(AssetPath)) {
					uriType = UriType.Asset;	

				} else if (uriStr.startsWith("file://")) {
					uriType = UriType.File;

				} else if (uriStr.startsWith("content://")) {
					uriType = UriType.Content;
				}
			}
		}
			
		return uriType;
	}

	/**
	 * Asset and content URIs count as valid without being opened. A file URI needs a readable
	 * file, and an Unknown URI has no file, so it gives false.
	 */
	public boolean assert_valid() {
		UriType type = getUriType();
		if (type == UriType.Asset) {
			return true;
		} else if (type == UriType.Content) {
			return true;
		} else {
			if (file != null && file.canRead()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * The name is computed once and cached. Content URIs query DISPLAY_NAME; others use the last
	 * path segment, so ".../samples/Bracket.sev" gives "Bracket.sev". A null becomes "", so the
	 * result is never null.
	 */
	public String getFileName() {
		if (displayName == null) {
			if (getUriType() == UriType.Content) {
				displayName = getDisplayNameFromURI();
			} else {
				displayName = uri.getLastPathSegment();
			}
		}
		if (displayName == null) displayName = "";
		
		return displayName;
	}

	public String getFullPath() {
		return uri.toString();
	}

	@Override
	public String toString() {
		return getFileName();
	}


	/**
	 * Reads one column from the first row of a content resolver query and returns null when the
	 * query yields no cursor. getColumnIndexOrThrow throws IllegalArgumentException for an absent
	 * column, and finally closes the cursor either way.
	 */
	public String queryContentURI(String columnName) {
		String theval = null;
		String[] projection = { columnName };
		
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			try {
			    int column_index = cursor.getColumnIndexOrThrow(columnName);
			    cursor.moveToFirst();
			    theval = cursor.getString(column_index);
			} finally {
			     cursor.close();
			}
		}
		return theval;
	}	
	
	public String getDisplayNameFromURI() {
		return queryContentURI(OpenableColumns.DISPLAY_NAME);
	}
	

	public void setCachedPreview(boolean cachedPreviewInfo) {
		this.cachedPreviewInfo = cachedPreviewInfo;
	}

	public void setDocumentType(SEVDocumentType docType) {
		this.documentType = docType;
	}

	public boolean hasCachedPreview() {
		return cachedPreviewInfo;
	}

	private void setDocumentType(String strDocumentType) {			
		this.documentType = getDocumentTypeFromString(strDocumentType);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, so "3" and "0x3"
	 * both give Draft. Null or non-numeric text throws and is caught, leaving Unknown, which is
	 * also the result for codes outside 0 to 4.
	 */
	public static SEVDocumentType getDocumentTypeFromString(String strDocumentType) {
		
		SEVDocumentType documentType = SEVDocumentType.Unknown;
		
		try {			
			int intSEFileType = Integer.decode(strDocumentType);
			switch (intSEFileType) {
			case 0:
				documentType = SEVDocumentType.Part;
				break;
			case 1:
				documentType = SEVDocumentType.Sheetmetal;
				break;
			case 2:
				documentType = SEVDocumentType.Assembly;
				break;
			case 3:
				documentType = SEVDocumentType.Draft;
				break;
			case 4:
				// Case 4 falls through into default, which only breaks, so Folder stands.
				documentType = SEVDocumentType.Folder;
			default:
				break;
			}
		} catch (Exception ex) {
			// Type is unknown
		}
		
		return documentType;
	}

	/**
	 * Asset documents are never deletable. After a file is deleted, file becomes null, so later
	 * canDelete and assert_valid calls return false.
	 */
	public boolean delete() {
		if (canDelete()) {
			UriType uriType = getUriType();
			if (uriType == UriType.File) {
				if (file != null) {
					if (file.delete()) {
						file = null;
						return true;
					}
				}
			} else if (uriType == UriType.Content) {
				DocumentFile df = DocumentFile.fromSingleUri(context, getUri());
				if (df != null) {
					return df.delete();
				}
			}
			
		} 
		return false;
	}
	
	public boolean canDelete() {
		UriType uriType = getUriType();
		if (uriType == UriType.File) {
			if (file != null) {
				if (file.canWrite()) {
					return true;
				}
			}
		} 
		if (uriType == UriType.Content) {
			DocumentFile df = DocumentFile.fromSingleUri(context, getUri());
			if (df != null) {
				if (df.canWrite()) {
					return true;
				}
			}
		}

		return false;
	}

	/** 
	 * Preview images in the SEV File are Base64 encoded image data. 
	 * Data is zlib-compressed.  
	 */
	public static InputStream getPreviewInputStream(byte[] encodedImageData) throws IOException {
		InputStream decompressedStream = null;

		ByteArrayInputStream inStream = new ByteArrayInputStream(encodedImageData);
		Base64InputStream bin = new Base64InputStream(inStream, Base64.DEFAULT);

		// First 3 integers -- ??? -- they are not part of the compressed/encoded data (before encoding).
		DataInputStream in = new DataInputStream(bin);
		// reverseBytes turns DataInputStream's big-endian reads into the little-endian header
		// values. Reading the three ints moves the stream past 12 decoded bytes, so the inflater
		// starts at the compressed data.
		int csize1 = Integer.reverseBytes(in.readInt());
		int csize2 = Integer.reverseBytes(in.readInt());
		int dsize = Integer.reverseBytes(in.readInt());

		boolean noWrap = true; // ignore the Header (aka nowrap = true)
		Inflater decompressor = new Inflater(noWrap);
        decompressedStream = new InflaterInputStream(in, decompressor);
		
		return decompressedStream;
	}		

	/**
	 * Returns null for null input or when decoding throws; both failures are caught.
	 */
	public static Bitmap createPreviewBitmap(String encodedImageDataStr, int width, int height, boolean fitCenter) {
		Bitmap bm = null;

		if (encodedImageDataStr != null) {
			try {
				byte[] encodedImageData = encodedImageDataStr.getBytes("UTF-8");

				// Default - Use the entire area
				if (height <= 0) {
					// A size of zero or less falls back to 210 by 180.
					height = 180;
				}
				if (width <= 0) {
					width = 210;
				}
					
				// Keep aspect ratio/fixed center
				if (fitCenter) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;			
					// This bounds-only pass consumes its stream, so the real decode below builds a
					// second stream from the same bytes.
					BitmapFactory.decodeStream(getPreviewInputStream(encodedImageData), null, options);

					// Integer division truncates. With a 400x200 image at 210x180, fitWidth is
					// 400*180/200 = 360 and fitHeight is 200*210/400 = 105, so 210x105 fits.
					int fitWidth = options.outWidth * height / options.outHeight;
					int fitHeight = options.outHeight * width / options.outWidth;

					// The height is shrunk when the image is relatively wider than the box;
					// otherwise the width is shrunk.
					if (fitHeight < height) {
						height = fitHeight;
					} else {
						width = fitWidth;
					}
				}

				// Create the bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = false;
				options.inPreferQualityOverSpeed = false;  

				options.outHeight = height;
				options.outWidth = width;
				bm = BitmapFactory.decodeStream(getPreviewInputStream(encodedImageData), null, options);
			} catch (AssertionError  ae) {
				// \todo Ignore corrupt preview images -- what's causing this?
			} catch (Exception ex) {

			}
		}

		return bm;	

	}

	/**
	 * Returns null for an Unknown URI or when opening fails. FileReader and InputStreamReader
	 * decode with the platform default charset, and the caller must close the reader.
	 */
	public Reader getFileReader() {

		Reader result = null;

		try {
			UriType uriType = getUriType();
			if (uriType == UriType.File) {
				result = new FileReader(file);
			} else if (uriType == UriType.Content) {
				InputStream is = context.getContentResolver().openInputStream(uri); 
				result = new InputStreamReader(is); 
			} else if (uriType == UriType.Asset) {
				String fullPath = getFullPath();
				String assetPath = fullPath.replaceFirst(AssetPath + File.separator, "");
				InputStream is =  context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
				result = new InputStreamReader(is);
			}
		}
		catch(IOException ex) {
			// todo 
		}

		return result;

	}


	/**
	 * Each call opens a new stream at offset zero that the caller must close; getSheets and
	 * getBoundedInputStream rely on this to search again from a chosen position.
	 */
	public InputStream getFileInputStream() {

		InputStream result = null;

		try {
			UriType uriType = getUriType();
			if (uriType == UriType.File) {
				result = new FileInputStream(file);
			} else if (uriType == UriType.Content) {
				result = context.getContentResolver().openInputStream(uri); 
			} else if (uriType == UriType.Asset) {
				String fullPath = getFullPath();
				String assetPath = fullPath.replaceFirst(AssetPath + File.separator, "");
				result = context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
			}
		}
		catch(IOException ex) {
			// todo 
		}

		return result;

	}	
	
	/**
	 * Returns the first non-whitespace text found after each wanted start tag, keyed by the name
	 * as given in the list. An empty tag list returns an empty map without reading.
	 */
	public static Map<String, String> ParseXML(Reader xmlReader, List<String> xmlTagsToFind) {
		Map<String, String> results = new HashMap<String, String>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(xmlReader);
			int eventType = xpp.getEventType();
			int i = 0;
			int j = -1;
			// i counts stored values, so the loop stops at the end of the document or once as many
			// values as there are tags have been stored.
			while (eventType != XmlPullParser.END_DOCUMENT && i < xmlTagsToFind.size()) {
				if (eventType == XmlPullParser.START_TAG) {
					for (int k = 0; k < xmlTagsToFind.size(); k++) {
						// Names match case-insensitively; if the list holds a name twice, the
						// later index wins.
						if (xpp.getName().compareToIgnoreCase(xmlTagsToFind.get(k)) == 0) {
							j = k;
						}
					}
				} else if(eventType == XmlPullParser.TEXT) {
					// j is not reset by later start tags that do not match, so text inside a child
					// of a matching element is taken.
					if (j >= 0 && !xpp.isWhitespace()) {
						String str = xpp.getText();
						// A second occurrence of a tag overwrites the stored value and still
						// counts toward i.
						results.put(xmlTagsToFind.get(j), str);
						j = -1;
						i++;
					}
				} 
				eventType = xpp.next();
			}

		} catch (OutOfMemoryError o) {
		} catch (Exception e1) {
		} 
				
		return results;
	}



	/**
	 * Find a marker in the stream, pointed to by 'in'.
	 * Returns  -1 if the marker is not found, otherwise the index 
	 * where the marker was found.
	 * 
	 * todo May implement Boyer Moore Horspool if performance is an issue
	 */
	private static long findInFileInputStream(InputStream in, String marker, int startOffset) {
		long pos = 0;
		boolean endOfStream = false;
		boolean found = false;
		byte[] buf = new byte[8192];
		int readLength = buf.length;
		int bufLength = 0;

		// The marker is encoded with the platform default charset. pos counts bytes from where the
		// stream stood when the method was called, so callers add their own skip offset.
		byte[] search = marker.getBytes();

		while (!found && !endOfStream) {
			try {
				// startOffset is non-zero only after a partial match at the end of the buffer was
				// moved to its start. The read then fills the space behind it.
				// A read may return fewer bytes than asked for before the end of the stream. Only
				// the bytes held now are scanned, and only -1 ends the search.
				int bytesRead = in.read(buf, startOffset, readLength);
				if (bytesRead==-1)
					break; // Failed to find
				bufLength = startOffset + bytesRead;
			} 
			catch (IOException e) {
				e.printStackTrace();
				break;
			}

			startOffset = 0;
			readLength = buf.length;

			int j = 0;
			while (j < bufLength) {

				if (buf[j] == search[0]) {

					// With an 8192-byte buffer and "<Sheet>" starting at j = 8000, all 7 bytes are
					// held, so they are compared in place.
					if (search.length <= bufLength - j) {
						// The search string will fit fully in the remaining buffer
						found = true;
						for (int i = 1; i < search.length; i++) {
							if (buf[j + i] != search[i]) {
								found = false; // no match
								break;		 				
							}
						}	

						if (found) {
							break;
						}
					} else {
						// The search string may wrap around the buffer so have to check each char.
						boolean matched = true;
						for (int i = 0; i < search.length; i++) {
							if (j + i >= bufLength) 
								break;
							if (buf[j + i] != search[i]) {
								matched = false; // no match
								break;
							}
						}
						if (matched) {
							// Move the partial match to the buffer start and read the rest of the stream behind it
							int start = 0;
							// If "<She" sits at 8188 to 8191, those 4 bytes move to 0 to 3,
							// startOffset becomes 4, and the next read asks for up to 8188 bytes.
							// pos is still 8188, so a match completing there returns 8188.
							for (int i = 0; i < search.length && j + i < bufLength; i++) {
								start++;
								buf[i] = buf[j + i];
							} 
							startOffset = start;
							readLength = buf.length - start;
							break;
						}
					}
				}
				// The break paths skip this increment, so on a match pos is the offset of the
				// marker's first byte.
				j++;
				pos++;
			} 
		}

		if (found)
			return pos;
		else
			return -1;
	}

	/**
	 * getSheets builds the list on first use; an out-of-range index throws from List.get.
	 */
	public SEVSheet getSheetAt(int index) {
		List<SEVSheet>sheets = getSheets();
		return sheets.get(index);
	}

	public int getSheetCount() {
		return getSheets().size();
	}

	public List<SEVSheet> getSheets() {
			
		if (sheets != null) {
			return sheets;
		} else {
			// The list is assigned before parsing, so after a failure part way the partial list is
			// kept and later calls return it without reading the file again.
			sheets = new ArrayList<SEVSheet>();
		}
		SEMVApplication.cleanCacheDir(true);
		String sheetNodeStart = "<Sheet>";  // Start of a sheet in the document
		String sheetNodeEnd = "</Sheet>";	// End of a sheet in the document
		// 23 is 11 bytes for "<SheetData>" plus 12 for "</SheetData>".
		int pictureLogMarkersLength = 23; // length of <SheetData> and </SheetData>

		byte[] buff = new byte[LOAD_BUFFER_SIZE];
		long filePos = 0;

		try {

			boolean moreData = true;
			while (moreData) { 
				// Every pass reopens the file and skips to filePos, because findInFileInputStream
				// consumes the stream it searches.
				InputStream isFile = getFileInputStream();
				if (isFile == null)
					break;
				if (filePos > 0)
					isFile.skip(filePos);
				long sheetNodeStartPos = findInFileInputStream(isFile, sheetNodeStart, 0); 
				if (sheetNodeStartPos >= 0) {
					
					// Sheet Name is there too if you want it.
					sheetNodeStartPos += sheetNodeStart.length();
					// Adding the length of "<Sheet>" and the skip offset turns the search result
					// into an absolute position just after the tag.
					sheetNodeStartPos += filePos;
					isFile.close();
					// The bounded stream covers only the name bytes between the two markers.
					InputStream isSheetName = getBoundedInputStream("<SheetName>", "</SheetName>", sheetNodeStartPos);
					if (isSheetName == null)
						break;
					String sheetName = null;
					// A single read of up to LOAD_BUFFER_SIZE bytes is the sheet name. An empty name
					// reads -1 and gives "".
					int pos = Math.max(0, isSheetName.read(buff, 0, buff.length));
					isSheetName.close();
					if (pos <= buff.length) {
						sheetName = new String(buff, 0, pos);
						// The position then moves past the name and both name markers, 23 bytes in
						// all. It lands after "</SheetName>" only when "<SheetName>" directly
						// follows "<Sheet>".
						sheetNodeStartPos += pos;
					}
					sheetNodeStartPos += "</SheetName>".length();
					sheetNodeStartPos += "<SheetName>".length();
										
					InputStream isPictureLog = getBoundedInputStream("<SheetData>", "</SheetData>", sheetNodeStartPos);
					if (isPictureLog == null)
						break;
					
					Base64InputStream base64InputStream = new Base64InputStream(isPictureLog, Base64.DEFAULT);
					DataInputStream in = new DataInputStream(base64InputStream);
					// This is the same 12-byte little-endian header as in the preview images.
					int cs1 = Integer.reverseBytes(in.readInt());
					int cs2 = Integer.reverseBytes(in.readInt());
					int ds = Integer.reverseBytes(in.readInt());
					
					boolean noWrap = true; // ignore the Header (aka nowrap = true)
					Inflater decompressor = new Inflater(noWrap);

			        // The inflater reads the Base64 stream directly. DataInputStream does not
			        // buffer, so reading resumes right after the header; the inflater buffer is
			        // the smaller of 4096 and ds.
			        InflaterInputStream inflater = new InflaterInputStream(base64InputStream, decompressor, Math.min(buff.length, ds));
			        
			        File tempFile = File.createTempFile("Draft", ".emf", context.getCacheDir());
			        FileOutputStream tempFos = new FileOutputStream(tempFile);
					
			        int rb = 0;
					// The inflated picture is copied to the temp file until read returns -1.
					do {
						rb = inflater.read(buff, 0, buff.length);
						if (rb > 0) {
							tempFos.write(buff, 0, rb);
						}
					} while (rb != -1);
					tempFos.close();

					// The position advances by the markers only, not by the data length. The next
					// pass only needs filePos to lie before the next "<Sheet>", and Base64 text
					// holds no '<', so the scan passes over the data.
					sheetNodeStartPos += pictureLogMarkersLength;
					in.close();
					
					if (sheetName != null && tempFile != null) {
						// Sheet indices follow list order: 0, 1, 2 and so on.
						SEVSheet sheet = new SEVSheet(sheets.size(), sheetName, tempFile);
						sheets.add(sheet);
					}
					sheetNodeStartPos += sheetNodeEnd.length();
					filePos = sheetNodeStartPos;
				} else {
					// When no further "<Sheet>" is found, the loop ends.
					isFile.close();
					moreData = false;
					break;
				}
			} 
						

			// todo Handle unclosed models with no Sheet END tag
		} catch (IOException e1) {
			// An IOException ends the walk, and the sheets found so far are kept.
			e1.printStackTrace();
		}
		
		return sheets; 
	}
	
	/**
	 * Returns a stream that starts just after the first startMarker at or after
	 * startingFilePosition and ends before the next endMarker, or null if either marker is missing
	 * or startMarker is empty. For "<SheetName>Sheet1</SheetName>" at offset 100, start is 111 and
	 * end is 6, so the stream yields "Sheet1".
	 */
	public InputStream getBoundedInputStream(String startMarker, String endMarker, long startingFilePosition) throws IOException {
		
		long end;
		long start;
		
		// Set the bounds of the stream	end index
		
		start = -1;
		if (!startMarker.isEmpty()) {
			InputStream is = getFileInputStream();
			if (startingFilePosition > 0)
				is.skip(startingFilePosition);
			start = findInFileInputStream(is, startMarker, 0);
			is.close();
			if (start >= 0) {
				start += startMarker.length();
				if (startingFilePosition > 0)
					start += startingFilePosition;
			}
		}
		
		end = -1;
		if (start >= 0) {
			// end is found relative to start, so it is the length of the content rather than an
			// absolute offset.
			InputStream is = getFileInputStream();
			is.skip(start);
			end = findInFileInputStream(is, endMarker, 0);
			is.close();	
		}
		
		if (start >= 0 && end >= 0) {
			InputStream is = getFileInputStream();
			is.skip(start);
			BoundedInputStream bis = new BoundedInputStream(is, end);
			// Closing the bounded stream also closes the file stream under it.
			bis.setPropagateClose(true);
			return bis;
		} else {
			return null;
		}
		
	}
	
	/**
	 * Because the test lower-cases the name, "Gear.SEV" also gives "Gear".
	 */
	public String getBaseFileName() {
		String label = getFileName();
		if (label.toLowerCase(Locale.getDefault()).endsWith(Ext)) {
			label = label.substring(0, label.length() - Ext.length()); 
		}
		return label;
	}
	
	public void trimMemory() {
		if (sheets != null) {
			for (SEVSheet sheet: sheets) {
				sheet.trimMemory();
			}
		}
	}
	
	/**
	 * Returns null, not an empty list, when there are no sheets or every sheet already has a
	 * picture.
	 */
	public List<SEVSheet> getSheetsToLoad() {
		List<SEVSheet> sheetsToLoad = null;
		getSheets();
		if (sheets != null) {
			for (SEVSheet sheet: sheets) {
				if (!sheet.hasPicture()) {
					if (sheetsToLoad == null) {
						sheetsToLoad = new ArrayList<SEVSheet>(sheets.size());
					}
					sheetsToLoad.add(sheet);
				}
			}
		}
		return sheetsToLoad;
	}
	
	
	 /// Whenever reading from the input stream, you need to propagate the calls to your source input stream.
    public @SuppressWarnings("UnusedDeclaration") class BoundedInputStream extends InputStream {
        /**
         * This is a non-static inner class, so each instance holds a reference to its SEVDocument.
         * A max of -1 means no limit.
         */
        private final InputStream in;

        // The max bytes to read, or -1 if not set
        private final int max;

        // The number of bytes attempted to be read or skipped
        private int pos = 0;

        // The value of pos at the last call to mark()
        private int mark = -1;

        // Flag to indicate whether close() should be propagated to the stream
        private boolean propagateClose = true;

        public BoundedInputStream(final InputStream in, final long max) {
            // The long limit is narrowed to int here.
            this.max = (int) max;
            this.in = in;
        }

        public BoundedInputStream(final InputStream in) {
            this(in, -1);
        }

        public int read() throws IOException {
            // pos grows even when the wrapped read returns -1, because it counts attempted reads.
            if (max >= 0 && pos == max) {
                return -1;
            }

            final int result = in.read();
            pos++;
            return result;
        }

        public int read(final byte[] b) throws IOException {
            return this.read(b, 0, b.length);
        }

        public int read(final byte[] b, final int off, final int len) throws IOException {

            if (max >= 0 && pos >= max) {
                return -1;
            }

            // With max 10 and pos 8, a request for 4096 bytes reads at most 2.
            final int maxRead = max >= 0 ? Math.min(len, max - pos) : len;
            final int bytesRead = in.read(b, off, maxRead);

            if (bytesRead == -1) {
                return -1;
            }

            pos += bytesRead;
            return bytesRead;
        }

        public long skip(final long n) throws IOException {
            // Skips are capped at the bytes left before the limit, and pos advances by what was
            // actually skipped.
            final long toskip = max >= 0 ? Math.min(n, max - pos) : n;
            final long skippedBytes = in.skip(toskip);
            pos += skippedBytes;
            return skippedBytes;
        }

        public int available() throws IOException {
            if (max >= 0 && pos >= max) {
                return 0;
            }
            return in.available();
        }

        public String toString() {
            return in.toString();
        }

        public void close() throws IOException {
	        // propagateClose starts out true, so closing this stream closes the wrapped one unless
	        // it is switched off.
	        if (isPropagateClose()) {
	            in.close();
	        }
        }

        public synchronized void reset() throws IOException {
            in.reset();
            pos = mark;
        }

        public synchronized void mark(final int readlimit) {
            in.mark(readlimit);
            mark = pos;
        }

        public boolean markSupported() {
            return in.markSupported();
        }

        
		public boolean isPropagateClose() {
			return propagateClose;
		}

		public void setPropagateClose(boolean propagateClose) {
			this.propagateClose = propagateClose;
		}
    }

	// Collects the text of the filtered XML elements
	static class XmlParserContentHandler extends DefaultHandler {
		/**
		 * builder is non-null only between a matching start tag and the next end tag of any
		 * element.
		 */
		private StringBuilder builder;
		private int activeFilterIndex = -1;
		private List<String> filters;
		private Map<String, String> data;

		public XmlParserContentHandler(List<String> filters) {
			this.filters = filters;
			data = new HashMap<String, String>();
		}

		public Map<String, String> getData() {
			return data;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one text node in several chunks, so each chunk is appended.
			if (activeFilterIndex >= 0) {
				if (builder != null) {
					builder.append(ch, start, length);
				}
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			for (int i = 0; i < filters.size(); i++) {
				// A new builder discards any text gathered for an enclosing match, and the last
				// matching filter index wins.
				if (qName.compareToIgnoreCase(filters.get(i)) == 0) {
					activeFilterIndex = i;
					builder = new StringBuilder();
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// This runs for every end tag. When a child inside a matching element closes, the text
			// gathered so far is stored and collecting stops.
			if (builder != null && activeFilterIndex >= -1) {
				String text = builder.toString();
				data.put(filters.get(activeFilterIndex), text);
			}
			activeFilterIndex = -1;
			builder = null;
		}
	}

	// Orders documents by file name, case-insensitive; null and empty names first
	public static class NameComparator implements Comparator<SEVDocument> {
		/**
		 * getFileName returns "" rather than null for a missing name, so such documents sort first
		 * through the empty-name checks.
		 */
		@Override
		public int compare(SEVDocument lhs, SEVDocument rhs) {
			String lhsName = lhs.getFileName();
			String rhsName = rhs.getFileName();
			if (lhsName == null && rhsName == null) {
				return 0;
			}
			if (lhsName == null) {
				return -1;
			}
			if (rhsName == null) {
				return 1;
			}
			if (lhsName.length() == 0 && rhsName.length() == 0) {
				return 0;
			}
			if (lhsName.length() == 0) {
				return -1;
			}
			if (rhsName.length() == 0) {
				return 1;
			}
			return lhsName.compareToIgnoreCase(rhsName);
		}
	}

   /**
    * This buffer size is used by getSheets for the single read of a sheet name and for copying
    * inflated picture data; it also caps the inflater's buffer.
    */
   private static final int LOAD_BUFFER_SIZE = 4096;
}
