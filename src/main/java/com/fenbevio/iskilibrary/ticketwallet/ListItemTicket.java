/*
 * getQrCode turns ticketTransferInfo into a square QR bitmap the first time it is asked for one
 * and returns that bitmap on every later call. A null or empty transfer string always yields null.
 * A WriterException also yields null, but nothing is cached in that case, so the next call tries
 * the encoding again. ListAdapter reads the QR code and the auto-activation flag while binding,
 * and it resets the flag after using it.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a MibeFenTicket with wallet-only data: a parking bitmap, transfer info, a QR code built
 * lazily, and a one-shot auto-activation flag.
 */
public class ListItemTicket {
    private MibeFenTicket mibeFenTicket;
    private Bitmap parkingTicket;
    private String ticketTransferInfo;
    private Bitmap qrCode;
    /**
     * It starts out false. A caller sets it, and ListAdapter clears it on the first bind that acts
     * on it.
     */
    private boolean activateAutomatically;

    public ListItemTicket(MibeFenTicket mibeFenTicket, Bitmap parkingTicket, String ticketTransferInfo) {
        this.mibeFenTicket = mibeFenTicket;
        this.parkingTicket = parkingTicket;
        this.ticketTransferInfo = ticketTransferInfo;
    }

    public MibeFenTicket getMibeFenTicket() {
        return mibeFenTicket;
    }

    public Bitmap getParkingTicket() {
        return parkingTicket;
    }

    public String getTicketTransferInfo() {
        return ticketTransferInfo;
    }

    public Bitmap getQrCode() {
        // This check runs before the cache, so an empty string never produces a bitmap.
        if (ticketTransferInfo == null || ticketTransferInfo.length() == 0) return null;
        if (qrCode != null) return qrCode;
        qrCode = createQrCode(ticketTransferInfo);
        return qrCode;
    }

    public void setActivateAutomatically(boolean activateAutomatically) {
        this.activateAutomatically = activateAutomatically;
    }

    public boolean getActivateAutomatically() {
        return activateAutomatically;
    }

    /**
     * Create QR code on the base of input string
     */
    private Bitmap createQrCode(String string) {
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // The requested size is 200 dp in pixels, and both sides use the same value.
            int width = HelperModule.getPxFromDp(200);
            int height = width;
            Map<EncodeHintType, Object> encodeHintsMap = new HashMap<>();
            // A margin of 1 keeps a quiet zone of one module around the code.
            encodeHintsMap.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = multiFormatWriter.encode(string, BarcodeFormat.QR_CODE, width, height, encodeHintsMap);
            // The bitmap takes the matrix's own size, which can differ from the requested one.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // Pixels are filled row by row. With a width of 600, row 2 starts at index 1200.
            for (int i = 0; i < height; i++) {
                int offset = i * width;
                for (int j = 0; j < width; j++) {
                    // get takes x then y, so j is the column and i is the row.
                    pixels[offset + j] = bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap qrCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrCode.setPixels(pixels, 0, width, 0, 0, width, height);
            return qrCode;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
