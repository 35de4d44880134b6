package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * This class represents an ASF (WMA / WMV) media reference
 */
public final class ASFMediaReference extends MediaReference {
	
	/** Type Name */
	public static final String ASFTYPE = "ASF";
	public static final String WMATYPE = "WMA";
	public static final String WMVTYPE = "WMV";
	
	/** Extensions for these files */	
	private static final String WMAEXT = "wma";
	private static final String WMVEXT = "wmv";
	
	
	/** Data widths in bytes */
	private static final int LBYTE = 1;
	private static final int LWORD = 2;		//16 bits
	private static final int LDWORD = 4;	//32 bits
	private static final int LQWORD = 8;	//64 bits
	private static final int LGUID = 16;	//128bits    
	
	/** Types */ 
	private static final int TSTRING = 0;
	private static final int TBYTES = 1;
	private static final int TBOOL = 2;
	private static final int TDWORD = 3;
	private static final int TQWORD = 4;
	private static final int TWORD = 5;
	
	private static final String WMALBUMTAG = "WM/AlbumTitle";
	private static final String WMTRACKNUMTAG = "WM/TrackNumber";
	private static final String WMGENRETAG = "WM/Genre";
	private static final String WMYEARTAG = "WM/Year";	
	
	/** Known GUIDs */
	static final byte[] ASFHEADERGUID = new byte[] { (byte) 0x30, (byte) 0x26,
			(byte) 0xB2, (byte) 0x75, (byte) 0x8E, (byte) 0x66, (byte) 0xCF,
			(byte) 0x11, (byte) 0xA6, (byte) 0xD9, (byte) 0x00, (byte) 0xAA,
			(byte) 0x00, (byte) 0x62, (byte) 0xCE, (byte) 0x6C };
	

	static final byte[] ASFCONTENTDESCRIPTIONGUID = new byte[] { (byte) 0x33, (byte) 0x26, (byte) 0xB2, (byte) 0x75, (byte) 0x8E,
			(byte) 0x66, (byte) 0xCF, (byte) 0x11, (byte) 0xA6, (byte) 0xD9, (byte) 0x00, (byte) 0xAA, (byte) 0x00, (byte) 0x62,
			(byte) 0xCE, (byte) 0x6C };    
	
	static final byte[] ASFWMPEXTENDEDCONTENTDESCRIPTIONGUID = new byte[] { (byte) 0x40, (byte) 0xA4, (byte) 0xD0, (byte) 0xD2,
			(byte) 0x07, (byte) 0xE3, (byte) 0xD2, (byte) 0x11, (byte) 0x97, (byte) 0xF0, (byte) 0x00, (byte) 0xA0, (byte) 0xC9,
			(byte) 0x5E, (byte) 0xA8, (byte) 0x50 };
	
	static final byte[] ASFCONTENTENCRYPTIONGUID = new byte[] { (byte) 0xFB, (byte) 0xB3, (byte) 0x11, (byte) 0x22, (byte) 0x23,
			(byte) 0xBD, (byte) 0xD2, (byte) 0x11, (byte) 0xB4, (byte) 0xB7, (byte) 0x00, (byte) 0xA0, (byte) 0xC9, (byte) 0x55,
			(byte) 0xFC, (byte) 0x6E };
	
	static final byte[] ASFEXTENDEDCONTENTENCRYPTIONGUID = new byte[] { (byte) 0x14, (byte) 0xE6, (byte) 0x8A, (byte) 0x29,
			(byte) 0x22, (byte) 0x26, (byte) 0x17, (byte) 0x4C, (byte) 0xB9, (byte) 0x35, (byte) 0xDA, (byte) 0xE0, (byte) 0x7E,
			(byte) 0xE9, (byte) 0x28, (byte) 0x9C };
	
	
	/** Inner class ASFObject */
	final class ASFObject {
		/** 16 bytes */
		private byte[] guid = null;
		/** 8 bytes (QWORD) */
		private long size = 0;

		/**
		 * Read the Object header and get the size from ASF
		 * 
		 * @param fc
		 * @throws IOException
		 */
		
