package com.selnenia.ddgmobilesdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

class XenFileInputStream extends BaseInputStream {
	private static final String TAG = XenFileInputStream.class.getSimpleName();
	/** FileName Extracted */
	private String mFileName;
	private int mAvailableBytes;
	private int mFileLength;
	private byte[] mKeyData;
	private int mIvValue = 1;
	private int mHeaderLength;
	private InputStream mInputStream;
	/** Id of the key used to decrypt the file */
	private String mKeyId;
	private int mMajorVersion;
	private int mMinorVersion;
	/* decrypted data kept between reads */
	private byte[] mLocalBuffer = null;
	private int mLocalBuffOffset = 0;
	private int mLocalBuffValidIndex = 0;
	/** IV used to decrypt the file name stored in the header */
	public static final byte[] headerIV = generateIV(2111);

	/**
	 * XenFileInputStream constructor is initialized
	 *
	 * @param stream
	 *            , InputStream reference is passed
	 * @throws IOException
	 *          , throws IOException
	 */
	XenFileInputStream(InputStream stream) throws KeyException, IOException {
		this.mInputStream = stream;
		if (!decryptFileToMemoryBlock())
			throw new IOException("Unable to initialize");
	}

	/**
	 * XenFileInputStream constructor is initialized
	 *
	 * @param stream
	 *            , InputStream reference is passed
	 * @param skipBytes
	 *            long value containing the skipValue if any
	 * @throws IOException
	 *           , throws IOException
	 */
	XenFileInputStream(InputStream stream, long skipBytes) throws KeyException, IOException {
		this.mInputStream = stream;
		if (mInputStream.skip(skipBytes) != skipBytes)
			throw new IOException("Unable to initialize");
		if (!decryptFileToMemoryBlock())
			throw new IOException("Unable to initialize");
	}

	/**
	 * XenFileInputStream constructor is initialized with the fileName
	 *
	 * @param filePath
	 *            , String reference is passed with absolute file path
	 * @throws IOException
	 *           , throws IOException
	 */
	XenFileInputStream(String filePath) throws KeyException, IOException {
		mInputStream = new FileInputStream(filePath);
		boolean initialized = false;
		try {
			initialized = decryptFileToMemoryBlock();
		} finally {
			if (!initialized)
				close();
		}
		if (!initialized)
			throw new IOException("Unable to initialize");
	}

	/**
	 * Reads the header, fetches the key and decrypts the file name. Called by the constructors to fill the variables needed for decryption.
	 */
	private boolean decryptFileToMemoryBlock() throws KeyException, IOException {
		SdkSession session = SdkSession.getSdkSession();
		byte[] buffer = readChunkSafely(512);
		if (buffer == null || buffer.length != 512)
			return false;
		TransformedFileHeader inHeader = null;
		inHeader = new TransformedFileHeader(buffer);
		mKeyId = extractKeyId(buffer);
		Response errorResponse = session.getApiProvider().retrieveKey(mKeyId);
		if (!errorResponse.isSuccess()) {
			mInputStream.close();
			if ((errorResponse.getErrorCode() == 50021) || (errorResponse.getErrorCode() == 50017) || (errorResponse.getErrorCode() == 50018) || (errorResponse.getErrorCode() == 50022) || (errorResponse.getErrorCode() == 50019))
				throw new KeyException(errorResponse.getErrorCode(), errorResponse.getResponseData(), mKeyId);
			else
				return false;
		}
		mKeyData = (byte[]) errorResponse.getResponseData();
		mFileLength = (int) inHeader.fileLength;
		mAvailableBytes = mFileLength;
		mMajorVersion = inHeader.majorVersion;
		mMinorVersion = inHeader.minorVersion;

		AppLogger.debugLog(TAG, "Xen version " + mMajorVersion + "." + mMinorVersion);

		this.mHeaderLength = inHeader.length;
		// header longer than the first chunk: read the rest before decrypting the file name
		if (this.mHeaderLength > 512) {
			final byte[] completeHeader = new byte[mHeaderLength];
			int headerRead = buffer.length;
			while (headerRead < mHeaderLength) {
				final int ret = mInputStream.read(completeHeader, headerRead, mHeaderLength - headerRead);
				if (ret <= 0)
					break;
				headerRead += ret;
			}
			System.arraycopy(buffer, 0, completeHeader, 0, 512);
			mFileName = decryptFileName(completeHeader, inHeader, mKeyData);
		} else
			mFileName = decryptFileName(buffer, inHeader, mKeyData);
		return true;
	}

