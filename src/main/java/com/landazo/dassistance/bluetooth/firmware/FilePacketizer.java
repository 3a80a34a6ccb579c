/*
 * Splits a file into fixed 132-byte frames for transfer: one header frame with the file name and
 * decimal size, then one frame per 128-byte slice of the contents. buildPackets reads the whole
 * file into memory and returns the ordered list. countPages gives the same total from the file
 * length alone. The packetIndex field, left at the frame count by buildPackets, is what
 * notifyPacketSent hands to the listener set through setListener.
 */
package com.landazo.dassistance.bluetooth.firmware;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePacketizer
{

	private String tag = "CustomFileReader";

	private final File file;


	private final String firstLine;

	private int packetIndex = 0;

	private int pageCount = 0;

	private int offset = 0;

	private int checksum = 0;

	private PacketListener listener;

	public FilePacketizer(String filePath)
	{
		file = new File(filePath);
		firstLine = readFirstLine(file);
		Log.e(tag, "PATH>>>" + filePath);
	}


	/**
	 * Returns an empty string if the file cannot be opened or read, and null if the file is empty,
	 * since readLine returns null at end of stream.
	 */
	private String readFirstLine(File file)
	{
		String str = "";
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			str = br.readLine();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * An open or read failure is caught before the header is added, so the caller then gets an
	 * empty list.
	 */
	public ArrayList<Packet> buildPackets()
	{

		ArrayList<Packet> packets = new ArrayList<>();
		packetIndex = 0;
		offset = 0;

		try
		{
			File myFile = new File(file.getPath());
			byte[] fileBytes = new byte[(int) myFile.length()];

			try (DataInputStream dis = new DataInputStream(new FileInputStream(myFile)))
			{
				dis.readFully(fileBytes);
			}
			Log.e(tag, "Data Length is: " + (int) myFile.length());

			int dataLength = (int) myFile.length();
			Packet p = new Packet();
			p.length = 132;
			p.index = packetIndex;

			// Header packet: file name, NUL, decimal file size, checksum
			byte[] header = new byte[132];
			Arrays.fill(header, (byte) 0x00);

			// Frame layout: two leading bytes, payload from index 2, and a two-byte checksum at
			// indices 130 and 131.
			header[0] = 0x01;
			header[1] = (byte) 0x84;

			byte[] name = myFile.getName().getBytes(Charset.forName("UTF-8"));
			System.arraycopy(name, 0, header, 2, name.length);
			header[2 + name.length] = 0x00;

			System.arraycopy(String.valueOf(dataLength).getBytes(Charset.forName("UTF-8")), 0, header, 2 + name.length + 1, String.valueOf(dataLength).length());

			// The checksum covers bytes 0 to 129 and is stored low byte first; e.g. a byte sum of
			// 0x0123 gives -0x123, stored as 0xDD then 0xFE.
			checksum = computeChecksum(header.length - 2, header);
			header[header.length - 2] = (byte) (checksum & 0xFF);
			header[header.length - 1] = (byte) (checksum >> 8);

			p.data = header;

			packets.add(packetIndex, p);
			packetIndex++;

			// Data packets of 128 bytes each, padded with 0x1A
			while (offset < dataLength)
			{
				Packet packet = new Packet();
				packet.length = 132;
				packet.index = packetIndex;

				byte[] data = new byte[132];
				Arrays.fill(data, (byte) 0x1A);

				data[0] = 0x02;
				data[1] = (byte) 0x84;

				// E.g. a 300-byte file gives slices at offsets 0, 128 and 256; the last copies 44
				// bytes and the rest of its payload keeps the 0x1A fill.
				if (dataLength - offset >= 128)
				{
					System.arraycopy(fileBytes, offset, data, 2, 128);
				}
				else
				{
					System.arraycopy(fileBytes, offset, data, 2, (dataLength - offset));
					packet.length = ((dataLength - offset) + 1);
				}

				checksum = computeChecksum(data.length - 2, data);
				data[data.length - 2] = (byte) (checksum & 0xFF);
				data[data.length - 1] = (byte) (checksum >> 8);

				packet.data = data;

				packets.add(packetIndex, packet);
				packetIndex++;
				// offset and packetIndex are fields, reset at the start of each call.
				offset += 128;

			}

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return packets;
	}

	public void setListener(PacketListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Rounds the length up to whole 128-byte pages and adds one for the header, matching the list
	 * size from buildPackets: 300 bytes give 3 + 1 = 4, 256 give 2 + 1 = 3, an empty file gives 1.
	 */
	public int countPages()
	{

		int fileLength;

		File file = new File(this.file.getPath());
		fileLength = (int) file.length(); // Length of the opened file
		pageCount = fileLength;

		if (pageCount % 128 == 0) // Find out the quantity of the pages to be
		// transmitted
		{
			pageCount /= 128;
		}
		else
		{
			pageCount /= 128;
			pageCount++;
		}

		return pageCount + 1;
	}

	/**
	 * setListener must be called first or this throws NullPointerException; the value passed is
	 * the packet count left by the last buildPackets.
	 */
	public void notifyPacketSent()
	{
		listener.onPacketSent(packetIndex);
	}

	// Two's complement of the byte sum over the first len bytes
	private static int computeChecksum(int len, byte[] data)
	{
		int checksum = 0;
		while (len > 0)
		{
			// The & 0xFF reads each byte as 0 to 255, so 130 bytes sum to at most 33150 and the
			// int cannot overflow.
			checksum = checksum + (data[--len] & 0xFF);
		}
		checksum = -checksum;
		return checksum;
	}
}