		void readObject(FileChannel fc) throws IOException 
		{
			// The GUID and the little-endian QWORD size together form the 24-byte object header.
			ByteBuffer bb = readChunkHeader(fc, LGUID);

			// GUID is a byte array of 16
			this.guid = new byte[LGUID];
			bb.get(guid);

			this.size = readChunkHeader(fc, LQWORD).getLong();
		}
	}

	
	/** Fields */
	private byte[] drmSecretData;
	private String drmKeyID;
	private String drmLicenseURL;
	private byte[] drmExtendedEncryptionData;
	
	/**
	 * Constructor with path
	 * @param path the file path
	 * @param type the initial media type
	 */
	ASFMediaReference(String path, int type) {
		super(path);		
		
		// The caller's type stays only when the extension is neither wma nor wmv; those two
		// overwrite it with 1 and 2.
		setType(type);
		
		String fileName = FileHelper.getFileNameFromPath(path);
		// With no dot in the name, lastIndexOf returns -1, so the whole file name is compared as
		// the extension and the type name falls back to ASF.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
		
		if (extension.compareToIgnoreCase(WMAEXT) ==0) {
			setType(1);
			setTypeName(WMATYPE);
		} else if (extension.compareToIgnoreCase(WMVEXT) ==0) {
			setType(2);
			setTypeName(WMVTYPE);
		} else
			setTypeName(ASFTYPE);
	}

	/**
	 * Read subobject from ASF file
	 * 
	 * @param fc
	 *            file channel of the ASF file
	 * 
	 */
	private ASFObject readASFObject(FileChannel fc) throws IOException 
	{
		ASFObject asfObj = new ASFObject();
		asfObj.readObject(fc);
		return asfObj;
	}

