package it.dorledor.fleetagent

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Decoder QR locale (zxing) per fotogrammi in formato YUV.
 */
class QrDecoder {

    // Istanza riusata tra i fotogrammi; gli hint limitano la ricerca ai soli QR.
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            )
        )
    }

    /** Decodifica la luminanza di un fotogramma; null se non c'è un QR valido. */
    fun decode(frame: ByteArray, width: Int, height: Int): String? = try {
        // Reads the first width*height bytes as the luminance plane over the full frame,
        // unmirrored.
        val source = PlanarYUVLuminanceSource(
            frame, width, height, 0, 0, width, height, false
        )
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    } finally {
        // Resets in every case so the next frame starts from clean reader state.
        reader.reset()
    }
}
