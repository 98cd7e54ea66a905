package com.aw.ldlog;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test data: writes a small mapsforge binary map file (format version 3) from a few OSM ways, as
 * mapsforge's map writer would, since that writer is not served by Maven Central. One sub-file
 * (zoom 0-21, base zoom 14), ways only, each with one tag; every way is written into every block of
 * the file's area, its nodes single-delta encoded from the block's top-left corner.
 */
final class MapFileWriter {

	private static final byte BASE_ZOOM = 14, ZOOM_MIN = 0, ZOOM_MAX = 21;

	private MapFileWriter() {
	}

	/**
	 * Writes the ways to file: tags[i] is the "key=value" tag of way i, nodes[i] its nodes as
	 * latitude, longitude, latitude, longitude… (a closed way repeats its first node at the end).
	 * The file's area is the bounding box of all nodes.
	 */
	static void write(File file, String[] tags, double[][] nodes) throws IOException {
		double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
		for (double[] way : nodes)
			for (int i = 0; i < way.length; i += 2) {
				minLat = Math.min(minLat, way[i]);
				maxLat = Math.max(maxLat, way[i]);
				minLon = Math.min(minLon, way[i + 1]);
				maxLon = Math.max(maxLon, way[i + 1]);
			}
		int[] box = {micro(minLat), micro(minLon), micro(maxLat), micro(maxLon)};
		// Blocks of the sub-file are the base zoom tiles of the area, row by row, as the reader counts them.
		long left = MercatorProjection.longitudeToTileX(minLon, BASE_ZOOM);
		long right = MercatorProjection.longitudeToTileX(maxLon, BASE_ZOOM);
		long top = MercatorProjection.latitudeToTileY(maxLat, BASE_ZOOM);
		long bottom = MercatorProjection.latitudeToTileY(minLat, BASE_ZOOM);
		int blocks = (int) ((right - left + 1) * (bottom - top + 1));

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		long[] pointers = new long[blocks];
		int block = 0;
		for (long y = top; y <= bottom; y++)
			for (long x = left; x <= right; x++) {
				pointers[block++] = 5L * blocks + data.size();   // offsets from the sub-file's start, after the index
				writeBlock(data, tags, nodes, MercatorProjection.tileYToLatitude(y, BASE_ZOOM),
						MercatorProjection.tileXToLongitude(x, BASE_ZOOM));
			}
		ByteArrayOutputStream subFile = new ByteArrayOutputStream();
		for (long pointer : pointers)   // tile index: 5 bytes each, top bit would mark a water tile
			for (int shift = 32; shift >= 0; shift -= 8)
				subFile.write((int) (pointer >>> shift));
		data.writeTo(subFile);

		int headerSize = header(tags, box, 0, 0).length;
		long start = 24 + headerSize;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write("mapsforge binary OSM".getBytes(StandardCharsets.UTF_8));
			out.writeInt(headerSize);
			out.write(header(tags, box, start, subFile.size()));
			subFile.writeTo(out);
		}
	}

	/** The header after its size field, with the one sub-file at start. */
	private static byte[] header(String[] tags, int[] box, long start, long subFileSize) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(3);                           // file version
		out.writeLong(start + subFileSize);        // file size
		out.writeLong(1500000000000L);             // date of creation
		for (int value : box)
			out.writeInt(value);                   // min lat, min lon, max lat, max lon
		out.writeShort(256);                       // tile size
		writeString(out, "Mercator");
		out.writeByte(0);                          // flags: no optional fields
		out.writeShort(0);                         // POI tags
		out.writeShort(tags.length);               // way tags, way i uses tag i
		for (String tag : tags)
			writeString(out, tag);
		out.writeByte(1);                          // sub-files
		out.writeByte(BASE_ZOOM);
		out.writeByte(ZOOM_MIN);
		out.writeByte(ZOOM_MAX);
		out.writeLong(start);
		out.writeLong(subFileSize);
		out.flush();
		return bytes.toByteArray();
	}

	/** One block: zoom table (all ways from the lowest zoom), no POIs, then the ways. */
	private static void writeBlock(ByteArrayOutputStream out, String[] tags, double[][] nodes, double tileLat,
								   double tileLon) throws IOException {
		writeUnsigned(out, 0);                     // POIs at ZOOM_MIN
		writeUnsigned(out, nodes.length);          // ways at ZOOM_MIN
		for (int zoom = ZOOM_MIN + 1; zoom <= ZOOM_MAX; zoom++) {
			writeUnsigned(out, 0);
			writeUnsigned(out, 0);
		}
		writeUnsigned(out, 0);                     // first way offset: no POI data
		for (int i = 0; i < nodes.length; i++) {
			ByteArrayOutputStream way = new ByteArrayOutputStream();
			way.write(0xff);                       // sub-tile bitmap: in all 16 sub-tiles
			way.write(0xff);
			way.write(5 << 4 | 1);                 // layer 0 (stored + 5), one tag
			writeUnsigned(way, i);                 // tag id
			way.write(0);                          // flags: no name/ref/label, one data block, single delta
			writeUnsigned(way, 1);                 // coordinate blocks (no inner ways)
			writeUnsigned(way, nodes[i].length / 2);
			int lat = micro(tileLat), lon = micro(tileLon);
			for (int n = 0; n < nodes[i].length; n += 2) {
				// the first node from the block's corner, the others from the node before
				writeSigned(way, micro(nodes[i][n]) - lat);
				writeSigned(way, micro(nodes[i][n + 1]) - lon);
				lat = micro(nodes[i][n]);
				lon = micro(nodes[i][n + 1]);
			}
			writeUnsigned(out, way.size());
			way.writeTo(out);
		}
	}

	private static int micro(double degrees) {
		return (int) Math.round(degrees * 1000000);
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream length = new ByteArrayOutputStream();
		writeUnsigned(length, utf8.length);
		length.writeTo(out);
		out.write(utf8);
	}

	/** Variable byte encoding: 7 bits a byte, low bits first, high bit set while more follow. */
	private static void writeUnsigned(ByteArrayOutputStream out, int value) {
		while ((value & ~0x7f) != 0) {
			out.write(value & 0x7f | 0x80);
			value >>>= 7;
		}
		out.write(value);
	}

	/** As writeUnsigned, but the last byte holds 6 bits and the sign in its 0x40 bit. */
	private static void writeSigned(ByteArrayOutputStream out, int value) {
		int sign = value < 0 ? 0x40 : 0;
		value = Math.abs(value);
		while ((value & ~0x3f) != 0) {
			out.write(value & 0x7f | 0x80);
			value >>>= 7;
		}
		out.write(value | sign);
	}
}