	/**
	 * Returns the number of decrypted bytes still available: the unread bytes of the file plus those left in the local buffer.
	 *
	 * @return the number of bytes that can still be read
	 */
	@Override
	public int available() {
		return mAvailableBytes + (mLocalBuffValidIndex - mLocalBuffOffset);
	}

	/**
	 * Reads the next byte of data from the input stream. The value byte is returned as an <code><b>int</b></code> in the range 0 to 255.
	 * If no byte is available because the end of the stream has been reached, the value -1 is returned.
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the stream is reached.
	 * @exception java.io.IOException
	 *                    if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {
		if ((mLocalBuffValidIndex - mLocalBuffOffset) <= 0) {
			if (mLocalBuffer == null)
				mLocalBuffer = new byte[512];
			mLocalBuffOffset = 0;
			mLocalBuffValidIndex = readDataFromSource(mLocalBuffer, 0, 512);
			if (mLocalBuffValidIndex <= 0) {
				mLocalBuffValidIndex = 0;
				return -1;
			}
		}

		return mLocalBuffer[mLocalBuffOffset++] & 0xff;
	}

	/**
	 * Reads some number of bytes from the input stream and stores them into the buffer array. The number of bytes actually read is returned as an integer.
	 * If the array is null or its length is zero, -1 is returned; otherwise, there is an attempt to read at least one byte. If no byte is available because the stream is at end of file, the value -1 is
	 * returned; otherwise, at least one byte is read and stored into array.
	 * The first byte read is stored into element array[0], the next one into array[1], and so on. The number of bytes read is, at most, equal to array.length.
	 *
	 * @param buffer
	 *            the buffer into which the data is read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the end of the stream has been reached.
	 * @exception java.io.IOException
	 *                    if an I/O error occurs.
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		if (buffer == null || buffer.length == 0)
			return -1;
		return read(buffer, 0, buffer.length);
	}

	/**
	 * API to returns the File Length
	 *
	 * @return int standing for the XenDocument File Length
	 */
	@Override
	public int getXenContentLength() {
		return mFileLength;
	}

	/**
	 * Reads up to byteCount bytes from this input stream and stores them in the buffer array starting at element offset.
	 * The number of bytes actually read is returned as an integer.
	 * If no byte is available because the stream is at end of file, the value -1 is returned.
	 * The first byte read is stored into element array[offset], the next one into array[offset+1], and so on. The number of bytes read is, at most, equal to byteCount.
	 *
	 * @param buffer
	 *            the buffer into which the data is read.
	 * @param offset
	 *            the start offset of the data.
	 * @param byteCount
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the end of the stream has been reached.
	 * @exception java.io.IOException
	 *                    if an I/O error occurs.
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		int totalRead = 0;
		int reqLength = byteCount;
		int nlbv = mLocalBuffValidIndex - mLocalBuffOffset;
		if (buffer == null || buffer.length == 0 || (mAvailableBytes == 0 && !(nlbv > 0)))
			return -1;
		if (nlbv < 0)
			return -1;
		if (byteCount > nlbv) {
			int toCpy = nlbv;
			if ((mLocalBuffValidIndex - mLocalBuffOffset) > 0) {
				System.arraycopy(mLocalBuffer, mLocalBuffOffset, buffer, offset, toCpy);
				offset += toCpy;
				totalRead += toCpy;
				reqLength -= toCpy;
				mLocalBuffOffset = mLocalBuffValidIndex = 0;
			}

			while (reqLength >= 512) {
				int read = readDataFromSource(buffer, offset, 512);
				if (read == -1)
					return totalRead;
				totalRead += read;
				offset += read;
				reqLength -= read;
				if (read < 512)
					return totalRead;
			}

			if (reqLength == 0) //finished reading all required bytes
				return totalRead;

			if (mLocalBuffer == null)
				mLocalBuffer = new byte[512];

			/* refresh */
			mLocalBuffOffset = 0;
			mLocalBuffValidIndex = readDataFromSource(mLocalBuffer, 0, 512);
			if (mLocalBuffValidIndex <= reqLength)
				toCpy = mLocalBuffValidIndex;
			else
				toCpy = reqLength;

