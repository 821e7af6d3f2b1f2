/*
 * Loads an image from a packed ".rsp" resource. Any extension is stripped from the name first. An
 * 8-byte header of two little-endian ints follows: a version tag that must match, then the payload
 * length. The payload is read, moved 16 bytes up with each byte subtracted by 170 and inverted,
 * and the fixed 16-byte PNG start is written in front before the platform decodes it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RspImageLoader {

	InputStream inputStream;

	int dataSize;

	private byte[] data;
	private int offset;

	// PNG signature and IHDR chunk start, stripped from packed files
	private byte[] PNG_HEADER = {
		(byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a,
		0x00, 0x00, 0x00, 0x0d, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52
	};

	public RspImageLoader() {
		offset = 0;
	}

	/**
	 * Reads four bytes little-endian and advances offset by 4; (b + 256) & 0xff is the unsigned
	 * value of b.
	 */
	private int readVal() {
		return ((data[offset++] + 256) & 0xff)
				+ (((data[offset++] + 256) & 0xff) << 8)
				+ (((data[offset++] + 256) & 0xff) << 16)
				+ (((data[offset++] + 256) & 0xff) << 24);
	}

	public void reset() {
		offset = 0;
		data = null;
		dataSize = 0;
	}

	public Image load(String fileName) {
		int versionKey = 0x312E3130;
		int dotIndex = fileName.indexOf(".");
		if (dotIndex > -1) {
			fileName = fileName.substring(0, dotIndex);
		}
		try {
			inputStream = getClass().getResourceAsStream(fileName + ".rsp");
			if (inputStream == null) {
				System.out.println(fileName + ".rsp not exist!");
				return null;
			}

			data = new byte[8];
			new DataInputStream(inputStream).readFully(data, 0, 8);
			offset = 0;
			int version = readVal();
			if (version != versionKey) {
				System.out.println("RSPacker version error."
						+ "Please update your RSPacker.exe.");
				inputStream.close();
				return null;
			}
			dataSize = readVal() + 16;
			data = null;
			data = new byte[dataSize];
			new DataInputStream(inputStream).readFully(data, 0, dataSize - 16);
			offset = 0;
			inputStream.close();
		} catch (IOException e) {
			System.out.println("Resource() error:" + e);
			return null;
		}
		// Walks downward so each source byte i - 16 is read before it is overwritten. For example,
		// a stored 0 becomes ~(0 - 170) = 169.
		for (int i = dataSize - 1; i > 15; i--) {
			data[i] = (byte)(~(data[(i - 16)] - 170));
		}
		for (int i = 0; i < 16; i++) {
			data[i] = PNG_HEADER[i];
		}
		return Image.createImage(data, 0, dataSize);
	}
}
