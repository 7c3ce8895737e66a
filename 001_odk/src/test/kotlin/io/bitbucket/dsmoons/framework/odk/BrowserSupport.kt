package io.bitbucket.dsmoons.framework.odk

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import org.openqa.selenium.UnexpectedAlertBehaviour
import org.openqa.selenium.WebDriver
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions

/** Debian's headless Chromium, started the way a user's test starts its browser. */
object Chromium : Callable<WebDriver> {
    private fun options() = ChromeOptions().apply {
        setBinary("/usr/bin/chromium")
        addArguments("--headless=new", "--no-sandbox", "--disable-dev-shm-usage")
        setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE)
    }

    private fun start(options: ChromeOptions): WebDriver =
        ChromeDriver(ChromeDriverService.Builder().usingDriverExecutable(File("/usr/bin/chromedriver")).build(), options)

    override fun call(): WebDriver = start(options())

    /** The same browser with a BiDi connection. */
    val withBiDi = Callable<WebDriver> { start(options().apply { setCapability("webSocketUrl", true) }) }
}

/**
 * Serves the pages under test resources site/ on 127.0.0.1. Each page sets a session cookie, and
 * /download hands out a file only to a request that brings that cookie back.
 */
object TestSite {
    private val session = UUID.randomUUID().toString()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val page = TestSite::class.java.getResource("/site" + exchange.requestURI.path)?.readBytes()
            exchange.responseHeaders.add("Set-Cookie", "session=$session; Path=/")
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(if (page == null) 404 else 200, page?.size?.toLong() ?: -1)
            page?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        createContext("/download") { exchange ->
            val cookie = exchange.requestHeaders["Cookie"].orEmpty().joinToString(";")
            val body = "отчёт для $session".toByteArray()
            if (cookie.contains("session=$session")) {
                exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.txt\"")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                exchange.sendResponseHeaders(403, -1)
            }
            exchange.close()
        }
        start()
    }

    val expectedReport get() = "отчёт для $session"

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"
}

/** A user's browser test class: Chromium, a short element timeout. */
abstract class BrowserFixture : OdkFixture() {
    override fun configure(builder: BaseHelper.Builder) =
        builder.setWebDriverCallable(Chromium).setWebDriverWaitElementTimeout(Duration.ofSeconds(1))
}
