/*
 * Parses a bought ticket from a protocol buffer message and serves what its pattern is drawn from.
 * The constructor reads the preview, the file paths, the barcode settings and data, the last
 * verification and the detail texts, and builds the time slices last, handing each slice this
 * ticket. Files are fetched by path through a LayerRecordCache that tells the listener when one
 * arrives. Scaled images and SVG renders are then kept per layer key. createMatrixBarcode builds
 * the barcode from the static data plus a dynamic part, and getBarcodeBitmap redraws only when the
 * barcode or the size changes.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

import java.util.Hashtable;

import se.obvonia.android.layer.LayerListener;
import se.obvonia.android.layer.LayerRecordCache;
import se.obvonia.android.layer.MapURL;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

/**
 * A bought ticket as the server gives it for its session: the preview, the time slices of its
 * pattern, the files (images and SVGs, by path) its layers draw, the barcode with its settings, the
 * last verification, and the details the details page shows.
 */
public class PatternTicket {

    /**
     * Field numbers of the ticket message, where slices (2) and files (3) are repeated fields.
     */
    public static final int KEY_PREVIEW = 1, KEY_SLICE = 2, KEY_FILE = 3, KEY_BARCODE_CONFIG = 4, KEY_BARCODE_DATA = 5,
            KEY_VERIFY_EVENT = 6, KEY_STORE_NAME = 7, KEY_CORP_ID = 8, KEY_TICKET_ID = 9, KEY_TERMS_LABEL = 10,
            KEY_TERMS = 11, KEY_REFUND_TIME = 12;

    /** The server's files of tickets, by path: "?f=path". */
    public static final String FILE_URI = MobitimeRequests.BASEURI + "/ptf";

    /** The formats of a file: an image (PNG or JPEG) or an SVG document. */
    public static final int FORMAT_IMAGE = 1, FORMAT_SVG = 2;

    /** How often the barcode is made anew and how old a location it may hold, in seconds, and its printed size in mm (0: the layer's). */
    public static class MatrixBarcodeConfig {
        public static final int KEY_REFRESH = 1, KEY_LOCATION_MAX_AGE = 2, KEY_SIZE = 3;

        public int refreshDuration;
        public int locationMaxAge;
        public int realPresentationSize;

        /**
         * Missing fields fall back to a 30 s refresh, a 60 s location age and a size of 0, which
         * leaves the size to the layer.
         */
        public MatrixBarcodeConfig(ProtocolBufferInput in) {
            refreshDuration = in.getInt32(KEY_REFRESH, 30);
            locationMaxAge = in.getInt32(KEY_LOCATION_MAX_AGE, 60);
            realPresentationSize = in.getInt32(KEY_SIZE, 0);
        }
    }

    /**
     * A barcode of the data as a square matrix of modules: bit i of the data (the highest bit of
     * each byte first) is the module at x = i % width, y = i / width. It is at least width dp wide.
     */
    public static class MatrixBarcode {
        public final byte[] data;
        public final int width;
        public final int height;

        public MatrixBarcode(byte[] data) {
            this.data = data;
            // The side is the ceiling of the square root of the bit count, and at least 1. For
            // example, 20 bytes are 160 bits, and sqrt(160) ≈ 12.65 gives a 13 x 13 grid whose
            // last 9 modules stay empty.
            width = height = Math.max(1, (int) Math.ceil(Math.sqrt(data.length * 8)));
        }

        public boolean get(int x, int y) {
            // For example, x 2 and y 1 at width 13 is bit 15, which is byte 1 with mask 0x80 >> 7
            // = 0x01.
            int i = y * width + x;
            // Modules past the last data bit read as white.
            return i < data.length * 8 && (data[i / 8] & (0x80 >> (i % 8))) != 0;
        }
    }

    /** Loads files of the format they are stored in: decoded images, and parsed SVG documents. */
    public static class Files extends LayerRecordCache {
        public Files(LayerListener listener, int size) {
            super(listener, size);
        }

