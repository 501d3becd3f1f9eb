// Stand-in for the Mathpix (api.mathpix.com/v3/latex) and Wolfram|Alpha (api.wolframalpha.com/v2/query) APIs,
// which no machine here reaches. start() serves HTTPS on 127.0.0.1:443 in this JVM with a certificate for both
// names that it makes then and that this JVM then trusts; the JVM resolves both names to 127.0.0.1 through
// stubs/hosts (-Djdk.net.hosts.file). Mathpix reads the picture with Debian's tesseract-ocr; Wolfram|Alpha
// solves the equation with Symja and draws each answer's text into the PNG that its img.src names.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.matheclipse.core.eval.ExprEvaluator
import org.matheclipse.core.interfaces.IExpr
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

object ApiStandIn {
    private const val WOLFRAM = "https://api.wolframalpha.com"

    /** Starts the stand-in once for the whole JVM, whichever class loader asks. */
    @Synchronized
    fun start() {
        if (System.getProperty("standin.started") != null) return
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val serverCertificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("api.mathpix.com")
            .addSubjectAlternativeName("api.wolframalpha.com")
            .signedBy(root)
            .build()
        trust(root)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslContext())
        server.createContext("/v3/latex") { answer(it, "application/json") { mathpix(it.requestBody.readBytes().decodeToString()).toByteArray() } }
        server.createContext("/v2/query") { answer(it, "application/json") { wolfram(parameter(it, "input")).toByteArray() } }
        server.createContext("/v2/img") { answer(it, "image/png") { picture(parameter(it, "text")) } }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        System.setProperty("standin.started", "true")
    }

    /** Makes the root certificate the JVM's trust store, for the platform's and OkHttp's TLS alike. */
    private fun trust(root: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", root.certificate) }
        val file = File.createTempFile("standin", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "standin".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "standin")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val context = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslContext()
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    private fun parameter(exchange: HttpExchange, name: String) =
        exchange.requestURI.rawQuery.split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == name }?.let { URLDecoder.decode(it[1], "UTF-8") } ?: ""

    private fun answer(exchange: HttpExchange, type: String, body: () -> ByteArray) {
        exchange.use {
            val bytes = body()
            it.responseHeaders.add("Content-Type", type)
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    /** Reads the text of the base64 picture in the request's "src" with tesseract. */
    private fun mathpix(request: String): String {
        val image = File.createTempFile("mathpix", ".jpg")
        try {
            image.writeBytes(Base64.getDecoder().decode(request.substringAfter("base64,").substringBefore('"')))
            val tesseract = ProcessBuilder("tesseract", image.path, "stdout", "--psm", "7").start()
            val text = tesseract.inputStream.readBytes().decodeToString().trim()
            tesseract.waitFor()
            return """{"latex":${quote(text)},"request_id":"${System.nanoTime()}","latex_list":[${quote(text)}],""" +
                """"latex_confidence":1,"latex_confidence_rate":1,"error":""}"""
        } finally {
            image.delete()
        }
    }

    /** Solves the equation after "solve " for its variables; success false, and no pods, when Symja finds no solution. */
    private fun wolfram(input: String): String {
        val equation = input.removePrefix("solve").trim()
        val solutions = try {
            val symja = equation.replace("==", "=").replace("=", "==")
            val result = ExprEvaluator().eval("Solve($symja,Variables($symja))")
            if (!result.isList || result.isEmptyList) emptyList()
            else elements(result).map { solution -> elements(solution).joinToString(", ") { "${it.first()} = ${it.second()}" } }
        } catch (e: Exception) {
            emptyList()
        }
        if (solutions.isEmpty()) return queryResult(emptyList())
        return queryResult(listOf(
            pod("Input interpretation", "Identity", listOf(input)),
            pod("Results", "Solve", solutions),
            pod("Plot", "Plot", listOf("plot of $equation"))
        ))
    }

    private fun elements(list: IExpr) = (1 until list.size()).map { list.getAt(it) }

    /** A query succeeds when it has pods; a failed one carries no "pods" at all. */
    private fun queryResult(pods: List<String>) =
        """{"queryresult":{"success":${pods.isNotEmpty()},"error":false,"numpods":${pods.size},""" +
            """"datatypes":"Solve","timedout":"","timedoutpods":"","timing":0.5,"parsetiming":0.1,"parsetimedout":false,""" +
            """"recalculate":"","id":"standin","host":"$WOLFRAM","server":"1","related":"","version":"2.6"""" +
            (if (pods.isNotEmpty()) ""","pods":[${pods.joinToString(",")}]}}""" else "}}")

    private fun pod(title: String, scanner: String, texts: List<String>) =
        """{"title":"$title","scanner":"$scanner","id":"${title.replace(" ", "")}","position":100,"error":false,""" +
            """"numsubpods":${texts.size},"subpods":[""" + texts.joinToString(",") { text ->
            val src = "$WOLFRAM/v2/img?text=" + URLEncoder.encode(text, "UTF-8")
            """{"title":"","plaintext":${quote(text)},"img":{"src":${quote(src)},"alt":${quote(text)},"title":${quote(text)},""" +
                """"width":400,"height":60,"type":"Default","themes":"1","colorinvertable":true}}"""
        } + "]}"

    /** A white PNG with the text in black. */
    private fun picture(text: String): ByteArray {
        val image = BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 400, 60)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 24)
            drawString(text, 10, 40)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun quote(text: String) =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}
