package util

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder

/** Draws [text] as a QR code (black modules on white, with a quiet zone) into [view]. */
fun showQrCode(view: ImageView, text: String) {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 2))
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
    }
    view.setImageBitmap(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888))
}

/** Escapes one query value of the pairing URI, spaces as %20. */
fun encodeQueryValue(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** A ratio as reported to clients: rounded to three decimals, so a stored float reads as sent. */
fun roundRatio(value: Double): Double = Math.round(value * 1000.0) / 1000.0