	/**
	 * Compare two byte arrays
	 * 
	 * @param array1
	 *            first array to compare
	 * @param array2
	 *            second array to compare
	 * @return true if arrays are identical, false otherwise
	 */
	private boolean equalsByteArray(byte[] array1, byte[] array2) {
		// Unlike a plain array comparison, a null on either side, including both, gives false.
		boolean result = false;
		if ((array1 != null) && (array2 != null)
				&& (array1.length == array2.length)) {
			result = true;
			for (int iLoop = 0; iLoop < array1.length; iLoop++) {
				if (array1[iLoop] != array2[iLoop]) {
					result = false;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Load the tags and set tagsLoaded, including WMP extended properties.
	 * @throws ExceptionCantParseMediaFile if there is any problem reading tags
	 */	
	public void loadTags(boolean q) throws ExceptionCantParseMediaFile {
		
		// Any step that returns early from the sub-object loop leaves fields set by the objects
		// read so far.
		File f = new File(getPath());
		FileInputStream fis;
		FileChannel fc;
		
		Exception myException = null;
		fis = null;
		
		try {
			fis = new FileInputStream(f);
			fc = fis.getChannel();
			
		    // Look for the ASF header object
		    ASFObject hdr = readASFObject(fc); 
		    if (!equalsByteArray(hdr.guid, ASFHEADERGUID))
		      throw new IOException("Not an ASF file format: " +f.getName());
	
		    // Get the total number of sub objects
		    int noSubObjects = readChunkHeader(fc, LDWORD).getInt(); 
		    // The header object's fixed part is 16 + 8 + 4 + 2 = 30 bytes. These two bytes must be
		    // consumed so the loop starts on the first sub-object. A count above 0x7FFFFFFF reads
		    // as negative and the loop does not run.
		    readChunkHeader(fc, LWORD); // Read Reserved (flag) field
	
		    boolean contentDescription = false;
		    boolean extendedContentDescription = false;
		    boolean  contentEncryption = false;
		    boolean  extendedContentEncryption = false;		    
	
		    // Loop for all Objects
		    for (int iLoop = 0; iLoop < noSubObjects; iLoop++) 
		    {
		      // Each sub-object starts with the same 24-byte header (16-byte GUID, 8-byte size),
		      // and its size counts that header. So an unknown object is skipped by size - 24
		      // bytes, which lands exactly on the next object.
		      ASFObject obj = readASFObject(fc);
	
		      if (equalsByteArray(obj.guid, ASFCONTENTDESCRIPTIONGUID)) 
		      {		        
		        readContentDescription(obj, fc);  
		        contentDescription = true;
		      }
		      else if (equalsByteArray(obj.guid, ASFWMPEXTENDEDCONTENTDESCRIPTIONGUID)) 
		      {		          
		        readExtendedContentDescription(obj, fc);
		        extendedContentDescription = true;
		      }
		      else if (equalsByteArray(obj.guid, ASFCONTENTENCRYPTIONGUID)) 
		      {
		        readContentEncryption(obj, fc);
		        contentEncryption = true;
		      }
		      else if (equalsByteArray(obj.guid, ASFEXTENDEDCONTENTENCRYPTIONGUID)) 
		      {
		        readExtendedContentEncryption(obj, fc);
		        extendedContentEncryption = true;
		      } 
		      else 
		      {
		        // Skip this object (24 bytes of header already read)
		        skipChunk(fc, obj.size - 24);
		      }
		      
		      // Once all four objects are found, the remaining sub-objects are not read; the
		      // channel is closed below wherever it stands.
		      if (contentDescription && extendedContentDescription && contentEncryption && extendedContentEncryption) 
		      {
		        // All relevant informations have already been found
		        break;
		      }
		    }
		    setTagsLoaded(true);
		} 
		catch (IOException e) 
		{
			setError(true);
			setTagsLoaded(false);
			myException = e;
		} 
		catch (IllegalArgumentException e) 
		{
			// The size checks in readChunkHeader and skipChunk throw IllegalArgumentException.
			// Tags decoded before that point are kept, tags count as loaded and the error flag
			// stays unset, but the parse exception is still thrown below.
			setTagsLoaded(true);
			myException = e;
		} 
		finally 
		{
			try 
			{
				if (fis != null)
					fis.close();
			} 
			catch (IOException e) 
			{
				MessageStack.getInstance().addText("ASFMediaReference:247 Error while closing stream");
			}
		}

		// Runs on success and on failure, before any exception is thrown, so a file without a
		// title gets its file name either way.
		if (getTitle().trim().equals("")) 
			setTitle(f.getName());
		
		if (myException != null) 
		{
			String message = LocaleMessageManager.getInstance()
				.getMessage("$err.CantParseMediaFile", new String[] { f.getAbsolutePath() });
			
			MessageInfo errInfo = new MessageInfo(2, 
					"ERR-DD-MP3001",
					"$err.MediaFileParsingError", 
					message);
			
			MessageStack.getInstance().addMessage(errInfo);			
			ExceptionCantParseMediaFile ex = new ExceptionCantParseMediaFile();
			ex.setMessageInfo(errInfo);
			
			if(myException != null)
				ex.initCause(myException);						
			throw ex;
		}
	}

	/**
	 * Save the tags
	 * 
	 * @throws ExceptionCantWriteMediaFile if tags could not be saved.
	 */
	public void saveTags() throws ExceptionCantWriteMediaFile {
		
	}
	
	/**
	 * Read the content description object from the data stream
	 *
	 * @param fc file channel
	 * @throws IOException IO problem while reading
	 */
	private void readContentDescription(ASFObject obj, FileChannel fc) throws IOException 
	{
		ByteBuffer sizeBuffer;
		ByteBuffer dataBuffer;

		// A title "Hi" stored with its terminator takes 6 bytes and decodes to "Hi" plus a NUL,
		// which strip0 removes.
		Charset charset = Charset.forName("UTF-16LE");
		
		// Get sizes of strings in series of WORDs (restricted to LWORD)
		sizeBuffer = readChunkHeader(fc, LWORD);
		short lenTitle = sizeBuffer.getShort(); 
		
		sizeBuffer = readChunkHeader(fc, LWORD);
		short lenAuthor = sizeBuffer.getShort();

		sizeBuffer = readChunkHeader(fc, LWORD);
		short lenCopyright = sizeBuffer.getShort();

		sizeBuffer = readChunkHeader(fc, LWORD);
		short lenDescr = sizeBuffer.getShort();

		sizeBuffer = readChunkHeader(fc, LWORD);
		short lenRating = sizeBuffer.getShort();

		// Actual string with above sizes
		dataBuffer = readChunkHeader(fc, (int)lenTitle);
		setTitle(strip0(charset.decode(dataBuffer).toString()));		

		dataBuffer = readChunkHeader(fc, lenAuthor);
		setArtist(strip0(charset.decode(dataBuffer).toString()));		

		readChunkHeader(fc, lenCopyright);

		dataBuffer = readChunkHeader(fc, lenDescr);
		setDescription(strip0(charset.decode(dataBuffer).toString()));		

		readChunkHeader(fc, lenRating);
	}

	/**
	 * Read the extended content description object (WMP extended properties) from the data stream
	 * @param fc file channel
	 * @throws IOException IO problem while reading
	 */
	private void readExtendedContentDescription(ASFObject obj, FileChannel fc) throws IOException 
	{
		ByteBuffer sizeBuffer;
		ByteBuffer dataBuffer;
		short sizeStore;
		
		HashMap <String, Object>attributesR = new HashMap<String, Object>();

		Charset charset = Charset.forName("UTF-16LE");
		
		// Get the Number of Descriptors and Descriptor Block		
		sizeBuffer = readChunkHeader(fc, LWORD);
		short descriptorNum = sizeBuffer.getShort();
					
		// Loop through all descriptors
		for (int incr = 0; incr < descriptorNum; incr++) 
		{						
			// Each descriptor is: WORD name length in bytes, UTF-16LE name, WORD value type, WORD
			// value length, then the value. All five must be read in this order to stay aligned
			// with the next descriptor.
			sizeBuffer = readChunkHeader(fc, LWORD);
			sizeStore = sizeBuffer.getShort();
			
			sizeBuffer = readChunkHeader(fc, sizeStore);			
			String descriptorName = strip0(charset.decode(sizeBuffer).toString());
			
			sizeBuffer = readChunkHeader(fc, LWORD);			
			short descriptorType = sizeBuffer.getShort();
			
			//Get the length of this value block
			sizeBuffer = readChunkHeader(fc, LWORD);	
			// Unlike the other lengths, getChar reads this WORD unsigned, so a value length of 0
			// to 65535 is accepted.
			char length = sizeBuffer.getChar();
			
			dataBuffer = readChunkHeader(fc, length);
			
			// A type outside 0 to 5 has its value bytes consumed but is not stored.
			switch(descriptorType) 
			{
				case TSTRING:
					attributesR.put(descriptorName, strip0(charset.decode(dataBuffer).toString()));					
					break;
					
				case TBYTES:
					byte[] attrByte = new byte[length];
					dataBuffer.get(attrByte);			
					attributesR.put(descriptorName, attrByte);
					break;
					
				case TBOOL:
					int bool = dataBuffer.getInt();
					attributesR.put(descriptorName, bool!=0);
					break;
					
				case TDWORD:
					attributesR.put(descriptorName, dataBuffer.getInt());
					break;
					
				case TQWORD:
					attributesR.put(descriptorName, dataBuffer.getLong());
					break;
					
				case TWORD:
					attributesR.put(descriptorName, dataBuffer.getShort());
					break;
			}
			
			// These setters run after every descriptor over the map filled so far. An album found
			// later replaces the default set on earlier passes. With zero descriptors none of them
			// run.
			String newAlbumName = (String)attributesR.get(WMALBUMTAG);
			
			if (newAlbumName != null)
				setAlbum(newAlbumName);
			else
				setDefaultAlbum();
			
			int newTrackNum = 0;
			
			// A track number is accepted as a decimal string (unparseable gives 0) or as any
			// numeric type, truncated to int. Any other type leaves 0.
			if (attributesR.get(WMTRACKNUMTAG) != null) {
				if (attributesR.get(WMTRACKNUMTAG) instanceof String) {
					String trackNumS = (String)attributesR.get(WMTRACKNUMTAG);
					try {
						newTrackNum = Integer.parseInt(trackNumS);
					} catch (NumberFormatException ex) {
						newTrackNum = 0;
					}  
				} else if (attributesR.get(WMTRACKNUMTAG) instanceof Number) {
					newTrackNum = ( ((Number)attributesR.get(WMTRACKNUMTAG)).intValue() );
				}
			}
			setTrackNum(newTrackNum);
			
			String newGenre = (String)attributesR.get(WMGENRETAG);
			
			if (newGenre != null)
				setGenre(newGenre);
			
			int newYear = 0;
			if (attributesR.get(WMYEARTAG) != null) {
				
				if (attributesR.get(WMYEARTAG) instanceof String) {	
					String yearNumS = (String)attributesR.get(WMYEARTAG);
					try {
						newYear = Integer.parseInt(yearNumS);
					} catch (NumberFormatException ex) {
						newYear = 0;
					}					
				} else if (attributesR.get(WMYEARTAG) instanceof Number) {
					newYear = ( ((Number)attributesR.get(WMYEARTAG)).intValue() );
				}				
			}
			setYear(newYear);
			
		}//end descriptor loop
	}

	/**
	 * Read the Content Encryption object from the data stream
	 * 
	 * @param fc file channel
	 * @throws IOException IO problem while reading
	 */
	private void readContentEncryption(ASFObject obj, FileChannel fc) throws IOException 
	{
		/*
		 * Content Encryption Object { GUID ObjectId; QWORD ObjectSize; //
		 * Usually LWORD DWORD SecretDataLen; BYTE SecretData [SecretDataLen];
		 * DWORD ProtectionTypeLen; BYTE ProtectionType [ProtectionTypeLen];
		 * DWORD KeyIDLen; BYTE KeyID [KeyIDLen]; DWORD LicenseURLLen; BYTE
		 * LicenseURL [LicenseURLLen]; }
		 */
		ByteBuffer sizeBuffer;
		ByteBuffer dataBuffer;
		short sizeStore;
		
		// Protection type, key id and URL are decoded one byte per character.
		Charset charset = Charset.forName("ISO8859_1");
		
		sizeBuffer = readChunkHeader(fc, LDWORD);
		// Each length field is 4 bytes wide. Only its low 16 bits are read, as a signed short, but
		// all 4 bytes are consumed from the channel.
		sizeStore = sizeBuffer.getShort();
		
		sizeBuffer = readChunkHeader(fc, (int)sizeStore);
		this.drmSecretData = new byte[sizeBuffer.remaining()];
		sizeBuffer.get(this.drmSecretData);
		
		// Get length of Protection Type		
		sizeBuffer = readChunkHeader(fc, LDWORD);
		sizeStore = sizeBuffer.getShort();
		
		dataBuffer = readChunkHeader(fc, (int)sizeStore);
		String protectionType = strip0(charset.decode(dataBuffer).toString());
		
		// Protection is set only when the type text equals DRM, ignoring case.
		if (protectionType != null)
			setProtection(protectionType.equalsIgnoreCase("DRM"));
		
		// drmKeyId has a straightforward value
		sizeBuffer = readChunkHeader(fc, LDWORD);
		sizeStore = sizeBuffer.getShort();
		
		dataBuffer = readChunkHeader(fc, (int)sizeStore);			
		this.drmKeyID = strip0(charset.decode(dataBuffer).toString());
		
		// drmLicenseURL has a straightforward value
		sizeBuffer = readChunkHeader(fc, LDWORD);
		sizeStore = sizeBuffer.getShort();
		
		dataBuffer = readChunkHeader(fc, sizeStore);			
		this.drmLicenseURL = strip0(charset.decode(dataBuffer).toString());
	}

	/**
	 * Read the Extended Content Encryption object from the data stream
	 * 
	 * @param fc file channel
	 * @throws IOException IO problem while reading
	 */
	private void readExtendedContentEncryption(ASFObject obj, FileChannel fc)
	throws IOException 
	{
		/*
		 * Extended Content Encryption Object { GUID ObjectId; QWORD
		 * ObjectSize; // Usually LWORD DWORD DataLen; BYTE Data [DataLen]; }
		 */
		ByteBuffer sizeBuffer;
		short sizeStore;
		
		// Same layout as one length and data pair of the Content Encryption object; the whole
		// block is kept as raw bytes.
		sizeBuffer = readChunkHeader(fc, LDWORD);	
		sizeStore = sizeBuffer.getShort();
		
		sizeBuffer = readChunkHeader(fc, sizeStore);
		this.drmExtendedEncryptionData = new byte[sizeBuffer.remaining()];
		sizeBuffer.get(this.drmExtendedEncryptionData);
	}

	/**
	 * Replace zero chars with spaces and trim the result
	 * 
	 * @param input
	 *            input string to strip zero chars from
	 * @return the cleaned string
	 */
	private String strip0(String input) {
		// NUL characters become spaces so trim removes trailing terminators. For example, "AB"
		// followed by two NULs gives "AB". trim also drops other leading and trailing control
		// characters.
		char[] caInput = input.toCharArray();
		for (int iLoop = 0; iLoop < caInput.length; iLoop++) {
			if (caInput[iLoop] == 0) {
				caInput[iLoop] = ' ';
			}
		}
		return (new String(caInput)).trim();
	}       
	
	/**
	* Read the "width" byte(s) from the stream
	*
	* @param fc open stream
	* @param width data width (1: byte, 2: word (16bit),4: dword (32bit), 8: qword (64bit), 16: guid (128bit)     
	* @return little endian buffer holding the read bytes
	* @throws IOException IO problem while reading
	*/
	private ByteBuffer readChunkHeader(FileChannel fc, int width) throws IOException
	{
		// Rejects a negative width or one beyond the bytes left in the file with
		// IllegalArgumentException. A width of 0 yields an empty buffer. Every field read in this
		// class, not only headers, goes through here.
		if (width < 0 || width > fc.size() - fc.position())
			throw new IllegalArgumentException("Invalid chunk size: " + width);
		ByteBuffer bb = ByteBuffer.allocateDirect(width);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		fc.read(bb);
		// The buffer is little-endian and rewound to index 0, so callers read from its start.
		bb.rewind();
		return bb;
	}	
	
	/**
	* Skip the given number of bytes in the stream
	*
	* @param fc open stream
	* @param width number of bytes to skip
	* @throws IOException IO problem while positioning
	*/
	private void skipChunk(FileChannel fc, long width) throws IOException
	{
		// Skipping to exactly the end of the file is allowed; anything past it is rejected.
		if (width < 0 || width > fc.size() - fc.position())
			throw new IllegalArgumentException("Invalid chunk size: " + width);
		fc.position(fc.position() + width);
	}
	
	/**
	 * Return the key id.
	 * 
	 * @return key id.
	 */
	public String getDrmKeyID() {
		// Null until loadTags has read a Content Encryption object; the next two fields follow the
		// same rule.
		return drmKeyID;
	}

	/**
	 * Return the drm license url.
	 * 
	 * @return drm license url.
	 */
	public String getDrmLicenseURL() {
		return drmLicenseURL;
	}

	/**
	 * Return the drm secret data.
	 * 
	 * @return drm secret data.
	 */
	public byte[] getDrmSecretData() {
		return drmSecretData;
	}

	/**
	 * Return the drm extended encryption data.
	 * 
	 * @return extended encryption data.
	 */
	public byte[] getDrmExtendedEncryptionData() {
		// Null until an Extended Content Encryption object has been read.
		return drmExtendedEncryptionData;
	}
	
	public void extractAttachedPicture(String pictureName) {
		
	}
	
	/**
	 * Return mime type
	 * 
	 * @return a String representing the mime-type
	 */
	public String getMimeType() {
		
		// The constructor always sets one of the three type names; any other name gives null.
		String typeName = getTypeName();
		
		String mimeType = null;
		
		if (typeName.equalsIgnoreCase(WMATYPE))
			mimeType = "audio/x-ms-wma";
		if (typeName.equalsIgnoreCase(ASFTYPE))
			mimeType = "video/x-ms-asf";
		if (typeName.equalsIgnoreCase(WMVTYPE))
			mimeType = "video/x-ms-wmv";
			
		return mimeType;
	}
}