			System.arraycopy(mLocalBuffer, mLocalBuffOffset, buffer, offset, toCpy);
			mLocalBuffOffset += toCpy;
			totalRead += toCpy;
		} else {
			System.arraycopy(mLocalBuffer, mLocalBuffOffset, buffer, offset, byteCount);
			mLocalBuffOffset += byteCount;
			totalRead = byteCount;
		}

		return totalRead;
	}

	/**
	 * Reads up to length bytes from the source stream, retrying partial reads
	 *
	 * @param length
	 *            , the value containing the required count to be read
	 * @return Buffer of the given length, or null at end of stream
	 */
	private byte[] readChunkSafely(int length) throws IOException {
		byte buffer[] = new byte[length];
		int amount = mInputStream.read(buffer);
		if (amount == -1) {
			return null;
		}
		while (amount < buffer.length) {
			final int ret = mInputStream.read(buffer, amount, buffer.length - amount);
			if (ret <= 0)
				break;
			amount += ret;
		}
		return buffer;
	}

	/**
	 * API used internally by the buffer adapters for reading from an Encrypted Xen file, to put the data into the buffer param in an unencrypted format.
	 *
	 * @param buffer
	 *            the buffer into which the data is read.
	 * @param offset
	 *            the start offset of the data.
	 * @param byteCount
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the end of the stream has been reached.
	 * @exception java.io.IOException
	 *                    if an I/O error occurs.
	 * @see java.io.InputStream#read()
	 */
	private int readDataFromSource(byte[] buffer, int offset, int byteCount) throws IOException {
		int readLength = byteCount;
		try {
			if (readLength > mAvailableBytes) {
				readLength = mAvailableBytes;
			}
			int encLen = readLength;
			if (encLen % 32 > 0) {
				int remainder = (encLen % 32);
				encLen = 32 - remainder + encLen;
			}
			final byte[] inbuffer = readChunkSafely(encLen);
			if (inbuffer == null) {
				return -1;
			}
			if (encLen <= readLength) {
				readLength = inbuffer.length;
			}
			mAvailableBytes -= readLength;
			AesCbcEncryptDecrypt encryptDecrypt = new AesCbcEncryptDecrypt(mKeyData, XenFileInputStream.generateIV(this.mIvValue++));
			encryptDecrypt.initCiphers();
			encryptDecrypt.cbcDecryptData(inbuffer, buffer, offset, encLen);
		} catch (IOException e) {
			AppLogger.debugLog(TAG, e.getMessage());
			throw e;
		} catch (Exception e) {
			AppLogger.debugLog(TAG, e.getMessage());
			close();
			throw new IOException(e.getMessage(), e);
		}

		return readLength;
	}

	/**
	 * For input/output streams, this will release the stream/reader and associated system resources. Operation not permitted on a closed stream are invalid.
	 */
	@Override
	public void close() throws IOException {
		IOUtils.closeQuietly(mInputStream);
		mInputStream = null;
	}

	/**
	 * @return the encryption key Id
	 */
	@SuppressWarnings("unused")
	@Override
	public String getEncryptionKeyId() {
		return mKeyId;
	}

	@SuppressWarnings("unused")
	@Override
	public String getHmacKeyId() {
		return "";
	}

	@SuppressWarnings("unused")
	@Override
	public boolean isWatermarkEnabled() {
		return false;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean isDocumentVersion20() {
		return (mMajorVersion == 2 && mMinorVersion == 0);
	}

	@SuppressWarnings("unused")
	public boolean isDocumentVersion10() {
		return (mMajorVersion == 1 && mMinorVersion == 0);
	}

	/**
	 * Decrypts the file name stored in the header
	 *
	 * @param completeHeader
	 *            contains the fileHeader
	 * @param inHeader
	 *            holds reference to TransformedFileHeader having details updated from the byte[] buffer
	 * @param keyData
	 *            the key used for decryption
	 * @return returns the Decrypted File Name as a String value, or an empty String on failure
	 */
	private static String decryptFileName(byte[] completeHeader, TransformedFileHeader inHeader, byte[] keyData) {
		String filename = "";
		try {
			if (keyData == null || keyData.length <= 0) {
				return "";
			}
			AesCbcEncryptDecrypt encryptDecrypt = new AesCbcEncryptDecrypt(keyData, headerIV);
			encryptDecrypt.initCiphers();
			filename = encryptDecrypt.cbcDecryptFileName(completeHeader, inHeader);
			filename = filename.substring(0, (inHeader.nameLength / 2));
		} catch (Exception e) {
			return "";
		}
		return filename;
	}

	/**
	 * Extracts the KeyId uniquely representing the Encryption policy on a Transformed File. This API is used only with encrypted files.
	 *
	 * @param inBuffer
	 *            byte[] containing the required 32 * 16 bytes of data for the Header
	 * @return String value containing the KeyId
	 */
	public static String extractKeyId(byte[] inBuffer) {
		final TransformedFileHeader inHeader;
		final byte[] keyBuffer;
		long leastSigBits = 0;
		long mostSigBits = 0;
		try {
			inHeader = new TransformedFileHeader(inBuffer);
			keyBuffer = SdkUtils.copyOfRange(inBuffer, inHeader.keyIDOffset, inHeader.keyIDOffset + 16);
			leastSigBits = getLSB(8, 16, keyBuffer);
			mostSigBits = getMSB(keyBuffer);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String key = new UUID(mostSigBits, leastSigBits).toString();
		return key;
	}

	public static String extractKeyId(String inFile) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(inFile);
			byte[] buffer = new byte[512];
			is.read(buffer);
			return extractKeyId(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}

		return null;
	}

	public static String extractKeyId(InputStream inputStream) {
		try {
			byte[] buffer = new byte[512];
			inputStream.read(buffer);
			return extractKeyId(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		return null;
	}

	private static byte[] generateIV(int value) {
		final byte ivValue[] = XenFileInputStream.intToByteArray(value);
		final byte iv[] = new byte[16];
		/* the 4 bytes of the value are repeated four times */
		for (int count = 0; count < 4; count++) {
			int noOfElements = ivValue.length;
			for (int i = 0; i < noOfElements; ++i) {
				iv[count * (8 / 2) + i] = ivValue[i];
			}
		}

		return iv;
	}

	private static final byte[] intToByteArray(int value) {
		/* dont add more than 4 bytes to decide the IV */
		final byte[] bytes = new byte[4];
		final ByteOrder order = ByteOrder.nativeOrder();
		if (order == ByteOrder.LITTLE_ENDIAN) {
			bytes[0] = (byte) value;
			bytes[1] = (byte) (value >>> 8);
			bytes[2] = (byte) (value >>> 16);
			bytes[3] = (byte) (value >>> 24);
		} else {
			bytes[0] = (byte) (value >>> 24);
			bytes[1] = (byte) (value >>> 16);
			bytes[2] = (byte) (value >>> 8);
			bytes[3] = (byte) value;
		}

		return bytes;
	}

	/**
	 * Builds the most significant half of the key id GUID from bytes 0..7 of the key buffer
	 *
	 * @param keyByteArr
	 *            , Byte Array containing the bytes
	 * @return the most significant 64 bits
	 */
	private static long getMSB(byte[] keyByteArr) {
		long keyBinValue = 0;

		keyBinValue = (keyBinValue + (long) (keyByteArr[3] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[2] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[1] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[0] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[5] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[4] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[7] & 0x0ff)) << 8;
		keyBinValue = (keyBinValue + (long) (keyByteArr[6] & 0x0ff));

		return keyBinValue;
	}

	// Builds a long from the bytes startPos..endPos-1, most significant first
	private static long getLSB(int startPos, int endPos, byte[] byteArr) {

		long keyBinValue = 0;
		for (int index = startPos; index < endPos; index++) {
			keyBinValue = (keyBinValue << 8) + (long) (byteArr[index] & 0x0ff);
		}

		return keyBinValue;
	}
}
