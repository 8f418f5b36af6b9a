// Stands in for the mail service behind the app's mail/... routes: each mail becomes one .eml file
// in a local folder (system property stubserver.mailbox, default target/mailbox) that a person on
// this machine can open. No outside mail server is used.
package stubserver

import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger

class Mailbox(val folder: File) {
    private val count = AtomicInteger()

    fun deliver(to: String, subject: String, text: String): File {
        folder.mkdirs()
        val name = "%d-%03d-%s.eml".format(System.currentTimeMillis(), count.incrementAndGet(), to.replace(Regex("[^A-Za-z0-9@._-]"), "_"))
        val file = File(folder, name)
        file.writeText(
            "From: Mobile Number Tracker <no-reply@localhost>\r\n" +
                "To: <$to>\r\n" +
                "Subject: $subject\r\n" +
                "Date: ${ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)}\r\n" +
                "MIME-Version: 1.0\r\n" +
                "Content-Type: text/plain; charset=UTF-8\r\n" +
                "\r\n" + text + "\r\n"
        )
        return file
    }
}
