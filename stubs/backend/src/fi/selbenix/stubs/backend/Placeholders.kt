// Stand-in backend: placeholder images (one solid shape on a plain ground) and the signed tokens
// that the stand-in services issue and check.
package fi.selbenix.stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object Placeholders {
    /** An image sized by ?w= and ?h= (600x400 by default), its colour and shape chosen by the path. */
    fun image(request: Request): Response {
        System.setProperty("java.awt.headless", "true")
        val width = request.query["w"]?.toIntOrNull()?.coerceIn(1, 4000) ?: 600
        val height = request.query["h"]?.toIntOrNull()?.coerceIn(1, 4000) ?: 400
        val hash = request.path.hashCode()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(0xEEEEEE)
        graphics.fillRect(0, 0, width, height)
        graphics.color = Color.getHSBColor((hash and 0xFF) / 255f, 0.6f, 0.8f)
        val size = minOf(width, height) / 2
        val (x, y) = (width - size) / 2 to (height - size) / 2
        if (hash and 0x100 == 0) graphics.fillOval(x, y, size, size) else graphics.fillRect(x, y, size, size)
        graphics.dispose()
        val jpeg = request.path.endsWith(".jpg") || request.path.endsWith(".jpeg")
        val out = ByteArrayOutputStream()
        ImageIO.write(image, if (jpeg) "jpg" else "png", out)
        return Response(200, if (jpeg) "image/jpeg" else "image/png", out.toByteArray())
    }
}

/** JWT-shaped tokens signed with a key made at start: {"sub": user, "kind": kind, "iat": seconds}. */
object Tokens {
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun issue(user: String, kind: String): String {
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(
            JsonObject().apply {
                addProperty("sub", user)
                addProperty("kind", kind)
                addProperty("iat", System.currentTimeMillis() / 1000)
            }.toString().toByteArray()
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The token's claims when this server signed it, else null. */
    fun verify(token: String?): JsonObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        return JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return encoder.encodeToString(mac.doFinal(data.toByteArray()))
    }
}
