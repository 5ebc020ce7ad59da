package com.nokia.sai.stream.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Reads a file in blocks that end on a line separator. <br/>
 * First step: call open() with the file and separator.<br/>
 * Second step: call readBlock() repeatedly to get complete-line blocks.
 */
public class FileBlockingReader {

	/**
	 * Input File Stream Channel.
	 */
	private FileChannel fileChannel = null;


	/**
	 * Read file Buffer.
	 */
	private ByteBuffer byteBuffer = null;

	/**
	 * Max read bit bits.
	 */
	private int maxReadBits = 8 * 1024;

	/**
	 * Max check block's bit bits.
	 */
	private int maxCheckBlockBit = 80 * 1024;

	/**
	 * Last Block's remain incomplete byte bytes.
	 */
	private byte[] remainBytes = null;

	/**
	 * Split lines symbol.
	 */
	private byte[] lineSeparate = null;

	/**
	 * Initialization of the file read buffer.
	 */
	public FileBlockingReader() {

		// Allocate a 1M direct buffer as file read buffer.
		byteBuffer = ByteBuffer.allocateDirect(1 * 1024 * 1024);
	}


	/**
	 * Initialize blocking file read. Used only when reading.
	 *
	 * @param file           File input file Pointers.
	 * @param lineSeparate   lineSeparate
	 * @param maxReadBits    Max read bit bits.
	 * @param maxCheckBlockBit Block check size bit bits.
	 * @throws IOException java IO exception
	 */
	public void open(File file, String lineSeparate, int maxReadBits, int maxCheckBlockBit) throws IOException {

		// Initialize File Channel.
		fileChannel = new FileInputStream(file).getChannel();

		// Splitter.
		this.lineSeparate = lineSeparate.getBytes();

		// Maximum byte read
		if (maxReadBits > 0)
			this.maxReadBits = maxReadBits;

		// Maximum block check bit bits
		if (maxCheckBlockBit > 0)
			this.maxCheckBlockBit = maxCheckBlockBit;

		// Reset remain incomplete byte.
		remainBytes = null;
	}

	/**
	 * Read a safe block. The remaining incomplete bytes of the previous block are joined
	 * in front of the newly read data.<br/>
	 * 1. Read the data. <br/>
	 * 2. Keep the bytes after the last separator for the next call. <br/>
	 * 3. Return the bytes up to and including the last separator.
	 *
	 * @return Security Block Return, or null once the end of the file is reached and all data was returned.
	 * @throws IOException java IO exception
	 */
	public byte[] readBlock() throws IOException {


		// FileChannel read data into the Buffer. 1. Read the data.
		byteBuffer.limit(Math.min(maxReadBits, byteBuffer.capacity()));
		int readLen = fileChannel.read(byteBuffer);
		if (readLen < 0 && (remainBytes == null || remainBytes.length == 0)) {
			return null;
		}

		// Switch the Buffer from writing to reading.
		byteBuffer.flip();

		// Withdrawn in Buffer data.
		int pureLimit = byteBuffer.limit();
		// Copy out so the direct buffer can be cleared and reused by the next read.
		byte[] pureBytes = new byte[pureLimit];
		byteBuffer.get(pureBytes, 0, pureLimit);

		// Reset the Buffer for the next read.
		byteBuffer.clear();


		// Joining the head block and safe remaining incomplete block.
		byte[] joinHeadBytes = pureBytes;
		// Leftover partial-line bytes from the previous call go in front of the new data.
		if (remainBytes != null) {
			int remainBytesLen = remainBytes.length;
			joinHeadBytes = new byte[remainBytesLen + pureLimit];
			System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
			remainBytes = null;
			// The contents of a block of reading data copied to the new array
			System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, pureLimit);
			pureBytes = null;
		}

		// 2. Get the end of the safe block.
		int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);
		if (readLen < 0) {
			lastLineSeparatePlace = joinHeadBytes.length;
		}

		// Safe area
		byte[] cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);

		// Residual area
		remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
		joinHeadBytes = null;

		// Bytes after the last separator are returned once a later read supplies a separator
		// after them, or at the end of the file. Until then they are kept in remainBytes and an empty block may be returned.
		return cutFootBytes; // Safe block ends on a complete line.
	}

	/**
	 * Closes the channel and clears the buffer.
	 * The reader can be opened again afterwards.<br/>
	 *
	 * @throws IOException  java IO exception
	 */
	public void close() throws IOException {

		// remainBytes is kept here. open() resets it.
		byteBuffer.clear();

		if (fileChannel != null) {
			fileChannel.close();
			fileChannel = null;
		}

		lineSeparate = null;
	}

	/**
	 * Get the last splitter location.
	 * Searches from the end of the data towards the start.
	 *
	 * @param data          block copy data.
	 * @param lineSeparateByte a byte of splitter.
	 * @return The position just after the last splitter.
	 * Returns 0 if no splitter is found.
	 */
	private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte) {

		int tmpLineSeparatePlace = 0;

		// Scans backwards, comparing a separator-sized window at each offset.
		for (int i = 0; i <= data.length - lineSeparateByte.length; i++) {
			byte[] tmpByte = Arrays.copyOfRange(data,  //
					data.length - lineSeparateByte.length - i, //
					data.length - i);
			if (Arrays.equals(tmpByte, lineSeparateByte)) {
				// Index just past the separator, so the separator stays at the end of the returned
				// block.
				tmpLineSeparatePlace = data.length - i;
				break;
			}
		}
		return tmpLineSeparatePlace;
	}


	/**
	 * Divided by become incomplete the remaining bytes.
	 *
	 * @param data                a byte of data.
	 * @param lastLineSeparatePlace the last splitter location.
	 * @return Remaining bytes.
	 */
	private byte[] getRemainBytes(byte[] data, int lastLineSeparatePlace) {
		return Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
	}


	/**
	 * Security area data copy.
	 *
	 * @param data            byte data.
	 * @param lastLineSeparatePlace the last splitter location.
	 * @return Safe area data.
	 */
	private byte[] getNormalBytes(byte[] data, int lastLineSeparatePlace) {
		return Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
	}

	public static void main(String[] args) throws IOException {

		FileBlockingReader fr = new FileBlockingReader();
		String first = new String(fr.readBlock());
		System.out.println(first.substring(first.length()-10,first.length()));
		
		System.out.println(new String(fr.readBlock()).substring(0,10));

		fr.close();

	}

}