        @Override
        protected Object createLayer(MapURL mapURL, int format, ByteArrayInput bai) {
            if (format == FORMAT_IMAGE) {
                // The payload runs from the unread position, which is the array length minus
                // remaining, to the end of the array.
                return BitmapFactory.decodeByteArray(bai.getArray(), bai.getArray().length - bai.remaining(), bai.remaining());
            }
            if (format == FORMAT_SVG) {
                try {
                    // SVG parse errors are wrapped in an unchecked exception, because this
                    // override declares no checked exceptions.
                    return SVG.getFromString(ByteArrayInput.getString(bai.getArray(), bai.getArray().length - bai.remaining(), bai.remaining()));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
            // Formats other than image and SVG are left to the base class.
            return super.createLayer(mapURL, format, bai);
        }
    }

    public PatternTicketPreview preview;
    public PatternTimeSlice[] slices;
    public String[] files;
    public MatrixBarcodeConfig matrixBarcodeConfig;
    public byte[] barcodeData;
    /**
     * Written by createMatrixBarcode and read by getBarcodeBitmap. It is volatile, so a reader
     * sees the newest fully built barcode without taking the lock.
     */
    public volatile MatrixBarcode matrixBarcode;
    public PTLogEvent lastVerifyLogEvent;
    public String storeName;
    public String corpId;
    public String ticketId;
    public String termsLabel;
    public String terms;
    /** Until when the ticket may be credited. */
    public long refundTime;

    private final Files fileCache;
    /**
     * Holds the scaled images and SVG renders by layer key. It is only ever added to, with one
     * entry per index and size asked for.
     */
    private final Hashtable<PatternLayerImageCacheKey, Bitmap> images = new Hashtable<>();
    /**
     * The last barcode bitmap drawn and the barcode it was drawn from. getBarcodeBitmap compares
     * the barcode by identity to decide whether to redraw.
     */
    private Bitmap barcodeBitmap;
    private MatrixBarcode barcodeBitmapOf;

    /** The listener is told when a file that a layer draws has loaded, so the pattern can be drawn again. */
    public PatternTicket(ProtocolBufferInput in, LayerListener listener) throws Exception {
        preview = new PatternTicketPreview(in.getProtocolBufferInput(KEY_PREVIEW));
        files = in.getStringArray(KEY_FILE);
        // A missing file list becomes empty, so the range check in getFile also covers it.
        if (files == null) {
            files = new String[0];
        }
        // The cache size is at least 1, so a ticket without files still gets a usable cache.
        fileCache = new Files(listener, Math.max(1, files.length));
        ProtocolBufferInput config = in.getProtocolBufferInput(KEY_BARCODE_CONFIG);
        // Without a config message, matrixBarcodeConfig stays null.
        if (config != null) {
            matrixBarcodeConfig = new MatrixBarcodeConfig(config);
        }
        barcodeData = in.getByteArray(KEY_BARCODE_DATA);
        ProtocolBufferInput verify = in.getProtocolBufferInput(KEY_VERIFY_EVENT);
        if (verify != null) {
            lastVerifyLogEvent = new PTLogEvent(verify);
        }
        storeName = in.getString(KEY_STORE_NAME);
        corpId = in.getString(KEY_CORP_ID);
        ticketId = in.getString(KEY_TICKET_ID);
        termsLabel = in.getString(KEY_TERMS_LABEL);
        terms = in.getString(KEY_TERMS);
        refundTime = in.getInt64(KEY_REFUND_TIME, 0);
        ProtocolBufferInput[] raw = in.getProtocolBufferInputArray(KEY_SLICE);
        // A missing slice list gives an empty array, so findTimeSlice returns null rather than
        // failing. Each slice is built only after all other fields are set.
        slices = new PatternTimeSlice[raw == null ? 0 : raw.length];
        for (int i = 0; i < slices.length; i++) {
            slices[i] = new PatternTimeSlice(this, raw[i]);
        }
    }

    /** The slice of the type that holds at the time t, or null. */
    public PatternTimeSlice findTimeSlice(byte type, long t) {
        // Slices are searched in message order, so the first match wins when several overlap.
        for (PatternTimeSlice slice : slices) {
            if (slice.type == type && slice.contains(t)) {
                return slice;
            }
        }
        return null;
    }

    /** The file at the index as loaded, or null while it loads (the listener is told when it is there). */
    private Object getFile(int index) {
        if (index < 0 || index >= files.length) {
            // An index out of range gives null, the same as a file that is still loading.
            return null;
        }
        // The path is URL-encoded as the f parameter of FILE_URI. Each call builds a fresh MapURL
        // for the cache to look up.
        return fileCache.getLayer(new MapURL(FILE_URI + "?f=" + StringUtils.urlEncode(files[index]), "pt", 0));
    }

    /** The image file at the index, scaled to fit w x h, or null while it loads. */
    public Bitmap getImage(PatternLayer layer, int index, int w, int h) {
        PatternLayerImageCacheKey key = layer.getImageCacheKey(index, w, h);
        Bitmap bitmap = images.get(key);
        // The file is fetched only when no cached bitmap exists for the key.
        Object file = bitmap == null ? getFile(index) : null;
        // A size of zero, a file still loading or a file that is not an image leaves the result
        // null and caches nothing.
        if (file instanceof Bitmap && w > 0 && h > 0) {
            Bitmap source = (Bitmap) file;
            // The scale keeps the aspect ratio and fits inside w x h. For example, a 200 x 100
            // image in 100 x 100 scales by 0.5 to 100 x 50, and each side is at least 1.
            float scale = Math.min((float) w / source.getWidth(), (float) h / source.getHeight());
            bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)), true);
            images.put(key, bitmap);
        }
        return bitmap;
    }

    /** The SVG file at the index drawn at w x h, or null while it loads. */
    public Bitmap getSVGBitmap(PatternLayer layer, int index, int w, int h) {
        PatternLayerImageCacheKey key = layer.getImageCacheKey(index, w, h);
        Bitmap bitmap = images.get(key);
        Object file = bitmap == null ? getFile(index) : null;
        if (file instanceof SVG && w > 0 && h > 0) {
            // The SVG fills the whole w x h bitmap, with its viewport set to that size.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            ((SVG) file).renderToCanvas(new Canvas(bitmap), RenderOptions.create().viewPort(0, 0, w, h));
            images.put(key, bitmap);
        }
        return bitmap;
    }

    /** Makes the barcode anew: the ticket's own data, then the dynamic part. */
    public void createMatrixBarcode(PatternTicketBarcodeV2Dynamic dynamic) throws Exception {
        ByteArrayOutput out = new ByteArrayOutput();
        // The layout is the ticket's data as a p-counted array, then the dynamic part. Null data
        // is written as an empty array.
        out.writePCountedByteArray(barcodeData != null ? barcodeData : new byte[0]);
        dynamic.write(out);
        // The barcode is published in one reference write, so getBarcodeBitmap sees either the old
        // barcode or the new one, never one half built.
        matrixBarcode = new MatrixBarcode(out.toByteArray());
    }

    /** The barcode as it is now, black modules on white, centred in w x h; null before it is made. */
    public synchronized Bitmap getBarcodeBitmap(PatternLayer layer, int w, int h) {
        // The barcode is read once, so the whole drawing uses one barcode even if a new one is
        // published meanwhile. The method is synchronized, so the cached bitmap and the barcode it
        // came from change together.
        MatrixBarcode barcode = matrixBarcode;
        if (barcode == null || w <= 0 || h <= 0) {
            return null;
        }
        // On the first call barcodeBitmapOf is null, so the identity test decides before
        // barcodeBitmap is touched.
        if (barcode != barcodeBitmapOf || barcodeBitmap.getWidth() != w || barcodeBitmap.getHeight() != h) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            // The module side fits the grid within the smaller dimension. For example, 13 modules
            // in 260 x 300 gives 20 px per module, with x0 = 0 and y0 = (300 - 260) / 2 = 20.
            float module = Math.min((float) w / barcode.width, (float) h / barcode.height);
            float x0 = (w - module * barcode.width) / 2;
            float y0 = (h - module * barcode.height) / 2;
            for (int y = 0; y < barcode.height; y++) {
                for (int x = 0; x < barcode.width; x++) {
                    if (barcode.get(x, y)) {
                        canvas.drawRect(x0 + x * module, y0 + y * module, x0 + (x + 1) * module, y0 + (y + 1) * module, paint);
                    }
                }
            }
            barcodeBitmap = bitmap;
            barcodeBitmapOf = barcode;
        }
        return barcodeBitmap;
    }
}
